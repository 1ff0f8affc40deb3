package prirono.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import prirono.util.LocatedException;

import org.junit.Test;

public class XmlParserTest {

    @Test
    public void aDoctypeThatGivesOnlyTheRootNameIsAccepted() throws Exception {
        assertEquals("osa", XmlParser.parseString("<!DOCTYPE osa><osa/>").getName());
    }

    @Test
    public void anAttributeWithATabAndACarriageReturnKeepsThemThroughWriteAndParse() throws Exception {
        XmlNode node = new XmlNode("item").setAttribute("name", "a\tb\rc");
        assertEquals("a\tb\rc", XmlParser.parseString(node.toString()).getAttributeValue("name"));
    }

    @Test
    public void entitiesExpandThroughEachOtherButAnEntityThatRefersToItselfIsRefused() throws Exception {
        assertEquals("<a>a<b>ab</b>\n</a>", XmlParser.parseString(
            "<!DOCTYPE a [<!ENTITY x \"a\"><!ENTITY y \"&x;<b>&x;b</b>\">]><a>&y;</a>").toString());
        assertThrows(LocatedException.class, () -> XmlParser.parseString("<!DOCTYPE a [<!ENTITY e \"x&e;\">]><a>&e;</a>"));
    }
}

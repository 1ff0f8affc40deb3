package prirono.util.xml;

import static org.junit.Assert.assertEquals;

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
}

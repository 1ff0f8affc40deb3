package prirono.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import prirono.collections.util.ObjectHashMap;

public class BuildStampTest {

    @Test
    public void mainPrintsTheStampAsXml() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BuildStamp.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String xml = printed.toString().trim();
        assertTrue(xml, xml.startsWith("<octoBuildStamp "));
        assertTrue(xml, xml.endsWith("/>"));
        assertTrue(xml, xml.contains("VERSION=\"1208150\""));
        assertTrue(xml, xml.contains("RECIPE=\"android-sdk (dalvik)\""));
        assertTrue(xml, xml.contains("WHEN=\"2012-08-15 "));
    }

    @Test
    public void keysAreReadInEitherCaseAndUnsetValuesLeftOut() {
        ObjectHashMap values = new ObjectHashMap();
        values.put("version", "7");
        values.put("WHO", "me");
        values.put("who", "not me");
        values.put("WHEN", "not a Long");
        BuildStamp stamp = new BuildStamp(values);
        assertEquals("7", stamp.version);
        assertEquals("me", stamp.who);
        assertEquals(0, stamp.when);
        String xml = stamp.toString();
        assertFalse(xml, xml.contains("WHEN"));
        assertFalse(xml, xml.contains("BRANCH"));
    }
}

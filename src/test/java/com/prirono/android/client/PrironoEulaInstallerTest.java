package com.prirono.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class PrironoEulaInstallerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptingOverASetupFileWithoutConfigRecordsTheAcceptance() throws Exception {
        PrironoEulaInstaller installer = new PrironoEulaInstaller(Robolectric.buildActivity(Activity.class).get());
        Document setup = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<setup/>")));
        File dir = folder.getRoot();
        assertTrue(installer.acceptEula(setup, dir, "3"));
        Element config = (Element) installer.readXML(new File(dir, "setup.xml")).getElementsByTagName("config").item(0);
        assertEquals("true", config.getAttribute("EulaAccepted"));
        assertEquals("3", config.getAttribute("EulaId"));
        assertEquals("installerapplet", config.getAttribute("EulaMethod"));
    }
}

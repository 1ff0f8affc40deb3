package com.obmero.prirono.jcb.holder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilityTest {

    @Test
    public void severalDomainsSurviveSaveAndLoadAndAnEmptyListSavesTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        UrlUtility settings = new UrlUtility();
        settings.baseDomains.addAll(Arrays.asList("a.example:1", "b.example", "c.example"));
        settings.filepath = "/p/x/";
        settings.xmlKey = "k.xml";
        settings.playlistid = "x";
        settings.save(context);

        UrlUtility loaded = new UrlUtility();
        loaded.load(context);
        assertEquals(Arrays.asList("a.example:1", "b.example", "c.example"), loaded.baseDomains);
        assertEquals("/p/x/", loaded.filepath);
        assertEquals("k.xml", loaded.xmlKey);
        assertEquals("x", loaded.playlistid);

        loaded.baseDomains.clear();
        loaded.save(context);
        loaded.load(context);
        assertEquals(Arrays.asList("localhost:8080"), loaded.baseDomains);

        loaded.reset(context);
        loaded.load(context);
        assertEquals("/playlists/demo/", loaded.filepath);
        assertEquals("channels.xml", loaded.xmlKey);
    }
}

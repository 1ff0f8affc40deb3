package com.obmero.prirono.jcb.internet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmero.prirono.jcb.SiteServer;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.holder.UrlUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPointerRetreiverTest {

    @Test
    public void plistUpdatesHostsFilebaseAndXmlKeyAndClearsTheChannels() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.insertChannel(new Channel("Old", "Owner", "http://old/", null, null, null, Channel.AUDIO));
        UrlUtility.getInstance().xmlKey = "old.xml";
        try (SiteServer site = new SiteServer()) {
            final boolean[] done = {false};
            new PlaylistPointerRetreiver(site.context(app), "demo", () -> done[0] = true).execute();
            SiteServer.waitFor(() -> done[0]);
        }
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("localhost:8080", settings.getString("basedomains", null));
        assertEquals("/playlists/demo/", settings.getString("filepath", null));
        assertEquals("channels.xml", settings.getString("xmlkey", null));
        assertEquals("demo", settings.getString("playlistid", null));
        assertEquals("channels.xml", UrlUtility.getInstance().xmlKey);
        assertEquals(0, helper.countChannels());
        helper.close();
    }
}

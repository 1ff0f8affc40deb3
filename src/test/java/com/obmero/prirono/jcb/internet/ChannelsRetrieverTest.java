package com.obmero.prirono.jcb.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obmero.prirono.jcb.SiteServer;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.holder.UrlUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelsRetrieverTest {

    @Test
    public void downloadStoresEachSectionWithItsTypeAndSkipsAnUnknownSection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (SiteServer site = new SiteServer()) {
            UrlUtility.getInstance().baseDomains.clear();
            UrlUtility.getInstance().baseDomains.add(site.domain());
            final boolean[] done = {false};
            new ChannelsRetriever(context, () -> done[0] = true).execute();
            SiteServer.waitFor(() -> done[0]);

            DatabaseHelper helper = new DatabaseHelper(context);
            SQLiteDatabase db = helper.getReadableDatabase();
            ArrayList<Channel> radio = helper.getChannels(db, Channel.AUDIO);
            assertEquals(2, helper.getChannels(db, Channel.LIVE).size());
            assertEquals(2, helper.getChannels(db, Channel.VIDEO).size());
            assertEquals(2, radio.size());
            db.close();
            // The Podcasts section, between Live and Video on Demand, is unknown and skipped.
            assertEquals(6, helper.countChannels());
            assertNull(helper.getChannel("Weekly Podcast"));

            Channel jazz = helper.getChannel("Jazz Radio");
            assertEquals("Demo TV", jazz.getOwner());
            assertEquals("http://" + site.domain() + "/playlists/demo/logo_jazz.png", jazz.getIcon());
            assertTrue(jazz.getLink().endsWith("/tone.wav"));
            // A channel without a logo is stored with an empty icon.
            assertEquals("", helper.getChannel("Talk Radio").getIcon());
            helper.close();
        }
    }

    @Test
    public void aDocumentWithoutChannelsetKeepsTheStoredChannels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.insertChannel(new Channel("Old", "Demo TV", "l", null, null, null, Channel.LIVE));
        UrlUtility urls = UrlUtility.getInstance();
        String xmlKey = urls.xmlKey;
        try (SiteServer site = new SiteServer()) {
            urls.baseDomains.clear();
            urls.baseDomains.add(site.domain());
            urls.xmlKey = "plist.xml";
            final boolean[] done = {false};
            new ChannelsRetriever(context, () -> done[0] = true).execute();
            SiteServer.waitFor(() -> done[0]);
        } finally {
            urls.xmlKey = xmlKey;
        }
        assertEquals(1, helper.countChannels());
        assertEquals("l", helper.getChannel("Old").getLink());
        helper.close();
    }
}

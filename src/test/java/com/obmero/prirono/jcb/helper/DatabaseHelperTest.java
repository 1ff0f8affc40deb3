package com.obmero.prirono.jcb.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.obmero.prirono.jcb.holder.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void queriesFilterByTypeSortByOwnerAndFindByName() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insertChannel(new Channel("b", "Zed", "l1", "i1", "d1", "r1", Channel.LIVE));
        helper.insertChannel(new Channel("a", "Abe", "l2", null, null, null, Channel.AUDIO));
        helper.insertChannel(new Channel("c", "Abe", "l3", "i3", "d3", "r3", Channel.VIDEO));

        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<Channel> all = helper.getChannels(db, 0);
        assertEquals(3, all.size());
        // Owner first, then type.
        assertEquals("a", all.get(0).getName());
        assertEquals("c", all.get(1).getName());
        assertEquals("b", all.get(2).getName());
        ArrayList<Channel> live = helper.getChannels(db, Channel.LIVE);
        assertEquals(1, live.size());
        assertEquals("l1", live.get(0).getLink());
        db.close();

        Channel c = helper.getChannel("c");
        assertEquals("Abe", c.getOwner());
        assertEquals("l3", c.getLink());
        assertEquals("i3", c.getIcon());
        assertEquals("d3", c.getDescription());
        assertEquals("r3", c.getBitrate());
        assertEquals(Channel.VIDEO, c.getType());
        // Null icon, description and bitrate are stored as empty strings.
        assertEquals("", helper.getChannel("a").getDescription());
        assertNull(helper.getChannel("none"));

        helper.removeChannel(c.getId());
        assertEquals(2, helper.countChannels());
        helper.removeChannels();
        assertEquals(0, helper.countChannels());
        helper.close();
    }
}

package com.obmero.prirono.jcb.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.obmero.prirono.jcb.prirono.CommonMediaPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidMediaPlayerTest {

    private final List<String> calls = new ArrayList<>();

    /** A player that has prepared a stream and plays it; the listener's calls are recorded. */
    private AndroidMediaPlayer playing() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidMediaPlayer player = new AndroidMediaPlayer(activity, new CommonMediaPlayerListener() {
            public void onPlaybackComplete(BaseMediaPlayer used) { calls.add("complete"); }
            public void onPrepared(BaseMediaPlayer used) { calls.add("prepared"); }
            public void onPlayerError(BaseMediaPlayer used, String message) { calls.add("error " + message); }
            public void onPlayerClicked(BaseMediaPlayer used) { }
            public void onNativeSeekComplete(BaseMediaPlayer used) { calls.add("seeked"); }
        });
        player.setDataSource(Uri.parse("http://127.0.0.1:1/stream"));
        player.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
        return player;
    }

    @Test
    public void aSeekWhilePausedLeavesThePlayerPaused() {
        AndroidMediaPlayer player = playing();
        player.pause();
        player.requestNativeSeek(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("seeked", calls.get(calls.size() - 1));
        assertTrue(player.isPaused());
        assertFalse(player.isPlaying());
    }

    @Test
    public void anErrorIsReportedAsAnErrorAloneNotAsCompletion() {
        AndroidMediaPlayer player = playing();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        shadowOf(mediaPlayer).invokeErrorListener(1, -1004);
        assertEquals("[prepared, error 1:-1004]", calls.toString());
        assertFalse(player.isPrepared());
    }
}

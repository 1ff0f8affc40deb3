package com.obmero.prirono.jcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.service.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private static final String LINK = "http://localhost:8080/playlists/demo/tone.wav";

    private Application app;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.insertChannel(new Channel("Jazz Radio", "Demo TV", LINK, null, "Jazz all day", "64 kbps", Channel.AUDIO));
        helper.insertChannel(new Channel("Broken Radio", "Demo TV", "http://localhost:8080/none", null, "", "", Channel.AUDIO));
        helper.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LINK), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
    }

    private ActivityController<AudioPlayerActivity> open(String name) {
        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("name", name);
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
    }

    /** Hands the next start intent to the service, as the system would, and returns its action. */
    private int deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.SERVICE_NAME, intent.getAction());
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return intent.getIntExtra("action", 0);
    }

    private boolean servicePlaying() {
        final Boolean[] playing = {null};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("action", 0) == MediaPlayerService.RETURN_IS_PLAYING) {
                    playing[0] = intent.getBooleanExtra("isPlaying", false);
                }
            }
        };
        app.registerReceiver(receiver, new IntentFilter(AudioPlayerActivity.BROADCAST_NAME));
        service.onStartCommand(new Intent().putExtra("action", MediaPlayerService.GET_IS_PLAYING), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        return playing[0];
    }

    private int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void createsTheStreamThenTogglesPlayPauseThroughTheService() {
        ActivityController<AudioPlayerActivity> controller = open("Jazz Radio");
        AudioPlayerActivity activity = controller.get();
        assertEquals("Jazz Radio", ((TextView) activity.findViewById(R.id.player_name)).getText().toString());
        View progress = activity.findViewById(R.id.player_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        assertEquals(MediaPlayerService.CREATE_STREAM, deliver());
        // Prepared: the progress bar goes and the button offers pause.
        assertEquals(View.GONE, progress.getVisibility());
        View button = activity.findViewById(R.id.player_playpause);
        assertEquals(R.drawable.pause, background(button));
        assertTrue(servicePlaying());

        button.performClick();
        assertEquals(MediaPlayerService.PAUSE, deliver());
        assertFalse(servicePlaying());
        assertEquals(R.drawable.play, background(button));

        button.performClick();
        assertEquals(MediaPlayerService.PLAY, deliver());
        assertTrue(servicePlaying());

        // Leaving while playing posts the notification.
        controller.pause();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Coming back to the same screen removes it.
        controller.resume();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void reopeningTheScreenOfAPausedChannelOffersPlayAndPostsNoNotification() {
        ActivityController<AudioPlayerActivity> first = open("Jazz Radio");
        assertEquals(MediaPlayerService.CREATE_STREAM, deliver());
        first.get().findViewById(R.id.player_playpause).performClick();
        assertEquals(MediaPlayerService.PAUSE, deliver());
        first.pause().stop().destroy();

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MediaPlayerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ActivityController<AudioPlayerActivity> again = open("Jazz Radio");
        assertEquals(MediaPlayerService.GET_CURRENT_STREAM, deliver());
        assertEquals(MediaPlayerService.GET_IS_PLAYING, deliver());
        View button = again.get().findViewById(R.id.player_playpause);
        assertEquals(R.drawable.play, background(button));
        again.pause();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        again.resume();
        button.performClick();
        assertEquals(MediaPlayerService.PLAY, deliver());
        assertTrue(servicePlaying());
    }

    @Test
    public void aStreamThatCannotBePlayedShowsTheErrorDialog() {
        AudioPlayerActivity activity = open("Broken Radio").get();
        assertEquals(MediaPlayerService.CREATE_STREAM, deliver());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_playing_stream), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

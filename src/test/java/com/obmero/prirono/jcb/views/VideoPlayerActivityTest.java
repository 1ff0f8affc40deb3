package com.obmero.prirono.jcb.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.obmero.prirono.jcb.FilePermissions;
import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.SiteServer;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.players.BaseMediaPlayer;
import com.obmero.prirono.jcb.prirono.Stream;
import com.prirono.android.service.IErrorCallback;
import com.prirono.android.service.IPrironoService;
import com.prirono.android.service.ISetPortCallback;
import com.prirono.android.service.StreamService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import prirono.client.android.dalvik.PrironoClientIntf;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilePermissions.class)
public class VideoPlayerActivityTest {

    private static final String NAME = "Movie Night";
    private static final String LIVE = "News Live";
    private static final String REFUSED = "Lost Channel";

    /** Tests on a live or a refused channel say so in their names; the others play NAME. */
    @Rule
    public final TestName test = new TestName();

    private Application app;
    private ActivityController<VideoPlayerActivity> controller;
    private ServiceController<StreamService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.insertChannel(new Channel(NAME, "Demo TV", "prirono://demo/vod/movie", null, "A feature film", "1500 kbps", Channel.VIDEO));
        helper.insertChannel(new Channel(LIVE, "Demo TV", "prirono://demo/live/news", null, "Around the clock news", "800 kbps", Channel.LIVE));
        // A link without a stream path, which the client does not find.
        helper.insertChannel(new Channel(REFUSED, "Demo TV", "prirono://demo", null, "Gone", "800 kbps", Channel.VIDEO));
        helper.close();
        // The stand-in client serves its media on a port of its own: any source it hands out plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("name",
                test.getMethodName().contains("Live") ? LIVE : test.getMethodName().contains("Refuse") ? REFUSED : NAME);
        // As on the platform, unbinding does not report a lost connection to the one unbinding.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Leaving the screen closes the OSA connection; destroying the service ends the client.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** The EULA dialog, which the library's own thread asks the screen to show. */
    private AlertDialog eula() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("PRIRONO EULA", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Accepts the EULA; the service that accepting starts and binds runs here, as the system would run it. */
    private void accept() throws InterruptedException {
        AlertDialog eula = eula();
        Intent intent = new Intent(app, StreamService.class);
        service = Robolectric.buildService(StreamService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until a player other than the given one plays, and returns it. */
    private BaseMediaPlayer playerOtherThan(BaseMediaPlayer old) throws InterruptedException {
        waitFor(() -> {
            BaseMediaPlayer player = ReflectionHelpers.getField(controller.get(), "currentPlayer");
            return player != null && player != old && player.isPlaying();
        });
        return ReflectionHelpers.getField(controller.get(), "currentPlayer");
    }

    /** Runs the main looper until the condition holds; the client program starts a JVM of its own. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        SiteServer.waitFor(condition, 60000);
    }

    @Test
    public void acceptingTheEulaPlaysTheChannelFromTheClientsUrl() throws Exception {
        accept();
        final VideoPlayerActivity activity = controller.get();
        playerOtherThan(null);

        // The stream URL came from the client, which serves its media file there.
        Stream stream = ReflectionHelpers.getField(activity, "currentStream");
        Uri url = stream.getPlayerURL();
        assertEquals("http", url.getScheme());
        assertEquals("127.0.0.1", url.getHost());
        // The native player plays it.
        BaseMediaPlayer player = ReflectionHelpers.getField(activity, "currentPlayer");
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertEquals(DataSource.toDataSource(activity, url), shadowOf(mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        try (InputStream in = new URL(url.toString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/client/media.wav")), in.readAllBytes());
        }
        // Prepared: the player's view has taken the progress bar's place in the layout.
        assertNull(activity.findViewById(R.id.playerProgressbar));
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.playerLayout);
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
    }

    @Test
    public void theServiceTellsItsBoundClientsWhenTheClientProgramShutsDown() throws Exception {
        accept();
        playerOtherThan(null);
        final boolean[] told = {false};
        IPrironoService.Stub.asInterface(service.get().onBind(new Intent(app, StreamService.class))).startPrironoClient(
            new ISetPortCallback.Stub() {
                @Override
                public void setPort(int port) {
                }
            },
            new IErrorCallback.Stub() {
                @Override
                public void didShutdown() {
                    told[0] = true;
                }
            });
        shadowOf(Looper.getMainLooper()).idle();
        PrironoClientIntf client = ReflectionHelpers.getField(service.get(), "octoClient");
        client.signalAndStopMT("test");
        waitFor(() -> told[0]);
    }

    @Test
    public void decliningTheEulaFinishesTheScreen() throws Exception {
        eula().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backingOutOfTheEulaFinishesTheScreen() throws Exception {
        eula().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rewindingALiveChannelBeyondWhatTheClientKeepsPlaysTheOldestKept() throws Exception {
        accept();
        VideoPlayerActivity activity = controller.get();
        BaseMediaPlayer live = playerOtherThan(null);
        Stream stream = ReflectionHelpers.getField(activity, "currentStream");
        assertTrue(stream.isLive());
        // Live, the position reads 0, so the controller's rewind asks for 5 s before it: older
        // than anything the client has received, which it answers with a "tooold" problem.
        MediaController controls = ReflectionHelpers.getField(activity, "mMediaController");
        controls.findViewById(app.getResources().getIdentifier("rew", "id", "android")).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Requested DVR : playing max DVR available ("));
        // The DVR request brings a new URL, which a new native player plays.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(playerOtherThan(live), "mMediaPlayer");
        assertEquals(DataSource.toDataSource(activity, stream.getPlayerURL()), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void aChannelTheClientRefusesShowsItsProblemAsAToast() throws Exception {
        accept();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // The client's problem texts give the message; the problem ids follow.
        assertTrue(toast, toast.startsWith("ERROR:\nThe stream is not available.") && toast.contains("notfound"));
        assertNull(ReflectionHelpers.getField(controller.get(), "currentPlayer"));
    }
}

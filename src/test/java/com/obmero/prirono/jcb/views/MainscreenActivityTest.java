package com.obmero.prirono.jcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.SiteServer;
import com.obmero.prirono.jcb.application.OctoApp;
import com.obmero.prirono.jcb.helper.ExternalStorageHelper;
import com.obmero.prirono.jcb.holder.UrlUtility;
import com.obmero.prirono.jcb.internet.ThemeDownloader;
import com.obmero.prirono.jcb.service.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainscreenActivityTest {

    private OctoApp app;

    @Before
    public void setUp() {
        app = (OctoApp) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sd = ExternalStorageHelper.checkSdAvailability();
        // The theme is up to date, so the screen starts with the channel download alone.
        app.getSharedPreferences("timestamps", 0).edit()
                .putFloat(ThemeDownloader.BACKGROUND_TIMESTAMP_TAG, System.currentTimeMillis())
                .putFloat(ThemeDownloader.BANNER_TIMESTAMP_TAG, System.currentTimeMillis()).commit();
    }

    private static String title(LinearLayout list, int index) {
        return ((TextView) ((LinearLayout) list.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    private static void tap(View row) {
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Opens the main screen on the site's channels and waits for its three lists. */
    private static MainscreenActivity showChannelsFrom(SiteServer site) throws InterruptedException {
        UrlUtility.getInstance().baseDomains.clear();
        UrlUtility.getInstance().baseDomains.add(site.domain());
        MainscreenActivity screen = Robolectric.buildActivity(MainscreenActivity.class).setup().get();
        final LinearLayout list = (LinearLayout) screen.findViewById(R.id.channelList);
        SiteServer.waitFor(() -> list.getChildCount() == 3);
        return screen;
    }

    @Test
    public void listsLiveVideoAndRadioAndATapOpensTheMatchingPlayer() throws Exception {
        try (SiteServer site = new SiteServer()) {
            MainscreenActivity screen = showChannelsFrom(site);
            final LinearLayout list = (LinearLayout) screen.findViewById(R.id.channelList);
            assertEquals(screen.getString(R.string.live_channels), title(list, 0));
            assertEquals(screen.getString(R.string.video_channels), title(list, 1));
            assertEquals(screen.getString(R.string.radio_channels), title(list, 2));
            assertEquals(View.GONE, screen.findViewById(R.id.main_progressbar).getVisibility());

            tap(list.findViewWithTag("Jazz Radio"));
            assertEquals(AudioPlayerActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            tap(list.findViewWithTag("Movie Night"));
            assertEquals(VideoPlayerActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aDownloadedThemeIsShownAndTheListReloaded() throws Exception {
        try (SiteServer site = new SiteServer()) {
            final int[] status = {0};
            new ThemeDownloader(site.context(app), "demo", s -> status[0] = s).execute();
            SiteServer.waitFor(() -> status[0] != 0);

            MainscreenActivity screen = showChannelsFrom(site);
            final LinearLayout list = (LinearLayout) screen.findViewById(R.id.channelList);
            screen.imageDownloadederFinished(status[0]);
            assertEquals(0, list.getChildCount());
            SiteServer.waitFor(() -> list.getChildCount() == 3);
            // The theme images (64 and 128 pixels wide) replace the bundled defaults.
            assertEquals(64, ((BitmapDrawable) screen.findViewById(R.id.main_background).getBackground()).getBitmap().getWidth());
            assertEquals(128, ((BitmapDrawable) screen.findViewById(R.id.main_header).getBackground()).getBitmap().getWidth());
        }
    }

    @Test
    public void aRunningAudioServiceWithoutAChannelOpensNoPlayer() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MediaPlayerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainscreenActivity screen = Robolectric.buildActivity(MainscreenActivity.class).setup().get();
        // The service, which holds no channel, answers the screen's request with an empty name.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.GET_CURRENT_STREAM, request.getIntExtra("action", 0));
        Robolectric.buildService(MediaPlayerService.class).create().get().onStartCommand(request, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The main screen, with the site as the web server that its resources name. */
    public static class SiteScreen extends MainscreenActivity {
        static SiteServer site;
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = site.context(getBaseContext()).getResources();
            }
            return resources;
        }
    }

    private static int width(MainscreenActivity screen, int view) {
        Drawable image = screen.findViewById(view).getBackground();
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : 0;
    }

    private static void settings(MainscreenActivity screen, String theme, int button) {
        assertTrue(shadowOf(screen).clickMenuItem(R.string.settings));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(theme);
        dialog.getButton(button).performClick();
    }

    @Test
    public void theSettingsMenuOpensTheThemeDialogWhoseButtonsLoadOrResetTheTheme() throws Exception {
        try (SiteServer site = new SiteServer()) {
            SiteScreen.site = site;
            ThemeDownloader.resetLastUpdateTimestamp(app);
            final MainscreenActivity screen = Robolectric.buildActivity(SiteScreen.class).setup().get();
            // The demo theme's images are 64 and 128 pixels wide, aurora's 96 and 160.
            SiteServer.waitFor(() -> width(screen, R.id.main_background) == 64 && width(screen, R.id.main_header) == 128);

            settings(screen, "aurora", AlertDialog.BUTTON_POSITIVE);
            SiteServer.waitFor(() -> width(screen, R.id.main_background) == 96 && width(screen, R.id.main_header) == 160);
            assertEquals("aurora", UrlUtility.getInstance().playlistid);

            settings(screen, "nosuchtheme", AlertDialog.BUTTON_POSITIVE);
            SiteServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(screen.getString(R.string.invalid_theme), ShadowToast.getTextOfLatestToast());
            assertEquals("aurora", UrlUtility.getInstance().playlistid);
            assertFalse(ThemeDownloader.shouldUpdate(screen));

            settings(screen, "", AlertDialog.BUTTON_NEGATIVE);
            SiteServer.waitFor(() -> width(screen, R.id.main_background) == 64 && width(screen, R.id.main_header) == 128);
            assertEquals(screen.getString(R.string.default_basedomain), UrlUtility.getInstance().baseDomains.get(0));
            assertEquals(screen.getString(R.string.default_playlist_id), UrlUtility.getInstance().playlistid);
        }
    }
}

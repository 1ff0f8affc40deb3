package com.obmero.prirono.jcb.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmero.prirono.jcb.SiteServer;
import com.obmero.prirono.jcb.application.OctoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloaderTest {

    private int download(SiteServer site, String playlist) throws InterruptedException {
        final int[] status = {0};
        Context context = site.context(RuntimeEnvironment.getApplication());
        new ThemeDownloader(context, playlist, s -> status[0] = s).execute();
        SiteServer.waitFor(() -> status[0] != 0);
        return status[0];
    }

    @Test
    public void savesBothImagesAndIsNotDueAgain() throws Exception {
        OctoApp app = (OctoApp) RuntimeEnvironment.getApplication();
        app.backgroundImageIsNull = true;
        app.headerImageIsNull = true;
        assertTrue(ThemeDownloader.shouldUpdate(app));
        try (SiteServer site = new SiteServer()) {
            assertEquals(ThemeDownloader.ThemeDownloaderListener.SUCCESS, download(site, "demo"));
        }
        assertTrue(new File(app.getFilesDir(), "background.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "header.png").length() > 0);
        assertFalse(app.backgroundImageIsNull);
        assertFalse(app.headerImageIsNull);
        assertFalse(ThemeDownloader.shouldUpdate(app));
        ThemeDownloader.resetLastUpdateTimestamp(app);
        assertTrue(ThemeDownloader.shouldUpdate(app));
    }

    @Test
    public void aMissingImageGivesServerError() throws Exception {
        OctoApp app = (OctoApp) RuntimeEnvironment.getApplication();
        try (SiteServer site = new SiteServer()) {
            assertEquals(ThemeDownloader.ThemeDownloaderListener.SERVER_ERROR, download(site, "nosuchtheme"));
        }
        assertFalse(new File(app.getFilesDir(), "background.png").exists());
    }
}

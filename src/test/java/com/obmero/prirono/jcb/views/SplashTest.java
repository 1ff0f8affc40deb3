package com.obmero.prirono.jcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obmero.prirono.jcb.application.OctoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static File cachedImage(OctoApp app) throws Exception {
        File image = new File(app.getFilesDir(), "background.png");
        new FileOutputStream(image).close();
        return image;
    }

    @Test
    public void recordsSdClearsCachedThemeOnceAndOpensMainScreenAfterTwoSeconds() throws Exception {
        OctoApp app = (OctoApp) RuntimeEnvironment.getApplication();
        File image = cachedImage(app);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(app.sd);
        assertFalse(image.exists());
        assertEquals(1, app.getSharedPreferences("prirono", 0).getInt("version", 0));

        ShadowActivity shadow = shadowOf(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The cache is cleared only on the first start.
        image = cachedImage(app);
        Robolectric.buildActivity(Splash.class).setup();
        assertTrue(image.exists());
    }
}

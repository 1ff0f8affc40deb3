package com.obmero.prirono.jcb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, as a phone would: the launcher activity, then the
 * screen it opens, on the web server that the settings name. Not a test (its name keeps it out of
 * the plain test run); the README's start command runs it. It prints the main screen's channels
 * and saves a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        save(splash, "splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Activity main = launch(shadowOf(splash).getNextStartedActivity());

        // The list is in when it has rows and no progress shows for a second (a theme download
        // reloads it), or after thirty seconds.
        LinearLayout list = (LinearLayout) main.findViewById(R.id.channelList);
        View progress = main.findViewById(R.id.main_progressbar);
        long end = System.currentTimeMillis() + 30000;
        for (int steady = 0; steady < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            steady = list.getChildCount() > 0 && progress.getVisibility() == View.GONE ? steady + 1 : 0;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout section = (LinearLayout) list.getChildAt(i);
            System.out.println(((TextView) section.getChildAt(0)).getText());
            LinearLayout rows = (LinearLayout) section.getChildAt(1);
            for (int j = 0; j < rows.getChildCount(); j++) {
                View row = rows.getChildAt(j);
                if (row.getTag() != null) {
                    System.out.println("  " + text(row, R.id.channel_list_name) + " | "
                            + text(row, R.id.channel_list_desc) + " | " + text(row, R.id.channel_list_bitrate));
                }
            }
        }
        save(main, "mainscreen");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private static void save(Activity screen, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}

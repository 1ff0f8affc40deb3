package com.prirono.android.client;

import android.app.Activity;
import android.util.Log;

import com.prirono.android.service.OctoInstaller;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import prirono.osa2.PrironoSystem;
import prirono.osa2.listeners.ProblemListener;
import prirono.client.android.OctoLogMessageReceiver;
import prirono.p.android.osa.AndroidPrironoCreator;

/**
 * Use this class to create an PrironoSystem from inside an Android activity.
 * Create calls a method of AndroidPrironoCreator to create an Prirono
 * system using localhost networking.
 */
public class PrironoSystemCreator {

    private static String LOGTAG = "PrironoSystemCreator";
    /**
     * Debug logger that forwards every message to logcat at debug level.
     */
    private static final OctoLogMessageReceiver logcatLogger = new OctoLogMessageReceiver() {
        @Override
        public void log(String logTag, String msg) {
            Log.d(logTag, msg);

        }
    };

    /**
     * Logger for production use, does not send messages anywhere.
     */
    private static final OctoLogMessageReceiver nullLogger = new OctoLogMessageReceiver() {

        @Override
        public void log(String logTag, String msg) {
        }
    };

    /**
     * Creates an Prirono system that discards log messages.
     * Production system is configured to use the regular service.
     */
    public static PrironoSystem create(Activity activity,
                                         ProblemListener pl, PrironoPortListener portListener, String locale) {
        PrironoServiceStartStop launcher = new PrironoServiceStartStop(
                activity, pl, portListener, locale);
        // Production uses the regular service, and both the launcher and the client discard their
        // logs.
        return AndroidPrironoCreator.create(launcher, nullLogger,
                launcher.arClosePrironoService(), locateDynfiles(activity));
    }

    /**
     * Creates an Prirono system using our custom logger implementation.
     * Debug system is configured to redirect client log output to system log
     * and use the debug service.
     */
    public static PrironoSystem createDebug(Activity activity,
                                              ProblemListener pl, PrironoPortListener portListener, String locale) {
        PrironoServiceStartStop launcher = new PrironoServiceStartStop(
                activity, pl, portListener, true, logcatLogger, locale);
        return AndroidPrironoCreator.create(launcher, logcatLogger,
                launcher.arClosePrironoService(), locateDynfiles(activity));
    }

    /**
     * Installs the client assets, then returns the absolute path of the newest
     * androidproblem-*-dynfiles.zip in files/prirono/lang. Returns an empty string if the
     * install fails, the directory is absent or no file matches.
     */
    private static String locateDynfiles(Activity activity) {
        int newestDynfile = 0;
        String localeProblemMessagePath = "";
        File dir = new File(activity.getFilesDir(), "prirono/lang");
        try {
            // The lang directory is only filled by unpacking the assets, so the install has to
            // come before the listing.
            OctoInstaller.installFromAssets(activity);
        } catch (IOException e) {
            Log.e(LOGTAG, "Failed to install assets", e);
            return localeProblemMessagePath;

        }
        if (dir != null && dir.isDirectory()) {
            String[] localeDynfiles = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("-dynfiles.zip") && filename.startsWith("androidproblem-");
                }
            });

            // there will probably never be more than one of these, but just in case
            //   grab the one with the highest version number.
            if (localeDynfiles.length > 0) {
                // Takes the first run of seven digits in the name, so a longer run is cut to its
                // first seven digits. Names without one are skipped. Seven digits (at most
                // 9999999) always fit in an int.
                Pattern intsOnly = Pattern.compile("\\d{7}");
                for(int i = 0; i < localeDynfiles.length; i++) {
                    Matcher makeMatch = intsOnly.matcher(localeDynfiles[i]);
                    if(makeMatch.find()) {
                        String inputInt = makeMatch.group();
                        Log.d(LOGTAG, inputInt);
                        // Strictly greater, so on a tie the first file listed is kept. A number of
                        // 0000000 is never chosen, because the running maximum starts at 0.
                        if(Integer.parseInt(inputInt) > newestDynfile) {
                            newestDynfile = Integer.parseInt(inputInt);
                            localeProblemMessagePath = new File(dir, localeDynfiles[i]).getAbsolutePath();
                        }
                    }
                }
            }
        }
        Log.d(LOGTAG, "localeProblemMessagePath: " + localeProblemMessagePath);
        return localeProblemMessagePath;
    }
}

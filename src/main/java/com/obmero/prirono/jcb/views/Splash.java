/*
 * Shows a splash screen for two seconds and then opens MainscreenActivity, or goes on at once when
 * the player service already runs. Before that it records external storage availability on OctoApp
 * and, when the stored version number is below 1, clears the cached theme images from OctoApp and
 * from the app's files directory. The wait is a message posted in onResume and withdrawn in
 * onPause, so the main screen opens only after two uninterrupted seconds in front.
 */
package com.obmero.prirono.jcb.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.application.OctoApp;
import com.obmero.prirono.jcb.helper.ExternalStorageHelper;
import com.obmero.prirono.jcb.holder.SdAvailability;

import java.io.File;

public class Splash extends Activity {

    private static final long SPLASHTIME = 2000; // (in ms).
    
    private boolean skipSplashtimer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        initializeOctoApp();
        
        eraseCacheIfNewVersion();
        
        // No splashtime if app is already running
        boolean isServiceRunning = ((OctoApp)getApplicationContext()).isServiceRunning();
        if (isServiceRunning) {
            proceedToNextActivity();
        }
    }
    
    private void initializeOctoApp() {
        SdAvailability sdAvailability = ExternalStorageHelper.checkSdAvailability();
        OctoApp applicationContext = ((OctoApp)getApplicationContext());
        applicationContext.sd = sdAvailability;
    }
    
    private void eraseCacheIfNewVersion() {
        SharedPreferences prefs = getSharedPreferences("prirono", MODE_PRIVATE);
        // The default is 0 on a first run, so 1 > 0 erases the cache and stores 1; later starts
        // read 1, and since 1 > 1 is false they skip the erase.
        int version = prefs.getInt("version", 0);
        if (1 > version) {
            removeCachedImages();
            
            // Set new version incase we've had an upgrade.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("version", 1);
            edit.commit();
        }
    }
    
    private void removeCachedImages() {
        OctoApp applicationContext = ((OctoApp)getApplicationContext());
        // Detaching the callback keeps a cached drawable from holding on to a view, and the IsNull
        // flags record that the image is gone.
        if (applicationContext.backgroundImage != null) {
            applicationContext.backgroundImage.setCallback(null);
            applicationContext.backgroundImage = null;
            applicationContext.backgroundImageIsNull = true;
        }
        if (applicationContext.headerImage != null) {
            applicationContext.headerImage.setCallback(null);
            applicationContext.headerImage = null;
            applicationContext.headerImageIsNull = true;
        }

        File dir = getFilesDir();
            
        String[] imageNames = {"background.png", "header.png"};
        for (String imageName : imageNames) {
            File imgFile = new File(dir, imageName);
            // A missing file only makes delete return false, which is ignored.
            imgFile.delete();
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(!skipSplashtimer) {
            Message msg = new Message();
            msg.what = 0;
            // Each return to the front starts the full two-second wait again.
            splashHandler.sendMessageDelayed(msg, SPLASHTIME);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Withdraws the pending message so the main screen never opens while the splash is in the
        // background.
        splashHandler.removeMessages(0);
    }

    private Handler splashHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only a what-0 message is ever posted, so any message means the wait is over.
            proceedToNextActivity();
        }

    };

    private void proceedToNextActivity() {
        Intent intent = new Intent(this, MainscreenActivity.class);
        startActivity(intent);
        // Finishing takes the splash off the back stack, so back from the main screen does not
        // return to it.
        finish();
    }

}

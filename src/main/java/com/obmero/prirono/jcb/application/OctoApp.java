/*
 * Application subclass that sets up UrlUtility at startup and holds process-wide state that the
 * custom views read and fill: the SD availability holder, the decoded header and background
 * drawables, and flags that record a failed decode. It also reports whether the media player
 * service is running, and its downloader callback does nothing.
 */
package com.obmero.prirono.jcb.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.obmero.prirono.jcb.holder.SdAvailability;
import com.obmero.prirono.jcb.holder.UrlUtility;
import com.obmero.prirono.jcb.internet.ThemeDownloader;

public class OctoApp extends Application implements ThemeDownloader.ThemeDownloaderListener{
	public SdAvailability sd;
	public BitmapDrawable backgroundImage;
	public BitmapDrawable headerImage;
	/**
	 * Set once a decode of header.png yields no bitmap; HeaderView then returns null without
	 * touching the file again for the life of the process.
	 */
	public boolean headerImageIsNull;
	public boolean backgroundImageIsNull;


	@Override
	public void onCreate(){
		super.onCreate();
		UrlUtility.init(this);	
	}
	
	public boolean isServiceRunning() {		
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.obmero.prirono.jcb.service.MediaPlayerService".equals(service.service.getClassName())) {
				return true;
		    }
		}
		return false;
	}

	@Override
	public void imageDownloadederFinished(int status) {
	}
}

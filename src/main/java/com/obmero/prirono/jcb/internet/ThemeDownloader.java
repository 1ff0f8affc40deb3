/*
 * Downloads a named theme's background and banner images, re-encodes each as a PNG in the app's
 * private files directory, and records when each one was saved. The two downloads are independent,
 * so a failure in the first does not stop the second. Any failure turns the single reported status
 * into SERVER_ERROR. The static helpers read and reset the same timestamps, which lets callers
 * decide when to run the task.
 */
package com.obmero.prirono.jcb.internet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.application.OctoApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThemeDownloader extends AsyncTask<Object, Object, Object>
{
	/**
	 * Preference keys in "timestamps"; the values are milliseconds since the epoch stored as
	 * floats.
	 */
	public static final String BACKGROUND_TIMESTAMP_TAG = "background_time_stamp_tag";
	public static final String BANNER_TIMESTAMP_TAG = "banner_time_stamp_tag";
	
	private static final String TAG = "octoplayer";
	
	public interface ThemeDownloaderListener
	{
		int SUCCESS = 1;
		int SERVER_ERROR = 2;
		
		void imageDownloadederFinished(int status);
	}
	
	private Context context;
	private String stringUrl;
	private ThemeDownloaderListener callback;
	/**
	 * Starts as SUCCESS and is only ever changed to SERVER_ERROR, by either download or by
	 * saveImage.
	 */
	private int status;
	
	public ThemeDownloader(Context c, String name, ThemeDownloaderListener callback)
	{
		super();
		
		this.context = c;
		this.callback = callback;
		
		stringUrl = c.getString(R.string.base_domain)
				+ c.getString(R.string.playlist_path) 
				+ name + "/";
		
		status = ThemeDownloaderListener.SUCCESS;
	}

	private static String http = "http://";
	
	@Override
	protected Object doInBackground(Object... params) 
	{
		File dir = context.getFilesDir();
		URL url = null;		

		try 
		{
			url = new URL(http + stringUrl + "android_background.png");				
			URLConnection conn = url.openConnection();
			
			InputStream is = conn.getInputStream();
			try
			{
				// Order 0 saves the image as background.png; order 1 below saves it as header.png.
				saveImage(is, dir, 0);
			}
			finally
			{
				is.close();
			}
		} 
		catch (IOException e) 
		{
			status = ThemeDownloaderListener.SERVER_ERROR;
			Log.d(TAG, "ImageDownloader exception: " + e.getMessage());
		}
		
		try 
		{
			url = new URL(http + stringUrl + "android_banner.png");				
			URLConnection conn = url.openConnection();
			
			InputStream is = conn.getInputStream();
			try
			{
				saveImage(is, dir, 1);
			}
			finally
			{
				is.close();
			}
		} 
		catch (IOException e) 
		{
			status = ThemeDownloaderListener.SERVER_ERROR;
			Log.d(TAG, "ImageDownloader exception: " + e.getMessage());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		// The listener is called without a null check, so it must be non-null.
		callback.imageDownloadederFinished(status);
		super.onPostExecute(result);
	}
	
	/**
	 * Save the image with the sent order
	 * 
	 * @param is input stream from connection
	 * @param dir target dir
	 * @param order image order (background or banner)
	 */
	private void saveImage(InputStream is, File dir, int order) 
	{
		// doInBackground only passes 0 or 1, so imageName is always set.
		String imageName = null;
		
		switch(order)
		{
			case 0:
				imageName = "background.png";
				break;
			case 1:
				imageName = "header.png";
				break;
		}
		
		// decodeStream returns null for data it cannot decode; then nothing is written and status
		// stays unchanged.
		Bitmap bmp = BitmapFactory.decodeStream(is);
		if(bmp != null)
		{
			File imgFile = new File(dir, imageName); 
			
			// The old file is removed before writing, so if the write fails the previous image is
			// already gone.
			imgFile.delete();
			
			FileOutputStream fos;
			
			try 
			{
				fos = new FileOutputStream(imgFile);
				if (fos != null)
				{
					// PNG is lossless, so the quality argument of 100 has no effect.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				    fos.flush();
				    fos.close();
				    
				    // The timestamp and the in-memory flag are updated only after the file has
				    // been written and closed.
				    SharedPreferences.Editor editor = context.getSharedPreferences("timestamps", 0).edit();
				    OctoApp octoApp = (OctoApp) context.getApplicationContext();
				    
				    switch(order)
					{
						case 0:
							octoApp.backgroundImageIsNull = false;
							editor.putFloat(BACKGROUND_TIMESTAMP_TAG, System.currentTimeMillis());
							break;
						case 1:						
							octoApp.headerImageIsNull = false;
							editor.putFloat(BANNER_TIMESTAMP_TAG, System.currentTimeMillis());
							break;
					} 
				    
				    editor.commit();
				}
			} 
			catch (FileNotFoundException e) 
			{
				status = ThemeDownloaderListener.SERVER_ERROR;
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				status = ThemeDownloaderListener.SERVER_ERROR;
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when either image is older than 432,000,000 ms (five days). A missing timestamp
	 * defaults to 0, so the difference is the whole current time and the result is true.
	 */
	public static boolean shouldUpdate(Context c)
	{
		SharedPreferences shared = c.getSharedPreferences("timestamps", 0);
		float backgroundTs = shared.getFloat(BACKGROUND_TIMESTAMP_TAG, 0);
		float bannerTs = shared.getFloat(BANNER_TIMESTAMP_TAG, 0);
		float currentTs = System.currentTimeMillis();
		
		if((currentTs - backgroundTs) > 432000000 || (currentTs - bannerTs) > 432000000)
			return true;
		else
			return false;
	}
	
	/**
	 * Zeroing both timestamps makes the next shouldUpdate call return true.
	 */
	public static void resetLastUpdateTimestamp(Context c)
	{
		SharedPreferences.Editor editor = c.getSharedPreferences("timestamps", 0).edit();
		editor.putFloat(BACKGROUND_TIMESTAMP_TAG, 0);
		editor.putFloat(BANNER_TIMESTAMP_TAG, 0);
		editor.commit();
	}
}

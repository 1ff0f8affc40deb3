/*
 * ImageView that loads its picture from a URL off the UI thread. setURL starts an AsyncTask that
 * opens the URL and decodes the stream into a drawable held in the enclosing view's field.
 * onPostExecute then shows that drawable on the UI thread. Connection and read errors are logged
 * and leave the current image unchanged.
 */
package com.obmero.prirono.jcb.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImageView extends ImageView {
	private Context context;
	private BitmapDrawable bmpDrawable; 

	public AsyncImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
	}

	public void setURL(String url) {
		ImageDownloader imgDownloader = new ImageDownloader(context, url);
		imgDownloader.execute();
	}

	public class ImageDownloader extends AsyncTask<Object, Object, Object> {
		private String urlString;
		private static final String TAG = "octoplayer";

		public ImageDownloader(Context context, String url) {
			this.urlString = url;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			if (urlString != null) {
				try {
					URL url = new URL(urlString);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					if (is != null) {
						Log.d(TAG, "is != null for " + urlString);
						Bitmap bmp = BitmapFactory.decodeStream(is);
						is.close();
						if (bmp != null) {
							Log.d(TAG, "bmp != null");
							// Written on the background thread and read in onPostExecute; the
							// field is never reset, so after a failed or undecodable download a
							// drawable left by an earlier task is applied again.
							bmpDrawable = new BitmapDrawable(bmp);
						}
					}
				} catch (IOException e) {
					Log.d(TAG, "AsyncImageView ImageDownloader exception: " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			Log.d(TAG, "bmpDrawable " + (bmpDrawable != null));
			if (bmpDrawable != null) {
				setImageDrawable(bmpDrawable);
				invalidate();
			}
		}
	}
}

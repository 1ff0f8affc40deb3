/*
 * Layout whose background is the app-wide background image, decoded once from background.png in
 * the app's files directory. It falls back to the splash drawable when SD storage isn't marked
 * available or no image can be loaded. The decoded drawable and a failure flag live on OctoApp, so
 * all instances share one decode. refreshImage reapplies the choice.
 */
package com.obmero.prirono.jcb.custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.application.OctoApp;

import java.io.File;

public class BackgroundView extends RelativeLayout{

	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(context);
	}
	
	private void setBackground(Context context){
		OctoApp application = (OctoApp) context.getApplicationContext();
		removeAllViews();
		
		if (application.sd == null || !application.sd.available){
			setDefaultBackground(context);
			return;
		}
		
		BitmapDrawable drawable = getCachedBackgroundImage(context);
		if (drawable != null)
			setBackgroundDrawable(drawable);
		else
			setDefaultBackground(context);
	}
	
	public void refreshImage(Context context){
		setBackground(context);
		invalidate();
	}
	
	private void setDefaultBackground(Context context){
		setBackgroundResource(R.drawable.splash_background);
	}
	
	public BitmapDrawable getCachedBackgroundImage(Context context){
		OctoApp application = (OctoApp) context.getApplicationContext();

		BitmapDrawable bmpDrawable = null;
		// A failed decode is remembered here, so replacing background.png later has no effect
		// while this flag stays set.
		if (application.backgroundImageIsNull)
			return null;
		
		if (application.backgroundImage != null){
			bmpDrawable = application.backgroundImage;
		}
		else{
			File dir = context.getFilesDir();
			File file = new File(dir, "background.png");
			if (file.exists()) {			
				Uri uri = Uri.fromFile(file);

				Bitmap bitmap = null;
				BitmapFactory.Options bfo;

				bfo = new BitmapFactory.Options();
				bfo.inSampleSize = 1;
				try {
					AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
					bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, bfo);
					descriptor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (bitmap != null) {
					bmpDrawable = new BitmapDrawable(bitmap);
				}

				// Only reached when the file exists; a missing file sets neither field, so the
				// next call checks the disk again.
				if (bmpDrawable == null)
					application.backgroundImageIsNull = true;
				else
					application.backgroundImage = bmpDrawable;
			}
		}
		return bmpDrawable;
	}
}

/*
 * Header layout that shows the app-wide header image decoded from header.png in the files
 * directory. It falls back to a gradient drawable with a 50dp minimum height when SD storage isn't
 * available or no image loads. The drawable and a failed-decode flag are cached on OctoApp and
 * shared by all instances. Once a bitmap is set, the view's height is adjusted after layout to
 * match the image's aspect ratio.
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

public class HeaderView extends RelativeLayout{
	
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(context);
	}
	
	private void setBackground(Context context){
		
		OctoApp application = (OctoApp) context.getApplicationContext();
		if (application.sd == null || !application.sd.available){
			setDefaultBackground(context);
		    return;
		}
			  
		BitmapDrawable drawable = getCachedHeaderImage(context);
		if (drawable != null){
			setBackgroundDrawable(drawable);
			Bitmap bitmap = drawable.getBitmap();
		    final int width = bitmap.getWidth();
		    final int height = bitmap.getHeight();
		    
			//scale the header height to keep the image's aspect ratio at the view's width
			post(new Runnable(){
			    public void run(){
			    	// Runs after layout so getWidth returns the laid-out width; for example a
			    	// 480-pixel-wide view with a 960x200 image gives factor 0.5 and height 100.
			    	// The parent must be a RelativeLayout or this cast fails.
			    	float factor = (float)HeaderView.this.getWidth() / width;
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)HeaderView.this.getLayoutParams();
					layoutParams.height = (int) (height * factor);
					HeaderView.this.setLayoutParams(layoutParams);
			    }
			});
		}
		else
			setDefaultBackground(context);
	}
	
	public void refreshImage(Context context){
		setBackground(context);
		invalidate();
	}
	
	private void setDefaultBackground(Context context){
		setBackgroundResource(R.drawable.header_gradient);
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 50dp to pixels rounded to the nearest whole pixel; at density 1.5 this gives
		// 75.5, truncated to 75.
		int dp = (int) (50 * scale + 0.5);
		setMinimumHeight(dp);
	}

	public BitmapDrawable getCachedHeaderImage(Context context){	
		OctoApp application = (OctoApp) context.getApplicationContext();
		BitmapDrawable bmpDrawable = null;

		if (application.headerImageIsNull)
			return null;
		
		if (application.headerImage != null){
			bmpDrawable = application.headerImage;
		}
		else{		
			File dir = context.getFilesDir();
			File file = new File(dir, "header.png");
			
			if (file.exists()){			
				Uri uri = Uri.fromFile(file);
				Bitmap bitmap = null;
				BitmapFactory.Options bfo;
	
				bfo = new BitmapFactory.Options();
				bfo.inSampleSize = 1;
				try{
					AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
					bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, bfo);
					descriptor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null){
					bmpDrawable = new BitmapDrawable(bitmap);
				}
			
				// As with the background cache, a failed decode is remembered and never retried,
				// while a missing file is checked again on the next call.
				if (bmpDrawable == null)
					application.headerImageIsNull = true;
				else
					application.headerImage = bmpDrawable;
			}
		}
		
		return bmpDrawable;
	}
}

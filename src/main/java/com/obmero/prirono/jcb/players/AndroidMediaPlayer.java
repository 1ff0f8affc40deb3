/*
 * Adapts the platform MediaPlayer to the BaseMediaPlayer contract and renders video into a
 * SurfaceView that the owner gets from getView. The constructor wires platform callbacks that
 * update the shared STATUS field and forward events to the CommonMediaPlayerListener. The owner
 * calls setDataSource, then prepare, then play once onPrepared has arrived. Preparation runs
 * asynchronously, so status becomes prepared only inside the onPrepared callback. Video size
 * changes and surface changes both lead to fixAspectRatio, which resizes the view to fit the
 * screen.
 */
package com.obmero.prirono.jcb.players;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.obmero.prirono.jcb.prirono.CommonMediaPlayerListener;

/**
* Wrapper class for the Android Media Player.
* This class provides access to the platform provided
* Android Media Player.
*/
public class AndroidMediaPlayer extends BaseMediaPlayer {

	public static String LOGTAG = "AndroidMediaPlayer";
	
	// Private class members
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * These hold the last size reported by onVideoSizeChanged; both stay 0 until then, and in that
	 * state fixAspectRatio does nothing.
	 */
	private int mVideoWidth, mVideoHeight;
	
	public AndroidMediaPlayer(Activity activity, CommonMediaPlayerListener listener) {
		this.mActivity = activity;
		this.listener = listener;
		STATUS = STATUS_IDLE;
		mPreview = new SurfaceView(activity);
		// Taps on the video surface are forwarded to the listener, with this wrapper as the
		// source.
		mPreview.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				AndroidMediaPlayer.this.listener.onPlayerClicked(AndroidMediaPlayer.this);
			}
		});
		mMediaPlayer = new MediaPlayer();
		
		holder = mPreview.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
		// Configure the view that renders live video.
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) { Log.v(LOGTAG, "surfaceDestroyed");}
            // The player can only render once the surface exists, so the display is attached here
            // rather than in the constructor.
            public void surfaceCreated(SurfaceHolder holder) {
                Log.v(LOGTAG, "surfaceCreated");
                mMediaPlayer.setDisplay(holder);
            }
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            	Log.v(LOGTAG, "surfaceChanged");
                fixAspectRatio();
            }
        });
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.v(LOGTAG, "onCompletion called");
				STATUS = STATUS_PLAYBACKCOMPLETED;
				listener.onPlaybackComplete(AndroidMediaPlayer.this);
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.v(LOGTAG, "onPrepared called");
				STATUS = STATUS_PREPARED;
				listener.onPrepared(AndroidMediaPlayer.this);
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width,
					int height) {
				Log.v(LOGTAG, "onVideoSizeChanged called");
				mVideoHeight = height;
                mVideoWidth = width;
                fixAspectRatio();
			}
		});
		mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.v(LOGTAG, "setOnSeekCompleteListener called");
				listener.onNativeSeekComplete(AndroidMediaPlayer.this);
				// A completed seek keeps a paused player paused; from any other state, including
				// prepared or completed, status becomes started.
				if(STATUS != STATUS_PAUSED) {
					STATUS = STATUS_STARTED;
				}
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	        // Returning true marks the error as handled, so the platform does not also call the
	        // completion listener; status drops to idle and the listener receives the two codes
	        // joined as what:extra.
	        public boolean onError(MediaPlayer mp, int what, int extra) {
	        	STATUS = STATUS_IDLE;
	        	listener.onPlayerError(AndroidMediaPlayer.this, what+":"+extra);
	            return true;
	        }
		});
	}

	
	/**
	 * Scales the view to the screen width while keeping the video's aspect ratio, and fits to the
	 * height instead when that would overflow. For a 1080x1920 screen and a 1920x1080 video, wr is
	 * 0.5625 and the view becomes 1080x607. For a 1920x1080 screen and a 1080x1920 video, the
	 * width fit gives 3413 rows, so the height fit yields 607x1080.
	 */
	protected void fixAspectRatio() {
		if(mVideoWidth != 0 && mVideoHeight != 0) {
		    DisplayMetrics displaymetrics = new DisplayMetrics();
	        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        int scrnWidth = displaymetrics.widthPixels;
	        int scrnHeight = displaymetrics.heightPixels;
	        int dw = scrnWidth;
	        int dh = scrnHeight;
			float wr = (float)scrnWidth/mVideoWidth;
			dw = scrnWidth;
			dh = (int)(mVideoHeight*wr);
			
			// Fit to height instead when the scaled video would be taller than the screen
			if(dh>scrnHeight){
				float hr = (float)scrnHeight/mVideoHeight;
				dh = scrnHeight;
				dw = (int)(mVideoWidth*hr);
			}
	        // The params type means the view's parent is expected to be a RelativeLayout.
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dw, dh);
	        mPreview.setLayoutParams(lp);
		}
	}

	
	// External Interface - Used by owner object.
	
	@Override
	public void pause(){
		mMediaPlayer.pause();
		STATUS = STATUS_PAUSED;
	}
	
	@Override
	public void start(){
		// start and play behave the same here; both start the platform player and set status to
		// started.
		play();
	}
	
	@Override
	public void play() {
		mMediaPlayer.start();
		Log.d(LOGTAG, "STATUS: STATUS_STARTED");
		STATUS = STATUS_STARTED;
	}
	
	// Stop the playback.
	@Override
 	public void stop(){
 		mMediaPlayer.stop();
 		STATUS = STATUS_STOPPED;
 	}

 	@Override
 	public int getCurrentPosition() {
 		// A position is read only in started or paused state; every other state, including stopped
 		// and completed, reports 0.
 		if((mMediaPlayer != null) && ((STATUS == STATUS_STARTED) || (STATUS == STATUS_PAUSED))){
 			return mMediaPlayer.getCurrentPosition();
 		}else{
 			return 0;
 		}
 	}
 
 	@Override
 	public int getDuration() {
 		if((STATUS == STATUS_STARTED) || (STATUS == STATUS_PAUSED)) {
 			return mMediaPlayer.getDuration();
 		}else{
 			return 0;
 		}
 	}
	
 	@Override
 	public void setDataSource(Uri url){
 		// Only records the URI; the platform player receives it in prepare, so this call must come
 		// first.
 		playUrl = url;
		STATUS = STATUS_INITIALIZED;
 	}
	
	
	@Override
	public void release() {
		STATUS = STATUS_IDLE;
		// The platform player is not recreated afterwards, so release ends this wrapper's use.
		mMediaPlayer.release();
	}
	
	@Override
	public void reset() {
		STATUS = STATUS_IDLE;
		// The platform reset returns the player to its idle state, so setDataSource and prepare
		// can run again.
		mMediaPlayer.reset();
	}
	
	@Override
	public void prepare() {
		try {
			// Any failure in setting the source or starting preparation is reported as Preparing
			// failed and returns status to idle; on success, status stays initialized until
			// onPrepared.
			mMediaPlayer.setDataSource(mActivity, playUrl);
			mMediaPlayer.prepareAsync();
		} catch (Exception e1) {
			listener.onPlayerError(this, "Preparing failed");
			STATUS = STATUS_IDLE;
		}
		
	}

	@Override
	public boolean isPrepared() {
		// Relies on the order of the status constants: started, paused, stopped and completed all
		// count as prepared.
		return (STATUS >= STATUS_PREPARED);			
	}


	// Operations that will send an immediate response:
	@Override
	public boolean isPlaying() {
		return (STATUS == STATUS_STARTED);
	}
	@Override
	public boolean isPaused() {
		return (STATUS == STATUS_PAUSED);
	}
	
	@Override
	public View getView() {
		return mPreview;
	}

	@Override
	public void requestNativeSeek(int seekTo) {
		// The position is in milliseconds; the finished seek is reported through onSeekComplete,
		// which calls onNativeSeekComplete.
		Log.v(LOGTAG, "nativeSeekTo: "+ seekTo +"/"+ mMediaPlayer.getDuration());
	// Do seek operation.
	// this is done by requesting position in msec
		mMediaPlayer.seekTo(seekTo);
	}
	
}

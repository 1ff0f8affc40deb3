/*
 * Defines the contract that each player wrapper implements and holds the state they share: the
 * hosting Activity, the URI to play, the listener and an integer STATUS. Subclasses compare STATUS
 * numerically, so the order of the constants forms the lifecycle from idle through completed.
 */
package com.obmero.prirono.jcb.players;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.obmero.prirono.jcb.prirono.CommonMediaPlayerListener;

public abstract class BaseMediaPlayer {
	/**
	 * Error shares the value 0 with idle, so a player in error reads as idle.
	 */
	protected static final int STATUS_ERROR = 0;
	protected static final int STATUS_IDLE = 0;
	protected static final int STATUS_INITIALIZED = 1;
	protected static final int STATUS_PREPARED = 2;
	protected static final int STATUS_STARTED = 3;
	protected static final int STATUS_PAUSED = 4;
	protected static final int STATUS_STOPPED = 5;
	protected static final int STATUS_PLAYBACKCOMPLETED = 6;
	protected Activity mActivity;
	protected Uri playUrl;
	/**
	 * Written both by the owner's calls and by asynchronous player callbacks.
	 */
	protected int STATUS;
	protected CommonMediaPlayerListener listener;
	
	// Operations that will be executed instantly:
		abstract public void requestNativeSeek(int seekTo);
		abstract public void pause();
		abstract public void start();
		abstract public void play();
		abstract public void stop();
		abstract public int getCurrentPosition();
	 	abstract public int getDuration();
		public abstract void setDataSource(Uri url);
		abstract public void release();
		abstract public void reset();
		abstract public void prepare();
		abstract public boolean isPrepared();

		// Operations that will send an immediate response:
				abstract public boolean isPlaying();
				abstract public boolean isPaused();
				abstract public View getView();
	 
}

/*
 * Callbacks a player wrapper sends to its owner; each one passes the wrapper itself, so a listener
 * serving several players can tell which one raised the event.
 */
package com.obmero.prirono.jcb.prirono;

import com.obmero.prirono.jcb.players.BaseMediaPlayer;

public interface CommonMediaPlayerListener {
	public abstract void onPlaybackComplete(BaseMediaPlayer mediaPlayerUsed);
	public abstract void onPrepared(BaseMediaPlayer mediaPlayerUsed);
	/**
	 * For platform errors, the message has the form what:extra.
	 */
	public abstract void onPlayerError(BaseMediaPlayer mediaPlayerUsed, String message);
	public abstract void onPlayerClicked(BaseMediaPlayer mediaPlayerUsed);
	public abstract void onNativeSeekComplete(BaseMediaPlayer mediaPlayerUsed);
}

/*
 * Callbacks PrironoComponent sends to its owner: the system is ready, a stream URL is ready,
 * problem text, and a new URL with its offset after an OSA seek.
 */
package com.obmero.prirono.jcb.prirono;

import android.net.Uri;

public interface PrironoComponentListener {
	public abstract void onPrironoPrepared();
	public abstract void onStreamPrepared(Stream currentStream, Uri playerURL, boolean playAfterBuffer);
	public abstract void onPrironoProblem(String message);
	public abstract void onOSASeekCompleted(Stream currentStream, Uri newURL, long offset);
}

/*
 * Holds the state of one stream link: the StreamPlayer that resolves it, plus the values
 * PrironoComponent's listeners fill in, such as player URL, live flag, seek support, durations and
 * selected player id. The owner reads these through getters. Its requests for playback, OSA seeks
 * and DVR latency go straight to the StreamPlayer. The owner keeps the isSeeking flag up itself,
 * and markCompleted clears it along with the URL.
 */
package com.obmero.prirono.jcb.prirono;

import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;

import prirono.osa2.StreamPlayer;

public class Stream {
	public LinkedList<Uri> urlQueue = new LinkedList<Uri>();
	StreamPlayer sp;
	protected boolean osaSeek;
	protected String octoLink;
	protected String selectedPlayerId;
	protected boolean nativeSeek;
	protected boolean isLive;
	protected long liveMaxLatency;
	protected String xmlMetaData;
	protected byte[] byteMetaData;
	protected Uri playerURL;
	protected long fileDuration;
	protected long osaSeekOffset;
	protected boolean isPlaying = false;
	private boolean isSeeking = false;
	private static final String LOGTAG = "Stream";
	
	public Stream(StreamPlayer sp, String octoLink){
		this.sp = sp;
		this.octoLink = octoLink;
	}

	@Override
	public String toString() {
		return "Stream [sp=" + sp + ", osaSeek=" + osaSeek + ", octoLink="
				+ octoLink + ", selectedPlayerId=" + selectedPlayerId
				+ ", nativeSeek=" + nativeSeek + ", streamType="
				+ ", liveMaxLatency=" + liveMaxLatency + ", xmlMetaData="
				+ xmlMetaData + ", byteMetaData="
				+ Arrays.toString(byteMetaData) + ", playerURL=" + playerURL
				+ ", fileDuration=" + fileDuration + ", osaSeekOffset="
				+ osaSeekOffset + "]";
	}

	public String getSelectedPlayerId() {
		return selectedPlayerId;
	}

	public long getLiveMaxLatency() {
		return liveMaxLatency;
	}

	public Uri getPlayerURL() {
		return playerURL;
	}

	public long getFileDuration() {
		return fileDuration;
	}

	public long getOsaSeekOffset() {
		return osaSeekOffset;
	}

	public boolean supportsNativeSeek() {
		return nativeSeek;
	}

	public boolean supportsOSASeek() {
		return osaSeek;
	}
	
	public boolean isLive(){
		return isLive;
	}
	
	public boolean isOndemand(){
		// Returns true until a resolve callback sets isLive, because isLive starts as false.
		return !isLive;
	}

	public void requestPlayback() {
		// The flag is set before the request, so isPlaying reports true even if playback has not
		// started yet.
		isPlaying = true;
		sp.requestPlay();
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Clears the URL and seek offset so that a later gotUrl supplies fresh ones.
	 */
	public void markCompleted() {
		playerURL = null;
		osaSeekOffset = 0;
		isPlaying = false;
		isSeeking = false;
	}

	public boolean isSeeking() {
		return isSeeking;
	}

	public void setAsSeeking(boolean isSeeking){
		this.isSeeking = isSeeking;
	}
	
	/**
	 * The offset is a media-time position in milliseconds for on-demand playback.
	 */
	public void requestOsaSeek(int offSet) {
		Log.i(LOGTAG, "called seekTo: "+offSet +"msec");
		// play from human readable time in ms
		sp.requestPlayOndemandMediaTimePosition(offSet);
	}
	
	/**
	 * The offset is the delay behind the live position in milliseconds; PrironoComponent calls
	 * this when a tooold problem arrives.
	 */
	public void requestDVR(int offset) {
		Log.i(LOGTAG, "called playStreamWithLatency: "+offset +"msec");
		// Request to play stream with offset from current live position in ms
		sp.requestPlayLiveWithLatency(offset);
	}
}

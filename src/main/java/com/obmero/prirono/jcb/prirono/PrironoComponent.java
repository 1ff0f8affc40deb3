/*
 * Owns the connection to the PriroNo system and turns stream links into Stream objects. The
 * constructor creates the PrironoSystem with a problem listener and a port listener; once the port
 * is bound, onPrironoPrepared tells the owner. initializeStream registers listeners on a new
 * StreamPlayer. These listeners fill in the returned Stream's fields as the stream is resolved and
 * report the playable URL to the PrironoComponentListener on the UI thread. finish closes the
 * connection.
 */
package com.obmero.prirono.jcb.prirono;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.prirono.android.client.PrironoPortListener;
import com.prirono.android.client.PrironoSystemCreator;

import java.util.Locale;

import prirono.osa2.PrironoSystem;
import prirono.osa2.Problem;
import prirono.osa2.StreamPlayer;
import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.osa2.listeners.StatusChangedListener;
import prirono.osa2.listeners.StreamPlayerListener;

public class PrironoComponent {
	private Activity activity;
	private PrironoComponentListener listener;
	// Our interface to the PriroNo system. (OSA connection etc)
	private PrironoSystem os;
	/**
	 * Local port reported by onPortBound; it is 0 until then.
	 */
	private int port;
	protected static final String LOGTAG = "PrironoComponent";
	
	public PrironoComponent(Activity selectedActivity, PrironoComponentListener listener){
		this.listener = listener;
		this.activity = selectedActivity;
		// Initiate OSA-framework
		os = PrironoSystemCreator.create(activity, problemListener, portListener, Locale.ENGLISH.getLanguage());
		os.setProblemMessageLanguage(Locale.ENGLISH.getLanguage());
		os.setProblemListener(problemListener);
	}
	
	public void addPlaybackInstance(String mediaPlayerId, String player, String playerVersion){
		os.addPlayerNameAndVersion(mediaPlayerId,player, playerVersion);
	}
	
	public void open(){
		os.open();
	}

	/**
	 * Callbacks read this field when they fire, so a new listener also receives events from
	 * streams created earlier.
	 */
	public void setPrironoComponentListener(PrironoComponentListener listener) {
		this.listener = listener;

	}
	
	public Stream initializeStream(final String streamLink){
		// Create an instance on StreamPlayer with the stream link
		StreamPlayer sp = new StreamPlayer(os, streamLink);
		// The Stream is created before the callbacks are set, so every listener below can write
		// into it.
		final Stream currentStream = new Stream(sp, streamLink);
		// Setup listeners:
		//	-Problemlistener catches all problems that might occur when handling the stream. 
		//	-If a problem appears toooold, playback falls back to the maximum available DVR latency.
		//	-StreamPlayerListener reacts when the stream player has resolved the stream and got a URL to play.
		sp.setProblemListener(new ProblemListener() {
			// React on problems when initializing streams
			@Override
			public void gotProblem(final Problem p) {
				Log.w(LOGTAG, "Problem: "+p);
				// A tooold problem is answered by asking for live playback at the largest latency
				// the problem reports, cast to int milliseconds; normal problems are only logged.
				if(p.hasProblemId("tooold")){
					currentStream.requestDVR((int) StreamPlayer.getMaxLiveLatencyFromToooldProblem(p));
					listener.onPrironoProblem("Requested DVR : playing max DVR available ("+ StreamPlayer.getMaxLiveLatencyFromToooldProblem(p) + ")");
				} else if (!p.hasProblemId("normal")){
					listener.onPrironoProblem("ERROR:\n"+ p.getMessage() + "\n\n [ "+ p + " ] ");
				}
			}
		});
		sp.setProgressListener(new ProgressListener() {
			public void gotProgress(int percent) {
				Log.d(LOGTAG, "Progress for "+ streamLink +": "+percent+"%");
			}
		});
		sp.setListener(new StreamPlayerListener() {
			@Override
			public void gotUrl(final String url, final long seekOffset, final boolean playAfterBuffer) {
				Log.w(LOGTAG, "gotUrl: "+url);
				Log.w(LOGTAG, "seekOffset: "+seekOffset);
				Log.w(LOGTAG, "playAfterBuffer: "+playAfterBuffer);
				// The URL and offset are stored on the callback thread before the UI-thread
				// notification, so the Stream already holds them when the owner is called.
				currentStream.playerURL = Uri.parse(url);
				currentStream.osaSeekOffset = seekOffset;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// A positive offset is reported as a completed OSA seek. Zero or a
						// negative offset is a fresh start and goes to onStreamPrepared with the
						// playAfterBuffer flag.
						if(seekOffset>0){
							listener.onOSASeekCompleted(currentStream, currentStream.playerURL, seekOffset);
						}else{
							listener.onStreamPrepared(currentStream, currentStream.playerURL, playAfterBuffer);
						}
					}
				});
			}
			public void gotNewOnDemandStreamDuration(long duration) {
				currentStream.fileDuration = duration;
			}
			@Override
			public void resolvedNativeSeek(boolean isLive, String playerId) {
				Log.w(LOGTAG, streamLink+": resolvedNativeSeek: ");
				currentStream.isLive = isLive;
				// A native seek leaves osaSeek as it was.
				currentStream.nativeSeek = true;
				currentStream.selectedPlayerId = playerId;
			}
			@Override
			public void resolvedNoSeek(boolean isLive, String playerId) {
				Log.w(LOGTAG, streamLink+": resolvedNoSeek: ");
				currentStream.isLive = isLive;
				currentStream.selectedPlayerId = playerId;
			}
			@Override
			public void resolvedOsaSeek(boolean isLive, long duration, String seletdPlayerIdenetifier) {
				Log.w(LOGTAG, streamLink+": resolvedOsaSeek: ");
				currentStream.isLive = isLive;
				currentStream.nativeSeek = false;
				currentStream.osaSeek = true;
				// The same duration means the file length for on-demand streams and the largest
				// live latency for live ones. For example, a live stream with 60000 stores
				// liveMaxLatency 60000 and leaves fileDuration unchanged.
				if(!isLive){
					currentStream.fileDuration = duration;
				}else{
					currentStream.liveMaxLatency = duration;
				}
				currentStream.selectedPlayerId = seletdPlayerIdenetifier;
			}
		});
		sp.setStatusChangedListener(new StatusChangedListener() {
			@Override
			public void statusChanged(byte oldStatus, byte newStatus) {
				Log.d(LOGTAG,  "Changes status for "+ streamLink +": "+oldStatus+" to "+newStatus);
			}
		});
		// initialize starts resolution, and results come through the listeners above, so the
		// Stream returned here may not have a player URL yet.
		sp.initialize(false);
		Log.d(LOGTAG, "Stream: "+ streamLink+" prepared!");
		return currentStream;

	}	
	
	/**
	 * System-wide problem listener; it forwards every problem except normal ones and, unlike the
	 * stream listener, has no DVR fallback.
	 */
	private ProblemListener problemListener = new ProblemListener() {
		public void gotProblem(final Problem p) {
			Log.w(LOGTAG, "Problem: "+p);
			if(!p.hasProblemId("normal")){
				listener.onPrironoProblem("ERROR:\n"+p.getMessage() + "\n\n [ "+ p + " ] ");
			}
		}
	};

	private PrironoPortListener portListener = new PrironoPortListener() {
		public void onPortBound (final int localRequestPort){
			Log.d(LOGTAG, "Port"+ localRequestPort +" was bound!");
			// The port is stored before the owner is told, so getPrironoPort already returns it
			// inside onPrironoPrepared.
			port = localRequestPort;
			if(listener != null){
				listener.onPrironoPrepared();
			}
		}
	};
	
	/** 
	 * Closes the OSA connection and then sleeps for two seconds.
	 */
	public void finish() {
		// Closes our OSA2 connection.
		os.close(null);
		try {
			// Blocks the calling thread for two seconds after closing; an interrupt only prints
			// the trace and returns early.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int getPrironoPort(){
		return port;
	}

}

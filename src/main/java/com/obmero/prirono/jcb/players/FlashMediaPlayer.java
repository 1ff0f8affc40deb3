/*
 * Drives a Flash player page, served on localhost at the given port, inside a WebView. Commands
 * reach the page as javascript: URLs. The page reports back through the JavaScriptInterface object
 * exposed as ANDROID, which updates status, position and duration and notifies the listener. The
 * owner calls prepare to load the page, waits for onPrepared (triggered by the page's
 * onPlayerReady), and then calls start to hand over the data source URI. Position and duration are
 * cached values pushed by the page, not queried.
 */
package com.obmero.prirono.jcb.players;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmero.prirono.jcb.prirono.CommonMediaPlayerListener;

import java.util.Locale;

/**
 * Wrapper class for a Flash player page hosted in a WebView.
 */
public class FlashMediaPlayer extends BaseMediaPlayer {

	public static final String LOGTAG = "FlashMediaPlayer";
	
	// Private class members
	private WebView mWebView;
	/**
	 * Updated by the page's onCurrent and onDuration callbacks; both are 0 until then and again
	 * after reset.
	 */
	private int mediaPosition = 0;
	private int mediaDuration = 0;
	/**
	 * Every callback in this class uses this field, not the inherited listener.
	 */
	private CommonMediaPlayerListener listener;
	private int port;
	
	public FlashMediaPlayer(Activity mActivity, CommonMediaPlayerListener listener, int port) {
		this.mActivity = mActivity;
		this.listener = listener;
		this.port = port;
		
		mWebView = new WebView(mActivity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
	    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    // The page reaches the callback methods below as ANDROID.
	    mWebView.addJavascriptInterface(new JavaScriptInterface(), "ANDROID");
	    mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(LOGTAG, cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId() );
				return true;
			}
		});
	    mWebView.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning true means the WebView never navigates on its own; only links on this
		        // local port are loaded, and all others are dropped.
		        if (url != null && url.startsWith("http://localhost:" + port + "/")) {
		        	view.loadUrl(url);
		        }
		       return true;
			}
		});
		mWebView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					listener.onPlayerClicked(FlashMediaPlayer.this);
				}
				// Returning false lets the WebView still handle the touch after the click has been
				// reported.
				return false;
			}	
		});
    }
	
	public void prepare() {
			// Status is left unchanged here; it becomes prepared only when the page calls
			// onPlayerReady.
			mWebView.loadUrl("http://localhost:"+port+"/player.html");
			
    }

	// Operations that will send a callback response:
	
	public void requestNativeSeek(int seekTo) {
	}
	
	// External Interface - Used by owner object.
	
	public void pause(){
		mWebView.loadUrl("javascript:pause()");
		// Status is set at once, without waiting for the page's onPause callback.
		STATUS = STATUS_PAUSED;
	}
	
	public void start(){
		// The URI is passed to the page's start function as an escaped literal; a null URI is
		// passed as the text null.
		mWebView.loadUrl("javascript:start("+ toJsString(String.valueOf(playUrl)) +")");
	}

	private static String toJsString(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}
	
	public void play() {
		// Unlike pause, play does not set status; status becomes started only when the page calls
		// onPlay.
		mWebView.loadUrl("javascript:play()");
	}
	
	// Stop the playback.
 	public void stop(){
		mWebView.loadUrl("javascript:stop()");
 	}
 	public int getCurrentPosition() {
 		return mediaPosition;
  	}
  	public int getDuration() {
  		return mediaDuration;
  	}
  	public void release() {
  		// reset ends by calling stop, so the stop command is sent before the WebView is destroyed.
  		reset();
  		mWebView.destroy();
   	}
  	public void reset() {	
  		mediaPosition = 0;
  		mediaDuration = 0;
  		STATUS = STATUS_IDLE;
  		playUrl = null;
  		// Status is set to idle first; the page's onStop callback may later change it to stopped.
  		stop();
   	}

 	public boolean isPrepared() {
 		return (STATUS >= STATUS_PREPARED);			
 	}
	
	// Operations that will send an immediate response:
		public boolean isPlaying() {
			return (STATUS == STATUS_STARTED);
		}
		public boolean isPaused() {
			return (STATUS == STATUS_PAUSED);
		}
		public View getView() {
			return mWebView;
		}
		
		public void setDataSource(Uri url){
				playUrl = url;
				STATUS = STATUS_INITIALIZED;
		 	}
		

		// Callbacks exposed to the player page's JavaScript as "ANDROID".
		class JavaScriptInterface {

			public void showToast(String toast) {
				Toast.makeText(mActivity, toast, Toast.LENGTH_SHORT).show();
			}
			
			public void onSeekComplete() {
			}

			public void onStop() {
				STATUS = STATUS_STOPPED;
			}

			public void onCompletion() {
				// Completion is forwarded on the calling thread, unlike onPlayerReady.
				STATUS = STATUS_PLAYBACKCOMPLETED;
				listener.onPlaybackComplete(FlashMediaPlayer.this);
			}
			
			public void onDuration(int duration) {
				mediaDuration = duration;
			}

			public void onCurrent(int current) {
				mediaPosition = current;
			}

			public void onDebug(String dbg) {
				Log.d("ACTIONSCRIPT", dbg);
			}

			public void onPlay() {
				STATUS = STATUS_STARTED;
			}

			public void onPause() {
				STATUS = STATUS_PAUSED;
			}

			public void onPlayerReady() {
				// JavaScript interface calls arrive on a thread other than the UI thread, so the
				// status change and the onPrepared notification are posted to the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						STATUS = STATUS_PREPARED;
						listener.onPrepared(FlashMediaPlayer.this);
					}
				});
					}
		}

}

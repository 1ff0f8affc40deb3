/*
 * Plays one stored channel through Prirono. onCreate loads the channel named in the intent extras,
 * registers playback instances and opens the component. onPrironoPrepared then requests playback
 * of the channel's link, and onStreamPrepared builds the selected player, sets its URL and
 * prepares it. The shared listener's onPrepared places the player's view, attaches the
 * MediaController and starts playback; on completion it plays the next queued URL. As the
 * controller's MediaPlayerControl, the activity answers controller calls from currentPlayer and
 * currentStream, so those calls rely on both being set. Problems from Prirono and from the players
 * both end up as a long toast.
 */
package com.obmero.prirono.jcb.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.prirono.CommonMediaPlayerListener;
import com.obmero.prirono.jcb.prirono.PrironoComponent;
import com.obmero.prirono.jcb.prirono.PrironoComponentListener;
import com.obmero.prirono.jcb.prirono.Stream;
import com.obmero.prirono.jcb.players.AndroidMediaPlayer;
import com.obmero.prirono.jcb.players.BaseMediaPlayer;
import com.obmero.prirono.jcb.players.FlashMediaPlayer;
import com.prirono.android.client.MediaPlayerConstants;

/**
 * Plays one channel through Prirono and serves as the MediaController's control. It registers
 * the native player and, when installed, the Flash player, then builds whichever one the stream
 * selects.
 */
public class VideoPlayerActivity extends Activity implements PrironoComponentListener, MediaController.MediaPlayerControl {
    private static final String LOGTAG = "octoplayer";

    /**
     * Created in onCreate with this activity as its listener, opened once registration is done,
     * and finished in onStop.
     */
    private PrironoComponent oc;
    private RelativeLayout mPlayerLayout;
    private ProgressBar mProgressBar;

    private MediaController mMediaController;

    private String name;
    private Channel channel;

    /**
     * Built in onStreamPrepared for each stream that is not only queued; the previous player is
     * released first.
     */
    private BaseMediaPlayer currentPlayer;
    /**
     * First set from initializeStream in onPrironoPrepared, then replaced by each non-queued
     * prepared stream; its urlQueue holds URLs to play after the current one.
     */
    private Stream currentStream;

    private FlashMediaPlayer mFlashMediaPlayer;

    /**
     * One listener is handed to every player built here, so its callbacks act on currentPlayer and
     * currentStream rather than on the mediaPlayer argument.
     */
    CommonMediaPlayerListener mediaPlayerListener = new CommonMediaPlayerListener() {

        @Override
        public void onNativeSeekComplete(BaseMediaPlayer mediaPlayer) {
            // Hides the spinner and clears the seeking flag, which lets getCurrentPosition and
            // getDuration return real values again.
            mProgressBar.setVisibility(View.GONE);
            currentStream.setAsSeeking(false);
        }

        @Override
        public void onPrepared(BaseMediaPlayer mediaPlayer) {
            Log.i(LOGTAG, "onPrepared");
            // Clears the layout so a view from an earlier player does not stay beside the new one.
            mPlayerLayout.removeAllViews();
            // The view spans the display width, with a height of 0.56 times that width; a width of
            // 1080 gives (int) 604.8 = 604.
            mPlayerLayout.addView(currentPlayer.getView(), new RelativeLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), (int) (0.56 * getWindowManager().getDefaultDisplay().getWidth())));
            mProgressBar.setVisibility(View.GONE);

            // The controller is built once and reused across streams; only its control and anchor
            // are set again.
            if (mMediaController == null) {
                mMediaController = new MediaController(VideoPlayerActivity.this);
            }
            mMediaController.setMediaPlayer(VideoPlayerActivity.this);
            mMediaController.setAnchorView(mPlayerLayout);
            // Enabling and showing are posted to this thread's looper, so they run after the
            // anchor setup above rather than inline.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mMediaController.setEnabled(true);
                    mMediaController.show();
                }
            });
            // Runs after the controller exists, because it looks up views inside the controller.
            setupCustomSeekbar();

            if (currentStream.isLive()) {
                currentStream.getLiveMaxLatency();
            } else if (currentStream.isOndemand()) {
                // Thread that waits until the activity finishes or the stream is no longer on demand
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        while (!isFinishing() && currentStream.isOndemand()) {
                            try {
                                Thread.sleep(100);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

                if (currentStream.supportsNativeSeek()) {
                } else if (currentStream.supportsOSASeek()) {
                }
            }

            // Cleared before start, so a seeking flag left by an OSA seek that led to this prepare
            // does not block position and duration queries.
            currentStream.setAsSeeking(false);

            currentPlayer.start();
        }

        private void setupCustomSeekbar() {
            // The timeline and the two time labels belong to the platform's controller layout, so
            // their ids are looked up by name in the "android" package.
            int timelineId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
            SeekBar sb_timebar = (SeekBar) mMediaController.findViewById(timelineId);

            if (channel.getType() == Channel.LIVE) {
                // hide time bar for channels of type 3
                int currentTimeId = VideoPlayerActivity.this.getResources().getIdentifier("time_current", "id", "android");
                int endTimeId = VideoPlayerActivity.this.getResources().getIdentifier("time", "id", "android");
                TextView tv_currenttime = (TextView) mMediaController.findViewById(currentTimeId);
                TextView tv_endtime = (TextView) mMediaController.findViewById(endTimeId);

                sb_timebar.setVisibility(View.GONE);
                tv_currenttime.setVisibility(View.GONE);
                tv_endtime.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlayerError(BaseMediaPlayer mediaPlayer, String errorText) {
            // Player errors take the same toast path as problems reported by Prirono.
            VideoPlayerActivity.this.onPrironoProblem("PlayerError: " + errorText);
        }

        @Override
        public void onPlayerClicked(BaseMediaPlayer mediaPlayer) {
            if (mMediaController != null) {
                mMediaController.show();
            }

        }

        @Override
        public void onPlaybackComplete(BaseMediaPlayer mediaPlayer) {
            // Play next in queue if exists
            if (!currentStream.urlQueue.isEmpty()) {
                // The next URL is taken off the queue, so it plays once, and it is prepared on the
                // same player; with an empty queue the player is only reset and stays idle.
                currentPlayer.reset();
                currentPlayer.setDataSource(currentStream.urlQueue.remove());
                currentPlayer.prepare();
            } else {
                currentPlayer.reset();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerview_video);
        // Keeps the display awake while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before Prirono is opened: onPrironoPrepared reads channel, which stays null
        // when the intent has no extras.
        getExtras();

        mPlayerLayout = (RelativeLayout) findViewById(R.id.playerLayout);
        mProgressBar = (ProgressBar) findViewById(R.id.playerProgressbar);

        oc = new PrironoComponent(this, this);
        // The native player is registered with the device's SDK level as its version string.
        oc.addPlaybackInstance(MediaPlayerConstants.NATIVE_PLAYER, "androidmediaplayer", Build.VERSION.SDK_INT + "");

        // Check for Flash; if it is missing on older devices, show a download hint with links
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the Flash
            // player is registered only when this lookup succeeds.
            String flashVersion = getPackageManager().getPackageInfo("com.adobe.flashplayer", 0).versionName;
            Log.d("OCTOPLAYER", "Flash is installed (version: " + flashVersion + ")");
            oc.addPlaybackInstance(MediaPlayerConstants.FLASH_PLAYER, "androidflashplayer", "" + flashVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // On API 14 and later a missing Flash package is silently skipped.
            if (Build.VERSION.SDK_INT < 14) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                SpannableString s = new SpannableString(getString(R.string.download_flash));
                Linkify.addLinks(s, Linkify.ALL);
                alertBuilder.setMessage(s);
                AlertDialog alertDialog = alertBuilder.show();
                // The message view exists only after show(), so it is fetched here to make the
                // linkified URLs clickable.
                TextView alertText = (TextView) alertDialog.findViewById(android.R.id.message);
                alertText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Opened only after every playback instance is registered; Prirono reports back through
        // onPrironoPrepared.
        oc.open();
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends the session fully. The player and Prirono are released and the
        // activity finishes, so returning creates a new one.
        if (currentPlayer != null) currentPlayer.release();
        oc.finish();
        super.onStop();
        finish();
    }

    private void getExtras() {
        // The channel is read by name, and the database helper is closed straight after that
        // single read.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            DatabaseHelper database = new DatabaseHelper(this);
            channel = database.getChannel(name);
            database.close();
        }
    }

    @Override
    public void onStreamPrepared(Stream preparedStream, Uri url, boolean forPlaybackQueue) {
        // A queued URL keeps the current player running; any other prepared stream releases it
        // before a new one is built.
        if (!forPlaybackQueue && currentPlayer != null) currentPlayer.release();

        if (!forPlaybackQueue) {
            currentStream = preparedStream;
            Log.i(LOGTAG, currentStream.toString());

            // The selected id is compared with the ids registered in onCreate; an unknown id
            // returns early, without setting a data source.
            String selectedPlayerId = currentStream.getSelectedPlayerId();

            if (selectedPlayerId == null) {
                onPrironoProblem("No suitable player found. Prirono did not return any player!");
            } else {
                if (MediaPlayerConstants.NATIVE_PLAYER.equals(selectedPlayerId)) {
                    currentPlayer = new AndroidMediaPlayer(this, mediaPlayerListener);

                } else if (MediaPlayerConstants.FLASH_PLAYER.equals(selectedPlayerId)) {
                    // Flash playback needs Prirono's local port. The reference is kept so
                    // onOSASeekCompleted can tell a Flash player from a native one.
                    mFlashMediaPlayer = new FlashMediaPlayer(this, mediaPlayerListener, oc.getPrironoPort());
                    currentPlayer = mFlashMediaPlayer;
                } else {
                    onPrironoProblem("No suitable player found");
                    return;
                }
                // Only the data source is set and the player prepared here; playback starts in the
                // listener's onPrepared.
                currentPlayer.setDataSource(url);
                currentPlayer.prepare();

            }
        } else {
            // Queue the microcast; playback starts when the
            // current playback has completed
            currentStream.urlQueue.add(url);
        }
    }

    /**
     * Prirono has prepared os-assisted playback. Update and play microcast
     * 
     * @param url
     *            The new microcast address
     */
    @Override
    public void onOSASeekCompleted(Stream stream, Uri url, long osaSeekOffset) {
        stream.isOndemand();
        // A native player is fully rebuilt through onStreamPrepared, while the Flash player is
        // kept and only pointed at the new URL.
        if (currentPlayer != null && currentPlayer != mFlashMediaPlayer) {
            onStreamPrepared(stream, url, false);
        } else {
            currentPlayer.stop();
            currentPlayer.reset();
            currentPlayer.setDataSource(url);
            currentPlayer.prepare();
        }

    }

    /**
     * Called by Prirono when the engine has been
     * loaded and a microcast can be requested
     */
    @Override
    public void onPrironoPrepared() {
        // Uses the channel loaded in getExtras; requesting playback leads to onStreamPrepared.
        currentStream = oc.initializeStream(channel.getLink());
        currentStream.requestPlayback(); // Gives Prirono the instruction to
                                         // play this stream
    }

    /**
     * In case of any problems Prirono
     * will report the problem here.
     * 
     * @param problemString
     *            The pre-formatted string describing the problem
     */
    @Override
    public void onPrironoProblem(final String problemString) {
        // Posted to the UI thread, because the spinner and toast must be touched there while
        // problems can be reported from other threads.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                Toast toast = Toast.makeText(VideoPlayerActivity.this, problemString, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (currentPlayer != null) {
            // On rotation the view fills the parent's width, and its height is recomputed from the
            // new display width; 1920 gives (int) 1075.2 = 1075.
            currentPlayer.getView().setLayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (0.56 * getWindowManager().getDefaultDisplay().getWidth())));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch brings the controller back; returning false leaves the event unconsumed.
        if (mMediaController != null) {
            mMediaController.show();
        }
        return false;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are always offered, even for live channels whose timeline
        // is hidden.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported, so the controller's secondary progress stays at 0.
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Reports a position only while an on-demand stream plays and no seek is pending, and adds
        // the OSA offset; player position 5000 plus offset 60000 gives 65000. In every other case
        // it returns 0.
        if (!currentStream.isSeeking() && currentPlayer != null) {
            if (currentPlayer != null && currentPlayer.isPlaying()) {
                if (currentStream.isOndemand()) {
                    return (int) (currentPlayer.getCurrentPosition() + currentStream.getOsaSeekOffset());
                }
            }
        }
        return 0;
    }

    @Override
    public int getDuration() {
        // Duration comes from the player for native seek and from the stream's file duration for
        // OSA seek, matching the offset-based position; in every other case it returns 0.
        if (!currentStream.isSeeking() && currentPlayer != null) {
            if (currentPlayer != null && currentPlayer.isPlaying()) {
                if (currentStream.isOndemand()) {
                    if (currentStream.supportsNativeSeek()) {
                        return currentPlayer.getDuration();
                    }
                    if (currentStream.supportsOSASeek()) {
                        return (int) currentStream.getFileDuration();
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // Needs a built player; the controller calls these only after onPrepared has set this
        // activity as its control.
        return currentPlayer.isPlaying();
    }

    @Override
    public void pause() {
        currentPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        // A native seek moves within the current player. Otherwise Prirono is asked for a
        // microcast starting at pos, which arrives in onOSASeekCompleted.
        if (currentStream.supportsNativeSeek()) {
            currentPlayer.requestNativeSeek(pos);
        } else {
            currentStream.requestOsaSeek(pos);
        }
    }

    @Override
    public void start() {
        currentPlayer.start();
    }
}

/*
 * Plays one channel's audio stream in the background, driven by startService intents whose
 * "action" extra holds a command code and answering through broadcasts on
 * AudioPlayerActivity.BROADCAST_NAME. CREATE_STREAM loads the channel from the database and
 * prepares its link asynchronously, and the MediaPlayer callbacks then either start playback and
 * broadcast IS_PREPARED or broadcast PLAY_ERROR. PLAY, PAUSE and GET_IS_PLAYING act on the player
 * built by an earlier CREATE_STREAM, so that command must come first. GET_CURRENT_STREAM answers
 * from the stored channel. The player and channel fields are the state shared by commands and
 * callbacks, and onDestroy releases the player.
 */
package com.obmero.prirono.jcb.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.views.AudioPlayerActivity;

public class MediaPlayerService extends Service implements 
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    public static final String SERVICE_NAME = "com.obmero.prirono.jcb.service.MediaPlayerService";
    /**
     * Command codes sent to the service in the "action" extra; 0 means no action.
     */
    public static final int CREATE_STREAM = 1;
    public static final int PLAY = 2;
    public static final int PAUSE = 3;
    public static final int PAUSE_AND_QUIT = 4;
    public static final int GET_CURRENT_STREAM = 5;
    public static final int GET_IS_PLAYING = 6;
    /**
     * Reply codes carried in the "action" extra of broadcasts, kept above 100 so they never clash
     * with the commands.
     */
    public static final int IS_PREPARED = 101;
    public static final int RETURN_CURRENT_STREAM = 102;
    public static final int PLAY_ERROR = 103;
    public static final int RETURN_IS_PLAYING = 104;
    public static final int PLAYING = 105;
    public static final int PAUSED = 106;
    
    private static final String TAG = "octoplayer";
    private MediaPlayer mMediaPlayer;
    private ServiceConnection conn;
    /**
     * Channel of the last CREATE_STREAM; it is null until then, and GET_CURRENT_STREAM reports its
     * name.
     */
    private Channel channel;
    
    @Override
    public IBinder onBind(Intent intent) {
        // No binding: clients reach the service only through startService intents and read its
        // broadcasts.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            // Reset then release frees the player's resources, and the field is nulled so no later
            // call uses a released player.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can hand a restarted service a null intent; that intent, and one without an
        // action (read as 0), fall through to the default result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int action = intent.getIntExtra("action", 0);
        if (action == 0) {
            return super.onStartCommand(intent, flags, startId);
        }

        switch (action) {
            case CREATE_STREAM:
                // CREATE_STREAM looks up the channel by name and prepares its link in a new player.
                String name = intent.getStringExtra("name");
                channel = getChannel(name);
                createPlayer();
                break;

            case PLAY:
                mMediaPlayer.start();
                break;
            case PAUSE:
                mMediaPlayer.pause();
                break;
            case PAUSE_AND_QUIT:
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
                // The notification is ongoing and cannot be cleared by the user, so it is removed
                // here before the service stops.
                MyNotificationManager.removeNotification(this);
                stopSelf();
                break;
            case GET_CURRENT_STREAM:
                Intent streamIntent = new Intent(AudioPlayerActivity.BROADCAST_NAME);
                streamIntent.putExtra("action", RETURN_CURRENT_STREAM);
                // An empty name means no CREATE_STREAM has run yet; MainscreenActivity takes an
                // empty name as nothing playing.
                String currentName = "";
                if (channel != null) {
                    currentName = channel.getName();
                }
                streamIntent.putExtra("name", currentName);
                sendBroadcast(streamIntent);
                break;
            case GET_IS_PLAYING:
                Intent isPlayingIntent = new Intent(AudioPlayerActivity.BROADCAST_NAME);
                isPlayingIntent.putExtra("action", RETURN_IS_PLAYING);
                boolean isPlaying = mMediaPlayer.isPlaying();
                isPlayingIntent.putExtra("isPlaying", isPlaying);
                sendBroadcast(isPlayingIntent);
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Replaces any earlier player and prepares the channel's link asynchronously; onPrepared or
     * onError answers.
     */
    private void createPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        try {
            // Any exception from setDataSource or prepareAsync, even one caused by a channel that
            // was not found, is reported as MEDIA_ERROR_UNKNOWN through onError, so the activity
            // gets PLAY_ERROR just as for a playback error.
            mMediaPlayer.setDataSource(channel.getLink());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private Channel getChannel(String name) {
        // A new helper is opened for each lookup and closed before the channel is returned.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        Channel channel = dbHelper.getChannel(name);
        dbHelper.close();
        return channel;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");
        // Playback begins as soon as preparation ends, before the activity hears IS_PREPARED.
        mMediaPlayer.start();
        Intent streamIntent = new Intent(AudioPlayerActivity.BROADCAST_NAME);
        streamIntent.putExtra("action", IS_PREPARED);
        sendBroadcast(streamIntent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "onError " + what);
        Intent errorIntent = new Intent(AudioPlayerActivity.BROADCAST_NAME);
        errorIntent.putExtra("action", PLAY_ERROR);
        sendBroadcast(errorIntent);
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion, which does nothing here.
        return false;
    }

}

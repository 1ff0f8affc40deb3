/*
 * Shows one channel's details and a play/pause button while MediaPlayerService plays it, sending
 * commands with startService and listening for the service's broadcast replies. On start it either
 * asks a running service which stream it holds, and then whether that stream plays, or sends
 * CREATE_STREAM for this channel. IS_PREPARED or RETURN_IS_PLAYING switches the UI to playing, and
 * PLAY_ERROR stops the service and shows an error dialog. The isPlaying flag holds what the UI
 * believes and decides how the button toggles, whether leaving posts a notification, and whether
 * back or an error stops the service.
 */
package com.obmero.prirono.jcb.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.application.OctoApp;
import com.obmero.prirono.jcb.custom.CustomMediaController;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.service.MediaPlayerService;
import com.obmero.prirono.jcb.service.MyNotificationManager;

public class AudioPlayerActivity extends Activity implements View.OnClickListener {
    
    private static final String TAG = "octoplayer";
    
    // Views.
    private ProgressBar mProgressBar;
    private CustomMediaController mMediaController;
    private Button playPause;
    private boolean haveMediaController;
    /**
     * True once the service confirms playback or the user presses play; false after a pause or a
     * not-playing reply.
     */
    private boolean isPlaying;
    
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastFilter;
    /**
     * Action of every reply the service broadcasts; MainscreenActivity listens on it too.
     */
    public static final String BROADCAST_NAME = "com.obmero.prirono.service.broadcast";
    
    // Data.
    private String name;
    /**
     * Loaded from the database in getExtras by the "name" extra.
     */
    private Channel channel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerview_audio);
        
        haveMediaController = true;
        getExtras();
        
        mProgressBar = (ProgressBar) findViewById(R.id.player_progressbar);
        TextView playerTxtView = (TextView) findViewById(R.id.player_name);
        playerTxtView.setText(channel.getName());
        playerTxtView = (TextView) findViewById(R.id.player_desc);
        playerTxtView.setText(channel.getDescription());
        playerTxtView = (TextView) findViewById(R.id.player_bitrate);
        playerTxtView.setText(channel.getBitrate());
        
        playPause = (Button) findViewById(R.id.player_playpause);

        // The receiver is registered before any command reaches the service, so a quick reply
        // cannot be missed.
        initializeReceiver();
        
        // If the service is already running, ask which stream it is playing.
        boolean isServiceRunning = ((OctoApp)getApplicationContext()).isServiceRunning();
        if (isServiceRunning) {
            Intent intent = new Intent();
            intent.setAction(MediaPlayerService.SERVICE_NAME);
            intent.putExtra("action", MediaPlayerService.GET_CURRENT_STREAM);
            startService(intent);
            MyNotificationManager.removeNotification(this);
 
        } else {
            startAudioService();
        }

    }

    /**
     * Asks the service to load this channel by name and prepare it; the answer comes back as
     * IS_PREPARED or PLAY_ERROR.
     */
    private void startAudioService() {
        Intent intent = new Intent();
        intent.setAction(MediaPlayerService.SERVICE_NAME);
        intent.putExtra("action", MediaPlayerService.CREATE_STREAM);
        intent.putExtra("name", name);
        startService(intent);
    }
    
    private void initializeReceiver() {
        // Stays registered until onDestroy; every broadcast is expected to carry extras with an
        // "action" int.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                int action = extras.getInt("action");
                switch (action) {
                    case MediaPlayerService.RETURN_CURRENT_STREAM:
                        String name = extras.getString("name");
                        // If the running stream is this channel, the service is asked whether it
                        // plays, so the UI shows play or pause. Otherwise CREATE_STREAM is sent for
                        // this channel.
                        if (channel.getName().equals(name)) {
                            Intent isPlayingIntent = new Intent();
                            isPlayingIntent.setAction(MediaPlayerService.SERVICE_NAME);
                            isPlayingIntent.putExtra("action", MediaPlayerService.GET_IS_PLAYING);
                            startService(isPlayingIntent);
                        } else {
                            startAudioService();
                        }
                        break;
                    case MediaPlayerService.RETURN_IS_PLAYING:
                        // showPlaying sets the playing state and enables the button; a false reply
                        // then turns the flag and icon back to play while the button stays
                        // enabled.
                        showPlaying();
                        if (!extras.getBoolean("isPlaying")) {
                            isPlaying = false;
                            playPause.setBackgroundResource(R.drawable.play);
                        }
                        break;
                    case MediaPlayerService.IS_PREPARED:
                        showPlaying();
                        break;
                    case MediaPlayerService.PLAY_ERROR:
                        // Before playback has begun isPlaying is still false, so the service
                        // really is stopped; the dialog closes the activity in either case.
                        stopAudioService();
                        showErrorAlertDialog();
                        break;
                }
            }
            
        };
        
        broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(BROADCAST_NAME);
        registerReceiver(broadcastReceiver, broadcastFilter);
    }
    
    private void showErrorAlertDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // Pressing close and cancelling both finish the activity, so the user always leaves the
        // player screen.
        alertBuilder.setCancelable(true);
        alertBuilder.setMessage(R.string.error_playing_stream);
        alertBuilder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        alertBuilder.show();
    }
    
    /**
     * The button gets its click handler only here, so it does nothing until the service has
     * confirmed a stream; the progress bar is hidden at the same moment.
     */
    private void showPlaying() {
        if (haveMediaController) {
            playPause.setOnClickListener(this);
            playPause.setBackgroundResource(R.drawable.pause);
        }
        mProgressBar.clearAnimation();
        mProgressBar.setVisibility(View.GONE);
        isPlaying = true;
    }
    
    /**
     * The launching intent must carry a "name" extra for a stored channel, because onCreate reads
     * channel straight after this.
     */
    private void getExtras() {
        Intent extras = getIntent();
        Bundle bundle = extras.getExtras();
        if (bundle != null) {
            this.name = bundle.getString("name");
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            channel = dbHelper.getChannel(name);
            dbHelper.close();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // With the player screen in front, the notification is not needed and is removed.
        MyNotificationManager.removeNotification(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only create notification if we're playing the stream.
        if (isPlaying) {
            MyNotificationManager.createNotification(this, channel);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered in onCreate and must be unregistered before the activity
        // goes away.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (mMediaController != null) {
            mMediaController.forceHide();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back while playing leaves the service running, so the stream goes on in the background
        // with a notification; otherwise the service stops.
        stopAudioService();
    }
    
    private void stopAudioService() {
        // stopService is sent only when the UI thinks nothing is playing.
        if (!isPlaying) {
            Intent intent = new Intent();
            intent.setAction(MediaPlayerService.SERVICE_NAME);
            stopService(intent);
        }
    }
    
    /** Play media / start buffering */
    public void start() {
        // The flag is set before the command is sent, so the UI follows the request rather than a
        // reply.
        isPlaying = true;
        Intent intent = new Intent();
        intent.setAction(MediaPlayerService.SERVICE_NAME);
        intent.putExtra("action", MediaPlayerService.PLAY);
        startService(intent);
    }

    /** Pause media */
    public void pause() {
        isPlaying = false;
        Intent intent = new Intent();
        intent.setAction(MediaPlayerService.SERVICE_NAME);
        intent.putExtra("action", MediaPlayerService.PAUSE);
        startService(intent);
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.player_playpause:
                // The button flips state: while playing a tap sends PAUSE and shows the play icon,
                // otherwise it sends PLAY and shows the pause icon.
                if (isPlaying) {
                    pause();
                    playPause.setBackgroundResource(R.drawable.play);
                } else {
                    start();
                    playPause.setBackgroundResource(R.drawable.pause);
                }
                break;
        }
        
    }
    
}

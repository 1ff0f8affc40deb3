/*
 * Builds the start screen's channel list from the database in live, video and radio sections and
 * opens the matching player when an entry is tapped. Every start checks for a theme update. With
 * no service running it fetches the channel list in the background and fills the list in the
 * gotChannelsList callback. With the service running it lists the stored channels at once and asks
 * the service which stream is current, jumping to AudioPlayerActivity if there is one. A settings
 * menu loads another playlist's theme or resets the default, after which the graphics and then the
 * channels are downloaded again through the listener callbacks.
 */
package com.obmero.prirono.jcb.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.application.OctoApp;
import com.obmero.prirono.jcb.custom.BackgroundView;
import com.obmero.prirono.jcb.custom.HeaderView;
import com.obmero.prirono.jcb.custom.RoundedList;
import com.obmero.prirono.jcb.helper.DatabaseHelper;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.holder.UrlUtility;
import com.obmero.prirono.jcb.internet.ChannelsRetriever;
import com.obmero.prirono.jcb.internet.PlaylistPointerRetreiver;
import com.obmero.prirono.jcb.internet.ThemeDownloader;
import com.obmero.prirono.jcb.service.MediaPlayerService;

import java.util.ArrayList;

public class MainscreenActivity extends Activity implements 
        ChannelsRetriever.ChannelsRetrieverListener, RoundedList.OnItemClickListener,
        ThemeDownloader.ThemeDownloaderListener, PlaylistPointerRetreiver.PlaylistPointerRetreiverListener {

    private static final String TAG = "octoplayer";
    
    // Views.
    private LinearLayout channelList;
    /**
     * One-shot receiver for the service's reply; null whenever it is not registered, so it is
     * unregistered at most once.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Playlist id typed into the settings dialog and checked later in gotNewUrlUtils.
     */
    private String requestedTheme;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainview);

        channelList = (LinearLayout) findViewById(R.id.channelList);
        
        // Runs in both branches; a finished theme download reloads the channel list through
        // imageDownloadederFinished.
        downloadGraphicsIfNeeded();
        boolean isServiceRunning = ((OctoApp)getApplicationContext()).isServiceRunning();
        if (!isServiceRunning) {
            createOctoPlayer(true);
            downloadChannels();
        } else {
            createOctoPlayer(false);
            prepareStreams();
            // With the service already running, the stored channels are shown without fetching
            // them again.
            gotChannelsList();
            requestCurrentPlayingStream();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((OctoApp)getApplicationContext()).isServiceRunning();
        // The reply receiver is still registered here if the service never answered.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
    
    private void downloadChannels() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbHelper.close();

        // ChannelsRetriever runs in the background and calls gotChannelsList when it is done.
        ChannelsRetriever channelsRetriever = new ChannelsRetriever(this, this);
        channelsRetriever.execute();
    }
    
    /**
     * Registers the receiver before sending GET_CURRENT_STREAM so the reply cannot arrive first. A
     * non-empty name opens AudioPlayerActivity for that channel; an empty one, sent when the
     * service holds no channel, leaves the list on screen.
     */
    private void requestCurrentPlayingStream() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                int action = extras.getInt("action");
                switch (action) {
                    case MediaPlayerService.RETURN_CURRENT_STREAM:
                        String name = extras.getString("name");
                        if (name != null && name.length() > 0) {
                            Intent audioPlayerIntent = new Intent(MainscreenActivity.this, AudioPlayerActivity.class);
                            audioPlayerIntent.setAction("foo");
                            audioPlayerIntent.putExtra("name", name);
                            MainscreenActivity.this.startActivity(audioPlayerIntent);
                        }
                        break;
                }
                
                // The receiver ends after the first broadcast of any action, and nulling the field
                // keeps onDestroy from unregistering it a second time, which Android rejects with
                // an exception.
                if (broadcastReceiver != null) {
                    unregisterReceiver(broadcastReceiver);
                    broadcastReceiver = null;
                }
            }
            
        };
        
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(AudioPlayerActivity.BROADCAST_NAME);
        registerReceiver(broadcastReceiver, broadcastFilter);
        
        Intent intent = new Intent();
        intent.setAction(MediaPlayerService.SERVICE_NAME);
        intent.putExtra("action", MediaPlayerService.GET_CURRENT_STREAM);
        startService(intent);
    }
    
    /**
     * Handled when we're done fetching the channels list.
     */
    @Override
    public void gotChannelsList() {
        // Hides the spinner, reads all three channel types through one readable database, closes
        // it, and then rebuilds the list.
        DatabaseHelper database = new DatabaseHelper(this);
        SQLiteDatabase db = database.getReadableDatabase();
        
        View pbar = findViewById(R.id.main_progressbar);
        pbar.setVisibility(View.GONE);
        
        ArrayList<Channel> audioChannels = database.getChannels(db, Channel.AUDIO);
        ArrayList<Channel> videoChannels = database.getChannels(db, Channel.VIDEO);
        ArrayList<Channel> pseudoChannels = database.getChannels(db, Channel.LIVE);
        
        db.close();
        database.close();
        
        // Clearing first keeps repeated calls, such as after a theme reload, from stacking
        // duplicate sections.
        channelList.removeAllViews();
        // Sections appear as live, then video, then radio; addStreams skips any that are empty.
        addStreams(pseudoChannels, getString(R.string.live_channels));
        addStreams(videoChannels, getString(R.string.video_channels));
        addStreams(audioChannels, getString(R.string.radio_channels));
    }
    
    private void createOctoPlayer(boolean deleteIfExists) {
        OctoApp applicationContext = ((OctoApp)getApplicationContext());
    }
    
    private void prepareStreams() {
        DatabaseHelper database = new DatabaseHelper(this);
        SQLiteDatabase db = database.getReadableDatabase();
    
        ArrayList<Channel> channels = database.getChannels(db, 0);
        
        db.close();
        database.close();
        
        OctoApp applicationContext = ((OctoApp)getApplicationContext());
    }
    
    /**
     * Creates a {@link RoundedList} view and adds channels to it.
     * @param channels - List of channels to add.
     * @param title - String to set as title.
     */
    private void addStreams(final ArrayList<Channel> channels, final String title) {
        if (channels.size() > 0) {
            RoundedList list = new RoundedList(this);
            list.setOnItemClickListener(this);
            list.setItems(channels);
            list.setTitle(title);
            channelList.addView(list);
        }
    }
    
    @Override
    public void onItemClick(final View view) {
        // Each item's tag holds its channel name, which is looked up again to find the channel's
        // type.
        String name = (String) view.getTag();
        
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        Channel channel = dbHelper.getChannel(name);
        dbHelper.close();
        
        Intent intent = null;
        // Only AUDIO channels use the audio player; VIDEO and LIVE both open VideoPlayerActivity.
        if (channel.getType() == Channel.AUDIO) {
            intent = new Intent(this, AudioPlayerActivity.class);
        } else {
            intent = new Intent(this, VideoPlayerActivity.class);
        }
        intent.putExtra("name", (String) view.getTag());
        startActivity(intent);
    }
    
    public void downloadGraphicsIfNeeded() {
        // When an update is due, the timestamp is reset and the theme for the current playlist id
        // is downloaded; imageDownloadederFinished follows when it is done.
        if (ThemeDownloader.shouldUpdate(this)) {
            ThemeDownloader.resetLastUpdateTimestamp(this);
            ThemeDownloader dl = 
                    new ThemeDownloader(this, UrlUtility.getInstance().playlistid, this);
            dl.execute();
        }
    }
    
    @Override
    public void imageDownloadederFinished(int status) {
        
        // Show progress bar.
        View pbar = findViewById(R.id.main_progressbar);
        // The spinner stays visible for the channel download that follows, and gotChannelsList
        // hides it again.
        pbar.setVisibility(View.VISIBLE);
        
        // Update background image.
        BackgroundView bkgView = (BackgroundView) findViewById(R.id.main_background);
        bkgView.refreshImage(this);
        
        // Update header image.
        HeaderView headerView = (HeaderView) findViewById(R.id.main_header);
        headerView.refreshImage(this);
        
        createOctoPlayer(true);
        
        // Reset the channels list and then start download channels.
        channelList.removeAllViews();
        // The theme download leads into a fresh channel download, which ends in gotChannelsList.
        downloadChannels();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id also serves as the item id.
        menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item opens the theme dialog, and settings is the only item added.
        showThemeSettings();
        return true;
    }

    /**
     * Download loads the named playlist's settings, Reset restores the defaults; either way the
     * theme and then the channel list are downloaded again.
     */
    private void showThemeSettings() {
        final View input = LayoutInflater.from(this).inflate(R.layout.dialog_theme_input, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.theme_settings)
                .setView(input)
                .setPositiveButton(R.string.download_theme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the retriever starts so gotNewUrlUtils can compare against
                        // it; surrounding spaces are dropped.
                        requestedTheme = ((EditText) input.findViewById(R.id.txt_password)).getText().toString().trim();
                        new PlaylistPointerRetreiver(MainscreenActivity.this, requestedTheme, MainscreenActivity.this).execute();
                    }
                })
                .setNegativeButton(R.string.reset_theme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset puts back the default playlist, and the theme is then downloaded
                        // again without a check.
                        UrlUtility.getInstance().reset(MainscreenActivity.this);
                        reloadTheme();
                    }
                })
                .show();
    }

    @Override
    public void gotNewUrlUtils() {
        // The retriever takes the playlist id over only when it has read the playlist's plist.
        if (!requestedTheme.equals(UrlUtility.getInstance().playlistid)) {
            // On a mismatch the user sees a toast and the current theme stays in place.
            Toast.makeText(this, R.string.invalid_theme, Toast.LENGTH_LONG).show();
            return;
        }
        reloadTheme();
    }

    private void reloadTheme() {
        // The views read the new theme's files once the download is in, not the cached images.
        OctoApp applicationContext = ((OctoApp)getApplicationContext());
        applicationContext.backgroundImage = null;
        applicationContext.headerImage = null;
        ThemeDownloader.resetLastUpdateTimestamp(this);
        downloadGraphicsIfNeeded();
    }

}

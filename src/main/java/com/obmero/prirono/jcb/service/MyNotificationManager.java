/*
 * Posts and removes the single ongoing notification that shows which channel is playing; tapping
 * it reopens AudioPlayerActivity for that channel. Both methods use the fixed NOTIFICATION_ID, so
 * a new notification replaces the earlier one and removeNotification cancels whichever one is
 * shown.
 */
package com.obmero.prirono.jcb.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.holder.Channel;
import com.obmero.prirono.jcb.views.AudioPlayerActivity;

import java.util.Random;

/**
 * Holds only static methods and is never instantiated.
 */
public abstract class MyNotificationManager {
    
    private static final String TAG = "octoplayer";
    private static final int NOTIFICATION_ID = 1;
    
    public static void createNotification(final Context context, final Channel channel) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = 
                (NotificationManager)context.getSystemService(ns);
        int icon = R.drawable.icon;
        CharSequence tickerText = null;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);

        Random rnd = new Random();
        // A random request code makes each PendingIntent distinct, so with flags 0 the system does
        // not return an earlier one that still carries another channel's name.
        int id = rnd.nextInt();
        Intent notificationIntent = new Intent(context, AudioPlayerActivity.class);
        notificationIntent.setAction("foo");
        notificationIntent.putExtra("name", channel.getName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, 0);
        Context appContext = context.getApplicationContext();
        CharSequence contentTitle = channel.getName();
        CharSequence contentText = channel.getDescription();
        notification.setLatestEventInfo(appContext, contentTitle, contentText,
                contentIntent);
        // Ongoing and no-clear keep the user from swiping it away; it goes only through
        // removeNotification.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NOTIFICATION_ID, notification);

    }
    
    public static void removeNotification(final Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = 
                (NotificationManager)context.getSystemService(ns);
        notificationManager.cancel(NOTIFICATION_ID);
    }

}

/*
 * Player id strings, used both to register players and to match the selected one.
 */
package com.prirono.android.client;

public class MediaPlayerConstants {
    public static final String NATIVE_PLAYER = "androidmediaplayer";
    public static final String FLASH_PLAYER = "androidflashplayer";
}

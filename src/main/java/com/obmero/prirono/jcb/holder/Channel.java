/*
 * Holds one channel's fields; nothing changes them after construction. An id of -1 marks a channel
 * built without a stored row. DatabaseHelper's insert ignores the id and lets SQLite assign one,
 * while its read methods pass the stored row id. The type constants are the values kept in the
 * type column, and getChannels treats any type of 0 or less as no filter.
 */
package com.obmero.prirono.jcb.holder;

public class Channel {

    // Channel types: 1 audio, 2 video, 3 live
    public final static int AUDIO = 1;
    public final static int VIDEO = 2;
    public final static int LIVE = 3;

    private String name, owner, link, icon, description, bitrate;
    private int id, type;

    /**
     * For channels not yet read from the database; the id stays -1.
     */
    public Channel(String name, String owner, String link, String icon, String description, String bitrate, int type) {
        this(-1, name, owner, link, icon, description, bitrate, type);
    }

    public Channel(int id, String name, String owner, String link, String icon, String description, String bitrate, int type) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.link = link;
        this.icon = icon;
        this.description = description;
        this.bitrate = bitrate;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public String getOwner() {
        return this.owner;
    }

    public String getLink() {
        return this.link;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getDescription() {
        return this.description;
    }

    public String getBitrate() {
        return this.bitrate;
    }

    public int getType() {
        return this.type;
    }

}

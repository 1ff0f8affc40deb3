/*
 * Stores channel records in one SQLite table and inserts, reads, counts and deletes them. Most
 * operations come in two forms. One takes an open SQLiteDatabase, does the work and leaves that
 * database open. The other opens a database itself, delegates to the first form, then closes it.
 * Channels go in through the insertChannel overloads, which bind their fields into an INSERT, and
 * come back out of getChannels and getChannel, which rebuild them from cursor columns read by
 * position.
 */
package com.obmero.prirono.jcb.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obmero.prirono.jcb.holder.Channel;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "octodb.db";

    public DatabaseHelper(Context context) {
        // Schema version 3; raising this number makes onUpgrade run, which wipes all stored
        // channels.
        super(context, DATABASE_NAME, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY column lets SQLite assign id when an insert leaves it out. The
        // column order here matters because getChannels reads SELECT * results by position.
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, name TEXT NOT NULL, " +
                "owner TEXT NOT NULL, link TEXT NOT NULL, icon TEXT NOT NULL, " +
                "description TEXT NOT NULL, bitrate TEXT NOT NULL, type INTEGER NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it rather than migrating, so every
        // stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS channels");
        onCreate(db);
    }

    public void insertChannels(ArrayList<Channel> channels) {
            SQLiteDatabase db = getWritableDatabase();
            insertChannels(db, channels);
            db.close();
    }

    /**
     * No transaction is opened here, so each row is written as its own statement. A caller can
     * wrap the passed database in a transaction to batch them.
     */
    public void insertChannels(SQLiteDatabase db, ArrayList<Channel> channels) {
        for (Channel channel : channels) insertChannel(db, channel);
    }

    public void insertChannel(Channel channel) {
        SQLiteDatabase db = getWritableDatabase();
        insertChannel(db, channel);
        db.close();
    }

    public void insertChannel(SQLiteDatabase db, Channel channel) {
        Log.d("NicECool", "insert "+channel.getName()+" "+channel.getLink());
        insertChannel(db, channel.getName(), channel.getOwner(), channel.getLink(), channel.getIcon(), channel.getDescription(), channel.getBitrate(), channel.getType());
    }

    /**
     * The id is not bound, so SQLite assigns a new one and any id held by a Channel is ignored.
     * SQLiteStatement.bindString rejects null, so name, owner and link must be non-null. Icon,
     * desc and bitrate fall back to "" to satisfy the NOT NULL columns.
     */
    public void insertChannel(SQLiteDatabase db, String name, String owner, String link, String icon, String desc, String bitrate, int type) {
        String query = "INSERT INTO channels (name, owner, link, icon, description, " +
                "bitrate, type) VALUES (?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement stmt = db.compileStatement(query);
        // SQLite parameter indexes are 1-based.
        int index = 1;
        stmt.bindString(index++, name);
        stmt.bindString(index++, owner);
        stmt.bindString(index++, link);
        stmt.bindString(index++, icon == null ? "" : icon);
        stmt.bindString(index++, desc == null ? "" : desc);
        stmt.bindString(index++, bitrate == null ? "" : bitrate);
        stmt.bindLong(index++, type);
        stmt.execute();
        // A statement is compiled and closed for each row.
        stmt.close();
    }

    /**
     * A getType of 0 or less returns every type; a positive value filters, e.g. 2 appends " WHERE
     * type = 2". Rows are ordered by owner, then type. The method returns an empty list, never
     * null, when nothing matches.
     */
    public ArrayList<Channel> getChannels(SQLiteDatabase db, int getType) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        String query = "SELECT * FROM channels";
        if(getType > 0) query += " WHERE type = "+getType;
        query += " ORDER BY owner ASC, type ASC";
        Cursor cur = db.rawQuery(query, null);
        // On an empty result moveToFirst leaves isAfterLast true, so the loop body never runs.
        cur.moveToFirst();
        while(!cur.isAfterLast()) {
            int column = 0;
            int id = cur.getInt(column++);
            String name = cur.getString(column++);
            String owner = cur.getString(column++);
            String link = cur.getString(column++);
            String icon = cur.getString(column++);
            String desc = cur.getString(column++);
            String bitrate = cur.getString(column++);
            int type = cur.getInt(column++);
            Channel channel = new Channel(id, name, owner, link, icon,
                    desc, bitrate, type);
            channels.add(channel);
            cur.moveToNext();
        }
        cur.close();
        return channels;
    }

    /**
     * Returns null when no row has this name.
     */
    public Channel getChannel(String name) {
        SQLiteDatabase db = getReadableDatabase();
        Channel channel = getChannel(db, name);
        db.close();
        return channel;
    }

    public Channel getChannel(SQLiteDatabase db, String name) {
        Channel channel = null;
        // Name is not selected because the caller already has it, so each column index here is one
        // lower than in getChannels. Name is not unique in the schema; only the first matching row
        // is used.
        String query = "SELECT id, owner, link, icon, description, bitrate, type FROM channels WHERE name = ?";
        // String.valueOf turns a null name into the text "null", which is then matched literally.
        Cursor cur = db.rawQuery(query, new String[] { String.valueOf(name) });
        cur.moveToFirst();
        if(!cur.isAfterLast()) {
            int column = 0;
            int id = cur.getInt(column++);
            String owner = cur.getString(column++);
            String link = cur.getString(column++);
            String icon = cur.getString(column++);
            String desc = cur.getString(column++);
            String bitrate = cur.getString(column++);
            int type = cur.getInt(column++);
            channel = new Channel(id, name, owner, link, icon, desc, bitrate, type);
        }
        cur.close();
        return channel;
    }

    public void removeChannel(int id) {
        SQLiteDatabase db = getWritableDatabase();
        removeChannel(db, id);
        db.close();
    }

    public void removeChannel(SQLiteDatabase db, int id) {
        // Since id is an int, the concatenation yields a plain number. Deleting an id that is not
        // present changes nothing.
        db.execSQL("DELETE FROM channels WHERE id = "+id);

    }

    public void removeChannels() {
        SQLiteDatabase db = getWritableDatabase();
        removeChannels(db);
        db.close();
    }

    public void removeChannels(SQLiteDatabase db) {
        // Removes every row but keeps the table.
        db.execSQL("DELETE FROM channels");
    }

    /**
     * Opens and closes its own readable database; there is no form that takes an open one. Returns
     * 0 for an empty table.
     */
    public int countChannels() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT COUNT(id) FROM channels";
        Cursor cur = db.rawQuery(query, null);
        cur.moveToFirst();
        if(!cur.isAfterLast()) {
            count = cur.getInt(0);
        }
        cur.close();
        db.close();
        return count;
    }
}

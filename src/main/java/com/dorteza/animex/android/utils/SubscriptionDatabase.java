package com.dorteza.animex.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Data store provider for notification topic subscriptions.
 */
public class SubscriptionDatabase extends SQLiteOpenHelper {

    /**
     * Instantiates a {@link SQLiteOpenHelper} and creates, or opens the <i>Notifications Subscribes</i> database.
     *
     * @param context - Application {@link Context}.
     */
    public SubscriptionDatabase(Context context) {
        // This is version 1 in its own file. It has a table named "data" like the favorites
        // database, but the two are separate.
        super(context, "NotificationsSubscribes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table data (id INTEGER PRIMARY KEY AUTOINCREMENT ,topic TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored topic.
        db.execSQL("DROP TABLE IF EXISTS data");
        onCreate(db);
    }

    /**
     * Retrieves a list of all subscriptions.
     *
     * @return {@link java.util.ArrayList}.
     */
    public ArrayList<String> getTopics() {
        ArrayList<String> topics = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from data", null);
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is topic, in the order of the create statement.
                    String topic = cursor.getString(1);
                    topics.add(topic);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topics;
    }

    /**
     * Checks if a {@code topic} string exists as a subscription.
     * @param topic - {@link String}.
     * @return {@link Boolean}.
     */
    public boolean isSubscribed(String topic) {
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null topic into the text "null", which is then matched literally.
        Cursor c = db.rawQuery("Select * from data where topic = ?", new String[]{String.valueOf(topic)});
        boolean is_existing = c.getCount() > 0;
        c.close();
        return is_existing;
    }

    /**
     * Inserts a topic as a subscription.
     * @param topic - The topic slug to subscribe to.
     */
    public void subscribe(String topic) {
        // The duplicate check keeps each topic stored once.
        if (isSubscribed(topic))
            return;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("topic", topic);
        db.insert("data", null, values);
        db.close();
    }

    /**
     * Deletes the given topic from the list of subscriptions.
     * @param topic - {@link String} subscription key to be removed.
     * @return {@link Boolean}.
     */
    public boolean unsubscribe(String topic) {
        SQLiteDatabase db = this.getWritableDatabase();
        // This returns true only when a row was removed; a topic that was not stored gives false.
        return db.delete("data", "topic=?", new String[]{topic}) > 0;
    }
}

/*
 * Keeps a list of string keys in one SQLite table named data, one row per key with an
 * autoincrement id beside it. Callers build it with a database file name, then add, remove or list
 * keys. addKey and getAllKeys open the database and close it again within the call. Nothing stops
 * duplicates, so one key can sit in several rows and removeKey deletes every matching row.
 */
package com.dorteza.animex.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class KeyHistoryDatabase extends SQLiteOpenHelper {

    private Context context;

    public KeyHistoryDatabase(Context context, String name) {

        super(context, name, null, 2);
        this.context = context;
    }


    public void deleteDatabase(String name) {

        context.deleteDatabase(name);
    }

    public void addKey(String Key) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_Key", Key);

        db.insert("data", null, values);
        db.close();
    }

    public boolean removeKey(String Key) {

        SQLiteDatabase db = getWritableDatabase();

        int count = db.delete("data", "_Key=?", new String[]{Key});

        return count > 0;
    }

    public ArrayList<String> getAllKeys() {

        ArrayList<String> Keys = new ArrayList<>();


        try {

            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.rawQuery("select * from data", null);
            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    // Index 1 is the _Key column because onCreate declares id first; adding a
                    // column before _Key would shift it.
                    String value = cursor.getString(1);
                    Keys.add(value);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();


        } catch (Exception e) {
            e.printStackTrace();
        }


        return Keys;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table data (id INTEGER PRIMARY KEY AUTOINCREMENT ,_Key TEXT)");

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change discards every stored key and starts again with an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + "data");
        onCreate(db);

    }

}

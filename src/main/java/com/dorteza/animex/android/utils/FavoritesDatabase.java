package com.dorteza.animex.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Data store provider for the "Favorites" section.
 */
public class FavoritesDatabase extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Instantiates a {@link SQLiteOpenHelper} and creates, or opens the <i>favorites</i> database.
     * @param context - Application {@link Context}.
     */
    public FavoritesDatabase(Context context){
        // This is schema version 3. Any version bump runs onUpgrade, which drops all stored
        // favorites.
        super(context, "favorite.db", null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // primary_key holds the slug and is not unique in the schema. Only the check in
        // addFavorite keeps one row per slug.
        sqLiteDatabase.execSQL("create table data (id INTEGER PRIMARY KEY AUTOINCREMENT ,primary_key TEXT,anime_title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade discards every row instead of migrating it.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS data");
        onCreate(sqLiteDatabase);
    }

    /**
     * Retrieves a list of all favorites, newest first.
     *
     * @return {@link java.util.ArrayList}.
     */
    public ArrayList<Favorite> getFavorites() {
        ArrayList<Favorite> favorites = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Columns are read by position: 1 is primary_key and 2 is anime_title, in the order of
            // the create statement.
            Cursor cursor = db.rawQuery("select * from data", null);
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(1);
                    String title = cursor.getString(2);
                    Favorite model = new Favorite(key, title);
                    // add to list
                    favorites.add(model);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // Any failure yields whatever was collected so far, possibly an empty list.
            e.printStackTrace();
        }
        // Reversing the read order puts the newest first, assuming rows come back in insertion
        // order.
        Collections.reverse(favorites);
        return favorites;
    }

    /**
     * Checks if a certain slug exists as a favorite.
     * @param slug - The value of the parameter to match.
     * @return {@link Boolean}.
     */
    public boolean isFavorite(String slug) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // String.valueOf turns a null slug into the text "null", which is then matched
            // literally.
            Cursor c = db.rawQuery("Select * from data where primary_key= ?", new String[]{String.valueOf(slug)});
            if (c.getCount() <= 0){
                c.close();
                return false;
            }else{
                c.close();
                return true;
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes and removes the whole <i>favorites</i> database file.
     */
    public void deleteFavoritesDb() {
        // This removes the database file and its companion files through Context, so all favorites
        // are lost.
        context.deleteDatabase("favorite.db");
    }

    /**
     * Inserts a new row to the <i>favorites</i> database.
     * @param slug - Anime slug. This corresponds to the {@code primary_key} attribute
     * @param title - Anime title. This corresponds to the {@code anime_title} attribute.
     */
    public void addFavorite(String slug,String title){
        // The duplicate check makes a repeated add of the same slug a no-op.
        if (isFavorite(slug))
            return;
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("primary_key",slug);
        values.put("anime_title",title);
        db.insert("data",null,values);
        db.close();
    }

    /**
     * Deletes rows from the <i>favorites</i> database that contains the given slug.
     * @param slug - The value of the parameter to match.
     * @return {@link Boolean}, indicating either success or failure.
     */
    public boolean removeFavorite(String slug) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // This returns true only when at least one row matched; all rows with that slug are
            // removed.
            return db.delete("data", "primary_key=?", new String[]{slug}) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Represents a particular instance of a <i>favorite</i> record. Each such entity pairs a slug and its associated title.
     */
    public static class Favorite {

        private final String key;
        private final String title;

        /**
         * Instantiates a {@link FavoritesDatabase.Favorite} object.
         * @param key - {@link String}
         * @param title - {@link String}
         */
        public Favorite(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * Returns the key of the <i>favorites</i> item.
         * @return {@link String}.
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns the title of the <i>favorites</i> item.
         * @return {@link String}.
         */
        public String getTitle() {
            return title;
        }
    }
}

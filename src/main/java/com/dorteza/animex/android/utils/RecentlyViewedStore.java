package com.dorteza.animex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility data store provider for the "Recently Viewed" section.
 */
public class RecentlyViewedStore {

    private final Context context;

    /**
     * Instantiates a {@link RecentlyViewedStore}.
     * @param context - Application {@link Context}.
     */
    private RecentlyViewedStore(Context context) {
        this.context = context;
    }

    /**
     * Creates a new {@link RecentlyViewedStore}.
     * @param context - Application Context.
     * @return {@link RecentlyViewedStore}.
     */
    public static RecentlyViewedStore create(Context context) {
        return new RecentlyViewedStore(context);
    }

    /**
     * Saves and stores the given list of keys.
     * @param keys - Slug items to save, as a {@link List} of {@link String} data types.
     */
    private void save(List<String> keys) {
        // save, getAll and clear all use the "RecentlyViewed" file; clear() wipes the whole file.
        SharedPreferences prefs = context.getSharedPreferences("RecentlyViewed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // The keys are stored as a JSON array of strings under "KEYS".
        String keys_json = gson.toJson(keys);
        editor.putString("KEYS", keys_json);
        // commit writes synchronously, so a following getAll sees the new list.
        editor.commit();
    }

    /**
     * Adds a key to the recently viewed collection, dropping the oldest key once more than 15 are stored and moving an existing key to the end.
     * @param key - Slug id to add.
     */
    public void add(String key) {
        if (key == null) return;
        List<String> keys = getAll();
        if (keys == null)
            keys = new ArrayList<>();
        // At most one entry is trimmed, and that happens before the append. With 16 stored, the
        // oldest is dropped to 15 and the new key makes 16, so the list settles at 16.
        if (keys.size() > 15) {
            keys.remove(0);
        }
        // An existing key is removed and appended again so it moves to the end, the newest
        // position.
        if (contains(key)) {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equals(key)) {
                    keys.remove(i);
                    break;
                }
            }
        }
        keys.add(key);
        save(keys);
    }

    /**
     * Clears and wipes away all keys.
     * @return {@link Boolean}, indicating either success or failure.
     */
    public boolean clear() {
        SharedPreferences prefs = context.getSharedPreferences("RecentlyViewed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * Checks if a given key exists as a recently viewed item.
     * @param key - {@link String}.
     * @return {@link Boolean}.
     */
    public boolean contains(String key) {
        ArrayList<String> keys = getAll();
        if (keys == null || key == null)
            return false;
        for (int i = 0; i < keys.size(); i++) {
            if (key.equals(keys.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves a list of all recently viewed items.
     * @return {@link ArrayList} of {@link String}.
     */
    public ArrayList<String> getAll() {
        ArrayList<String> keys = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("RecentlyViewed", Context.MODE_PRIVATE);
        // When nothing is stored, an empty list is returned rather than null.
        if (prefs.contains("KEYS")) {
            String keys_json = prefs.getString("KEYS", null);
            Gson gson = new Gson();
            List<String> items = Arrays.asList(gson.fromJson(keys_json, String[].class));
            // The result is copied into an ArrayList because Arrays.asList is fixed-size and add()
            // removes and appends entries.
            keys = new ArrayList<>(items);
        }
        return keys;
    }
}

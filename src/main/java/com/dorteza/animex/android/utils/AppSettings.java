package com.dorteza.animex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Centralised store used for holding application settings and user preferences.
 */
public class AppSettings {

    /**
     * Returns whether the "AEM" option is enabled (default true).
     * @return {@link Boolean}.
     */
    public static boolean isAemEnabled(Context context) {
        // AEM defaults to on, unlike ADM, MX_PLAYER and RNFNEFFA, which default to off.
        return getPrefs(context).getBoolean("AEM", true);
    }

    /**
     * Returns the editor instance capable of updating an existing instance of storage.
     * @param context - {@link Context} in which the storage data is to be accessed and manipulated.
     * @return {@link android.content.SharedPreferences.Editor}.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * Return the stored user identifier.
     * @param context - {@link Context} in which the stored data is to be retrieved.
     * @return The stored user identifier, or "0" if none is stored.
     */
    public static String getUserId(Context context) {
        // "0" stands for no stored identifier.
        return getPrefs(context).getString("id_v1", "0");
    }

    /**
     * Returns the layout mode to be adopted when laying out items in activities and grid views.
     * @param context - The {@link Context} in which the activity lives.
     * @return {@link Integer}.
     */
    public static int getLayoutMode(Context context) {
        // The default mode 2 makes createGridLayoutManager use a single column, since only mode 1
        // gives a grid.
        return getPrefs(context).getInt("IVTK", 2);
    }

    /**
     * Instantiates a layout manager that is to be used for laying out views in the configured layout mode.
     * In mode 1 a grid of at least 3 columns (one per 150dp of width) is used; otherwise a single column.
     * @param activity - Parent activity.
     * @return {@link GridLayoutManager}.
     */
    @Deprecated
    public static GridLayoutManager createGridLayoutManager(Activity activity) {
        // 150dp is converted to pixels by density; at density 2.0 that is 300px.
        float desiredWidth = 150 * activity.getResources().getDisplayMetrics().density;
        // Integer truncation applies: 1080px / 300px = 3.6 gives 3 columns.
        int columnsCount = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() / desiredWidth);

        GridLayoutManager layoutManager;
        if (getLayoutMode(activity) == 1) {
            // The grid has at least 3 columns; 720px at density 2.0 gives 2, which is raised to 3.
            layoutManager = new GridLayoutManager(activity, Math.max(columnsCount, 3));
        }
        else {
            layoutManager = new GridLayoutManager(activity, 1);
        }

        return layoutManager;
    }

    /**
     * Returns the {@link SharedPreferences} object holding the settings.
     * @param context - {@link Context} in which the stored data is to be retrieved.
     * @return {@link SharedPreferences}.
     */
    private static SharedPreferences getPrefs(Context context) {
        // All settings share the "Settings" file, so getter and setter keys must match exactly.
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * Checks whether the "ADM" option is enabled.
     * @param context - A {@link Context} within which shared preference data is to be accessed and manipulated.
     * @return {@link Boolean}.
     */
    public static boolean isAdmEnabled(Context context) {
        return getPrefs(context).getBoolean("ADM", false);
    }

    /**
     * Checks whether launching of the streams in the {@code MX Player} is enabled.
     * @param context - {@link Context} to access the stored preferences.
     * @return {@link Boolean}.
     */
    public static boolean isMxPlayerEnabled(Context context) {
        return getPrefs(context).getBoolean("MX_PLAYER", false);
    }

    /**
     * Checks whether notifications for airing favorites are enabled.
     * @param context - {@link Context} in which the preferences are stored and retrieved.
     * @return {@link Boolean}.
     */
    public static boolean isRnfEnabled(Context context) {
        // FavoritesManager reads this flag to decide whether to subscribe to or unsubscribe from
        // topics.
        return getPrefs(context).getBoolean("RNFNEFFA", false);
    }

    /**
     * Sets the "ADM" option.
     * @param context - Activity {@link Context}.
     * @param state - Boolean value.
     */
    public static void setAdmEnabled(Context context, boolean state) {
        // apply writes asynchronously, but the in-memory value is visible to readers right away.
        getEditor(context).putBoolean("ADM", state).apply();
    }

    /**
     * Sets the "AEM" option.
     *
     * @param enabled - Boolean value.
     */
    public static void setAemEnabled(Context context, boolean enabled) {
        getEditor(context).putBoolean("AEM", enabled).apply();
    }

    /**
     * Saves the user identifier.
     * @param context - {@link Context} in which the identifier is to be stored.
     * @param id - User identifier.
     */
    public static void setUserId(Context context, String id) {
        // Passing null removes the key, after which getUserId returns "0".
        getEditor(context).putString("id_v1", id).apply();
    }

    /**
     * Saves the layout mode to be adopted when laying out items in activities and grid views.
     * @param context - The {@link Context} in which the activity lives.
     * @param mode - {@link Integer}.
     */
    public static void setLayoutMode(Context context, int mode) {
        getEditor(context).putInt("IVTK", mode).apply();
    }

    /**
     * Updates the flag indicating whether launching the playback streams in MX Player is enabled.
     * @param context - {@link Context} instance in which stored data is to be modified.
     * @param state - {@link Boolean} value.
     */
    public static void setMxPlayerEnabled(Context context, boolean state) {
        getEditor(context).putBoolean("MX_PLAYER", state).apply();
    }

    /**
     * Updates the flag indicating whether notifications for airing favorites are enabled.
     * @param context - Activity {@link Context} in which a {@link SharedPreferences} instance is to be opened.
     * @param state - {@link Boolean} value.
     */
    public static void setRnfEnabled(Context context, boolean state) {
        getEditor(context).putBoolean("RNFNEFFA", state).apply();
    }
}

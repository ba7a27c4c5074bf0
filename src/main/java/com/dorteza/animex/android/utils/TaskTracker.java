package com.dorteza.animex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A keeper of logs for watching the various tasks and processes.
 */
public class TaskTracker {

    /**
     * Checks whether the event with a given tag is due. If no time is stored, or more than the given number of minutes has passed since the stored time,
     * the current time is stored and this method returns <em>true</em>.
     * Thus, the behaviour expected from callers is that they treat the case of <em>true</em> returning value as an invitation to execute the task whose timing is being tracked.
     * @param context - {@link Context}.
     * @param tag - The unique identifier of the event.
     * @param defaultValue - Value to use when the given event has not been interacted with. Expected format is {@code yyyy:MM:dd HH:mm:ss}.
     * @param elapsedTime - Time window, in minutes, within which the tracked event is not to execute again.
     * @return {@link Boolean}, indicating whether the event has expired (hence needs to be re-executed).
     */
    public static boolean markIfExpired(Context context, String tag, String defaultValue, int elapsedTime) {
        // The stored time falls back to defaultValue. With nothing stored and a null default, the
        // event is marked as due right away.
        String lastTime = getPrefs(context).getString(tag, defaultValue);
        if (lastTime != null) {
            // The result is whole minutes in the default time zone. An empty or unparseable value
            // yields 0 here and so counts as not expired.
            long elapsed = DateTimeHelper.getElapsedTime(lastTime, true, false, false);
            // Equality counts as not expired: with a window of 60, exactly 60 minutes gives false
            // and 61 gives true.
            if (elapsed <= elapsedTime)
                return false;
        }
        // The stored time uses the zone-less format that getElapsedTime parses on the next check.
        getEditor(context).putString(tag, DateTimeHelper.getCurrentTimestamp(false)).apply();
        return true;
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
     * Returns the {@link SharedPreferences} object.
     * @param context - {@link Context} in which the stored data is to be retrieved.
     * @return {@link SharedPreferences}.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("TASKS", Context.MODE_PRIVATE);
    }

    /**
     * Checks whether the app runs for the first time, and marks later runs as not first.
     * @param context - An {@link Context} from which stored preferences are to be retrieved.
     * @return {@link Boolean}.
     */
    public static boolean isFirstRun(Context context) {
        // The first call returns true and clears the flag, so only one caller per install ever
        // sees true.
        boolean state = getPrefs(context).getBoolean("is_first_run", true);
        if (state)
            getEditor(context).putBoolean("is_first_run", false).apply();
        return state;
    }
}

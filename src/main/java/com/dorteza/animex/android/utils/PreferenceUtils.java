package com.dorteza.animex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/***  PreferenceUtils - Utility for shared preferences and byte conversion*
 *  Provides methods for:* - Consuming one-time boolean preferences*  - Converting byte arrays to hex strings*
 */
public class PreferenceUtils {

    /*** Checks if a boolean preference is true and immediately sets it to false
     *
     * @param context Application context
     * @param key Preference key to check
     * @return true if preference was true (first call), false otherwise
     */
    public static boolean consumeBoolean(final Context context, final String key)
    {
        // Uses its own preferences file, so these flags never mix with the default shared
        // preferences.
        final SharedPreferences sharedPref = context.getSharedPreferences("Utils.Settings", Context.MODE_PRIVATE);
        // A missing key counts as true, so the first call for any key returns true and every later
        // call returns false.
        final boolean consume = sharedPref.getBoolean(key, true);
        if (consume) {
            // apply() updates memory at once and writes to disk later, so a second call in the
            // same process already sees false.
            sharedPref.edit().putBoolean(key, false).apply();
        }

        return consume;
    }

    /*** Converts a byte array to hex string representation
     *
     * @param in Input byte array
     * @return Hex string representation
     */
    public static String toHexString(byte[] in) {
        StringBuilder builder = new StringBuilder();

        for (byte b : in) {
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

}

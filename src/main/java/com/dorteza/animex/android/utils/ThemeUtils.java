/*
 * Maps two integers kept in the private Themes preferences to style and color resource ids: a
 * color number (APP_THEME, default 11) and a mode (APP_THEME_MOD, default 2). Each getter reads
 * both values afresh on every call. It switches on mode first (1, 2 or 3, with any other mode
 * falling back to a light gold style) and then on color. getThemeStyle, getNoActionBarTheme and
 * getAlertDialogTheme have identical case sets and must stay in step. Setters store through
 * apply() and raise MainActivity.relaunchPending. Activities see a new choice only when applyTheme
 * or applyNoActionBarTheme runs again.
 */
package com.dorteza.animex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;

public class ThemeUtils {

    /**
     * Must run before the activity inflates its layout, since setTheme only affects views created
     * afterwards.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getThemeStyle(activity));
    }

    public static void applyNoActionBarTheme(Activity activity) {
        activity.setTheme(getNoActionBarTheme(activity));
    }

    /**
     * Same mode-then-color lookup as getThemeStyle, returning the dialog variant of each style;
     * for example mode 3 with color 5 gives AppTheme_Black_Green_AlertDialog.
     */
    public static int getAlertDialogTheme(Context context) {
        int App_Theme = getAppTheme(context);
        switch (getThemeMode(context)) {
            case 1:
                // Dark branch: an unknown color number falls back to Gold, the same style as the
                // default color 11.
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Dark_Purple_AlertDialog;
                    case 2:
                        return R.style.AppTheme_Dark_Pink_AlertDialog;
                    case 3:
                        return R.style.AppTheme_Dark_PhosphoricGreen_AlertDialog;
                    case 4:
                        return R.style.AppTheme_Dark_Blue_AlertDialog;
                    case 5:
                        return R.style.AppTheme_Dark_Green_AlertDialog;
                    case 6:
                        return R.style.AppTheme_Dark_Orange_AlertDialog;
                    case 7:
                        return R.style.AppTheme_Dark_Red_AlertDialog;
                    case 8:
                        return R.style.AppTheme_Dark_White_AlertDialog;
                    case 9:
                        return R.style.AppTheme_Dark_Cyan_AlertDialog;
                    case 10:
                        return R.style.AppTheme_Dark_DarkGreen_AlertDialog;
                    case 11:
                        return R.style.AppTheme_Dark_Gold_AlertDialog;
                    case 12:
                        return R.style.AppTheme_Dark_CoralPink_AlertDialog;
                    case 13:
                        return R.style.AppTheme_Dark_Pink2_AlertDialog;
                    case 14:
                        return R.style.AppTheme_Dark_Brown_AlertDialog;
                    default:
                        return R.style.AppTheme_Dark_Gold_AlertDialog;
                }

            case 2:
                // The light branch has no case for 8 or 11. Color 11 reaches Gold through the
                // default. Color 8 would also end up Gold, but setThemeMode replaces it with 11
                // when light mode is chosen, and getThemeColorTable leaves it out in light mode.
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Light_Purple_AlertDialog;
                    case 2:
                        return R.style.AppTheme_Light_Pink_AlertDialog;
                    case 3:
                        return R.style.AppTheme_Light_PhosphoricGreen_AlertDialog;
                    case 4:
                        return R.style.AppTheme_Light_Blue_AlertDialog;
                    case 5:
                        return R.style.AppTheme_Light_Green_AlertDialog;
                    case 6:
                        return R.style.AppTheme_Light_Orange_AlertDialog;
                    case 7:
                        return R.style.AppTheme_Light_Red_AlertDialog;
                    case 9:
                        return R.style.AppTheme_Light_Cyan_AlertDialog;
                    case 10:
                        return R.style.AppTheme_Light_DarkGreen_AlertDialog;
                    case 12:
                        return R.style.AppTheme_Light_CoralPink_AlertDialog;
                    case 13:
                        return R.style.AppTheme_Light_Pink2_AlertDialog;
                    case 14:
                        return R.style.AppTheme_Light_Brown_AlertDialog;
                    default:
                        return R.style.AppTheme_Light_Gold_AlertDialog;
                }

            case 3:
                // Unlike the dark and light branches, black mode falls back to White for an
                // unknown color number.
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Black_Purple_AlertDialog;
                    case 2:
                        return R.style.AppTheme_Black_Pink_AlertDialog;
                    case 3:
                        return R.style.AppTheme_Black_PhosphoricGreen_AlertDialog;
                    case 4:
                        return R.style.AppTheme_Black_Blue_AlertDialog;
                    case 5:
                        return R.style.AppTheme_Black_Green_AlertDialog;
                    case 6:
                        return R.style.AppTheme_Black_Orange_AlertDialog;
                    case 7:
                        return R.style.AppTheme_Black_Red_AlertDialog;
                    case 8:
                        return R.style.AppTheme_Black_White_AlertDialog;
                    case 9:
                        return R.style.AppTheme_Black_Cyan_AlertDialog;
                    case 10:
                        return R.style.AppTheme_Black_DarkGreen_AlertDialog;
                    case 11:
                        return R.style.AppTheme_Black_Gold_AlertDialog;
                    case 12:
                        return R.style.AppTheme_Black_CoralPink_AlertDialog;
                    case 13:
                        return R.style.AppTheme_Black_Pink2_AlertDialog;
                    case 14:
                        return R.style.AppTheme_Black_Brown_AlertDialog;
                    default:
                        return R.style.AppTheme_Black_White_AlertDialog;
                }

            // Any mode other than 1, 2 or 3 gets the light gold dialog, the same result as the
            // default preferences.
            default:
                return R.style.AppTheme_Light_Gold_AlertDialog;

        }

    }

    /**
     * Resolves the attribute against the context's current theme with reference resolution on. An
     * attribute that points at another resource therefore yields the final value. value.data
     * carries the packed result, such as an ARGB color.
     */
    public static int resolveThemeAttribute(Context context, int attribute_id) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attribute_id, value, true);

        return value.data;
    }

    /**
     * Builds the data for a color picker. Row 0 holds resolved color ints and row 1 holds the
     * APP_THEME number that each column selects. Light mode gets 13 columns and other modes 14,
     * the extra one being color 8, which light mode has no style for. The array is square, but
     * only rows 0 and 1 are filled; the rest stay zero. For example, column 1 shows the orange
     * primary color, and row 1 says choosing it means color 6.
     */
    public static int[][] getThemeColorTable(Context context) {
        int color_count = isLightMode(context) ? 13 : 14;

        int[][] color_table = new int[color_count][color_count];

        color_table[0][0] = context.getResources().getColor(R.color.colorPrimaryPurpleTheme);
        color_table[0][1] = context.getResources().getColor(R.color.colorPrimaryOrangeTheme);
        color_table[0][2] = context.getResources().getColor(R.color.colorPrimaryRedTheme);
        color_table[0][3] = context.getResources().getColor(R.color.colorPrimaryCyan);
        color_table[0][4] = context.getResources().getColor(R.color.colorPrimary_DarkGreen);
        color_table[0][5] = context.getResources().getColor(R.color.colorPrimaryGold);
        color_table[0][6] = context.getResources().getColor(R.color.colorPrimaryGreenTheme);
        color_table[0][7] = context.getResources().getColor(R.color.colorPrimaryBlueTheme);
        color_table[0][8] = context.getResources().getColor(R.color.colorPrimaryCoralPink);
        color_table[0][9] = context.getResources().getColor(R.color.colorPrimaryDarkModePhosphoricGreen);
        color_table[0][10] = context.getResources().getColor(R.color.colorPrimaryPink);
        color_table[0][11] = context.getResources().getColor(R.color.colorPrimaryPink2);
        color_table[0][12] = context.getResources().getColor(R.color.colorPrimaryBrown);

        // Row 1 must match the case numbers in the style switches. Column 5 pairs the gold color
        // with 11, and column 9 pairs the phosphoric green color with 3.
        color_table[1][0] = 1;
        color_table[1][1] = 6;
        color_table[1][2] = 7;
        color_table[1][3] = 9;
        color_table[1][4] = 10;
        color_table[1][5] = 11;
        color_table[1][6] = 5;
        color_table[1][7] = 4;
        color_table[1][8] = 12;
        color_table[1][9] = 3;
        color_table[1][10] = 2;
        color_table[1][11] = 13;
        color_table[1][12] = 14;


        // The last column exists only outside light mode, so a light-mode caller reading index 13
        // would go past the array.
        if (color_count == 14) {
            color_table[0][13] = context.getResources().getColor(R.color.colorAccentBlackWhiteTheme);
            color_table[1][13] = 8;
        }

        return color_table;
    }

    /**
     * Picks the base style for the saved mode and color. A new color number needs a case here, in
     * the two mirrored lookups and in getAccentColor, or it silently takes each method's fallback.
     * Example: mode 1 with color 4 returns AppTheme_Dark_Blue.
     */
    public static int getThemeStyle(Context context) {
        int App_Theme = getAppTheme(context);

        switch (getThemeMode(context)) {
            case 1:
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Dark_Purple;
                    case 2:
                        return R.style.AppTheme_Dark_Pink;
                    case 3:
                        return R.style.AppTheme_Dark_PhosphoricGreen;
                    case 4:
                        return R.style.AppTheme_Dark_Blue;
                    case 5:
                        return R.style.AppTheme_Dark_Green;
                    case 6:
                        return R.style.AppTheme_Dark_Orange;
                    case 7:
                        return R.style.AppTheme_Dark_Red;
                    case 8:
                        return R.style.AppTheme_Dark_White;
                    case 9:
                        return R.style.AppTheme_Dark_Cyan;
                    case 10:
                        return R.style.AppTheme_Dark_DarkGreen;
                    case 11:
                        return R.style.AppTheme_Dark_Gold;
                    case 12:
                        return R.style.AppTheme_Dark_CoralPink;
                    case 13:
                        return R.style.AppTheme_Dark_Pink2;
                    case 14:
                        return R.style.AppTheme_Dark_Brown;
                    default:
                        return R.style.AppTheme_Dark_Gold;
                }

            case 2:
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Light_Purple;
                    case 2:
                        return R.style.AppTheme_Light_Pink;
                    case 3:
                        return R.style.AppTheme_Light_PhosphoricGreen;
                    case 4:
                        return R.style.AppTheme_Light_Blue;
                    case 5:
                        return R.style.AppTheme_Light_Green;
                    case 6:
                        return R.style.AppTheme_Light_Orange;
                    case 7:
                        return R.style.AppTheme_Light_Red;
                    case 9:
                        return R.style.AppTheme_Light_Cyan;
                    case 10:
                        return R.style.AppTheme_Light_DarkGreen;
                    case 12:
                        return R.style.AppTheme_Light_CoralPink;
                    case 13:
                        return R.style.AppTheme_Light_Pink2;
                    case 14:
                        return R.style.AppTheme_Light_Brown;
                    default:
                        return R.style.AppTheme_Light_Gold;
                }

            case 3:
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Black_Purple;
                    case 2:
                        return R.style.AppTheme_Black_Pink;
                    case 3:
                        return R.style.AppTheme_Black_PhosphoricGreen;
                    case 4:
                        return R.style.AppTheme_Black_Blue;
                    case 5:
                        return R.style.AppTheme_Black_Green;
                    case 6:
                        return R.style.AppTheme_Black_Orange;
                    case 7:
                        return R.style.AppTheme_Black_Red;
                    case 8:
                        return R.style.AppTheme_Black_White;
                    case 9:
                        return R.style.AppTheme_Black_Cyan;
                    case 10:
                        return R.style.AppTheme_Black_DarkGreen;
                    case 11:
                        return R.style.AppTheme_Black_Gold;
                    case 12:
                        return R.style.AppTheme_Black_CoralPink;
                    case 13:
                        return R.style.AppTheme_Black_Pink2;
                    case 14:
                        return R.style.AppTheme_Black_Brown;
                    default:
                        return R.style.AppTheme_Black_White;
                }

            default:
                // Unrecognised modes use the light gold style, the same as a fresh install.
                return R.style.AppTheme_Light_Gold;

        }

    }

    /**
     * Color numbers run from 1 to 14 as used by the switches. If nothing has been saved yet, 11 is
     * returned.
     */
    public static int getAppTheme(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Themes", Context.MODE_PRIVATE);
        return preferences.getInt("APP_THEME", 11);
    }

    /**
     * Mode 1, 2 or 3 selects the Dark, Light or Black style families. The default is 2, so on a
     * fresh install getThemeStyle sees mode 2 and color 11, hits the light default and returns
     * AppTheme_Light_Gold.
     */
    public static int getThemeMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Themes", Context.MODE_PRIVATE);
        return preferences.getInt("APP_THEME_MOD", 2);
    }

    /**
     * Same lookup as getThemeStyle but returning the NoActionBar variants, which
     * applyNoActionBarTheme sets on an activity.
     */
    public static int getNoActionBarTheme(Context context) {
        int App_Theme = getAppTheme(context);

        switch (getThemeMode(context)) {
            case 1:
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Dark_Purple_NoActionBar;
                    case 2:
                        return R.style.AppTheme_Dark_Pink_NoActionBar;
                    case 3:
                        return R.style.AppTheme_Dark_PhosphoricGreen_NoActionBar;
                    case 4:
                        return R.style.AppTheme_Dark_Blue_NoActionBar;
                    case 5:
                        return R.style.AppTheme_Dark_Green_NoActionBar;
                    case 6:
                        return R.style.AppTheme_Dark_Orange_NoActionBar;
                    case 7:
                        return R.style.AppTheme_Dark_Red_NoActionBar;
                    case 8:
                        return R.style.AppTheme_Dark_White_NoActionBar;
                    case 9:
                        return R.style.AppTheme_Dark_Cyan_NoActionBar;
                    case 10:
                        return R.style.AppTheme_Dark_DarkGreen_NoActionBar;
                    case 11:
                        return R.style.AppTheme_Dark_Gold_NoActionBar;
                    case 12:
                        return R.style.AppTheme_Dark_CoralPink_NoActionBar;
                    case 13:
                        return R.style.AppTheme_Dark_Pink2_NoActionBar;
                    case 14:
                        return R.style.AppTheme_Dark_Brown_NoActionBar;
                    default:
                        return R.style.AppTheme_Dark_Gold_NoActionBar;
                }

            case 2:
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Light_Purple_NoActionBar;
                    case 2:
                        return R.style.AppTheme_Light_Pink_NoActionBar;
                    case 3:
                        return R.style.AppTheme_Light_PhosphoricGreen_NoActionBar;
                    case 4:
                        return R.style.AppTheme_Light_Blue_NoActionBar;
                    case 5:
                        return R.style.AppTheme_Light_Green_NoActionBar;
                    case 6:
                        return R.style.AppTheme_Light_Orange_NoActionBar;
                    case 7:
                        return R.style.AppTheme_Light_Red_NoActionBar;
                    case 9:
                        return R.style.AppTheme_Light_Cyan_NoActionBar;
                    case 10:
                        return R.style.AppTheme_Light_DarkGreen_NoActionBar;
                    case 12:
                        return R.style.AppTheme_Light_CoralPink_NoActionBar;
                    case 13:
                        return R.style.AppTheme_Light_Pink2_NoActionBar;
                    case 14:
                        return R.style.AppTheme_Light_Brown_NoActionBar;
                    default:
                        return R.style.AppTheme_Light_Gold_NoActionBar;
                }

            case 3:
                switch (App_Theme) {
                    case 1:
                        return R.style.AppTheme_Black_Purple_NoActionBar;
                    case 2:
                        return R.style.AppTheme_Black_Pink_NoActionBar;
                    case 3:
                        return R.style.AppTheme_Black_PhosphoricGreen_NoActionBar;
                    case 4:
                        return R.style.AppTheme_Black_Blue_NoActionBar;
                    case 5:
                        return R.style.AppTheme_Black_Green_NoActionBar;
                    case 6:
                        return R.style.AppTheme_Black_Orange_NoActionBar;
                    case 7:
                        return R.style.AppTheme_Black_Red_NoActionBar;
                    case 8:
                        return R.style.AppTheme_Black_White_NoActionBar;
                    case 9:
                        return R.style.AppTheme_Black_Cyan_NoActionBar;
                    case 10:
                        return R.style.AppTheme_Black_DarkGreen_NoActionBar;
                    case 11:
                        return R.style.AppTheme_Black_Gold_NoActionBar;
                    case 12:
                        return R.style.AppTheme_Black_CoralPink_NoActionBar;
                    case 13:
                        return R.style.AppTheme_Black_Pink2_NoActionBar;
                    case 14:
                        return R.style.AppTheme_Black_Brown_NoActionBar;
                    default:
                        return R.style.AppTheme_Black_White_NoActionBar;
                }

            default:
                // Unrecognised modes fall back to the light gold no-action-bar style, like the
                // other two lookups.
                return R.style.AppTheme_Light_Gold_NoActionBar;
        }
    }

    /**
     * Returns a color resource id, not a resolved color, so callers still have to resolve it
     * through resources. Only color 8 depends on mode, choosing the black-white primary in black
     * mode and the dark-white primary otherwise. Unknown numbers give purple, whereas the style
     * lookups fall back to gold or white.
     */
    public static int getAccentColor(Context context) {
        switch (getAppTheme(context)) {
            case 1:
                return R.color.colorAccentPurpleTheme;
            case 2:
                return R.color.colorAccentPink;
            case 3:
                return R.color.colorAccentDarkModePhosphoricGreen;
            case 4:
                return R.color.colorAccentBlueTheme;
            case 5:
                return R.color.colorAccentGreenTheme;
            case 6:
                return R.color.colorAccentOrangeTheme;
            case 7:
                return R.color.colorAccentRedTheme;
            case 8:
                return isBlackMode(context) ? R.color.colorPrimaryBlackWhiteTheme : R.color.colorPrimaryDarkWhiteTheme;
            case 9:
                return R.color.colorAccentCyan;
            case 10:
                return R.color.colorAccentDarkGreen;
            case 11:
                return R.color.colorAccentGold;
            case 12:
                return R.color.colorAccentCoralPink;
            case 13:
                return R.color.colorAccentPink2;
            case 14:
                return R.color.colorAccentBrown;
            default:
                return R.color.colorAccentPurpleTheme;
        }
    }

    /**
     * Used by getAccentColor to split color 8 between its black and dark variants.
     */
    public static boolean isBlackMode(Context context) {
        return getThemeMode(context) == 3;
    }

    /**
     * Decides whether getThemeColorTable offers 13 or 14 colors.
     */
    public static boolean isLightMode(Context context) {
        return getThemeMode(context) == 2;
    }

    /**
     * apply() writes in the background, but the in-memory preferences update at once, so later
     * getters in this process already see the new number. The flag is set even if the value did
     * not change.
     */
    public static void setAppTheme(Context context, int App_Theme) {
        SharedPreferences preferences = context.getSharedPreferences("Themes", Context.MODE_PRIVATE);
        preferences.edit().putInt("APP_THEME", App_Theme).apply();
        MainActivity.relaunchPending = true;
    }

    public static void setThemeMode(Context context, int Theme_Mod) {
        SharedPreferences preferences = context.getSharedPreferences("Themes", Context.MODE_PRIVATE);
        // Light mode has no style for color 8, so switching to mode 2 while 8 is saved first
        // stores 11. A user with color 8 in mode 3 who picks light mode therefore ends up with
        // gold rather than an unmatched fallback.
        if (Theme_Mod == 2 && getAppTheme(context) == 8)
            setAppTheme(context, 11);
        // The mode is written after the color check, so getAppTheme above still reads the color
        // saved before this call.
        preferences.edit().putInt("APP_THEME_MOD", Theme_Mod).apply();
        MainActivity.relaunchPending = true;
    }

}

package com.dorteza.animex.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.dorteza.animex.android.gp2.R;

/**
 * Provides the globally-used font face.
 */
public class AppFonts {

    /**
     * Returns the typeface configured to the application.
     * @param context - The {@link Context} from which the typeface file is to be retrieved.
     * @return {@link Typeface}.
     */
    public static Typeface getAppFont(Context context) {
        // Loading through ResourcesCompat lets font resources work on older API levels. The result
        // is nullable.
        return ResourcesCompat.getFont(context, R.font.ar_font_ge_dinar_one_medium);
    }
}

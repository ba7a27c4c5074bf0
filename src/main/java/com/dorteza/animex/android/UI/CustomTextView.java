package com.dorteza.animex.android.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorteza.animex.android.utils.AppFonts;

/**
 * A TextView in the app's font.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = AppFonts.getAppFont(context);
        if (font != null)
            setTypeface(font);
    }
}

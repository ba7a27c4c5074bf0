/*
 * Themed AlertDialog that replaces the stock title with a TextView in the app font and theme text
 * colour, then restyles the built-in message text after showing. Both setTitle overloads build a
 * fresh view through createTitleView and hand it to setCustomTitle.
 */
package com.dorteza.animex.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.TextView;

import com.dorteza.animex.android.gp2.R;

/**
 * Renders a standard dialog with the basic features and additional traits.
 */
public class StyledAlertDialog extends AlertDialog {

    /**
     * Instantiates an alert dialog.
     * @param context - A {@link Context} in which AlertDialog configuration information is to be retrieved.
     */
    public StyledAlertDialog(Context context) {
        // The theme resource comes from ThemeUtils for the given context.
        super(context, ThemeUtils.getAlertDialogTheme(context));
    }

    /**
     * Returns a new, unattached view on each call; padding is in pixels, text size in sp.
     */
    public TextView createTitleView() {
        TextView title = new TextView(getContext());
        title.setPadding(25, 5, 25, 5);
        title.setTypeface(AppFonts.getAppFont(getContext()), Typeface.BOLD);
        title.setTextSize(20);
        title.setTextColor(ThemeUtils.resolveThemeAttribute(getContext(), R.attr.text_color));
        return title;
    }

    @Override
    public void setTitle(int titleId) {
        TextView title = createTitleView();
        title.setText(getContext().getString(titleId));
        this.setCustomTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = createTitleView();
        titleView.setText(title);
        this.setCustomTitle(titleView);
    }

    @Override
    public void show() {
        // Must run first: the message view only exists once the dialog is shown, so findViewById
        // before this would return null.
        super.show();
        TextView message = findViewById(android.R.id.message);
        // Can be null when the dialog has no message view.
        if (message != null) {
            // Adds 2 pixels between lines, with a multiplier of 1.
            message.setLineSpacing(2, 1);
            message.setTypeface(AppFonts.getAppFont(getContext()));
        }
        // Only on API 19 and below is the window background set to transparent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}

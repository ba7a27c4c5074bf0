package com.dorteza.animex.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Renders a progress dialog with the application font and theme.
 */
public class StyledProgressDialog extends ProgressDialog {

    /**
     * Instantiates an instance of ProgressDialog with the specified {@link Context}.
     * @param context the Context the Dialog is to run in
     */
    public StyledProgressDialog(Context context) {
        super(context, ThemeUtils.getAlertDialogTheme(context));
    }

    @Override
    public void show() {
        super.show();
        // The message view exists only after super.show(), so the font is applied afterwards. It
        // is null when no message is set.
        TextView message = findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(AppFonts.getAppFont(getContext()));
        }
    }
}

package com.dorteza.animex.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.dorteza.animex.android.gp2.R;

/**
 * Renders messages published by the Application developer.
 */
public class DeveloperMessages {

    private Context context;

    /**
     * Creating an instance shows any saved message once and then deletes it so it is not shown
     * again.
     */
    private DeveloperMessages(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Both the title and the content must be stored for anything to happen.
        if (prefs.getString("dev_msg_dialogTitle", null) != null && prefs.getString("dev_msg_htmlContent", null) != null) {
            // The stored content is decoded as Base64, so save() callers must pass Base64 text,
            // not raw HTML.
            String htmlContent = new String(Base64.decode(prefs.getString("dev_msg_htmlContent", null), Base64.DEFAULT));
            show(prefs.getString("dev_msg_dialogTitle", null), htmlContent);
            // The keys are removed after show() is called, even if show() returned early on empty
            // content.
            editor.remove("dev_msg_dialogTitle");
            editor.remove("dev_msg_htmlContent");
            editor.apply();
        }
    }

    /**
     * Instantiates a DeveloperMessages, showing any pending saved message.
     * @param context - {@link Context}.
     * @return {@link DeveloperMessages}.
     */
    public static DeveloperMessages create(Context context) {
        return new DeveloperMessages(context);
    }

    /**
     * Creates a pre-styled TextView.
     * @param htmlContent - {@link Spanned}.
     * @return {@link TextView}.
     */
    private TextView createMessageView(Spanned htmlContent) {
        TextView message = new TextView(context);
        // LinkMovementMethod makes the links in the HTML content clickable.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setClickable(true);
        message.setPadding(10, 7, 10, 7);
        message.setTypeface(AppFonts.getAppFont(context));
        message.setTextSize(16);
        message.setText(htmlContent);
        message.setTextColor(ThemeUtils.resolveThemeAttribute(context, R.attr.colorAccent));
        return message;
    }

    /**
     * Saves a given message.
     * @param context - Application {@link Context}.
     * @param dialogTitle - Message dialog title.
     * @param htmlContent - Message body.
     */
    public static void save(Context context, String dialogTitle, String htmlContent) {
        // If either argument is null, nothing is written and any previously saved message stays.
        if (dialogTitle == null || htmlContent == null) return;
        SharedPreferences prefs = context.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dev_msg_dialogTitle", dialogTitle);
        editor.putString("dev_msg_htmlContent", htmlContent);
        editor.apply();
    }

    /**
     * Renders and shows a Developer Message as a formatted dialog. The process first configures the {@link StyledAlertDialog} dialog and its
     * {@link TextView} content, before finally showing it to the user.
     * @param title - Custom title to show.
     * @param htmlContent - The HTML-formatted message content.
     */
    private void show(String title, String htmlContent) {
        if (htmlContent == null) {
            Log.e("Developer.Messages", "Response is null");
            return;
        }

        // The literal text "null" counts as no message, the same as empty.
        if (htmlContent.isEmpty() || htmlContent.equals("null")) {
            Log.e("Developer.Messages", "Response is null");
            return;
        }
        StyledAlertDialog dialog = new StyledAlertDialog(context);
        // A null or "null" title leaves the dialog without a custom title.
        if (title != null && !title.equals("null"))
            dialog.setTitle(title);
        dialog.setView(createMessageView(Html.fromHtml(htmlContent)));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.close), (di, i) -> di.dismiss());
        dialog.show();
    }
}

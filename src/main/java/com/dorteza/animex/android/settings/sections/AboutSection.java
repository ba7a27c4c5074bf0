/*
 * Sets up the about block of settings: it appends the version label to its text view and connects
 * the website, social and info rows to handlers. Link rows go through openUrl, which hands the
 * address to any app that can view it. The two info rows open in-app activities through the host's
 * openActivity. The instance keeps only the activity, which the handlers use after construction.
 */
package com.dorteza.animex.android.settings.sections;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dorteza.animex.android.activities.CommonQuestions;
import com.dorteza.animex.android.activities.PrivacyView;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.Locale;

public class AboutSection {
    private final  SettingsActivity activity;

    /**
     * Every view is looked up in the host's layout, so the host must have set its content view
     * before create is called.
     */
    private AboutSection(SettingsActivity activity) {
        this.activity = activity;

        final TextView version_app = activity.findViewById(R.id.activity_settings_version_app);
        final TextView app_page = activity.findViewById(R.id.activity_settings_app_page);
        final TextView twitter = activity.findViewById(R.id.activity_settings_twitter);
        final TextView instagram = activity.findViewById(R.id.activity_settings_instagram);
        final TextView facebook = activity.findViewById(R.id.activity_settings_facebook);
        final TextView commonQuestions = activity.findViewById(R.id.activity_settings_common_questions);
        final TextView privacyPolicy = activity.findViewById(R.id.activity_settings_privacyPolicy);



        //版本显示：
        version_app.append(String.format(Locale.getDefault(), " :%s", "1.1.9 GPV"));
        // Method references bind this instance's handlers; each one ignores its View argument.
        app_page.setOnClickListener(this::openWebsite);
        twitter.setOnClickListener(this::openTwitter);
        instagram.setOnClickListener(this::openInstagram);
        facebook.setOnClickListener(this::openFacebook);
        commonQuestions.setOnClickListener(view -> activity.openActivity(new Intent(activity, CommonQuestions.class)));
        privacyPolicy.setOnClickListener(view -> activity.openActivity(new Intent(activity, PrivacyView.class)));

    }

    private void openWebsite(View v) {
        openUrl("https://app-home.example");
    }

    private void openTwitter(View v) {
        openUrl("https://twitter.com/example_app");
    }

    private void openInstagram(View v) {
        openUrl("https://www.instagram.com/example_app");
    }

    private void openFacebook(View v) {
        openUrl("https://www.facebook.com/example.app");
    }

    /**
     * If no installed app handles ACTION_VIEW for the address, startActivity throws. The catch
     * prints the exception and shows a toast instead, and catching Exception covers any other
     * launch failure too.
     */
    private void openUrl(String urlString) {
        try {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            activity.startActivity( browserIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.normal(activity, activity.getString(R.string.it_is_look_like_you_dont_have_browser_to_open_this)).show();
        }
    }

    /**
     * The returned instance need not be kept, since the views hold the listeners that reference
     * it.
     */
    public static AboutSection create(SettingsActivity activity) {
        return new AboutSection(activity);
    }
}

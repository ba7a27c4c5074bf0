/*
 * Runs the data block of settings, which clears recently viewed items and completed-episode marks.
 * It also holds switches for an external player, an external downloader and automatic episode
 * marking. Each switch is seeded from AppSettings before its listener is attached, and all three
 * share this object as listener, which tells them apart by identity. The player and downloader
 * switches store a value only when one of their packages is found by
 * DateTimeHelper.hasLauncherProcess. Otherwise the switch is set back to off.
 */
package com.dorteza.animex.android.settings.sections;

import android.widget.CompoundButton;
import android.widget.TextView;

import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.KeyHistoryDatabase;
import com.dorteza.animex.android.utils.RecentlyViewedStore;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.ThemedSweetAlert;

public class DataSection implements CompoundButton.OnCheckedChangeListener {
    private final SettingsActivity activity;
    private final androidx.appcompat.widget.SwitchCompat mxPlayerSwitch;
    private final androidx.appcompat.widget.SwitchCompat admSwitch;
    private final TextView removeMarksText;
    private final androidx.appcompat.widget.SwitchCompat autoMarkSwitch;
    private final TextView deleteViewsText;

    private DataSection(SettingsActivity activity) {
        this.activity = activity;

        deleteViewsText = activity.findViewById(R.id.activity_settings_delete_last_views);
        removeMarksText = activity.findViewById(R.id.activity_settings_remove_completed_mark_of_episodes);
        admSwitch = activity.findViewById(R.id.activity_settings_use_adm_app_as_a_default_app_to_download);
        mxPlayerSwitch = activity.findViewById(R.id.activity_settings_use_mx_player_app_as_a_default_player);
        autoMarkSwitch = activity.findViewById(R.id.activity_settings_auto_episodes_marking);



        //删除视图
        deleteViewsText.setOnClickListener(view -> {

            // The store's boolean result picks both the dialog type and its title; the dialog is
            // shown with no confirm button.
            final RecentlyViewedStore viewedStore = RecentlyViewedStore.create(activity.getApplicationContext());
            final boolean isDeleted = viewedStore.clear();
            // 2 = success, 1 = error
            final ThemedSweetAlert sweetDialog =  ThemedSweetAlert.create(activity, isDeleted ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.ERROR_TYPE);

            if (isDeleted) sweetDialog.setTitleText(activity.getString(R.string.delete_successful));
            else sweetDialog.setTitleText(activity.getString(R.string.delete_failed));
            sweetDialog.hideConfirmButton();
            sweetDialog.show();

        });


        //删除标记
        removeMarksText.setOnClickListener(view -> {

            // 3 = warning
            final ThemedSweetAlert sweetWarningDialog = ThemedSweetAlert.create(activity, SweetAlertDialog.WARNING_TYPE);
            // Nothing is deleted until the user presses the confirm button of this warning; cancel
            // only closes it.
            sweetWarningDialog.setTitleText(activity.getString(R.string.are_you_sure));
            sweetWarningDialog.setContentText(activity.getString(R.string.wont_be_able_to_recover_the_data));
            sweetWarningDialog.setConfirmText(activity.getString(R.string.delete));
            sweetWarningDialog.setConfirmButtonTextColor(ThemeUtils.resolveThemeAttribute(activity,R.attr.button_text_color));
            sweetWarningDialog.setConfirmButtonBackgroundColor(ThemeUtils.resolveThemeAttribute(activity,R.attr.button_background));
            sweetWarningDialog.setCancelButtonTextColor(ThemeUtils.resolveThemeAttribute(activity,R.attr.button_text_color));
            sweetWarningDialog.setCancelButtonBackgroundColor(ThemeUtils.resolveThemeAttribute(activity,R.attr.button_background));
            sweetWarningDialog.setCancelText(activity.getString(R.string.cancel));
            sweetWarningDialog.setConfirmClickListener(sweetAlertDialog -> {
                //删除处理。
                KeyHistoryDatabase database = new KeyHistoryDatabase(activity, "mark_is_completed.db");
                // The local marks database file is removed. For a signed-in user,
                // checkEpisodeMarkFormat is then called with the uid and an empty callback, so its
                // result is ignored.
                database.deleteDatabase("mark_is_completed.db");

                final AuthSession authSession = new AuthSession();
                if (authSession.isSignedIn()) {
                    final AnimeRequests requests = new AnimeRequests(activity);
                    requests.checkEpisodeMarkFormat(authSession.getUid(), result -> {});
                }


                // The warning is dismissed and a success dialog is shown right after these calls,
                // without waiting on the server request.
                sweetAlertDialog.dismissWithAnimation();
                final ThemedSweetAlert deleteDialog = ThemedSweetAlert.create(activity, SweetAlertDialog.SUCCESS_TYPE);
                deleteDialog.setTitleText(activity.getString(R.string.delete_successful));
                deleteDialog.hideConfirmButton();
                deleteDialog.show();
            });
            sweetWarningDialog.show();

        });



        // setChecked runs before setOnCheckedChangeListener, so seeding a switch runs neither the
        // install check nor the store redirect.
        mxPlayerSwitch.setChecked(AppSettings.isMxPlayerEnabled(activity));
        mxPlayerSwitch.setOnCheckedChangeListener(this);

        admSwitch.setChecked(AppSettings.isAdmEnabled(activity));
        admSwitch.setOnCheckedChangeListener(DataSection.this);

        autoMarkSwitch.setChecked(AppSettings.isAemEnabled(activity));
        autoMarkSwitch.setOnCheckedChangeListener(this);

    }

    //创建
    public static DataSection create(SettingsActivity activity) {
        return new DataSection(activity);
    }




    /**
     * Example: turning the player switch on while neither MX package is found opens the store page
     * for the ad-supported package. The switch is then set back to off, an error toast is shown,
     * and the stored setting is left unchanged.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (compoundButton == mxPlayerSwitch) {
            if (DateTimeHelper.hasLauncherProcess(activity, "com.mxtech.videoplayer.ad") || DateTimeHelper.hasLauncherProcess(activity, "com.mxtech.videoplayer.pro")) {
                AppSettings.setMxPlayerEnabled(activity, checked);
            } else {
                DateTimeHelper.openPlayStore(activity, "com.mxtech.videoplayer.ad");
                compoundButton.setChecked(false);
                ToastUtils.error(activity, activity.getString(R.string.you_do_not_have_this_app)).show();
            }
        } else if (compoundButton == admSwitch) {
            if (DateTimeHelper.hasLauncherProcess(activity, "com.dv.adm") || DateTimeHelper.hasLauncherProcess(activity, "com.dv.adm.pay")) {
                AppSettings.setAdmEnabled(activity, checked);
            } else {
                DateTimeHelper.openPlayStore(activity, "com.dv.adm");
                compoundButton.setChecked(false);
                ToastUtils.error(activity, activity.getString(R.string.you_do_not_have_this_app)).show();
            }
        }




        // The auto-mark switch is tested separately from the chain above. It stores its state
        // without any install check.
        if (compoundButton == autoMarkSwitch) {
            AppSettings.setAemEnabled(activity, checked);
        }
    }



}

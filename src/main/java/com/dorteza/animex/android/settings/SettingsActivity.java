/*
 * Hosts the settings screen. It drives the theme-mode and theme-colour buttons itself and hands
 * the profile, view type, notification, data and about areas to section objects built in onCreate.
 * Every theme change is written through ThemeUtils and then applied by restart, which opens a
 * fresh SettingsActivity and finishes this one. Image-crop results reach the profile section
 * through onActivityResult.
 */
package com.dorteza.animex.android.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.thebluealliance.spectrum.SpectrumDialog;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.sections.AboutSection;
import com.dorteza.animex.android.settings.sections.DataSection;
import com.dorteza.animex.android.settings.sections.NotificationSection;
import com.dorteza.animex.android.settings.sections.ProfileSection;
import com.dorteza.animex.android.settings.sections.ViewTypeSection;
import com.dorteza.animex.android.utils.ThemeUtils;

import stream.custombutton.CustomButton;

public class SettingsActivity extends BaseActivity {
    /**
     * Kept as a field because onActivityResult forwards crop results to it; the other sections
     * need no reference after create.
     */
    private ProfileSection profileSection;
    private CustomButton blackModeButton;
    private CustomButton darkModeButton;
    private CustomButton lightModeButton;
    private CustomButton  themeColorButton;


    /**
     * Maps a colour picked in the dialog to a theme id. Row 0 of the table holds the swatch
     * colours, and row 1 holds the theme ids at the same indexes. Only a confirmed choice is
     * applied, and only the first matching swatch. Example: picking colors[0][2] stores
     * colors[1][2] and restarts. If row 1 is shorter than row 0, the IndexOutOfBoundsException is
     * printed and no restart happens.
     */
    private void onColorSelected(int[][] colors, boolean positive, int color) {
        if (positive) {
            for (int i = 0; i < colors[0].length; i++) {
                if (colors[0][i] == color) {

                    try {
                        ThemeUtils.setAppTheme(this, colors[1][i]);
                        this.restart();
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Marks the current mode's button as pressed and disabled, so it cannot be picked again, and
     * enables the other two. A mode value outside the three cases leaves all buttons as laid out.
     */
    private void updateThemeButtons() {
        // 1 = dark, 2 = light, 3 = black
        switch (ThemeUtils.getThemeMode(this)) {
            case 2: {
                lightModeButton.setEnabled(false);
                lightModeButton.setPressStatus(true);
                darkModeButton.setEnabled(true);
                darkModeButton.setPressStatus(false);
                blackModeButton.setPressStatus(false);
                blackModeButton.setEnabled(true);

            }
            break;

            case 1: {
                lightModeButton.setEnabled(true);
                lightModeButton.setPressStatus(false);
                darkModeButton.setEnabled(false);
                darkModeButton.setPressStatus(true);
                blackModeButton.setPressStatus(false);
                blackModeButton.setEnabled(true);

            }
            break;

            case 3: {
                lightModeButton.setEnabled(true);
                lightModeButton.setPressStatus(false);
                darkModeButton.setEnabled(true);
                darkModeButton.setPressStatus(false);
                blackModeButton.setPressStatus(true);
                blackModeButton.setEnabled(false);

            }
            break;
        }



        // For app theme 8 in a mode other than light, the colour button is redrawn with white in
        // two of its colour slots; other themes keep the layout's colours.
        if (ThemeUtils.getAppTheme(this)  == 8){
            if (!ThemeUtils.isLightMode(this))
            themeColorButton.setColor(0,0,getResources().getColor(R.color.white),getResources().getColor(R.color.white),0,0);
        }
    }

    /**
     * Opens the swatch dialog with the theme colour table and tries to preselect the colour of the
     * current theme.
     */
    public void btnChangeThemeColor(View v) {
        SpectrumDialog.Builder builder = new SpectrumDialog.Builder(this, ThemeUtils.getAlertDialogTheme(this));
        int[][] colors = ThemeUtils.getThemeColorTable(getApplication());
        builder.setTitle(getString(R.string.select_design_color));
        builder.setColors(colors[0]);
        try {
            // Theme 8 preselects a fixed accent colour, and every other theme preselects its
            // resolved colorPrimary. An IndexOutOfBoundsException here only skips the
            // preselection; the dialog still opens.
            int appTheme = ThemeUtils.getAppTheme(this);
            if (appTheme == 8)
            builder.setSelectedColor(getResources().getColor(R.color.colorAccentBlackWhiteTheme));
            else {
            builder.setSelectedColor(ThemeUtils.resolveThemeAttribute(this, R.attr.colorPrimary));
            }

        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        builder.setOutlineWidth(2);
        // The listener captures the same colors table that the dialog shows, so the index found
        // for a swatch lines up with its theme id.
        builder.setOnColorSelectedListener((positive, color) -> onColorSelected(colors, positive, color));
        DialogFragment dialog = builder.build();
        if (dialog != null) dialog.show(getSupportFragmentManager(), null);
    }



    /**
     * Stores the black mode and restarts so the screen is rebuilt in it. The dark and light
     * handlers below do the same with their own modes.
     */
    public void btnEnableBlackTheme(View v) {
        ThemeUtils.setThemeMode(this, 3);
        this.restart();
    }

    public void btnEnableDarkTheme(View v) {
        ThemeUtils.setThemeMode(this, 1);
        this.restart();
    }

    public void btnEnableLightTheme(View v) {
        ThemeUtils.setThemeMode(this, 2);
        this.restart();
    }

    /**
     * Crop results go to the profile section, which ignores any request code other than the crop
     * activity's.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        profileSection.handleImageResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        // The layout must be set before these lookups and before the sections are created, since
        // each section finds its own views in it. updateThemeButtons dereferences these four
        // buttons, so they must be found first.
        blackModeButton = findViewById(R.id.activity_Settings_enableBlackMode_Button);
        darkModeButton = findViewById(R.id.activity_Settings_enableDarkMode_Button);
        lightModeButton = findViewById(R.id.activity_Settings_enableLightMode_Button);
        themeColorButton = findViewById(R.id.activity_Settings_btnChangeThemeColor);


        //初始化部分
        profileSection = ProfileSection.create(this);
        ViewTypeSection.create(this);
        NotificationSection.create(this);
        DataSection.create(this);
        AboutSection.create(this);

        updateThemeButtons();



        // On KitKat and older, every theme control is disabled and a warning is shown. This runs
        // after updateThemeButtons, so it overrides the enabling done there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            themeColorButton.setEnabled(false);
            blackModeButton.setEnabled(false);
            lightModeButton.setEnabled(false);
            darkModeButton.setEnabled(false);
            findViewById(R.id.activity_settings_designColor_linearLayout).setEnabled(false);
            findViewById(R.id.activity_settings_themesWarning_for_androidKitKat).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a new instance of this screen through openActivity and finishes the current one. Both
     * the mode buttons and onColorSelected rely on it.
     */
    public void restart() {
        this.openActivity( new Intent(this, SettingsActivity.class));
        finish();
    }



}

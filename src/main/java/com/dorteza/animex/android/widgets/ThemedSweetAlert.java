package com.dorteza.animex.android.widgets;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;

/*** ThemedSweetAlert - SweetAlertDialog wrapper that automatically applies theme colors
 * Handles light/dark mode and button color customization
 *
 */
public class ThemedSweetAlert extends SweetAlertDialog {

    private final Context context;

    /*** Creates a new ThemedSweetAlert with automatic theme color application
     *
     * @param context Context for theme resolution
     * @param alertType Type of alert
     */
    private ThemedSweetAlert(Context context, int alertType) {
        super(context, alertType);
        this.context = context;

        applyThemeColors();
    }

  
    /**
     * The constructor is private, so every instance goes through here and the static field is
     * refreshed from the current theme first.
     */
    public static ThemedSweetAlert create(Context context, int alertType) {
        // The field is static, so this value is shared by every SweetAlertDialog, not just this
        // one.
        SweetAlertDialog.DARK_STYLE = !ThemeUtils.isLightMode(context);
        return new ThemedSweetAlert(context, alertType);
    }



    /*** Applies the theme's button background and text colors to the dialog buttons*/
    private void applyThemeColors() {
        // Both colors are resolved once, after the superclass constructor has run, and each is
        // then passed to three setters.
        int color_btnColor = ThemeUtils.resolveThemeAttribute(context, R.attr.button_background);
        int color_text = ThemeUtils.resolveThemeAttribute(context, R.attr.button_text_color);


        setCancelButtonBackgroundColor(color_btnColor);
        setCancelButtonTextColor(color_text);
        setConfirmButtonBackgroundColor(color_btnColor);
        setConfirmButtonTextColor(color_text);
        setNeutralButtonBackgroundColor(color_btnColor);
        setNeutralButtonTextColor(color_text);

    }
}

package com.dorteza.animex.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.dorteza.animex.android.gp2.R;

import es.dmoral.toasty.Toasty;

/*** ToastUtils - Utility for displaying styled toasts through the toast library*
 */
public class ToastUtils {

    /*** Initialize the toast library with the app font*/
    public static void init(Context context)
    {
        // Sets the app font on the toast library's builder; nothing is returned, so later toasts
        // depend on this having run first.
        Toasty.Config builder = Toasty.Config.getInstance();
        builder.setToastTypeface(AppFonts.getAppFont(context));
        builder.apply();
    }

    /*** Show normal toast*/
    public static Toast normal(Context context, String message)
    {
        // These methods only return the toast; callers in this code still call show() on the
        // result.
        return Toasty.normal(context, message);
    }

    /*** Show normal toast with custom duration*/
    public static Toast normalWithDuration(Context context, String message, int duration)
    {
        return Toasty.normal(context, message, duration);
    }

    /*** Show info toast with accent color*/
    public static Toast info(Context context, String message)
    {
        // Info and error toasts differ only in their icon: both use the theme accent color, and
        // the fixed variants use Toast.LENGTH_SHORT.
        return Toasty.custom(context, message, R.drawable.ic_info_outline_white_24dp,
                ThemeUtils.getAccentColor(context), Toast.LENGTH_SHORT, true, true);
    }

    /*** Show info toast with accent color and custom duration*/
    public static Toast infoWithDuration(Context context, String message, int duration)
    {
        // The caller's duration is passed through unchecked.
        return Toasty.custom(context, message, R.drawable.ic_info_outline_white_24dp,
                ThemeUtils.getAccentColor(context), duration, true, true);
    }

    /*** Show warning toast*/
    public static Toast warning(Context context, String message)
    {
        return Toasty.warning(context, message);
    }

    /*** Show error toast with accent color*/
    public static Toast error(Context context, String message)
    {
        return Toasty.custom(context, message, R.drawable.ic_error_outline_white_24dp,
                ThemeUtils.getAccentColor(context), Toast.LENGTH_SHORT, true, true);
    }

    /*** Show error toast with accent color and custom duration*/
    public static Toast errorWithDuration(Context context, String message, int duration)
    {
        return Toasty.custom(context, message, R.drawable.ic_error_outline_white_24dp,
                ThemeUtils.getAccentColor(context), duration, true, true);
    }

}

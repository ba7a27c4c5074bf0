// Stand-in for Toasty (es.dmoral.toasty.Toasty): toasts with a coloured rounded background, an optional
// icon and the configured typeface. Each method returns the Toast; the caller shows it.
package es.dmoral.toasty;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class Toasty {

    private static final int NORMAL_COLOR = Color.parseColor("#323232");
    private static final int WARNING_COLOR = Color.parseColor("#FFA000");

    /**
     * Null until Config.apply sets it, so toasts keep the TextView's default face; Toasty starts
     * with sans-serif-condensed.
     */
    private static Typeface typeface;

    private Toasty() {
    }

    /** Settings for later toasts; nothing changes until apply(). */
    public static class Config {

        private Typeface typeface = Toasty.typeface;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public void apply() {
            Toasty.typeface = typeface;
        }
    }

    public static Toast normal(Context context, CharSequence message) {
        return normal(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return make(context, message, 0, NORMAL_COLOR, duration);
    }

    public static Toast warning(Context context, CharSequence message) {
        // Uses the platform warning icon, where Toasty draws its own bundled icon.
        return make(context, message, android.R.drawable.stat_sys_warning, WARNING_COLOR, Toast.LENGTH_SHORT);
    }

    /** tintColorRes colours the background when shouldTint; withIcon shows iconRes. */
    public static Toast custom(Context context, CharSequence message, int iconRes, int tintColorRes,
                               int duration, boolean withIcon, boolean shouldTint) {
        int color = shouldTint ? ContextCompat.getColor(context, tintColorRes) : NORMAL_COLOR;
        return make(context, message, withIcon ? iconRes : 0, color, duration);
    }

    private static Toast make(Context context, CharSequence message, int iconRes, int color, int duration) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(24 * density);
        layout.setBackground(background);

        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            int size = (int) (24 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd((int) (8 * density));
            layout.addView(icon, params);
        }

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (typeface != null)
            text.setTypeface(typeface);
        layout.addView(text);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        return toast;
    }
}

// Stand-in for the Toaster widget library (notify.toast.widget.Toaster): a red error toast with an icon.
// The method returns the Toast; the caller shows it.
package notify.toast.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toaster {

    private static final int ERROR_COLOR = Color.parseColor("#D50000");

    private Toaster() {
    }

    public static Toast error(Context context, CharSequence message) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ERROR_COLOR);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.stat_notify_error);
        icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        int size = (int) (24 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd((int) (8 * density));
        layout.addView(icon, params);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        layout.addView(text);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        return toast;
    }
}

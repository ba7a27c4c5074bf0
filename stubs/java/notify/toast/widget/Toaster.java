// Stand-in for the Toaster widget library (notify.toast.widget.Toaster): a red error toast with an icon,
// built by the Toasty stand-in. The method returns the Toast; the caller shows it.
package notify.toast.widget;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class Toaster {

    private Toaster() {
    }

    public static Toast error(Context context, CharSequence message) {
        return Toasty.custom(context, message, android.R.drawable.stat_notify_error,
                android.R.color.holo_red_dark, Toast.LENGTH_LONG, true, true);
    }
}

/*
 * Helpers that find views by walking the tree depth-first through first, and that drive lists and
 * pull-to-refresh where Robolectric does not run them as a device would. The read helpers return
 * null when nothing matches, while click and row fail instead.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowToast;

/** Finding, reading and touching the views of any screen the way a user does: toasts, buttons, lists. */
public final class Views {
    private Views() {
    }

    /** The text of the latest toast, whose view the toast library builds, or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // A null toast means none was shown, and a toast view without a TextView also yields null.
        TextView text = toast == null ? null : find(toast.getView(), TextView.class);
        return text == null ? null : text.getText().toString();
    }

    /** Clicks the button showing the string textId (buttons the layout wires by onClick have no id). */
    public static void click(Activity activity, int textId) {
        String text = activity.getString(textId);
        // The text comes from the resource in the activity's own configuration and must equal the
        // button's shown text exactly.
        View button = first(activity.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
        if (button == null)
            throw new AssertionError("no button " + text);
        button.performClick();
    }

    /** The first view of a type in the tree of view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The cast cannot fail, since only views passing isInstance are returned.
        return type.cast(first(view, type::isInstance));
    }

    /**
     * Pre-order search: the view itself is tested first, then its children in index order, and the
     * first match wins.
     */
    private static View first(View view, Predicate<View> wanted) {
        if (wanted.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The row at position, scrolled into view (which also asks for the next page at the end). The
     * scroll is asked again until the row shows: the adapters tell the list of their loading row
     * later, which can undo a scroll asked before.
     */
    public static View row(RecyclerView list, int position) {
        StubApi.await(() -> {
            // A holder can exist before a pending layout moves it, so the wait ends only when no
            // layout is requested.
            if (list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested())
                return true;
            list.scrollToPosition(position);
            return false;
        });
        // This is non-null because the wait above ended only once the holder was found.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls to the last row, where the lists ask for their next page. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Running the main looper lays the list out and runs any page request the scroll posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pull to refresh. The layout tells its listener when the spinner's animation ends, and view
     * animations only run while frames are drawn, which Robolectric does not do: the listener is
     * told here instead.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The listener is private, so it is read by reflection and called directly, as the end of
        // the spinner animation would have done.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, so the listener runs in the state a real pull leaves, and the
        // app can clear it when loading ends.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}

/*
 * Helpers that the fragment tests share to operate MainActivity under Robolectric: opening it,
 * choosing drawer entries and toolbar items, searching, waiting for list rows, reading titles and
 * working filter dialogs. Every action that posts work to the main thread is followed by idling
 * the main looper, so callers can read the views right after it. Waiting goes through
 * StubApi.await with a condition, and both awaitRows and settle build on it. The row helpers read
 * views through Views.row, so the row at that position must be laid out.
 */
package com.dorteza.animex.android.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.models.FilterItem;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import support.StubApi;
import support.Views;

/** Driving the catalogue screens of MainActivity the way a user does. */
public final class Screens {
    private Screens() {
    }

    public static MainActivity openMain() {
        // setup() carries the activity through to resumed; idling then runs whatever its start-up
        // posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the storage permission request at start
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Taps a drawer entry. */
    public static void pick(MainActivity main, int menuId) {
        // The NavigationView's first child is the RecyclerView of its menu entries; other rows
        // such as headers are other view classes, which is why the instanceof check is needed.
        RecyclerView entries = (RecyclerView) ((NavigationView) main.findViewById(R.id.navigation_view)).getChildAt(0);
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            View entry = Views.row(entries, i);
            if (entry instanceof NavigationMenuItemView && ((NavigationMenuItemView) entry).getItemData().getItemId() == menuId) {
                entry.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no laid-out entry carried menuId.
        throw new AssertionError("no drawer entry " + menuId);
    }

    /** The list of the screen now shown: the one of a FilterableRecyclerFragment or of a BaseRecyclerFragment. */
    public static RecyclerView list(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view_recycler_view);
        // Filterable screens use one id and base recycler screens another; whichever exists in the
        // current layout is returned, or null if neither does.
        return list != null ? list : main.findViewById(R.id.base_recycler_view_fragment_recyclerView);
    }

    /** Waits until the list holds count rows (the loading row not counted). */
    public static void awaitRows(RecyclerView list, int count) {
        // The null-adapter check stops rows from failing before the screen has attached its
        // adapter.
        StubApi.await(() -> list.getAdapter() != null && rows(list) == count);
    }

    public static int rows(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int rows = 0;
        // Rows whose view type is 102 or 401 are left out of the count; 20 anime rows plus one
        // such row give 20.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) != 102 && adapter.getItemViewType(i) != 401)
                rows++;
        return rows;
    }

    /** Lets the app take answers it has asked for, when nothing on screen tells they came. */
    public static void settle() {
        // Waits 500 ms of wall time by handing await a condition that only turns true after this
        // deadline.
        long end = System.currentTimeMillis() + 500;
        StubApi.await(() -> System.currentTimeMillis() > end);
    }

    public static String title(RecyclerView list, int position) {
        return ((TextView) Views.row(list, position).findViewById(R.id.row_item_anime_animeTitle)).getText().toString();
    }

    /** The titles of every anime row, in order. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only view type 102 is skipped here, so every other row must hold an anime title view, or
        // title fails on it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.getAdapter().getItemViewType(i) != 102)
                titles.add(title(list, i));
        return titles;
    }

    /** Picks a toolbar menu item of the screen now shown. */
    public static void menu(MainActivity main, int itemId) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits a search from the toolbar's search view. */
    public static void search(MainActivity main, String query) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a filter dialog (an AlertDialog holding a check box list) to show and returns it. */
    public static AlertDialog awaitFilterDialog() {
        // All three must hold: a latest dialog exists, it is showing, and it contains a ListView,
        // which separates a filter dialog from other alert dialogs.
        StubApi.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Views.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the check box of each named choice of a filter dialog, as the list shows it. */
    public static void tap(AlertDialog dialog, String... names) {
        ListView choices = Views.find(dialog.getWindow().getDecorView(), ListView.class);
        for (String name : names)
            for (int i = 0; i < choices.getAdapter().getCount(); i++)
                if (((FilterItem) choices.getAdapter().getItem(i)).getName().equals(name))
                    choices.getAdapter().getView(i, null, choices).findViewById(R.id.checkBox).performClick();
    }

    /** The filter dialogs' apply button, which is their negative one. */
    public static void apply(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs what the apply click posted, such as the list reload it starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

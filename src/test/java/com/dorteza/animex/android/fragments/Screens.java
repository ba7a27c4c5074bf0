package com.dorteza.animex.android.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apistub.ApiServer;
import app.models.FilterItem;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.StubApi;

/** Driving the catalogue screens of MainActivity the way a user does. */
public final class Screens {
    private Screens() {
    }

    public static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the storage permission request at start
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Taps a drawer entry. */
    public static void pick(MainActivity main, int menuId) {
        RecyclerView entries = (RecyclerView) ((NavigationView) main.findViewById(R.id.navigation_view)).getChildAt(0);
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            View entry = row(entries, i);
            if (entry instanceof NavigationMenuItemView && ((NavigationMenuItemView) entry).getItemData().getItemId() == menuId) {
                entry.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + menuId);
    }

    /** The list of the screen now shown: the one of a FilterableRecyclerFragment or of a BaseRecyclerFragment. */
    public static RecyclerView list(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view_recycler_view);
        return list != null ? list : main.findViewById(R.id.base_recycler_view_fragment_recyclerView);
    }

    /** Waits until the list holds count rows (the loading row not counted). */
    public static void awaitRows(RecyclerView list, int count) {
        StubApi.await(() -> list.getAdapter() != null && rows(list) == count);
    }

    public static int rows(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) != 102 && adapter.getItemViewType(i) != 401)
                rows++;
        return rows;
    }

    /** Scrolls to the last row, where the screens ask for their next page. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app take answers it has asked for, when nothing on screen tells they came. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        StubApi.await(() -> System.currentTimeMillis() > end);
    }

    /** The row now laid out at position, laying it out first. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.row_item_anime_animeTitle)).getText().toString();
    }

    /** The titles of every anime row, in order. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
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
        StubApi.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the check box of each named choice of a filter dialog, as the list shows it. */
    public static void tap(AlertDialog dialog, String... names) {
        ListView choices = find(dialog.getWindow().getDecorView(), ListView.class);
        for (String name : names)
            for (int i = 0; i < choices.getAdapter().getCount(); i++)
                if (((FilterItem) choices.getAdapter().getItem(i)).getName().equals(name))
                    choices.getAdapter().getView(i, null, choices).findViewById(R.id.checkBox).performClick();
    }

    /** The filter dialogs' apply button, which is their negative one. */
    public static void apply(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Ends a pull on the swipe layout: the layout's listener is told to refresh. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The text of the latest toast, whose view the toast library builds. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView());
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null)
                    return text;
            }
        return null;
    }

    /** Signs up a new account and registers its uid with the server, as signing up in the app does; returns the uid. */
    public static String signIn(ApiServer server) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@mail.example", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        server.store().change(root -> {
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            user.add("favorites", new JsonArray());
            root.getAsJsonArray("users").add(user);
        });
        return uid;
    }
}

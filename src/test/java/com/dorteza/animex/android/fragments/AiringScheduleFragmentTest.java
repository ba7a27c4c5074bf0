/*
 * Robolectric tests of the airing-schedule screen, reached from the main activity's drawer and run
 * against a stub API server that each test starts and tearDown stops. The first test checks that
 * rows alternate between week-day headers and titles. It also checks that the bell on a title row
 * toggles the subscription in SubscriptionDatabase, and that the change holds after the screen is
 * reopened. The second test strips every airing day from the stub data and expects an empty list
 * with no toast. openSchedule and bell are the shared ways in to the list and to a row's toggle.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.SubscriptionDatabase;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class AiringScheduleFragmentTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void airingScheduleGroupsByWeekDayAndTheBellFollowsATitle() {
        server = StubApi.start();
        MainActivity main = Screens.openMain();
        // The subscription state is read from the database directly, so the asserts check what is
        // stored and not only what the toggle shows.
        SubscriptionDatabase subscriptions = new SubscriptionDatabase(main);
        // at start the app subscribes to every airing title
        StubApi.await(() -> subscriptions.isSubscribed("Thunder_Court"));

        RecyclerView list = openSchedule(main);
        String[] days = main.getResources().getStringArray(R.array.week_days);
        // Position 0 is a header from the week_days string array and position 1 is the first title
        // under it; the pattern repeats, which puts days[1] at position 2 and its title at 3.
        assertEquals(days[0], ((TextView) Views.row(list, 0).findViewById(R.id.row_item_textView)).getText());
        assertEquals("Thunder Court", Screens.title(list, 1));
        assertEquals(days[1], ((TextView) Views.row(list, 2).findViewById(R.id.row_item_textView)).getText());
        assertEquals("Ember Academy", Screens.title(list, 3));
        assertTrue(bell(list, 1).isChecked());

        // Unsubscribing must take effect at once, since the database is checked right after the
        // click with no wait.
        bell(list, 1).performClick();
        assertFalse(subscriptions.isSubscribed("Thunder_Court"));
        // openSchedule leaves the screen and comes back, so an unchecked bell here shows the state
        // is reloaded from storage and not left over on the old row view.
        assertFalse(bell(openSchedule(main), 1).isChecked());

        // The current list is fetched again because the screen was just rebuilt, and a row of the
        // earlier list may no longer be the one shown.
        list = Screens.list(main);
        bell(list, 1).performClick();
        assertTrue(subscriptions.isSubscribed("Thunder_Court"));
        assertTrue(bell(openSchedule(main), 1).isChecked());
    }

    @Test
    public void anEmptyScheduleShowsAsEmpty() {
        server = StubApi.start();
        // Without airing_day no anime can be placed under a weekday, so the schedule has nothing
        // to list.
        server.store().change(root -> {
            for (JsonElement anime : root.getAsJsonArray("anime"))
                anime.getAsJsonObject().remove("airing_day");
        });
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_the_date_of_publication_of_the_episodes);
        View progress = main.findViewById(R.id.recycler_view_progress_bar);
        // The wait is on the progress bar and not on the item count, because the count is already
        // 0 before the load finishes.
        StubApi.await(() -> progress.getVisibility() == View.GONE);
        assertEquals(0, Screens.list(main).getAdapter().getItemCount());
        // An empty result must not be reported as a failed load.
        assertNull("no error shown", Views.latestToast());
    }

    /** Opens the schedule from the drawer, from another screen, and waits for its 7 days and 9 titles. */
    private static RecyclerView openSchedule(MainActivity main) {
        // Picking another entry first makes the schedule be built anew, even when it is already
        // the screen shown.
        Screens.pick(main, R.id.nav_anime_recommendations);
        Screens.pick(main, R.id.nav_the_date_of_publication_of_the_episodes);
        RecyclerView list = Screens.list(main);
        StubApi.await(() -> list.getAdapter().getItemCount() == 16);
        return list;
    }

    private static ToggleButton bell(RecyclerView list, int position) {
        ToggleButton bell = Views.row(list, position).findViewById(R.id.row_item_anime_toggle_button_turn_on_off_notifications);
        // Visibility is asserted before the bell is returned, so a hidden bell fails here instead
        // of a click on an invisible view passing unnoticed.
        assertEquals(View.VISIBLE, bell.getVisibility());
        return bell;
    }
}

/*
 * Tests the recently viewed screen. Anime opened from the anime list must appear there newest
 * first, and a pull to refresh must reload the same order. setUp starts the stub server and opens
 * MainActivity for each test. The second test refreshes an empty history and expects the spinner
 * to stop and the list to stay empty.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class RecentlyViewedFragmentTest {
    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = StubApi.start();
        main = Screens.openMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recentlyViewedListsOpenedAnimeNewestFirstAndRefreshes() throws Exception {
        Screens.pick(main, R.id.nav_anime_list);
        RecyclerView anime = Screens.list(main);
        Screens.awaitRows(anime, 20);
        Views.row(anime, 0).performClick();
        // Rows 0 and then 2 are opened, so the history should list the third row's anime first and
        // the first row's anime second.
        Views.row(anime, 2).performClick();

        Screens.pick(main, R.id.nav_last_views);
        RecyclerView viewed = Screens.list(main);
        Screens.awaitRows(viewed, 2);
        assertEquals(List.of("Paper Moon Detectives", "Crimson Harbor"), Screens.titles(viewed));

        Views.pullToRefresh(main.findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout));
        // The refresh reloads the list from the stored history, so the order must survive it.
        Screens.awaitRows(viewed, 2);
        assertEquals(List.of("Paper Moon Detectives", "Crimson Harbor"), Screens.titles(viewed));
    }

    @Test
    public void refreshingAnEmptyHistoryShowsAnEmptyList() throws Exception {
        Screens.pick(main, R.id.nav_last_views);
        SwipeRefreshLayout swipe = main.findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout);
        Views.pullToRefresh(swipe);
        // Even with nothing stored, the refresh must end with the spinner stopped.
        assertFalse(swipe.isRefreshing());
        assertEquals(0, Screens.list(main).getAdapter().getItemCount());
    }
}

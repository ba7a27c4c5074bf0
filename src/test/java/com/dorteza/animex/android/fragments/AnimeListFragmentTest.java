/*
 * Robolectric tests of the anime-list screen against the stub API. setUp starts the server, opens
 * the main activity on the list and waits for a first page of 20 rows, and every test builds on
 * that state. The tests cover paging to the end without duplicates, toolbar search and
 * pull-to-refresh, and the genre, year, rating and studio filters. They also check the limit on
 * ticked years, and that the loading row at the end of the list starts no activity. awaitTitles
 * compares rows as a set, so it never checks their order.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import app.adapters.AnimeListAdapter;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class AnimeListFragmentTest {
    private ApiServer server;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = StubApi.start();
        main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_list);
        list = Screens.list(main);
        // Pages hold 20 rows, so the counts in the tests step 20, 40 and then 45 once the last
        // partial page is in.
        Screens.awaitRows(list, 20);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void animeListPagesToItsEndAndSearchesFromTheToolbar() throws Exception {
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 40);
        // the 45 anime that are no movies end in a partial page
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 45);
        Views.scrollToEnd(list);
        // A further scroll after the partial page must request nothing, so the count has to stay
        // exactly 45.
        StubApi.await(() -> list.getAdapter().getItemCount() == 45);
        // Equal set and row counts mean no title came back on two pages, as would happen if one
        // page's offset overlapped the one before it.
        assertEquals("no anime twice", 45, new HashSet<>(Screens.titles(list)).size());

        // The lowercase query matches capitalized titles, so search does not depend on case.
        Screens.search(main, "crimson");
        StubApi.await(() -> list.getAdapter().getItemCount() == 3);
        // TV titles first
        assertEquals(List.of("Crimson Harbor Season 2", "Crimson Harbor", "Crimson Harbor: Lost Tapes"), Screens.titles(list));

        // a refresh brings the list back, and it pages again
        Views.pullToRefresh(main.findViewById(R.id.recycler_view_swipe_refresh_layout));
        // Only 20 rows come back after the refresh, which shows the earlier 45 were dropped, and
        // the next scroll loads the second page again.
        Screens.awaitRows(list, 20);
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 40);
    }

    @Test
    public void animeListFiltersByGenresYearsRatingAndStudios() {
        Screens.menu(main, R.id.action_select_genres);
        AlertDialog genres = Screens.awaitFilterDialog();
        Screens.tap(genres, "مغامرة", "خيال");
        Screens.apply(genres);
        awaitTitles("Starlit Forge", "Frostbite Kingdom", "Sword of Dawn", "Sword of Dawn: Twilight Arc", "أسطورة الصحراء");

        // Each filter replaces the previous one and does not narrow it: the 2019 result holds
        // Kitsune Alley and Midnight Courier, which were absent from the genre result.
        Screens.menu(main, R.id.action_sort_by_year);
        AlertDialog year = Screens.awaitFilterDialog();
        Screens.tap(year, "2019");
        Screens.apply(year);
        awaitTitles("Starlit Forge", "Kitsune Alley", "Midnight Courier", "أسطورة الصحراء");

        // The rating sort also drops the year filter, since a full page of 20 comes back and not
        // the four 2019 titles, with the best rated title first.
        Screens.menu(main, R.id.action_sort_by_highest_rated);
        Screens.awaitRows(list, 20);
        assertEquals("Crimson Harbor Season 2", Screens.title(list, 0));

        Screens.menu(main, R.id.action_sort_by_studios);
        AlertDialog studios = Screens.awaitFilterDialog();
        Screens.tap(studios, "Riverlight");
        Screens.apply(studios);
        awaitTitles("Whispering Tides", "Kitsune Alley", "Rookie Pitcher Ren", "Spirit Post Office", "فرسان القمر");
    }

    @Test
    public void theYearPickerAppliesTheYearsStillTicked() {
        Screens.menu(main, R.id.action_sort_by_year);
        AlertDialog years = Screens.awaitFilterDialog();
        // a third year is refused
        Screens.tap(years, "2019", "2020", "2021");
        Screens.apply(years);
        // Seven rows are the 2019 and 2020 titles together, with 2021 left out; 2019 alone gives
        // the four titles checked at the end of this test.
        Screens.awaitRows(list, 7);

        Screens.menu(main, R.id.action_sort_by_year);
        AlertDialog again = Screens.awaitFilterDialog();
        // one of two unticked
        Screens.tap(again, "2019", "2020", "2020");
        Screens.apply(again);
        awaitTitles("Starlit Forge", "Kitsune Alley", "Midnight Courier", "أسطورة الصحراء");
    }

    private void awaitTitles(String... titles) {
        // The count is awaited first so the set comparison runs on a finished load; the set
        // ignores order because these filters do not fix one.
        Screens.awaitRows(list, titles.length);
        Set<String> expected = new HashSet<>(List.of(titles));
        assertEquals(expected, new HashSet<>(Screens.titles(list)));
    }

    @Test
    public void malLinksEndingAtTheIdListAndTheLoadingRowOpensNothing() {
        // Every mal link loses a trailing non-numeric path segment, so a link such as
        // .../123/some-name becomes .../123 and ends at the id.
        server.store().change(root -> root.getAsJsonArray("anime").forEach(a -> a.getAsJsonObject()
                .addProperty("mal", a.getAsJsonObject().get("mal").getAsString().replaceAll("/[^/0-9]+$", ""))));
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 40);
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 45);
        Views.scrollToEnd(list);
        // settle lets any pending page load finish, so nothing replaces the adapter state forced
        // on the next line.
        Screens.settle();

        // at the end, the row shown while a page is on its way
        ((AnimeListAdapter) list.getAdapter()).setLoading(true);
        Views.row(list, 45).performClick();
        // Clicking the loading row must start nothing, even though every row's link was rewritten
        // above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

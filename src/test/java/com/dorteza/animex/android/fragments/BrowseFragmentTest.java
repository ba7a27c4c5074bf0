/*
 * Robolectric tests of the movies screen, which pages, searches, filters by genre and sorts over
 * movies only. The first test grows the stub data to 22 movies so paging ends in a partial second
 * page. It then checks the genre filter, search, and that a refresh brings paging back. The second
 * test checks that picking a sort while search results are shown replaces them with the full
 * sorted list.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void moviesListPagesSearchesAndFilters() throws Exception {
        server = StubApi.start();
        // 14 more movies, so the 22 make a second, partial page
        server.store().change(root -> {
            JsonArray anime = root.getAsJsonArray("anime");
            for (int i = 1; i <= 14; i++) {
                // Each copy clones the last entry of the anime array, so that entry must be a
                // movie for the copies to show here; the slug and name are made unique so each
                // copy is a separate row.
                JsonObject movie = anime.get(anime.size() - 1).getAsJsonObject().deepCopy();
                movie.addProperty("slug", "short-film-" + i);
                movie.addProperty("name", "Short Film " + i);
                // Empty genres keep the copies out of the genre filter below, so its four results
                // are those of the unchanged stub data.
                movie.add("genres", new JsonArray());
                movie.add("episodes", new JsonArray());
                anime.add(movie);
            }
        });
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_movies);
        RecyclerView list = Screens.list(main);
        Screens.awaitRows(list, 20);
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 22);
        Views.scrollToEnd(list);
        // The exact count after another scroll shows that no third page is requested.
        StubApi.await(() -> list.getAdapter().getItemCount() == 22);
        assertEquals("no movie twice", 22, new HashSet<>(Screens.titles(list)).size());

        Screens.menu(main, R.id.action_select_genres);
        AlertDialog genres = Screens.awaitFilterDialog();
        Screens.tap(genres, "دراما");
        Screens.apply(genres);
        Screens.awaitRows(list, 4);
        Set<String> expected = Set.of("Crimson Harbor: The Movie", "Starlit Forge: Requiem", "Paper Planes", "Winter Fireflies");
        assertEquals(expected, new HashSet<>(Screens.titles(list)));

        Screens.search(main, "dawn");
        StubApi.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Sword of Dawn: First Light", Screens.title(list, 0));

        // A refresh after a search returns to unfiltered paging, with 20 rows first and 22 after a
        // scroll.
        Views.pullToRefresh(main.findViewById(R.id.recycler_view_swipe_refresh_layout));
        Screens.awaitRows(list, 20);
        Views.scrollToEnd(list);
        Screens.awaitRows(list, 22);
    }

    @Test
    public void aSortPickedOverSearchResultsShowsTheSortedMovies() {
        server = StubApi.start();
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_movies);
        RecyclerView list = Screens.list(main);
        // Without the added copies the stub has 8 movies, which fit in one page.
        Screens.awaitRows(list, 8);
        Screens.search(main, "dawn");
        StubApi.await(() -> list.getAdapter().getItemCount() == 1);

        Screens.menu(main, R.id.action_sort_by_highest_rated);
        // All 8 movies come back, so the sort drops the search query and does not just sort the
        // single result.
        Screens.awaitRows(list, 8);
    }
}

/*
 * A single Robolectric test that walks the news grid through paging, pull-to-refresh, a guard
 * against duplicate page requests and opening an article. Pages hold 10 items and the stub has 25,
 * so counts go 10, 20 and 25 and then stop. Clicking a card must start ViewNewsActivity with the
 * article's id in the ID extra. Building that activity must render the title in its WebView and
 * raise the article's hits on the server by exactly one.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.ViewNewsActivity;
import com.dorteza.animex.android.gp2.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class AnimeNewsFragmentTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newsGridPagesRefreshesAndACardOpensItsArticle() throws Exception {
        server = StubApi.start();
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_news);
        RecyclerView grid = main.findViewById(R.id.list_anime_news_recycler_view);
        StubApi.await(() -> grid.getAdapter().getItemCount() == 10);
        Views.scrollToEnd(grid);
        StubApi.await(() -> grid.getAdapter().getItemCount() == 20);
        Views.scrollToEnd(grid);
        StubApi.await(() -> grid.getAdapter().getItemCount() == 25);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 25; i++)
            titles.add(((TextView) Views.row(grid, i).findViewById(R.id.row_anime_news_title)).getText().toString());
        assertEquals("no news twice", 25, titles.size());
        // the end of the news
        Views.scrollToEnd(grid);
        // settle is used instead of await because the point is that nothing arrives: the count
        // must still be 25 after all pending work has run.
        Screens.settle();
        assertEquals(25, grid.getAdapter().getItemCount());

        Views.pullToRefresh(main.findViewById(R.id.list_anime_news_swipe_refresh_layout));
        // The refresh starts over from a first page of 10.
        StubApi.await(() -> grid.getAdapter().getItemCount() == 10);
        Views.scrollToEnd(grid);
        StubApi.await(() -> grid.getAdapter().getItemCount() == 20);
        // scrolling on at the bottom while the next page is on its way asks for it once
        grid.scrollBy(0, 100000);
        grid.scrollBy(0, -1);
        grid.scrollBy(0, 1);
        // The wait uses >= so that a doubled page also ends it and then fails the exact check
        // below, instead of timing out.
        StubApi.await(() -> grid.getAdapter().getItemCount() >= 25);
        Screens.settle();
        assertEquals(25, grid.getAdapter().getItemCount());

        // The title is kept before the click so it can be looked for in the article page.
        String title = ((TextView) Views.row(grid, 0).findViewById(R.id.row_anime_news_title)).getText().toString();
        Views.row(grid, 0).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewNewsActivity.class.getName(), article.getComponent().getClassName());
        String id = article.getStringExtra("ID");
        // The hit count is read before the article activity is built, so the wait below sees
        // exactly the one increment that opening it causes.
        int hits = server.store().copy("news", "id", id).get("hits").getAsInt();

        // Robolectric only records the started intent and does not launch it, so the activity is
        // built by hand from that intent.
        ViewNewsActivity view = Robolectric.buildActivity(ViewNewsActivity.class, article).setup().get();
        WebView page = view.findViewById(R.id.activity_view_news_web_view);
        // The shadow keeps the data of the last loadDataWithBaseURL call, which must contain the
        // card's title.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(title));
        StubApi.await(() -> server.store().copy("news", "id", id).get("hits").getAsInt() == hits + 1);
    }
}

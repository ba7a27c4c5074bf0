/*
 * Opens the first anime from the anime list, then uses the episodes screen's bottom bar to open
 * its related and similar screens and checks their rows against the stub data. Robolectric only
 * records the activities a click starts, so each screen is built from an intent taken from the one
 * before it.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.episodes.list.EpisodesListActivity;
import com.dorteza.animex.android.fragments.Screens;
import com.dorteza.animex.android.gp2.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class RelatedAndSimilarTest {
    private ApiServer server;

    /**
     * The server is started inside the test, and tearDown stops it.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void relatedAndSimilarAnimeOpenFromTheEpisodesScreensBottomBar() {
        server = StubApi.start();
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_list);
        RecyclerView anime = Screens.list(main);
        // Waits for the first 20 rows before clicking the top one.
        Screens.awaitRows(anime, 20);
        Views.row(anime, 0).performClick();
        EpisodesListActivity episodes = Robolectric.buildActivity(EpisodesListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView bar = episodes.findViewById(R.id.fragment_episodes_list_bottomNavigationView);

        bar.setSelectedItemId(R.id.bottom_bar_episodes_activity_action_related);
        RelatedActivity related = Robolectric.buildActivity(RelatedActivity.class, opened(episodes, RelatedActivity.class)).setup().get();
        RecyclerView relatedList = related.findViewById(R.id.recycler_view_recycler_view);
        // The related rows alternate a group heading and an anime title, giving movies, OVA and
        // seasons with one anime each.
        StubApi.await(() -> relatedList.getAdapter().getItemCount() == 6);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Even positions are headings read from row_item_textView; odd positions are titles
            // read from row_item_anime_animeTitle.
            TextView text = Views.row(relatedList, i).findViewById(i % 2 == 0 ? R.id.row_item_textView : R.id.row_item_anime_animeTitle);
            rows.add(text.getText().toString());
        }
        assertEquals(List.of(related.getString(R.string.movies), "Crimson Harbor: The Movie", related.getString(R.string.ova),
                "Crimson Harbor: Lost Tapes", related.getString(R.string.seasons), "Crimson Harbor Season 2"), rows);

        bar.setSelectedItemId(R.id.bottom_bar_episodes_activity_action_similar);
        SimilarAnimeListActivity similar = Robolectric.buildActivity(SimilarAnimeListActivity.class, opened(episodes, SimilarAnimeListActivity.class)).setup().get();
        RecyclerView similarList = similar.findViewById(R.id.recycler_view_recycler_view);
        // the anime sharing a genre with it
        StubApi.await(() -> similarList.getAdapter().getItemCount() == 28);
        assertEquals("Starlit Forge", Screens.title(similarList, 0));
    }

    /**
     * Takes recorded intents in order and drops those for other activities until one targets
     * screen; returns null once the queue runs out.
     */
    private static Intent opened(EpisodesListActivity episodes, Class<?> screen) {
        Intent intent;
        do
            intent = shadowOf(episodes).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }
}

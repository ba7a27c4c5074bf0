package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class MostWatchedAndRecommendationsTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mostWatchedAndRecommendationsListTheirAnime() {
        server = StubApi.start();
        MainActivity main = Screens.openMain();

        Screens.pick(main, R.id.nav_anime_most_watched);
        RecyclerView mostWatched = Screens.list(main);
        Screens.awaitRows(mostWatched, 20);
        assertEquals(List.of("Ghost Signal", "Sword of Dawn: Twilight Arc", "Frostbite Kingdom"), Screens.titles(mostWatched).subList(0, 3));

        Screens.pick(main, R.id.nav_anime_recommendations);
        RecyclerView recommendations = Screens.list(main);
        Screens.awaitRows(recommendations, 8);
        assertEquals(List.of("Crimson Harbor", "Hollow Crown", "Glass Garden", "Shadow Ledger", "Sword of Dawn",
                "أسطورة الصحراء", "The Moonlit Station", "Winter Fireflies"), Screens.titles(recommendations));
    }
}

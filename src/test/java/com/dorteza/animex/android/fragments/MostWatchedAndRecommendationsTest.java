/*
 * Robolectric tests of the most-watched and recommendations screens. The first test checks their
 * order against the stub data: the top three most-watched titles and all eight recommendations.
 * The second test clears the recommendations that AnimeRecommendationsFragment keeps in a static
 * list, stops the server, opens that screen and then tears the activity down at once. The failing
 * request therefore returns after the activity is gone, and the test passes as long as that reply
 * throws nothing.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        // Only the first three rows are compared, and in order, since the list is sorted by how
        // much each anime is watched.
        assertEquals(List.of("Ghost Signal", "Sword of Dawn: Twilight Arc", "Frostbite Kingdom"), Screens.titles(mostWatched).subList(0, 3));

        Screens.pick(main, R.id.nav_anime_recommendations);
        RecyclerView recommendations = Screens.list(main);
        Screens.awaitRows(recommendations, 8);
        assertEquals(List.of("Crimson Harbor", "Hollow Crown", "Glass Garden", "Shadow Ledger", "Sword of Dawn",
                "أسطورة الصحراء", "The Moonlit Station", "Winter Fireflies"), Screens.titles(recommendations));
    }

    @Test
    public void recommendationsThatFailAfterTheAppIsClosedShowNothing() throws ReflectiveOperationException {
        server = StubApi.start();
        // nothing kept from an earlier screen, so this one asks the server
        Field kept = AnimeRecommendationsFragment.class.getDeclaredField("recommendations");
        kept.setAccessible(true);
        ((List<?>) kept.get(null)).clear();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // settle lets the first screen finish loading before the server goes down.
        Screens.settle();

        // The server is stopped before the screen is picked, so its request can only fail.
        server.stop();
        ((NavigationView) screen.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_anime_recommendations, 0);
        // Running the pending transactions now makes the fragment start and send its request
        // before the activity is destroyed.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // The activity goes through pause, stop and destroy in that order, as it would when the
        // app is closed.
        screen.pause().stop().destroy();
        // The failed reply is delivered here, after destroy, and must not throw.
        Screens.settle();
    }
}

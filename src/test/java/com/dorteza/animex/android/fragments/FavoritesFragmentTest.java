/*
 * Robolectric tests of favourites: the heart toggle on anime rows, the favourites screen in
 * MainActivity, and FavoriteListActivity showing a given user's list. Signed out, a heart writes
 * to the local FavoritesDatabase; signed in, it writes to the user's favorites on the stub server
 * and not locally. setUp clears FavoritesManager's static instance through reflection so each test
 * gets a manager built with its own context, and tearDown signs out and stops the server. Other
 * tests cover paging a server list of 25, keeping it across a rotation, a refresh after a local
 * add, and a recreated activity loading its list again.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.myanimelist.FavoriteListActivity;
import com.dorteza.animex.android.utils.FavoritesDatabase;
import com.dorteza.animex.android.utils.FavoritesManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.Accounts;
import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    private ApiServer server;

    @Before
    public void setUp() throws ReflectiveOperationException {
        server = StubApi.start();
        // a new process: the manager's first context is this test's
        Field instance = FavoritesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    @Test
    public void theHeartKeepsFavouritesLocallyWhenSignedOutAndOnTheServerWhenSignedIn() {
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_list);
        RecyclerView anime = Screens.list(main);
        Screens.awaitRows(anime, 20);
        // Row 0 is crimson-harbor; signed out, the click is stored locally at once, so no wait is
        // needed.
        heart(anime, 0).performClick();
        assertTrue(new FavoritesDatabase(main).isFavorite("crimson-harbor"));

        Screens.pick(main, R.id.nav_favorite);
        RecyclerView favorites = Screens.list(main);
        Screens.awaitRows(favorites, 1);
        assertEquals("Crimson Harbor", Screens.title(favorites, 0));
        assertTrue(heart(favorites, 0).isChecked());
        // Unticking on the favourites screen removes the local entry right away.
        heart(favorites, 0).performClick();
        assertFalse(new FavoritesDatabase(main).isFavorite("crimson-harbor"));

        // From here the user is signed in, and the same hearts must switch to server storage.
        String uid = Accounts.signUp(server, "Hearts");
        Screens.pick(main, R.id.nav_anime_list);
        RecyclerView signedInAnime = Screens.list(main);
        Screens.awaitRows(signedInAnime, 20);
        // Row 1 is starlit-forge, a different slug from the signed-out case, so the checks below
        // can tell which store received it.
        heart(signedInAnime, 1).performClick();
        StubApi.await(() -> Accounts.list(server, uid, "favorites").size() == 1);
        assertEquals("starlit-forge", Accounts.list(server, uid, "favorites").get(0).getAsString());
        // Signed-in changes must not also be written to the local database.
        assertFalse("not kept locally", new FavoritesDatabase(main).isFavorite("starlit-forge"));

        Screens.pick(main, R.id.nav_favorite);
        RecyclerView signedInFavorites = Screens.list(main);
        Screens.awaitRows(signedInFavorites, 1);
        assertEquals("Starlit Forge", Screens.title(signedInFavorites, 0));
        assertTrue(heart(signedInFavorites, 0).isChecked());
        heart(signedInFavorites, 0).performClick();
        // Unticking on the signed-in favourites screen empties the server list.
        StubApi.await(() -> Accounts.list(server, uid, "favorites").size() == 0);
    }

    @Test
    public void aSignedInUsersFavouritesPageOnScroll() {
        String uid = Accounts.signUp(server, "Hearts");
        // The user's favorites are set to the first 25 slugs of the stub anime, more than one page
        // of 20.
        server.store().change(root -> {
            JsonArray favorites = new JsonArray();
            for (JsonElement anime : root.getAsJsonArray("anime"))
                if (favorites.size() < 25)
                    favorites.add(anime.getAsJsonObject().get("slug"));
            for (JsonElement user : root.getAsJsonArray("users"))
                if (user.getAsJsonObject().get("uid").getAsString().equals(uid))
                    user.getAsJsonObject().add("favorites", favorites);
        });
        // The activity is built through its controller so the test can drive a configuration
        // change on it below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        Screens.pick(main, R.id.nav_favorite);
        RecyclerView favorites = Screens.list(main);
        Screens.awaitRows(favorites, 20);
        Views.scrollToEnd(favorites);
        Screens.awaitRows(favorites, 25);
        assertEquals("no favourite twice", 25, new HashSet<>(Screens.titles(favorites)).size());

        // turning the phone keeps the screen and its list
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows the activity was kept and not rebuilt, and all 25 rows must still be
        // listed, not just a first page of 20.
        screen.configurationChange(landscape);
        assertSame(main, screen.get());
        Screens.awaitRows(Screens.list(main), 25);
    }

    @Test
    public void anEmptyFavouritesScreenRefreshedAfterAFavouriteIsAddedListsIt() throws Exception {
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_favorite);
        // signed out, on an anime's own screen over this one
        new FavoritesDatabase(main).addFavorite("crimson-harbor", "Crimson Harbor");
        // The refresh must pick up an entry added outside this screen, even though the screen
        // first loaded empty.
        Views.pullToRefresh(main.findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout));
        RecyclerView favorites = Screens.list(main);
        Screens.awaitRows(favorites, 1);
        assertEquals("Crimson Harbor", Screens.title(favorites, 0));
    }

    @Test
    public void aUsersFavouritesScreenTheSystemRecreatesListsThemAgain() {
        // The uid extra names a user the stub data gives four favourites, which the screen loads
        // without a signed-in user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoriteListActivity.class).putExtra("uid", "u-sara");
        ActivityController<FavoriteListActivity> screen = Robolectric.buildActivity(FavoriteListActivity.class, intent).setup();
        // recreate destroys the activity and builds it again with the same intent, as the system
        // does, so the list must load again from the uid extra.
        screen.recreate();
        RecyclerView favorites = screen.get().findViewById(R.id.base_recycler_view_fragment_recyclerView);
        Screens.awaitRows(favorites, 4);
    }

    private static ToggleButton heart(RecyclerView list, int position) {
        return Views.row(list, position).findViewById(R.id.row_item_anime_btnFavorite);
    }
}

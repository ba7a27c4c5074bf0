/*
 * Exercises the main screen's navigation drawer through Screens.pick. Each list entry must set the
 * title and the checked item. Settings, downloads and send must start other activities without
 * changing the title. Picking another entry must remove the news fragment, and login-only lists
 * must send a signed-out user to LoginActivity. Further tests cover a denied storage result, the
 * two-press back exit with its two-second window, and the action_click_fragment extra that chooses
 * the first screen.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import apistub.ApiServer;

import com.dorteza.animex.android.downloadmanager.DownloadManagerActivity;
import com.dorteza.animex.android.fragments.AnimeNewsFragment;
import com.dorteza.animex.android.fragments.Screens;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivity main = Screens.openMain();
        // Each row pairs a drawer item id with the title string its screen must show.
        int[][] entries = {
                {R.id.nav_anime_list, R.string.anime_list},
                {R.id.nav_the_date_of_publication_of_the_episodes, R.string.publication_date_of_episodes},
                {R.id.nav_anime_movies, R.string.anime_movies},
                {R.id.nav_last_views, R.string.last_views},
                {R.id.nav_anime_recommendations, R.string.anime_recommendations},
                {R.id.nav_favorite, R.string.favorite},
                {R.id.nav_order_anime, R.string.order_anime},
                {R.id.nav_anime_news, R.string.anime_news},
                {R.id.nav_anime_most_watched, R.string.most_watched},
                {R.id.nav_latest_episodes_adeed, R.string.latest_episodes_added},
        };
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        for (int[] entry : entries) {
            Screens.pick(main, entry[0]);
            assertEquals(main.getString(entry[1]), main.getTitle().toString());
            // The picked entry must also become the drawer's checked item.
            assertEquals(entry[0], navigation.getCheckedItem().getItemId());
        }

        Screens.pick(main, R.id.nav_settings);
        // These entries leave the main screen, and the target class is read back from the intent
        // Robolectric recorded.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Screens.pick(main, R.id.nav_download_manager);
        assertEquals(DownloadManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Screens.pick(main, R.id.nav_send);
        // Send wraps an ACTION_SENDTO mailto intent in a chooser, and the contact address is the
        // first element of EXTRA_EMAIL.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Entries that start another activity keep the title of the last list picked in the loop,
        // latest episodes added.
        assertEquals(main.getString(R.string.latest_episodes_added), main.getTitle().toString());
    }

    @Test
    public void theNewsScreenLeavesWhenAnotherEntryIsPicked() {
        MainActivity main = Screens.openMain();
        Screens.pick(main, R.id.nav_anime_news);
        // content_main must hold exactly one child while the news screen is shown.
        assertEquals("only the news is shown", 1, ((ViewGroup) main.findViewById(R.id.content_main)).getChildCount());
        Screens.pick(main, R.id.nav_anime_list);
        // The news screen is a framework Fragment, so the framework fragment manager is searched,
        // and no news fragment may remain after the anime list is picked.
        for (android.app.Fragment shown : main.getFragmentManager().getFragments())
            assertFalse(shown instanceof AnimeNewsFragment);
        assertEquals("only the anime list is shown", 1, ((ViewGroup) main.findViewById(R.id.content_main)).getChildCount());
        assertTrue(Screens.list(main).isShown());
    }

    @Test
    public void aSignedOutUserPickingALoginOnlyListGoesToTheLoginScreen() {
        MainActivity main = Screens.openMain();
        // Each login-only list, picked while signed out, must start LoginActivity and show the
        // login-first toast. The start screen's title, latest episodes added, must stay.
        for (int entry : new int[]{R.id.nav_currently_watching, R.id.nav_on_hold_list, R.id.nav_animes_completed_list}) {
            Screens.pick(main, entry);
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(main.getString(R.string.you_have_to_login_first), Views.latestToast());
            assertEquals(main.getString(R.string.latest_episodes_added), main.getTitle().toString());
        }
    }

    @Test
    public void aStorageRequestTheSystemNoLongerAsksLeavesTheMainScreenInUse() {
        MainActivity main = Screens.openMain();
        // Delivers a denied result for request code 920 directly; the screen must answer with a
        // toast only, with no dialog and without finishing.
        main.onRequestPermissionsResult(920, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.this_app_need_write_sdcard_permission_please_allow), Views.latestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnTheSecondPressWithinTwoSeconds() {
        MainActivity main = Screens.openMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so only the closing needs animation frames.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // the drawer slides shut as it is drawn
        for (int frame = 0; frame < 20; frame++) {
            // Each frame advances the main looper by 50 ms and runs computeScroll so the drawer's
            // scroller moves; 20 frames give the drawer one second to close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // With the drawer shut, the first press only shows the press-again toast.
        assertEquals(main.getString(R.string.click_back_again_to_exit), Views.latestToast());
        assertFalse(main.isFinishing());
        // Three seconds passes the two-second window, so the next press counts as a first press
        // again, and only the press right after it finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse("the first press has expired", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anActionClickFragmentExtraOpensTheNamedScreen() {
        // MoviesListFragment selects the movies screen, checked in the drawer, and its list must
        // hold the stub's 8 movies.
        Intent intent = new Intent().putExtra("action_click_fragment", "MoviesListFragment");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.anime_movies), main.getTitle().toString());
        assertEquals(R.id.nav_anime_movies, ((NavigationView) main.findViewById(R.id.navigation_view)).getCheckedItem().getItemId());
        StubApi.await(() -> Screens.list(main).getAdapter().getItemCount() == 8);

        // Reusing the intent with NewsListFragment opens the news screen as the single child of
        // content_main.
        intent.putExtra("action_click_fragment", "NewsListFragment");
        MainActivity news = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(news.getString(R.string.anime_news), news.getTitle().toString());
        assertEquals(1, ((ViewGroup) news.findViewById(R.id.content_main)).getChildCount());
    }
}

/*
 * Drives the newest-episodes screen that MainActivity shows first, against a stub API server that
 * each test starts and tearDown stops. One test pages the list by scrolling and checks that the
 * two pages share no episode. It then refreshes back to one page, taps a row, and checks the
 * started intent and the recently viewed store. The other test starts the server and stops it
 * before the screen opens, so the first load fails; it then restarts the server and retries
 * through the dialog.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apistub.ApiServer;
import app.models.AnimeModel;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.episodes.list.EpisodesListActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.RecentlyViewedStore;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class NewestEpisodesFragmentTest {
    private ApiServer server;

    @After
    public void tearDown() {
        // The second test reassigns server during its run, so this stops the instance started for
        // the retry.
        server.stop();
    }

    @Test
    public void newestEpisodesPageOnScrollRefreshAndOpenTheirAnime() throws Exception {
        server = StubApi.start();
        MainActivity main = Screens.openMain();
        RecyclerView list = Screens.list(main);
        // The first page holds 20 rows; scrolling to the end asks for the next page, so 40 are
        // expected.
        Screens.awaitRows(list, 20);

        Views.scrollToEnd(list);
        Screens.awaitRows(list, 40);
        // Each key joins a title and an episode number, so a repeated episode on the second page
        // would leave the set with fewer than 40 entries.
        Set<String> episodes = new HashSet<>();
        for (int i = 0; i < 40; i++)
            episodes.add(((TextView) Views.row(list, i).findViewById(R.id.row_item_newest_episode_animeTitle)).getText()
                    + " " + ((TextView) Views.row(list, i).findViewById(R.id.row_item_newest_episode_episodeNumber)).getText());
        assertEquals("no episode twice", 40, episodes.size());

        Views.pullToRefresh(main.findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout));
        // After a pull to refresh, the list holds only the first page again, 20 rows.
        Screens.awaitRows(list, 20);

        // The title is read before the click so it can be compared with the anime that the started
        // intent carries.
        String title = ((TextView) Views.row(list, 0).findViewById(R.id.row_item_newest_episode_animeTitle)).getText().toString();
        Views.row(list, 0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EpisodesListActivity.class.getName(), opened.getComponent().getClassName());
        AnimeModel anime = AnimeModel.fromIntent(opened);
        assertEquals(title, anime.getTitle());
        // The opened anime's slug must sit at index 0 of the recently viewed store.
        assertEquals(anime.getSlug(), RecentlyViewedStore.create(main).getAll().get(0));
    }

    @Test
    public void aFailedFirstLoadOffersRetry() {
        server = StubApi.start();
        // Stopping at once leaves no server for the screen's first request, which makes that load
        // fail.
        server.stop();
        MainActivity main = Screens.openMain();
        StubApi.await(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.retry), dialog.getConfirmText());
        assertEquals(main.getString(R.string.exit), dialog.getCancelText());

        // The new server goes into the field, so tearDown stops this one.
        server = StubApi.start();
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Idling the main looper runs the work posted by the confirm tap before the rows are
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.awaitRows(Screens.list(main), 20);
        assertTrue("retry keeps the screen open", !main.isFinishing());
    }
}

/*
 * Robolectric tests drive the episodes list screen against a stub API server that is started
 * before each test and stopped after it, with any signed-in account signed out first. The static
 * helpers open and loadedList build the screen from a bundle holding only a slug and title, then
 * wait until the list shows the expected rows; ServersDialogTest reuses both. Tests click rows,
 * checkboxes, report buttons, dialog buttons and the bottom bar. They then check the views, the
 * started intents, the local key history database and the records the stub server stored.
 */
package com.dorteza.animex.android.episodes.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import app.models.AnimeModel;

import com.dorteza.animex.android.comments.CommentsActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.KeyHistoryDatabase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import support.Accounts;
import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class EpisodesScreenTest {
    /**
     * Set in setUp and stopped in tearDown; tests read what the screen sent through its store and
     * through Accounts.list.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        // FirebaseAuth is a process-wide instance, so signing out keeps a user created by
        // Accounts.signUp in one test from still being signed in when the next test opens the
        // screen.
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    /** The screen as the newest episodes open it: slug and title only. */
    public static EpisodesListActivity open(String slug, String title) {
        AnimeModel anime = new AnimeModel();
        anime.setSlug(slug);
        anime.setTitle(title);
        // Only slug and title travel in the intent, so tests wait for the episodes and the info
        // card status to load instead of passing them in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodesListActivity.class).putExtras(AnimeModel.toBundle(anime));
        // setup() takes the activity through create, start, resume and visible, so the options
        // menu and list views exist on return, though the episodes may still be loading.
        return Robolectric.buildActivity(EpisodesListActivity.class, intent).setup().get();
    }

    public static RecyclerView loadedList(EpisodesListActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.fragment_episodes_list_episodesRecyclerView);
        // Both conditions are needed: the adapter can report the full count before layout has
        // bound the last row, and Views.row needs bound rows. count must be at least 1, or count -
        // 1 is a position that never has a holder and the wait cannot succeed.
        StubApi.await(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void episodesScreenShowsInfoCardEpisodesSearchAndBottomBar() {
        // IVTK is written to the Settings preferences before the screen opens, so the screen
        // starts with it present; commit writes synchronously, unlike apply.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putInt("IVTK", 1).commit();
        EpisodesListActivity activity = open("crimson-harbor", "Crimson Harbor");
        RecyclerView list = loadedList(activity, 2);

        TextView status = activity.findViewById(R.id.activity_episodes_list_animeStatus);
        // The status text fills in asynchronously, so it is polled rather than asserted right
        // after loadedList.
        StubApi.await(() -> status.getText().toString().endsWith("مكتمل"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_episodes_list_animeInfoCard).getVisibility());
        // Row 0 is episode 12 and row 1 is episode 11 (see the report test), so the list runs from
        // newest to oldest.
        assertTrue(text(Views.row(list, 0), R.id.row_item_episode_episodeNumber).endsWith("12"));
        assertEquals("الأخيرة", text(Views.row(list, 0), R.id.row_item_episode_episodeType));
        assertEquals("فلر", text(Views.row(list, 1), R.id.row_item_episode_episodeType));

        Menu menu = shadowOf(activity).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.action_search_episodes_list).getActionView()).setQuery("11", false);
        // Query "11" leaves one of the two rows, and the count is read with no wait after
        // setQuery.
        assertEquals(1, list.getAdapter().getItemCount());

        BottomNavigationView bar = activity.findViewById(R.id.fragment_episodes_list_bottomNavigationView);
        bar.setSelectedItemId(R.id.bottom_bar_episodes_activity_action_commecnts);
        // Selecting the comments item starts CommentsActivity with the same anime, whose slug
        // reads back through AnimeModel.fromIntent.
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("crimson-harbor", AnimeModel.fromIntent(comments).getSlug());
    }

    @Test
    public void watchedMarksAreKeptLocallyAndOnTheServerForTheSignedInUser() throws Exception {
        // Signing up first makes watched marks also go to the server under this uid.
        String uid = Accounts.signUp(server, "Marks");
        EpisodesListActivity activity = open("ember-academy", "Ember Academy");
        RecyclerView list = loadedList(activity, 3);

        // With three rows from newest to oldest, row 2 is episode 1 and row 1 is episode 2.
        // Episode 1 is checked here, episode 2 is marked by the tap below, and episode 1 is
        // unchecked again, so only episode 2 should remain marked.
        Views.row(list, 2).findViewById(R.id.row_item_episode_checkboxEpisodeDone).performClick();
        Views.row(list, 1).performClick(); // marks by tap, and opens the servers dialog
        // The tap also opened the servers dialog, which is dismissed before the next click on the
        // list.
        ShadowDialog.getLatestDialog().dismiss();
        Views.row(list, 2).findViewById(R.id.row_item_episode_checkboxEpisodeDone).performClick();

        // The local key is the slug, an underscore and the episode number.
        assertTrue(new KeyHistoryDatabase(activity, "mark_is_completed.db").getAllKeys().contains("ember-academy_2"));
        // Server writes are asynchronous, so this polls for exactly one record in ecm; the mark
        // added and then removed for episode 1 must not leave a second one.
        StubApi.await(() -> Accounts.list(server, uid, "ecm").size() == 1);
        JsonObject mark = Accounts.list(server, uid, "ecm").get(0).getAsJsonObject();
        assertEquals("ember-academy", mark.get("primary_key").getAsString());
        assertEquals("2", mark.get("episode_number").getAsString());
    }

    @Test
    public void reportAnEpisodeProblemIsRecordedAndShownOnTheRow() {
        EpisodesListActivity activity = open("crimson-harbor", "Crimson Harbor");
        RecyclerView list = loadedList(activity, 2);
        View report = Views.row(list, 0).findViewById(R.id.row_item_episode_btnSendReport);

        // The negative button of the report dialog records a report of type 1, as asserted below.
        report.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Polling until the button's scaleX is -1 waits for the row to show that the report went
        // through before the server store is read.
        StubApi.await(() -> report.getScaleX() == -1f);
        JsonObject sent = server.store().copy("episode_reports").get(0).getAsJsonObject();
        assertEquals("crimson-harbor", sent.get("primary_key").getAsString());
        assertEquals("12", sent.get("episode").getAsString());
        assertEquals(1, sent.get("type").getAsInt());
    }

    @Test
    public void reportOtherSendsTheTypedTextAndNothingWhenBlank() {
        EpisodesListActivity activity = open("crimson-harbor", "Crimson Harbor");
        RecyclerView list = loadedList(activity, 2);
        // Row 1 is episode 11. The neutral button opens a second dialog with a text field, and
        // idling the main looper lets it show before it is fetched as the latest dialog.
        Views.row(list, 1).findViewById(R.id.row_item_episode_btnSendReport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog other = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText problem = Views.find(other.getWindow().getDecorView(), EditText.class);

        // Whitespace-only text must send nothing. The later wait for exactly one stored report
        // proves this first press added none.
        problem.setText("   ");
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        problem.setText(" no sound ");
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StubApi.await(() -> server.store().copy("episode_reports").size() == 1);
        JsonObject sent = server.store().copy("episode_reports").get(0).getAsJsonObject();
        // The typed-text path records type 3, where the negative button records type 1, and the
        // message is stored trimmed.
        assertEquals(3, sent.get("type").getAsInt());
        assertEquals("no sound", sent.get("message").getAsString());
        assertEquals("11", sent.get("episode").getAsString());
    }
}

/*
 * Robolectric tests of the controls on each row of the anime list: the options popup that adds an
 * anime to a user's lists, and the story button that opens an info dialog. setUp starts the stub
 * server. tearDown signs out of FirebaseAuth before stopping the server, so a signed-in state
 * never carries into the next test. Results are checked on the user lists stored on the server
 * through Accounts, on toasts and on the dialog's views. animeList, options and text are the
 * helpers that reach those views.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import support.Accounts;
import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class AnimeRowMenusTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    @Test
    public void theOptionsMenuAddsTheAnimeToTheSignedInUsersLists() {
        // The returned uid is used to read the user's lists back from the server after each menu
        // action.
        String uid = Accounts.signUp(server, "Rows");
        RecyclerView list = animeList();
        // items and lists are parallel arrays: the menu item at index i must add the anime to the
        // list named at the same index.
        int[] items = {R.id.anime_options_add_to_currently_watching, R.id.anime_options_add_to_on_hold, R.id.anime_options_add_to_animes_completed};
        String[] lists = {"currently-watching", "on-hold", "completed"};
        for (int i = 0; i < items.length; i++) {
            // The name is copied into a local that never changes so the lambda below can capture
            // it, since the loop variable i cannot be captured.
            String name = lists[i];
            // Row 0 is crimson-harbor, the slug awaited in the stored list below.
            options(list, 0).performIdentifierAction(items[i], 0);
            StubApi.await(() -> Accounts.list(server, uid, name).contains(new JsonPrimitive("crimson-harbor")));
            // Both the stored slug and the toast are awaited, so each item must write to the
            // server and also tell the user.
            StubApi.await(() -> "added to the list".equals(Views.latestToast()));
        }
    }

    @Test
    public void theOptionsMenuAsksASignedOutUserToSignIn() {
        // No account is created in this test, so the user is signed out.
        MainActivity main = Screens.openMain();
        RecyclerView list = animeList(main);
        options(list, 0).performIdentifierAction(R.id.anime_options_add_to_on_hold, 0);
        assertEquals(main.getString(R.string.you_have_to_login_first), Views.latestToast());
        // Being signed out only shows the toast, and no other screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theStoryButtonShowsTheAnimesInfoFromTheServer() {
        RecyclerView list = animeList();
        Views.row(list, 0).findViewById(R.id.row_item_anime_btnStory).performClick();
        Dialog story = ShadowDialog.getLatestDialog();
        View progress = story.findViewById(R.id.dialog_anime_story_progressBar);
        // The dialog is shown before its data arrives, and the progress bar is hidden once the
        // server's reply has filled it.
        StubApi.await(() -> progress.getVisibility() == View.GONE);
        assertEquals("Crimson Harbor", text(story, R.id.dialog_anime_story_title));
        assertEquals("قراصنة شباب يبحثون عن ميناء ضائع.", text(story, R.id.dialog_anime_story_textStory));
        assertEquals("Studio Kite", text(story, R.id.dialog_anime_story_studios));
        assertEquals("PG-13", text(story, R.id.dialog_anime_story_age));
        // The genres container must hold three children for the three genres of this anime in the
        // stub data.
        assertEquals(3, ((android.view.ViewGroup) story.findViewById(R.id.dialog_anime_story_genresFlexboxLayout)).getChildCount());
        assertTrue(story.isShowing());
    }

    private static RecyclerView animeList() {
        // An overload for tests that do not need the activity itself.
        return animeList(Screens.openMain());
    }

    private static RecyclerView animeList(MainActivity main) {
        Screens.pick(main, R.id.nav_anime_list);
        RecyclerView list = Screens.list(main);
        Screens.awaitRows(list, 20);
        return list;
    }

    /** Opens the options menu of a row and returns its menu. */
    private static android.view.Menu options(RecyclerView list, int position) {
        Views.row(list, position).findViewById(R.id.row_item_anime_btnOptions).performClick();
        // The latest popup is the one the click just opened, and performIdentifierAction on its
        // menu runs an item's handler without any tap.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu.getMenu();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

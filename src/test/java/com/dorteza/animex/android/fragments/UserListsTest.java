/*
 * Exercises the signed-in user's three anime lists reached from the drawer. The title shows the
 * entry count, the first page holds 20 rows with the rest loading on scroll, and a right swipe
 * deletes a row both on screen and on the stub server. One test holds the server's store monitor
 * while it swipes, refreshes and destroys the activity, then checks that the server kept the
 * delete. Another covers refusals, an unknown account adding to a list and a swipe after signing
 * out, and expects the server's message as a toast. tearDown signs out of Firebase so no test
 * inherits a user.
 */
package com.dorteza.animex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.Users;
import com.dorteza.animex.android.profile.myanimelist.CompletedListActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import support.Accounts;
import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class UserListsTest {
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
    public void myListsFromTheDrawerCountPageAndDeleteBySwipe() {
        // 23 completed entries give one full page of 20 plus 3 more, so paging can be checked.
        String uid = Accounts.signUp(server, "Lists");
        Users.fill(server, uid, "completed", 23);
        Users.fill(server, uid, "currently-watching", 2);
        Users.fill(server, uid, "on-hold", 1);
        // The activity is built after the lists are filled, so its first load already sees the
        // entries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // completed: the count in the title, the hint, 20 rows, then the next page on scroll
        open(main, R.id.nav_animes_completed_list);
        RecyclerView list = main.findViewById(R.id.recycler_view_recycler_view);
        StubApi.await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(main.getString(R.string.animes_completed) + " (23)", main.getTitle().toString());
        // The list's hint is the latest dialog; dismissing it keeps it from taking the touches of
        // the swipe that follows.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.dismiss();
        Views.scrollToEnd(list);
        StubApi.await(() -> list.getAdapter().getItemCount() == 23);

        // swipe right removes the row and the server's entry
        list.scrollToPosition(0);
        StubApi.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        Users.swipeRight(list, 0);
        // The server's count must drop from 23 to 22 before the adapter and the title are checked.
        StubApi.await(() -> Accounts.list(server, uid, "completed").size() == 22);
        assertEquals(22, list.getAdapter().getItemCount());
        StubApi.await(() -> main.getTitle().toString().equals(main.getString(R.string.animes_completed) + " (22)"));

        // the other two lists; the hint of each shows once
        open(main, R.id.nav_currently_watching);
        RecyclerView watching = main.findViewById(R.id.recycler_view_recycler_view);
        StubApi.await(() -> watching.getAdapter().getItemCount() == 2);
        assertEquals(main.getString(R.string.currently_watching) + " (2)", main.getTitle().toString());
        open(main, R.id.nav_on_hold_list);
        RecyclerView onHold = main.findViewById(R.id.recycler_view_recycler_view);
        StubApi.await(() -> onHold.getAdapter().getItemCount() == 1);
        assertEquals(main.getString(R.string.on_hold) + " (1)", main.getTitle().toString());
        // Counted after each list has shown its hint; reopening the completed list must not add
        // another dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        open(main, R.id.nav_animes_completed_list);
        StubApi.await(() -> main.getTitle().toString().startsWith(main.getString(R.string.animes_completed)));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void answersThatComeAfterTheScreenIsLeftAreDropped() throws Exception {
        String uid = Accounts.signUp(server, "Late");
        Users.fill(server, uid, "currently-watching", 2);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        open(main, R.id.nav_currently_watching);
        // the rows of this user, whatever an earlier screen kept
        Screens.settle();
        Views.pullToRefresh(main.findViewById(R.id.recycler_view_swipe_refresh_layout));
        RecyclerView watching = main.findViewById(R.id.recycler_view_recycler_view);
        StubApi.await(() -> watching.getAdapter().getItemCount() == 2 && watching.findViewHolderForAdapterPosition(0) != null);

        // a row swiped away and a refresh, which a slow server answers after the app is closed
        synchronized (server.store()) {
            Users.swipeRight(watching, 0);
            // One row left here shows that the swipe updated the adapter while the block still
            // holds the monitor.
            StubApi.await(() -> watching.getAdapter().getItemCount() == 1);
            Views.pullToRefresh(main.findViewById(R.id.recycler_view_swipe_refresh_layout));
            screen.pause().stop().destroy();
        }
        Screens.settle();
        // The server still holds exactly the one entry left after the swipe.
        assertEquals(1, Accounts.list(server, uid, "currently-watching").size());
    }

    @Test
    public void listChangesTheServerRefusesShowItsMessage() {
        // an account the API does not know adds a row to its completed list
        String uid = Accounts.signIn();
        // The screen is given a fixed uid in its intent, while the signed-in account is a new one
        // that the server does not know; the expected toast names that signed-in uid.
        Activity sara = Robolectric.buildActivity(CompletedListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CompletedListActivity.class).putExtra("uid", "u-sara")).setup().get();
        RecyclerView rows = sara.findViewById(R.id.recycler_view_recycler_view);
        StubApi.await(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_item_anime_btnOptions).performClick();
        // Chooses the add-to-completed item straight from the latest popup's menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.anime_options_add_to_animes_completed, 0);
        StubApi.await(() -> ("unknown user: " + uid).equals(Views.latestToast()));

        // a row swiped away after signing out: the server refuses the uid "null" and keeps its entry
        String lists = Accounts.signUp(server, "Out");
        Users.fill(server, lists, "completed", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, R.id.nav_animes_completed_list);
        RecyclerView list = main.findViewById(R.id.recycler_view_recycler_view);
        StubApi.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Signing out once the row is shown leaves the list on screen while the app has no current
        // user.
        FirebaseAuth.getInstance().signOut();
        Users.swipeRight(list, 0);
        StubApi.await(() -> "missing uid".equals(Views.latestToast()));
        // After the refusal, the server's entry is still there.
        assertEquals(1, Accounts.list(server, lists, "completed").size());
    }

    private static void open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the fragment transaction that the selection committed, so the new list can be
        // looked up at once.
        main.getSupportFragmentManager().executePendingTransactions();
    }
}

/*
 * Drives the comments screen end to end against a stub API server that is started fresh for each
 * test. It covers paging, sort orders and pull-to-refresh; posting, editing and deleting one's own
 * comment; votes, reports and profile links; and the signed-out paths to the login screen. Each
 * test opens screens through Comments, waits with awaitRows or StubApi.await, and checks both what
 * the list shows and what the server stored. tearDown signs out before the server stops, so a user
 * signed in by one test never carries into the next.
 */
package com.dorteza.animex.android.comments;

import static com.dorteza.animex.android.comments.Comments.awaitBody;
import static com.dorteza.animex.android.comments.Comments.awaitRows;
import static com.dorteza.animex.android.comments.Comments.body;
import static com.dorteza.animex.android.comments.Comments.choose;
import static com.dorteza.animex.android.comments.Comments.confirm;
import static com.dorteza.animex.android.comments.Comments.countRequests;
import static com.dorteza.animex.android.comments.Comments.open;
import static com.dorteza.animex.android.comments.Comments.row;
import static com.dorteza.animex.android.comments.Comments.votes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Accounts.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import app.models.AnimeModel;

import com.android.volley.RequestQueue;

import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import support.StubApi;
import support.Views;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {
    /**
     * The server's store is what the tests check after posts, edits, votes and reports.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = StubApi.start();
    }

    @After
    public void tearDown() {
        // FirebaseAuth.getInstance() is shared across the process, so the sign-in from one test
        // must be undone here.
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    @Test
    public void commentsOfAnAnimePageOnScrollSortAndRefresh() throws Exception {
        CommentsActivity screen = open(null);
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        // The first page holds 20 rows. The store has 22 comments, one of which belongs to an
        // episode, so the anime has 21 and one more row comes on the next page.
        awaitRows(list, 20);
        // newest first; the episode's comment is not the anime's
        assertEquals("تعليق 21", body(list, 0));
        // Seeded comment rows flagged as spoilers or removed show a fixed message in place of
        // their text.
        assertEquals(screen.getString(R.string.the_comment_contains_spoil_message), body(list, 17));
        assertEquals(screen.getString(R.string.comment_removed_by_admin), body(list, 19));
        // Reading row 19 scrolled to the end, which asks for the next page. The list then grows to
        // 21 rows, and the last is the oldest comment.
        awaitRows(list, 21);
        assertEquals("تعليق 1", body(list, 20));

        // A new sort replaces the list with the first page in that order, so the count goes back
        // to 20.
        shadowOf(screen).clickMenuItem(R.id.menu_comments_action_sort_top);
        awaitRows(list, 20);
        assertEquals("تعليق 3", body(list, 0));
        assertEquals("تعليق 5", body(list, 1));

        list.scrollToPosition(0);
        // Counting starts only here, so the page loads before the pull are not included.
        AtomicInteger sent = countRequests(screen, RequestQueue.RequestEvent.REQUEST_QUEUED);
        Views.pullToRefresh(screen.findViewById(R.id.activity_comments_swipeRefreshLayout));
        // The refresh sends exactly one request, and the top sort is kept, as the first row
        // afterwards shows.
        assertEquals(1, sent.get());
        awaitRows(list, 20);
        assertEquals("تعليق 3", body(list, 0));
    }

    @Test
    public void postEditAndDeleteOwnCommentOnAnEpisode() {
        String uid = signIn();
        CommentsActivity screen = open("11");
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        EditText input = screen.findViewById(R.id.comments_activity_edit_text_comment);
        View send = screen.findViewById(R.id.comments_activity_btnSend);
        StubApi.await(() -> screen.findViewById(R.id.activity_comments_noComments_TextView).getVisibility() == View.VISIBLE);

        // A body of only spaces is not sent: the send button stays visible and the store keeps its
        // 22 comments.
        input.setText("   ");
        send.performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(22, server.store().copy("comments").size());

        // The spoiler box makes the stored comment carry spoil true, and its row shows the warning
        // until it is tapped.
        input.setText("أول تعليق");
        ((CheckBox) screen.findViewById(R.id.comments_activity_contains_spoil_checkbox)).setChecked(true);
        send.performClick();
        awaitRows(list, 1);
        // The new comment takes id 23, after the 22 seeded ones, and stores the signed-in uid and
        // the episode number.
        JsonObject stored = server.store().copy("comments", "comment_id", "23");
        assertEquals(uid, stored.get("uid").getAsString());
        assertEquals("11", stored.get("episode_number").getAsString());
        assertTrue(stored.get("spoil").getAsBoolean());
        assertEquals(screen.getString(R.string.the_comment_contains_spoil_message), body(list, 0));
        // Tapping a hidden body shows the real text in the same row.
        row(list, 0).body.performClick();
        awaitBody(list, 0, "أول تعليق");

        // Choosing edit copies the body back into the input. The next send changes comment 23
        // instead of posting a new one, as the store check shows.
        row(list, 0).menuButton.performClick();
        choose(R.id.comment_options_manage_comment_edit);
        assertEquals("أول تعليق", input.getText().toString());
        input.setText("تعليق معدل");
        send.performClick();
        StubApi.await(() -> server.store().copy("comments", "comment_id", "23").get("body").getAsString().equals("تعليق معدل"));
        awaitBody(list, 0, "تعليق معدل");

        row(list, 0).menuButton.performClick();
        choose(R.id.comment_options_manage_comment_delete);
        // Delete asks for confirmation first, so the comment is still stored until confirm().
        assertNotNull(server.store().copy("comments", "comment_id", "23"));
        confirm();
        StubApi.await(() -> server.store().copy("comments", "comment_id", "23") == null);
        // Once the last comment is gone the list is empty and the empty-list text shows again.
        StubApi.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_comments_noComments_TextView).getVisibility());
    }

    @Test
    public void aSortPickedWhileAnotherLoadsShowsThatSortAlone() {
        CommentsActivity screen = open(null);
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        awaitRows(list, 20);
        shadowOf(screen).clickMenuItem(R.id.menu_comments_action_sort_top);
        shadowOf(screen).clickMenuItem(R.id.menu_comments_action_sort_oldest);
        awaitRows(list, 20);
        assertEquals("تعليق 1", body(list, 0));
    }

    @Test
    public void anEditSentAfterAResortPatchesTheEditedComment() {
        signIn();
        CommentsActivity screen = open("11");
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        EditText input = screen.findViewById(R.id.comments_activity_edit_text_comment);
        View send = screen.findViewById(R.id.comments_activity_btnSend);
        StubApi.await(() -> screen.findViewById(R.id.activity_comments_noComments_TextView).getVisibility() == View.VISIBLE);
        input.setText("الأول");
        send.performClick();
        awaitRows(list, 1);
        input.setText("الثاني");
        send.performClick();
        awaitRows(list, 2);

        // Edit starts on the second comment, and then the oldest sort moves it to row 1.
        row(list, 0).menuButton.performClick();
        choose(R.id.comment_options_manage_comment_edit);
        shadowOf(screen).clickMenuItem(R.id.menu_comments_action_sort_oldest);
        awaitRows(list, 2);
        assertEquals("الأول", body(list, 0));
        input.setText("الثاني معدل");
        send.performClick();
        // The edit must reach the comment chosen for editing, now at row 1, and leave the comment
        // at row 0 unchanged.
        awaitBody(list, 1, "الثاني معدل");
        assertEquals("الأول", body(list, 0));
    }

    @Test
    public void withoutAnAnimeTheScreenClosesAndIsDestroyed() {
        // An AnimeModel with nothing set gives the screen no anime to load.
        Intent intent = new Intent().putExtras(AnimeModel.toBundle(new AnimeModel()));
        ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, intent).create();
        // The screen finishes during create.
        assertTrue(screen.get().isFinishing());
        // destroy still runs, showing that a screen ended during create can be torn down.
        screen.destroy();
    }

    @Test
    public void signedOutPostAndVotesOpenTheLoginScreen() {
        CommentsActivity screen = open(null);
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        awaitRows(list, 20);

        ((EditText) screen.findViewById(R.id.comments_activity_edit_text_comment)).setText("تعليق");
        screen.findViewById(R.id.comments_activity_btnSend).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).likeButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).dislikeButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // No vote was counted while signed out.
        assertEquals("0", row(list, 0).likesCount.getText().toString());
    }

    @Test
    public void likeAndDislikeAreCountedOncePerUser() {
        String uid = signIn();
        CommentsActivity first = open(null), second = open(null);
        RecyclerView firstList = first.findViewById(R.id.comments_recycler_view), secondList = second.findViewById(R.id.comments_recycler_view);
        awaitRows(firstList, 20);
        awaitRows(secondList, 20);

        // a like is sent as a like; the same like again from a screen that did not see it counts once
        AtomicInteger finished = countRequests(first, RequestQueue.RequestEvent.REQUEST_FINISHED);
        row(firstList, 0).likeButton.performClick();
        StubApi.await(() -> finished.get() == 1);
        row(secondList, 0).likeButton.performClick();
        StubApi.await(() -> finished.get() == 2);
        // The store keeps a single entry for the user, so the second like from the second screen
        // did not add one.
        assertEquals(1, votes(server, "comments", 21, "likes").size());
        assertEquals(new JsonPrimitive(uid), votes(server, "comments", 21, "likes").get(0));
        assertEquals(0, votes(server, "comments", 21, "dislikes").size());

        // A third screen reads the stored state, so the row shows the like count and the checked
        // button.
        CommentsActivity again = open(null);
        RecyclerView list = again.findViewById(R.id.comments_recycler_view);
        awaitRows(list, 20);
        assertEquals("1", row(list, 0).likesCount.getText().toString());
        assertTrue(row(list, 0).likeButton.isChecked());

        // a dislike takes the like away
        row(list, 0).dislikeButton.performClick();
        StubApi.await(() -> votes(server, "comments", 21, "dislikes").contains(new JsonPrimitive(uid)));
        assertEquals(0, votes(server, "comments", 21, "likes").size());
        assertEquals("1", row(list, 0).dislikesCount.getText().toString());
        assertEquals("0", row(list, 0).likesCount.getText().toString());
    }

    @Test
    public void reportAnotherUsersComment() {
        String uid = signIn();
        CommentsActivity screen = open(null);
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        awaitRows(list, 20);

        row(list, 0).menuButton.performClick();
        choose(R.id.menu_item_report_a_comment);
        confirm();
        StubApi.await(() -> server.store().copy("reports").size() == 1);
        JsonObject report = server.store().copy("reports").get(0).getAsJsonObject();
        assertEquals(21, report.get("comment_id").getAsInt());
        assertEquals(uid, report.get("reported_by").getAsString());
    }

    @Test
    public void commenterNameOpensTheirProfile() {
        CommentsActivity screen = open(null);
        RecyclerView list = screen.findViewById(R.id.comments_recycler_view);
        awaitRows(list, 20);

        row(list, 0).username.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u-omar", next.getStringExtra("uid"));
    }
}

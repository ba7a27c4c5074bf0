/*
 * Drives the replies screen: paging under the comment's header, posting replies and replies to
 * replies, spoilers, editing and deleting, votes on replies and on the comment, reports, and the
 * path in from a notification. The screen is reached either the way the comments screen starts it,
 * through openReplies, or from a notification intent built by hand. The result the screen sets
 * carries changed counts back to the comments screen, and the tests check it. Each test gets a
 * fresh stub server and signs out afterwards.
 */
package com.dorteza.animex.android.comments;

import static com.dorteza.animex.android.comments.Comments.awaitBody;
import static com.dorteza.animex.android.comments.Comments.awaitRows;
import static com.dorteza.animex.android.comments.Comments.body;
import static com.dorteza.animex.android.comments.Comments.choose;
import static com.dorteza.animex.android.comments.Comments.confirm;
import static com.dorteza.animex.android.comments.Comments.open;
import static com.dorteza.animex.android.comments.Comments.openReplies;
import static com.dorteza.animex.android.comments.Comments.row;
import static com.dorteza.animex.android.comments.Comments.votes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.Accounts.signIn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class RepliesActivityTest {
    /**
     * Started again for each test, so reply ids begin at 22 after the 21 seeded replies.
     */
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
    public void repliesOfACommentUnderTheCommentPagedAndTheNewCountBackOnTheCommentsScreen() {
        signIn();
        CommentsActivity comments = open(null);
        RecyclerView commentList = comments.findViewById(R.id.comments_recycler_view);
        awaitRows(commentList, 20);
        row(commentList, 0).showRepliesButton.performClick();
        Intent started = shadowOf(comments).getNextStartedActivityForResult().intent;
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, started).setup().get();
        TextView count = replies.findViewById(R.id.row_comment_replies_count);
        assertEquals("تعليق 21", ((TextView) replies.findViewById(R.id.row_comment_the_comment)).getText().toString());
        // The header shows the comment and its 21 replies.
        assertEquals("21", count.getText().toString());

        RecyclerView list = replies.findViewById(R.id.activity_replies_recycler_view);
        awaitRows(list, 20);
        assertEquals("رد 21", body(list, 0));
        // The new reply gets id 22, shows first, and raises the header count to 22.
        send(replies, "ردي");
        StubApi.await(() -> server.store().copy("replies", "reply_id", "22") != null);
        awaitBody(list, 0, "ردي");
        assertEquals("22", count.getText().toString());
        // Scrolling to row 20 asks for the next page. The list then holds 22 rows, 21 seeded
        // replies plus the new one, and the last is the oldest reply.
        row(list, 20);
        awaitRows(list, 22);
        assertEquals("رد 1", body(list, 21));

        replies.finish();
        // The replies screen's result is handed back by hand, and the comments row then shows the
        // new count of 22.
        shadowOf(comments).receiveResult(started, shadowOf(replies).getResultCode(), shadowOf(replies).getResultIntent());
        StubApi.await(() -> row(commentList, 0).repliesCount.getText().toString().equals("22"));
    }

    @Test
    public void replyToAReplyNamesItsAuthorAndACancelledOneNamesNoOne() {
        signIn();
        RepliesActivity replies = openReplies();
        RecyclerView list = replies.findViewById(R.id.activity_replies_recycler_view);
        awaitRows(list, 20);
        // A seeded reply addressed to another user shows that user's name after an @ before its
        // body.
        assertEquals("@Lina رد 4", body(list, 17));
        assertEquals("رد 21", body(list, 0));

        // Reply on row 0 shows the reply-to bar. The sent reply stores row 0's author as
        // uid_reply_to and shows that author's name before its text.
        row(list, 0).replyButton.performClick();
        TextView replyTo = replies.findViewById(R.id.activity_replies_replyTo);
        assertEquals(View.VISIBLE, replyTo.getVisibility());
        send(replies, "نعم");
        StubApi.await(() -> server.store().copy("replies", "reply_id", "22") != null);
        assertEquals("u-lina", server.store().copy("replies", "reply_id", "22").get("uid_reply_to").getAsString());
        awaitBody(list, 0, "@Lina نعم");

        // Row 1 is now the seeded reply 21. Tapping the reply-to bar cancels the target, so the
        // reply stores the main comment's author uid and shows no name.
        row(list, 1).replyButton.performClick();
        replyTo.performClick();
        send(replies, "ثانية");
        StubApi.await(() -> server.store().copy("replies", "reply_id", "23") != null);
        assertEquals("u-omar", server.store().copy("replies", "reply_id", "23").get("uid_reply_to").getAsString());
        awaitBody(list, 0, "ثانية");

        // A fresh screen reads both replies back from the server, newest first, with the same
        // prefixes.
        RecyclerView again = openReplies().findViewById(R.id.activity_replies_recycler_view);
        awaitRows(again, 20);
        assertEquals("ثانية", body(again, 0));
        assertEquals("@Lina نعم", body(again, 1));
    }

    @Test
    public void tappingAReplyPostedAfterASpoilerLeavesTheSpoilerHidden() {
        signIn();
        RepliesActivity replies = openReplies();
        RecyclerView list = replies.findViewById(R.id.activity_replies_recycler_view);
        CheckBox spoiler = replies.findViewById(R.id.activity_replies_containsSpoil_checkbox);
        String hidden = replies.getString(R.string.the_comment_contains_spoil_message);
        awaitRows(list, 20);
        spoiler.setChecked(true);
        send(replies, "حرق");
        awaitBody(list, 0, hidden);
        spoiler.setChecked(false);
        send(replies, "ردي");
        awaitBody(list, 0, "ردي");

        // The plain reply at row 0 is tapped, and another post then moves the spoiler to row 2.
        // The tap must not reveal it after the list shifts.
        row(list, 0).body.performClick();
        send(replies, "ثالث");
        awaitBody(list, 0, "ثالث");
        assertEquals(hidden, body(list, 2));
    }

    @Test
    public void editAndDeleteOwnReplyKeepTheCommentsCount() {
        signIn();
        RepliesActivity replies = openReplies();
        RecyclerView list = replies.findViewById(R.id.activity_replies_recycler_view);
        TextView count = replies.findViewById(R.id.row_comment_replies_count);
        awaitRows(list, 20);
        send(replies, "ردي");
        awaitBody(list, 0, "ردي");

        row(list, 0).menuButton.performClick();
        choose(R.id.comment_options_manage_comment_edit);
        // Choosing edit puts the reply's text into the input, and the next send changes reply 22.
        assertEquals("ردي", ((EditText) replies.findViewById(R.id.activity_replies_replyCommentBox_editText)).getText().toString());
        send(replies, "ردي المعدل");
        StubApi.await(() -> server.store().copy("replies", "reply_id", "22").get("body").getAsString().equals("ردي المعدل"));
        awaitBody(list, 0, "ردي المعدل");

        row(list, 0).menuButton.performClick();
        choose(R.id.comment_options_manage_comment_delete);
        confirm();
        StubApi.await(() -> server.store().copy("replies", "reply_id", "22") == null);
        // After the delete, the header count goes back to 21.
        StubApi.await(() -> count.getText().toString().equals("21"));
        // The result is OK with a REPLIES_COUNT of 21, which is the value the comments screen
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(replies).getResultCode());
        assertEquals(21, shadowOf(replies).getResultIntent().getIntExtra("REPLIES_COUNT", -1));
    }

    @Test
    public void voteOnRepliesAndTheCommentAndReportAReply() {
        String uid = signIn();
        RepliesActivity replies = openReplies();
        RecyclerView list = replies.findViewById(R.id.activity_replies_recycler_view);
        awaitRows(list, 20);
        JsonPrimitive me = new JsonPrimitive(uid);

        // Row 0 is seeded reply 21. A dislike after the like moves the user's vote, leaving no
        // like stored.
        row(list, 0).likeButton.performClick();
        StubApi.await(() -> votes(server, "replies", 21, "likes").contains(me));
        row(list, 0).dislikeButton.performClick();
        StubApi.await(() -> votes(server, "replies", 21, "dislikes").contains(me));
        assertEquals(0, votes(server, "replies", 21, "likes").size());

        ((ShineButton) replies.findViewById(R.id.row_comment_btn_like)).performClick();
        StubApi.await(() -> votes(server, "comments", 21, "likes").contains(me));
        // The result is set after the vote is answered, so the test waits for it before reading
        // LIKES.
        StubApi.await(() -> shadowOf(replies).getResultIntent() != null);
        assertEquals(1, shadowOf(replies).getResultIntent().getIntExtra("LIKES", -1));

        row(list, 0).menuButton.performClick();
        choose(R.id.menu_item_report_a_comment);
        confirm();
        StubApi.await(() -> server.store().copy("reports").size() == 1);
        JsonObject report = server.store().copy("reports").get(0).getAsJsonObject();
        // A report on a reply stores reply_id, not comment_id.
        assertEquals(21, report.get("reply_id").getAsInt());
        assertEquals(uid, report.get("reported_by").getAsString());
    }

    @Test
    public void openedFromANotificationTheNotifiedReplyComesFirst() {
        // A notification intent carries the main comment as JSON and both ids as strings, with no
        // Comment object in the intent.
        Intent intent = new Intent()
                .putExtra("reply_notification", "1")
                .putExtra("main_comment_object", "{\"user\":{\"uid\":\"u-omar\",\"username\":\"Omar\",\"profile_icon\":\"default\","
                        + "\"verified\":false},\"comment_id\":21,\"body\":\"تعليق 21\",\"date\":\"2025:01:21 10:00:00 GMT\",\"spoil\":false,"
                        + "\"active\":true,\"likes\":0,\"dislikes\":0,\"user_liked\":false,\"user_disliked\":false,\"replies_count\":21}")
                .putExtra("comment_id", "21")
                .putExtra("reply_id", "5");
        RepliesActivity replies = Robolectric.buildActivity(RepliesActivity.class, intent).setup().get();
        RecyclerView list = replies.findViewById(R.id.activity_replies_recycler_view);
        awaitRows(list, 20);
        // The notified reply, 5, comes first, and not the newest one.
        assertEquals("رد 5", body(list, 0));
        assertEquals("تعليق 21", ((TextView) replies.findViewById(R.id.row_comment_the_comment)).getText().toString());

        replies.onBackPressed();
        // Going back from a screen opened this way starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(replies).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Serves both new replies and edits: after edit is chosen, the same send changes the reply
     * instead.
     */
    private static void send(RepliesActivity replies, String text) {
        ((EditText) replies.findViewById(R.id.activity_replies_replyCommentBox_editText)).setText(text);
        replies.findViewById(R.id.activity_replies_btnSend).performClick();
    }
}

/*
 * Builds the comments and replies screens under Robolectric from the same intents the app sends,
 * then reads and drives their rows, popup menus and confirm dialogs for the tests in this package.
 * open and openReplies return activities that are already set up, so their first page request has
 * gone out on return. row scrolls a position into view before taking its holder, so body and
 * awaitBody always read a row that is bound. votes and countRequests look past the screen: votes
 * reads the stub server's store, and countRequests listens on the app's shared Volley queue.
 */
package com.dorteza.animex.android.comments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import app.models.AnimeModel;
import app.net.json.RequestQueueManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.RequestQueue;
import com.dorteza.animex.android.comments.model.Comment;
import com.dorteza.animex.android.comments.viewholder.CommentViewHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.atomic.AtomicInteger;

import support.StubApi;
import support.Views;

/** Opening the comment screens and reading their rows, for the tests of this package. */
final class Comments {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Comments() {
    }

    /** The comments of the seeded anime, or of one of its episodes, opened as the episodes screen does. */
    static CommentsActivity open(String episodeNumber) {
        // The slug and title are those of a seeded anime; an empty model instead makes the screen
        // finish, as withoutAnAnimeTheScreenClosesAndIsDestroyed shows.
        AnimeModel anime = new AnimeModel();
        anime.setSlug("crimson-harbor");
        anime.setTitle("Crimson Harbor");
        Intent intent = new Intent().putExtras(AnimeModel.toBundle(anime));
        // With null the screen shows the whole anime's comments; with a number such as "11" the
        // extra narrows it to that episode, which starts with no comments in the seed.
        if (episodeNumber != null)
            intent.putExtra("episodeNumber", episodeNumber);
        // setup() runs the activity through create, start and resume, so its first load is already
        // on its way when the activity is returned.
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    /** The replies of the seeded comment 21, opened as a row of the comments screen opens them. */
    static RepliesActivity openReplies() {
        // The values match seeded comment 21 as the notification test spells it in JSON: it is
        // active, not a spoiler, has 0 likes and 0 dislikes, and has 21 replies.
        Comment comment = new Comment("u-omar", "Omar", "default", false, 21, "تعليق 21", "2025:01:21 10:00:00 GMT",
                false, true, 0, 0, false, false, 21);
        // The position extra is added the way a row click adds it, here standing for the first
        // row.
        return Robolectric.buildActivity(RepliesActivity.class, comment.toIntent().putExtra("position", 0)).setup().get();
    }

    /** Waits until the list holds count rows and the last is not the loading row. */
    static void awaitRows(RecyclerView list, int count) {
        // A count match alone is not enough, because while the next page loads the last row is the
        // loading row. count must be at least 1, since the check reads position count - 1.
        StubApi.await(() -> list.getAdapter().getItemCount() == count && list.getAdapter().getItemViewType(count - 1) != 203);
    }

    /** The row at position as its view holder, scrolled into view (which also asks for the next page at the end). */
    static CommentViewHolder row(RecyclerView list, int position) {
        return (CommentViewHolder) list.getChildViewHolder(Views.row(list, position));
    }

    /**
     * Returns the text the row shows, which is the spoiler or removed-by-admin message when the
     * body is hidden.
     */
    static String body(RecyclerView list, int position) {
        return row(list, position).body.getText().toString();
    }

    /**
     * Polls because the row's text changes only after a server reply or a tap is handled.
     */
    static void awaitBody(RecyclerView list, int position, String text) {
        StubApi.await(() -> body(list, position).equals(text));
    }

    /** Counts the app's API requests that reach the given RequestQueue.RequestEvent from now on. */
    static AtomicInteger countRequests(Context context, int event) {
        // The request listener may run off the test thread, so the count is an AtomicInteger that
        // the test can read while it waits.
        AtomicInteger count = new AtomicInteger();
        // Registers on the queue from RequestQueueManager, so requests from any screen built on
        // the same application are counted.
        RequestQueueManager.getInstance(context).getRequestQueue().addRequestEventListener((request, e) -> {
            if (e == event)
                count.incrementAndGet();
        });
        return count;
    }

    /** The uids of one stored comment's or reply's votes of a kind ("likes" or "dislikes"). */
    static JsonArray votes(ApiServer server, String key, int id, String kind) {
        // The key picks the id column: "comments" looks up comment_id and any other key looks up
        // reply_id. For example, votes(server, "replies", 21, "likes") looks up reply_id "21".
        JsonObject stored = server.store().copy(key, key.equals("comments") ? "comment_id" : "reply_id", String.valueOf(id));
        // A comment nobody has voted on has no such field, so an empty array is returned and
        // size() reads 0.
        return stored.has(kind) ? stored.getAsJsonArray(kind) : new JsonArray();
    }

    /** Picks an item of the row menu that is showing. */
    static void choose(int item) {
        // The latest popup is the one opened by the last menuButton click; its listener is called
        // directly with the item found by id, as a tap would call it.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Confirms the question that is showing. */
    static void confirm() {
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }
}

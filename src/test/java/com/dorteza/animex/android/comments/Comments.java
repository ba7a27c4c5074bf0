package com.dorteza.animex.android.comments;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.models.AnimeModel;
import app.net.json.RequestQueueManager;

import com.android.volley.RequestQueue;
import com.dorteza.animex.android.comments.viewholder.CommentViewHolder;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import support.StubApi;

/** Opening the comment screens, signing in and reading their rows, for the tests of this package. */
final class Comments {
    private Comments() {
    }

    /** A new account in the sign-in stand-in, signed in; returns its uid. */
    static String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user" + System.nanoTime() + "@example.com", "secret1");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The comments of the seeded anime, or of one of its episodes, opened as the episodes screen does. */
    static CommentsActivity open(String episodeNumber) {
        AnimeModel anime = new AnimeModel();
        anime.setSlug("crimson-harbor");
        anime.setTitle("Crimson Harbor");
        Intent intent = new Intent().putExtras(AnimeModel.toBundle(anime));
        if (episodeNumber != null)
            intent.putExtra("episodeNumber", episodeNumber);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    /** Waits until the list holds count rows and the last is not the loading row. */
    static void awaitRows(RecyclerView list, int count) {
        StubApi.await(() -> list.getAdapter().getItemCount() == count && list.getAdapter().getItemViewType(count - 1) != 203);
    }

    /** The row at position, scrolled into view (which also asks for the next page at the end). */
    static CommentViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        StubApi.await(() -> list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested());
        return (CommentViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static String body(RecyclerView list, int position) {
        return row(list, position).body.getText().toString();
    }

    static void awaitBody(RecyclerView list, int position, String text) {
        StubApi.await(() -> body(list, position).equals(text));
    }

    /** Counts the app's API requests that reach the given RequestQueue.RequestEvent from now on. */
    static AtomicInteger countRequests(Context context, int event) {
        AtomicInteger count = new AtomicInteger();
        RequestQueueManager.getInstance(context).getRequestQueue().addRequestEventListener((request, e) -> {
            if (e == event)
                count.incrementAndGet();
        });
        return count;
    }

    /**
     * Pull to refresh. The layout tells its listener when the spinner's animation ends, and view
     * animations only run while frames are drawn, which Robolectric does not do: the listener is
     * told here instead.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}

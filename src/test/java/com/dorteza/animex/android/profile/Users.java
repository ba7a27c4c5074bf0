/*
 * Helpers that the list and profile tests share. fill adds entries through the app's own
 * AnimeRequests and then waits until the server's list reaches the count. swipeRight builds a
 * horizontal drag from raw touch events dispatched to the RecyclerView. crop runs
 * CropImageActivity, answers the picker it starts with a picture, and returns the cropper's result
 * for the caller to deliver.
 */
package com.dorteza.animex.android.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import app.anime.request.AnimeRequests;

import com.google.gson.JsonArray;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import support.Accounts;
import support.StubApi;

/** Steps the list and profile tests share: filling a user's lists, swiping rows, cropping pictures. */
public final class Users {
    private Users() {
    }

    /** Puts the first count anime of the store on the user's list (as the server names it) through the app's requests. */
    public static void fill(ApiServer server, String uid, String list, int count) {
        // Entries go through the app's request class, so they are added the way the app adds them;
        // the callbacks are ignored and the wait below confirms the entries instead.
        AnimeRequests requests = new AnimeRequests(RuntimeEnvironment.getApplication());
        JsonArray anime = server.store().copy("anime");
        for (int i = 0; i < count; i++) {
            // Slugs are taken from the store's anime in order, so count must not exceed the
            // store's anime or get(i) throws.
            String slug = anime.get(i).getAsJsonObject().get("slug").getAsString();
            // Any list name other than "completed" and "on-hold" goes to currently watching, so a
            // misspelt name fills that list.
            if (list.equals("completed"))
                requests.insertCompleted(uid, slug, result -> { });
            else if (list.equals("on-hold"))
                requests.insertOnHold(uid, slug, result -> { });
            else
                requests.insertCurrentlyWatching(uid, slug, result -> { });
        }
        // Waiting for the exact count assumes this user's list was empty before; earlier entries
        // would keep it from ever matching.
        StubApi.await(() -> Accounts.list(server, uid, list).size() == count);
    }

    /** Drags the row at position to the right across the list, as a finger does. */
    public static void swipeRight(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The drag starts at 10% of the list width, at the row's vertical centre.
        float x = list.getWidth() * 0.1f, y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart each add 8% of the width, reaching 90% at 200 ms; the up event at
        // 220 ms ends at 10% + 80% = 90%.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x + i * list.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
    }

    /** Runs the cropper an activity started, picking image; returns the cropper's result. */
    public static Instrumentation.ActivityResult crop(Intent cropper, Uri image) {
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropper).setup().get();
        // The cropper first starts a picker for a result; answering it with the image URI is what
        // choosing that picture would return.
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The cropper's own result code and intent are wrapped, so the caller can hand them to the
        // activity that started it.
        return new Instrumentation.ActivityResult(shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }
}

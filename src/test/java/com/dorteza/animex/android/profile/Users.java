package com.dorteza.animex.android.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;
import app.anime.request.AnimeRequests;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import support.StubApi;

/** Steps the account, list and profile tests share: accounts made as the login screen makes them, lists, toasts, touches. */
public final class Users {
    private Users() {
    }

    /** A new signed-in account, registered with the API as the login screen does; returns its uid. */
    public static String signUp(ApiServer server, String name) {
        Context app = RuntimeEnvironment.getApplication();
        String email = name.toLowerCase() + System.nanoTime() + "@mail.example";
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").getResult().getUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        new AnimeRequests.UserService(app).registerUser(user.getUid(), name, email, "default");
        StubApi.await(() -> server.store().copy("users", "uid", user.getUid()) != null);
        return user.getUid();
    }

    /** Puts the first count anime of the store on the user's list (as the server names it) through the app's requests. */
    public static void fill(ApiServer server, String uid, String list, int count) {
        AnimeRequests requests = new AnimeRequests(RuntimeEnvironment.getApplication());
        JsonArray anime = server.store().copy("anime");
        for (int i = 0; i < count; i++) {
            String slug = anime.get(i).getAsJsonObject().get("slug").getAsString();
            if (list.equals("completed"))
                requests.insertCompleted(uid, slug, result -> { });
            else if (list.equals("on-hold"))
                requests.insertOnHold(uid, slug, result -> { });
            else
                requests.insertCurrentlyWatching(uid, slug, result -> { });
        }
        StubApi.await(() -> list(server, uid, list).size() == count);
    }

    /** The user's list as the server holds it. */
    public static JsonArray list(ApiServer server, String uid, String list) {
        JsonObject user = server.store().copy("users", "uid", uid);
        return user.has(list) ? user.getAsJsonArray(list) : new JsonArray();
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView());
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null)
                    return text;
            }
        return null;
    }

    /** Clicks the button showing the string textId (buttons the layout wires by onClick have no id). */
    public static void click(Activity activity, int textId) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(textId));
        if (button == null)
            throw new AssertionError("no button " + activity.getString(textId));
        button.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Scrolls to the last row, where the lists ask for their next page. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.scrollBy(0, 10_000);
    }

    /** Drags the row at position to the right across the list, as a finger does. */
    public static void swipeRight(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = list.getWidth() * 0.1f, y = row.getTop() + row.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x + i * list.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
    }

    /** Runs the cropper an activity started, picking image; returns the cropper's result. */
    public static Instrumentation.ActivityResult crop(Intent cropper, Uri image) {
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropper).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        return new Instrumentation.ActivityResult(shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }
}

/*
 * Creates Firebase accounts for tests and reads what the ApiServer holds for them. Each email gets
 * System.nanoTime(), so repeated calls in one run never reuse an address. signIn makes an account
 * that only Firebase knows. signUp also registers it through the app's own
 * AnimeRequests.UserService and waits for the server record. list returns one array of a user's
 * record, or an empty one.
 */
package support;

import apistub.ApiServer;
import app.anime.request.AnimeRequests;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

/** Accounts in the sign-in stand-in, and what the stand-in server keeps of them. Sign out in @After. */
public final class Accounts {
    private Accounts() {
    }

    /** A new account in the sign-in stand-in, signed in; the server does not know it. Returns its uid. */
    public static String signIn() {
        return FirebaseAuth.getInstance().createUserWithEmailAndPassword("user" + System.nanoTime() + "@mail.example", "secret1")
                .getResult().getUser().getUid();
    }

    /** A new signed-in account, registered with the API as the login screen does; returns its uid. */
    public static String signUp(ApiServer server, String name) {
        String email = name.toLowerCase() + System.nanoTime() + "@mail.example";
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").getResult().getUser();
        // The display name is set so the Firebase user carries the same name the server is given.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        new AnimeRequests.UserService(RuntimeEnvironment.getApplication()).registerUser(user.getUid(), name, email, "default");
        // Registration goes through the app's asynchronous request path, so the wait returns only
        // once the server has the record.
        StubApi.await(() -> server.store().copy("users", "uid", user.getUid()) != null);
        return user.getUid();
    }

    /** The user's list (favorites, ecm, completed, ...) as the server holds it: empty where it has none. */
    public static JsonArray list(ApiServer server, String uid, String list) {
        // An unknown uid gives null here, as signUp's wait relies on, and has() would then throw;
        // call this only for registered users.
        JsonObject user = server.store().copy("users", "uid", uid);
        return user.has(list) ? user.getAsJsonArray(list) : new JsonArray();
    }
}

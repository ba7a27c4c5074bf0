package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Test set-up: a user the server knows, for an account made in the sign-in stand-in. */
public final class Users {
    private Users() {
    }

    public static void register(ApiServer server, String uid) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.add("ecm", new JsonArray());
        synchronized (server.store()) {
            server.store().array("users").add(user);
        }
    }
}

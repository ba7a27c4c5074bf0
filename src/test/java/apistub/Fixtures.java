package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Test set-up the app cannot do itself: a user the server knows, a hosting page taken down. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Registers a uid made in the sign-in stand-in with the server. */
    public static void registerUser(ApiServer server, String uid) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.add("ecm", new JsonArray());
        synchronized (server.store()) {
            server.store().array("users").add(user);
        }
    }

    /** The host takes a hosting page down: it answers 404 from now on. */
    public static void removeHostPage(ApiServer server, String page) {
        synchronized (server.store()) {
            for (JsonObject anime : server.store().objects("anime"))
                anime.getAsJsonArray("episodes").forEach(e -> e.getAsJsonObject().getAsJsonArray("wlinks").forEach(w -> {
                    if (w.getAsJsonObject().get("link").getAsString().equals(page))
                        w.getAsJsonObject().addProperty("removed", true);
                }));
        }
    }
}

/*
 * Marks each episode link whose address equals page as removed, walking every anime object in the
 * stub store, then its episodes, then their wlinks arrays, while holding the store's lock.
 */
package apistub;

import com.google.gson.JsonObject;

/** Test set-up the app cannot do itself: a hosting page taken down. */
public final class Fixtures {
    private Fixtures() {
    }

    /** The host takes a hosting page down: it answers 404 from now on. */
    public static void removeHostPage(ApiServer server, String page) {
        synchronized (server.store()) {
            for (JsonObject anime : server.store().objects("anime"))
                anime.getAsJsonArray("episodes").forEach(e -> e.getAsJsonObject().getAsJsonArray("wlinks").forEach(w -> {
                    // The match uses exact string equality, and a page that matches no link
                    // changes nothing.
                    if (w.getAsJsonObject().get("link").getAsString().equals(page))
                        w.getAsJsonObject().addProperty("removed", true);
                }));
        }
    }
}

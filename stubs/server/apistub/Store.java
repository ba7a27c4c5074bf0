// Stand-in for the app's JSON API, used by tests and the start: the store every answer is computed from.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The server's data: one JSON object whose keys ("anime", "news", "genres", "studios", "users",
 * "comments", "replies", "reports", "orders", "versions") each hold an array. The server changes it
 * while holding this object's lock; tests read copies through the public methods.
 */
public final class Store {
    private final JsonObject root;

    private Store(JsonObject root) {
        this.root = root;
    }

    /** Reads a seed from the class path, e.g. "/api-seed.json". */
    static Store load(String resource) {
        InputStream stream = Store.class.getResourceAsStream(resource);
        if (stream == null)
            throw new IllegalStateException("seed not on the class path: " + resource);
        try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new Store(new Gson().fromJson(in, JsonObject.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The live array under key, added empty when the seed has none. */
    JsonArray array(String key) {
        if (!root.has(key))
            root.add(key, new JsonArray());
        return root.getAsJsonArray(key);
    }

    /** The live objects of the array under key, in stored order, in a new list. */
    List<JsonObject> objects(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array(key))
            out.add(e.getAsJsonObject());
        return out;
    }

    /** The live first object of key whose field equals value as text, or null. */
    JsonObject find(String key, String field, String value) {
        for (JsonObject o : objects(key)) {
            JsonElement v = o.get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value))
                return o;
        }
        return null;
    }

    /** Changes the data under the store's lock, e.g. to add a user a test signed up. */
    public synchronized void change(Consumer<JsonObject> change) {
        change.accept(root);
    }

    /** A copy of the array under key, e.g. copy("news"). */
    public synchronized JsonArray copy(String key) {
        return array(key).deepCopy();
    }

    /** A copy of the first object of key whose field equals value, or null, e.g. copy("users", "uid", "u-sara"). */
    public synchronized JsonObject copy(String key, String field, String value) {
        JsonObject o = find(key, field, value);
        return o == null ? null : o.deepCopy();
    }

    /** Adds a copy of record at the end of the array under key, e.g. add("versions", newer). */
    public synchronized void add(String key, JsonObject record) {
        array(key).add(record.deepCopy());
    }
}

// Stand-in for the app's JSON API, used by tests and the start: a local HTTP server answering from the Store.
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers the app's API on 127.0.0.1 from a Store seeded by /api-seed.json. Refusals are HTTP 200
 * {"error":true,"message":...}; unknown paths are HTTP 404. Store paths starting with "/" (posters,
 * news images) are answered as URLs on this server, which serves every /images/ path as a PNG of one
 * colour. Each endpoint is one route: a method, a path pattern over the raw path (its groups are
 * decoded) and a handler that runs under the store's lock.
 */
public final class ApiServer {
    private static final int PAGE = 20;
    private static final int NEWS_PAGE = 10;
    private static final int MEDIA_BYTES = 192 * 1024;
    private static final String AIRING = "مستمر";
    private static final String LISTS = "(currently-watching|on-hold|completed)";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final Store store;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    /** The user named by the call's uid header (sent while signed in), or null. */
    private JsonObject viewer;

    private interface Handler {
        JsonObject answer(Request r);
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    /** A refusal: answered as HTTP 200 {"error":true,"message":...}. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /**
     * One call: the decoded path groups, the decoded query and form or JSON body fields (body wins)
     * and the caller's uid header (null when signed out).
     */
    private record Request(Matcher path, Map<String, String> params, String caller) {
        String arg(int group) {
            String raw = path.group(group);
            return raw == null ? null : decode(raw);
        }

        int num(String name, int fallback) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? fallback : toInt(v, name);
        }
    }

    private ApiServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::api);
        http.createContext("/images/", this::image);

        on("GET", "/v3/(anime|movies)-list/(\\d+)", r -> data(page(catalogue(r.arg(1)), r.arg(2))));
        on("GET", "/v3/(anime|movies)-list/filter/([^/]+)(?:/([^/]+))?/(\\d+)", this::filter);
        on("GET", "/v3/(anime|movies)-list/search/([^/]+)", this::search);
        on("GET", "/v3/most-watched", this::mostWatched);
        on("GET", "/v3/recommendation", this::recommendation);
        on("GET", "/v3/airing-animes", this::airing);
        on("GET", "/v3/schedule", this::schedule);
        on("GET", "/v3/genres", r -> names("genres", "name_ar"));
        on("GET", "/v3/studios", r -> names("studios", "name"));
        on("GET", "/v3/similar", this::similar);
        on("GET", "/v3/anime/([^/]+)/related", this::related);
        on("GET", "/v3/anime/([^/]+)/info", r -> obj("data", render(anime(r.arg(1)))));
        on("GET", "/v3/animes", this::byKeys);
        on("GET", "/v3/episodes/newest-episodes/(\\d+)", this::newestEpisodes);
        on("GET", "/v3/news/request", this::news);
        on("POST", "/v3/news/update-hits", this::newsHit);
        on("POST", "/v3/myanimelist/" + LISTS + "/insert", r -> insert(userList(r), r));
        on("GET", "/v3/myanimelist/" + LISTS + "/request", r -> listPage(userList(r), r));
        on("POST", "/v3/myanimelist/" + LISTS + "/delete", r -> remove(userList(r), r));
        on("GET", "/v3/app/version", this::version);
        // users, profiles, favourites, episode marks and profile images
        on("POST", "/v3/users/register-new-user", this::registerUser);
        on("POST", "/v3/users/update-user-info", r -> updateUser(r, "username"));
        on("POST", "/v3/users/update-token-id", r -> updateUser(r, "token_id"));
        on("GET", "/v3/profile/u/([^/]+)", this::profile);
        on("GET", "/v3/favorite/request", r -> listPage(list(user(r), "favorites"), r));
        on("POST", "/v3/favorite/insert", r -> insert(list(user(r), "favorites"), r));
        on("POST", "/v3/favorite/delete", r -> remove(list(user(r), "favorites"), r));
        on("GET", "/v3/users/episodes-completed-marks-status/request", r -> obj("ECM", list(user(r), "ecm")));
        on("POST", "/v3/users/episodes-completed-marks-status/format", this::formatMarks);
        on("POST", "/v3/users/episodes-completed-marks-status/(insert|remove)", this::updateMark);
        on("POST", "/v3/users/upload-(profile-icon|header-image)", this::upload);
        http.createContext("/uploads/", this::uploaded);
        // the update's package
        http.createContext("/apk/", this::apk);
        // comments and replies: the operation is the "action" field
        on("GET", "/v4/comments", r -> obj("data", posts(r, "comments")));
        on("POST", "/v4/comments", r -> postAction(r, "comments"));
        on("PUT", "/v4/comments", r -> edit(r, "comments"));
        on("DELETE", "/v4/comments", r -> delete(r, "comments"));
        on("GET", "/v4/comments/replies", r -> obj("data", obj("replies", posts(r, "replies"))));
        on("POST", "/v4/comments/replies", r -> postAction(r, "replies"));
        on("PUT", "/v4/comments/replies", r -> edit(r, "replies"));
        on("DELETE", "/v4/comments/replies", r -> delete(r, "replies"));
        // catalogue: orders
        on("POST", "/v4/order-anime", this::orderAnime);
        // episodes, servers, reports, marks, media and hosting pages (a slow video must not hold up the API)
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-stub");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/media/", this::media);
        http.createContext("/host/", this::host);
        on("GET", "/v4/episodes/([^/]+)", this::episodes);
        on("GET", "/v4/episodes/([^/]+)/play/([^/]+)", this::play);
        on("GET", "/v4/episodes/([^/]+)/play-group", this::playGroup);
        on("POST", "/v3/episodes/report-episode", this::reportEpisode);
    }

    /** Loads the seed, starts the server on a free port and returns it. */
    public static ApiServer start() {
        try {
            ApiServer server = new ApiServer(Store.load("/api-seed.json"));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** E.g. "http://127.0.0.1:41234", no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    /** Stops at once; the server's dispatcher thread ends with it. */
    public void stop() {
        http.stop(0);
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    // ---- transport

    private void api(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        int status = 200;
        JsonObject answer = null;
        try {
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(x.getRequestMethod()) && m.matches()) {
                    Request r = new Request(m, params(x), x.getRequestHeaders().getFirst("uid"));
                    synchronized (store) {
                        viewer = store.find("users", "uid", String.valueOf(x.getRequestHeaders().getFirst("uid")));
                        answer = route.handler.answer(r);
                    }
                    break;
                }
            }
            if (answer == null) {
                status = 404;
                answer = error("not found");
            }
        } catch (Refusal e) {
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(e.toString());
        }
        send(x, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath();
        int w = 60, h = 90;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(x, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(x.getRequestURI().getRawQuery(), params);
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        else if (type != null && type.startsWith("multipart/form-data"))
            multipart(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), type, params);
        else if (type != null && type.startsWith("application/json")) {
            JsonObject body = GSON.fromJson(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            if (body != null)
                body.entrySet().forEach(e -> params.put(e.getKey(), e.getValue().getAsString()));
        }
        return params;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                into.put(decode(pair), "");
            else
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    /**
     * The fields of a multipart body read as ISO-8859-1 (one char a byte): text fields are decoded
     * as UTF-8, a file field stays one char a byte, so its bytes come back unchanged.
     */
    private static void multipart(String body, String type, Map<String, String> into) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find())
            throw new Refusal("missing boundary");
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end)
                continue;
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            boolean file = part.substring(0, end).contains("filename=");
            into.put(name.group(1), file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refusal("bad encoding: " + s);
        }
    }

    private static int toInt(String s, String what) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Refusal("bad " + what + ": " + s);
        }
    }

    // ---- catalogue

    private JsonObject filter(Request r) {
        List<JsonObject> items = catalogue(r.arg(1));
        String kind = r.arg(2), value = r.arg(3);
        if (kind.equals("highest-rated")) {
            items.sort(Comparator.comparingDouble(ApiServer::rate).reversed());
        } else if (value == null) {
            throw new Refusal("missing value for filter " + kind);
        } else if (kind.equals("genres")) {
            List<String> wanted = Arrays.stream(value.split("_")).filter(g -> !g.isBlank()).map(ApiServer::squeeze).toList();
            items.removeIf(a -> !texts(a, "genres").stream().map(ApiServer::squeeze).toList().containsAll(wanted));
        } else if (kind.equals("years")) {
            String[] range = value.split("-");
            int from = toInt(range[0], "years"), to = toInt(range[range.length - 1], "years");
            items.removeIf(a -> {
                int year = toInt(text(a, "released_at"), "released_at");
                return year < from || year > to;
            });
        } else if (kind.equals("studios")) {
            List<String> wanted = Arrays.stream(value.split("_")).map(s -> s.trim().toLowerCase(Locale.ROOT)).toList();
            items.removeIf(a -> texts(a, "studios").stream().noneMatch(s -> wanted.contains(s.trim().toLowerCase(Locale.ROOT))));
        } else {
            throw new Refusal("unknown filter: " + kind);
        }
        return data(page(items, r.arg(4)));
    }

    private JsonObject search(Request r) {
        String q = r.arg(2).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> items = catalogue(r.arg(1));
        items.removeIf(a -> !text(a, "name").toLowerCase(Locale.ROOT).contains(q));
        return data(items);
    }

    private JsonObject mostWatched(Request r) {
        List<JsonObject> items = store.objects("anime");
        items.sort(Comparator.comparingInt((JsonObject a) -> intOf(a, "views")).reversed());
        return data(slice(items, 0, PAGE));
    }

    private JsonObject recommendation(Request r) {
        List<JsonObject> items = store.objects("anime");
        items.removeIf(a -> !a.has("recommended") || !a.get("recommended").getAsBoolean());
        return data(items);
    }

    private JsonObject airing(Request r) {
        int after = r.num("id", 0), last = 0;
        JsonArray titles = new JsonArray();
        for (JsonObject a : store.objects("anime")) {
            if (!text(a, "state").equals(AIRING))
                continue;
            int id = a.get("id").getAsInt();
            last = Math.max(last, id);
            if (id > after)
                titles.add(obj("fcm_topic", text(a, "name").replaceAll("[^A-Za-z0-9\\-_.~%]", "_")));
        }
        return obj("last_id", obj("id", last), "titles", titles);
    }

    private JsonObject schedule(Request r) {
        List<JsonObject> items = store.objects("anime");
        items.removeIf(a -> !a.has("airing_day"));
        items.sort(Comparator.comparingInt(a -> a.get("airing_day").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject a : items) {
            JsonObject o = render(a);
            o.add("airing_day", a.get("airing_day"));
            out.add(o);
        }
        return obj("data", out);
    }

    private JsonObject names(String key, String field) {
        JsonArray out = new JsonArray();
        for (JsonElement name : store.array(key))
            out.add(obj(field, name));
        return obj("data", out);
    }

    private JsonObject similar(Request r) {
        int mal = r.num("mal_id", 0);
        List<JsonObject> items = store.objects("anime");
        JsonObject base = items.stream().filter(a -> malId(a) == mal).findFirst().orElse(null);
        if (base == null)
            return data(List.of());
        List<String> genres = texts(base, "genres");
        items.removeIf(a -> a == base || texts(a, "genres").stream().noneMatch(genres::contains));
        return data(items);
    }

    private JsonObject related(Request r) {
        JsonObject base = anime(r.arg(1));
        String franchise = text(base, "franchise");
        List<JsonObject> items = store.objects("anime");
        items.removeIf(a -> a == base || franchise.isEmpty() || !text(a, "franchise").equals(franchise));
        return data(items);
    }

    private JsonObject byKeys(Request r) {
        String keys = r.params().get("keys");
        if (keys == null)
            throw new Refusal("missing keys");
        List<JsonObject> items = new ArrayList<>();
        for (String key : keys.split(",")) {
            JsonObject a = store.find("anime", "slug", key.trim());
            if (a != null)
                items.add(a);
        }
        return data(items);
    }

    private JsonObject newestEpisodes(Request r) {
        List<JsonObject[]> episodes = new ArrayList<>();
        for (JsonObject a : store.objects("anime"))
            for (JsonElement e : a.getAsJsonArray("episodes"))
                episodes.add(new JsonObject[]{a, e.getAsJsonObject()});
        episodes.sort(Comparator.comparing((JsonObject[] p) -> text(p[1], "added")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject[] p : slice(episodes, toInt(r.arg(1), "offset"), PAGE)) {
            JsonObject a = p[0], e = p[1];
            JsonObject content = obj("name", text(a, "name"), "poster", url(text(a, "poster")), "slug", text(a, "slug"));
            out.add(obj("number", text(e, "number"), "filler", intOf(e, "filler"), "last", intOf(e, "last"), "content", content));
        }
        return obj("data", out);
    }

    // ---- news

    private JsonObject news(Request r) {
        List<JsonObject> items = store.objects("news");
        items.sort(Comparator.comparing((JsonObject n) -> text(n, "publish_date")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject n : slice(items, r.num("limit", 0), NEWS_PAGE))
            out.add(obj("id", text(n, "id"), "publish_date", text(n, "publish_date"), "htmlContentBody", text(n, "htmlContentBody"),
                    "imageUrl", url(text(n, "imageUrl")), "title", text(n, "title")));
        return obj("news", out);
    }

    private JsonObject newsHit(Request r) {
        JsonObject n = store.find("news", "id", String.valueOf(r.num("id", -1)));
        if (n == null)
            throw new Refusal("unknown news id");
        n.addProperty("hits", intOf(n, "hits") + 1);
        return obj("success", true);
    }

    // ---- a user's lists (currently-watching, on-hold, completed, favorites)

    private JsonObject insert(JsonArray list, Request r) {
        String slug = anime(slugParam(r)).get("slug").getAsString();
        if (list.contains(new JsonPrimitive(slug)))
            return obj("success", false, "message", "already in the list");
        list.add(slug);
        return obj("success", true, "message", "added to the list");
    }

    private JsonObject listPage(JsonArray list, Request r) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement slug : list) {
            JsonObject a = store.find("anime", "slug", slug.getAsString());
            if (a != null)
                items.add(a);
        }
        JsonObject out = data(slice(items, r.num("start_from", 0), PAGE));
        out.add("info", obj("list_count", items.size()));
        return out;
    }

    private JsonObject remove(JsonArray list, Request r) {
        if (!list.remove(new JsonPrimitive(slugParam(r))))
            return obj("success", false, "message", "not in the list");
        return obj("success", true, "message", "removed from the list");
    }

    /** The list named by path group 1 of the user named by the uid field. */
    private JsonArray userList(Request r) {
        return list(user(r), r.arg(1));
    }

    /** The user named by the uid field. The app sends "null" for a signed-out user. */
    private JsonObject user(Request r) {
        String uid = r.params().get("uid");
        if (uid == null || uid.isEmpty() || uid.equals("null"))
            throw new Refusal("missing uid");
        JsonObject user = store.find("users", "uid", uid);
        if (user == null)
            throw new Refusal("unknown user: " + uid);
        return user;
    }

    /** The user's array under key, added empty when missing. */
    private static JsonArray list(JsonObject user, String key) {
        if (!user.has(key))
            user.add(key, new JsonArray());
        return user.getAsJsonArray(key);
    }

    private static String slugParam(Request r) {
        String slug = r.params().getOrDefault("primary_key", r.params().get("slug"));
        if (slug == null || slug.isEmpty())
            throw new Refusal("missing primary_key");
        return slug;
    }

    // ---- anime objects

    private JsonObject anime(String slug) {
        JsonObject a = store.find("anime", "slug", slug);
        if (a == null)
            throw new Refusal("unknown anime: " + slug);
        return a;
    }

    /** The anime of one list: "anime" = every type but Movie, "movies" = Movie. */
    private List<JsonObject> catalogue(String list) {
        boolean movies = list.equals("movies");
        List<JsonObject> items = store.objects("anime");
        items.removeIf(a -> text(a, "type").equals("Movie") != movies);
        return items;
    }

    /** The AnimeObject the app parses, built from a stored anime. */
    private JsonObject render(JsonObject a) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"slug", "name", "rate", "story", "state", "type", "released_at", "age", "mal"})
            o.add(key, a.get(key));
        JsonArray posters = new JsonArray();
        posters.add(url(text(a, "poster")));
        o.add("posters", posters);
        o.add("studios", named(a, "studios"));
        o.add("genres", named(a, "genres"));
        if (viewer != null)
            o.add("user", obj("is_favorite", texts(viewer, "favorites").contains(text(a, "slug"))));
        return o;
    }

    /** The newest of the stored versions, for the app's update check. */
    private JsonObject version(Request r) {
        JsonObject newest = null;
        for (JsonObject v : store.objects("versions"))
            if (newest == null || v.get("version_code").getAsInt() > newest.get("version_code").getAsInt())
                newest = v;
        if (newest == null)
            throw new Refusal("no version");
        JsonObject data = newest.deepCopy();
        if (data.has("apk_url"))
            data.addProperty("apk_url", url(text(data, "apk_url")));
        return obj("data", data);
    }

    /** The package of the stored version whose apk_url is this path: a zip holding that version's record. */
    private void apk(HttpExchange x) throws IOException {
        JsonObject version;
        synchronized (store) {
            version = store.find("versions", "apk_url", x.getRequestURI().getPath());
        }
        if (version == null) {
            send(x, 404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The body is a zip holding only version.json, sent with the Android package type; an
        // installable Android package also holds a manifest and compiled code, so an installer
        // given this stub's package will not install it.
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("version.json"));
            zip.write(GSON.toJson(version).getBytes(StandardCharsets.UTF_8));
        }
        send(x, 200, "application/vnd.android.package-archive", apk.toByteArray());
    }

    private JsonObject data(List<JsonObject> anime) {
        JsonArray out = new JsonArray();
        for (JsonObject a : anime)
            out.add(render(a));
        return obj("data", out);
    }

    private static JsonArray named(JsonObject a, String key) {
        JsonArray out = new JsonArray();
        for (String name : texts(a, key))
            out.add(obj("name", name));
        return out;
    }

    private static float rate(JsonObject a) {
        return Float.parseFloat(text(a, "rate"));
    }

    /** The MAL id: the second-to-last path segment of the mal URL, or -1. */
    private static int malId(JsonObject a) {
        String[] segments = text(a, "mal").split("/");
        try {
            return Integer.parseInt(segments[segments.length - 2]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- comments and replies ("comments" and "replies" are the store keys; votes are uid arrays)

    /**
     * A page of the comments of an anime (of one episode when episode_number is given, else the
     * anime's own) in the asked order, or of the replies of a comment, newest first.
     */
    private JsonArray posts(Request r, String kind) {
        action(r, "get");
        String uid = r.params().get("uid");
        List<JsonObject> items = store.objects(kind);
        Comparator<JsonObject> newest = Comparator.comparingInt((JsonObject p) -> intOf(p, idKey(kind))).reversed();
        if (kind.equals("replies")) {
            int comment = intOf(post(r, "comments"), "comment_id");
            items.removeIf(p -> intOf(p, "comment_id") != comment);
            items.sort(newest);
        } else {
            String key = required(r, "primary_key"), episode = r.params().getOrDefault("episode_number", "");
            items.removeIf(p -> !text(p, "primary_key").equals(key) || !text(p, "episode_number").equals(episode));
            String order = r.params().getOrDefault("order", "desc");
            switch (order) {
                case "desc" -> items.sort(newest);
                case "asc" -> items.sort(newest.reversed());
                case "top" -> items.sort(Comparator.comparingInt((JsonObject p) -> votes(p, "likes").size()).reversed().thenComparing(newest));
                default -> throw new Refusal("unknown order: " + order);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject p : slice(items, r.num("start_from", 0), PAGE))
            out.add(renderPost(p, kind, uid));
        return out;
    }

    /** insert, likes, dislikes and report. */
    private JsonObject postAction(Request r, String kind) {
        String action = r.params().getOrDefault("action", "");
        switch (action) {
            case "insert":
                return insert(r, kind);
            case "likes":
                return vote(r, kind, "likes", "dislikes", "is_user_liked");
            case "dislikes":
                return vote(r, kind, "dislikes", "likes", "is_user_disliked");
            case "report":
                JsonObject p = post(r, kind);
                store.array("reports").add(obj(idKey(kind), intOf(p, idKey(kind)), "reported_by", r.params().get("reported_by")));
                return obj("message", "تم إرسال البلاغ");
            default:
                throw new Refusal("unknown action: " + action);
        }
    }

    private JsonObject insert(Request r, String kind) {
        String uid = signedIn(r.params().get("uid"));
        String body = r.params().getOrDefault("body", "").trim();
        if (body.isEmpty())
            throw new Refusal("التعليق فارغ");
        String id = idKey(kind);
        int next = 1;
        for (JsonObject p : store.objects(kind))
            next = Math.max(next, intOf(p, id) + 1);
        JsonObject p = obj(id, next, "uid", uid, "body", body, "date", required(r, "date"), "spoil", Boolean.parseBoolean(r.params().get("spoil")));
        if (kind.equals("replies")) {
            p.addProperty("comment_id", intOf(post(r, "comments"), "comment_id"));
            p.addProperty("uid_reply_to", r.params().get("uid_reply_to"));
            store.array(kind).add(p);
            return obj("comment_reply", obj("reply_id", next, "verified", renderUser(uid).get("verified"), "message", "تم نشر الرد"));
        }
        p.addProperty("primary_key", anime(required(r, "primary_key")).get("slug").getAsString());
        if (r.params().containsKey("episode_number"))
            p.addProperty("episode_number", r.params().get("episode_number"));
        store.array(kind).add(p);
        return obj("comment", renderPost(p, kind, uid), "message", "تم نشر التعليق");
    }

    /** Sets or clears the user's vote (one per user); a vote takes away the user's opposite one. */
    private JsonObject vote(Request r, String kind, String votes, String opposite, String flag) {
        JsonObject p = post(r, kind);
        JsonPrimitive uid = new JsonPrimitive(signedIn(r.params().get("uid")));
        votes(p, votes).remove(uid);
        if (Boolean.parseBoolean(r.params().get(flag))) {
            votes(p, votes).add(uid);
            votes(p, opposite).remove(uid);
        }
        return obj("message", "تم");
    }

    /** update_comment or update_reply, by its author only. */
    private JsonObject edit(Request r, String kind) {
        action(r, kind.equals("comments") ? "update_comment" : "update_reply");
        JsonObject p = own(r, kind);
        String body = r.params().getOrDefault("body", "").trim();
        if (body.isEmpty())
            throw new Refusal("التعليق فارغ");
        p.addProperty("body", body);
        p.addProperty("spoil", Boolean.parseBoolean(r.params().get("spoil")));
        p.addProperty("updated_at", r.params().get("updated_at"));
        return obj("message", "تم تعديل التعليق");
    }

    /** delete_comment (with its replies) or delete_reply, by its author only. */
    private JsonObject delete(Request r, String kind) {
        action(r, kind.equals("comments") ? "delete_comment" : "delete_reply");
        JsonObject p = own(r, kind);
        store.array(kind).remove(p);
        if (kind.equals("comments"))
            store.array("replies").asList().removeIf(e -> intOf(e.getAsJsonObject(), "comment_id") == intOf(p, "comment_id"));
        return obj("message", "تم حذف التعليق");
    }

    /** A stored comment or reply as the app reads it, with the votes of uid (may be null). */
    private JsonObject renderPost(JsonObject p, String kind, String uid) {
        JsonObject o = obj("user", renderUser(text(p, "uid")), idKey(kind), intOf(p, idKey(kind)), "body", text(p, "body"),
                "date", text(p, "date"), "spoil", p.has("spoil") && p.get("spoil").getAsBoolean(),
                "active", !p.has("active") || p.get("active").getAsBoolean(),
                "likes", votes(p, "likes").size(), "dislikes", votes(p, "dislikes").size(),
                "user_liked", uid != null && votes(p, "likes").contains(new JsonPrimitive(uid)),
                "user_disliked", uid != null && votes(p, "dislikes").contains(new JsonPrimitive(uid)));
        if (kind.equals("comments")) {
            o.addProperty("replies_count", store.objects("replies").stream().filter(q -> intOf(q, "comment_id") == intOf(p, "comment_id")).count());
        } else {
            // The name answered, none when answering the comment itself. Gson here drops null
            // members, and the app reads a JSON null with optString as the text "null" anyway.
            JsonObject comment = store.find("comments", "comment_id", text(p, "comment_id"));
            String to = text(p, "uid_reply_to");
            o.addProperty("mentioned", to.isEmpty() || comment == null || to.equals(text(comment, "uid")) ? "null" : text(renderUser(to), "username"));
        }
        return o;
    }

    /** The user's name, icon and mark; a uid the store does not know yet goes by the uid itself. */
    private JsonObject renderUser(String uid) {
        JsonObject user = store.find("users", "uid", uid);
        if (user == null)
            return obj("uid", uid, "username", uid, "profile_icon", "default", "verified", false);
        return obj("uid", uid, "username", text(user, "username"), "profile_icon", url(text(user, "icon")), "verified", user.get("verified").getAsBoolean());
    }

    /** The comment or reply named by its id field. */
    private JsonObject post(Request r, String kind) {
        JsonObject p = store.find(kind, idKey(kind), String.valueOf(r.num(idKey(kind), -1)));
        if (p == null)
            throw new Refusal("التعليق غير موجود");
        return p;
    }

    /** The comment or reply named by its id field, when the caller (uid header) wrote it. */
    private JsonObject own(Request r, String kind) {
        JsonObject p = post(r, kind);
        if (!text(p, "uid").equals(signedIn(r.caller())))
            throw new Refusal("لا يمكنك تغيير تعليق غيرك");
        return p;
    }

    /** The uid of a signed-in user: the app sends the text "null" for none. */
    private static String signedIn(String uid) {
        if (uid == null || uid.isEmpty() || uid.equals("null"))
            throw new Refusal("يجب تسجيل الدخول أولا");
        return uid;
    }

    private static JsonArray votes(JsonObject p, String key) {
        if (!p.has(key))
            p.add(key, new JsonArray());
        return p.getAsJsonArray(key);
    }

    private static String idKey(String kind) {
        return kind.equals("comments") ? "comment_id" : "reply_id";
    }

    private static void action(Request r, String expected) {
        if (!expected.equals(r.params().get("action")))
            throw new Refusal("unknown action: " + r.params().get("action"));
    }

    private static String required(Request r, String name) {
        String v = r.params().get(name);
        if (v == null || v.isEmpty())
            throw new Refusal("missing " + name);
        return v;
    }

    /** Records a MyAnimeList link once; the uid header, if any, names who asked. */
    private JsonObject orderAnime(Request r) {
        String link = r.params().get("mal_url");
        if (link == null || link.isBlank())
            throw new Refusal("missing mal_url");
        if (store.find("orders", "mal_url", link) != null)
            return obj("success", false, "message", "already ordered");
        store.array("orders").add(obj("mal_url", link, "uid", viewer == null ? null : text(viewer, "uid")));
        return obj("success", true, "message", "order received");
    }

    // ---- episodes, servers, reports and marks

    private JsonObject episodes(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : anime(r.arg(1)).getAsJsonArray("episodes")) {
            JsonObject o = e.getAsJsonObject();
            out.add(obj("number", text(o, "number"), "last", intOf(o, "last"), "filler", intOf(o, "filler")));
        }
        return obj("data", out);
    }

    private JsonObject play(Request r) {
        return obj("data", servers(episode(anime(r.arg(1)), r.arg(2))));
    }

    /** The episodes numbered start to end (by their first number), each with its servers. */
    private JsonObject playGroup(Request r) {
        int start = r.num("start", -1), end = r.num("end", -1);
        if (start < 0 || end < start)
            throw new Refusal("bad range: " + start + "-" + end);
        JsonArray out = new JsonArray();
        for (JsonElement e : anime(r.arg(1)).getAsJsonArray("episodes")) {
            JsonObject o = e.getAsJsonObject();
            Matcher first = Pattern.compile("\\d+").matcher(text(o, "number"));
            int number = first.find() ? toInt(first.group(), "number") : -1;
            if (number < start || number > end)
                continue;
            JsonObject episode = servers(o);
            episode.addProperty("number", text(o, "number"));
            episode.addProperty("last", intOf(o, "last"));
            episode.addProperty("filler", intOf(o, "filler"));
            out.add(episode);
        }
        return obj("data", out);
    }

    /** The servers of one episode: its direct files and hosting pages, their links made absolute. */
    private JsonObject servers(JsonObject e) {
        JsonArray files = e.getAsJsonArray("video_files").deepCopy();
        for (JsonElement f : files) {
            JsonElement dlinks = f.getAsJsonObject().get("dlinks");
            for (JsonElement d : dlinks.isJsonArray() ? dlinks.getAsJsonArray() : List.of(dlinks))
                d.getAsJsonObject().addProperty("link", url(text(d.getAsJsonObject(), "link")));
        }
        JsonArray wlinks = e.getAsJsonArray("wlinks").deepCopy();
        for (JsonElement w : wlinks)
            w.getAsJsonObject().addProperty("link", url(text(w.getAsJsonObject(), "link")));
        return obj("video_files", files, "wlinks", wlinks);
    }

    private JsonObject reportEpisode(Request r) {
        String slug = slugParam(r), number = r.params().getOrDefault("episode", "");
        episode(anime(slug), number);
        int type = r.num("type", 0);
        String message = r.params().getOrDefault("message", "").trim();
        if (type < 1 || type > 3 || message.isEmpty())
            throw new Refusal("bad report");
        store.array("episode_reports").add(obj("primary_key", slug, "episode", number, "type", type, "message", message,
                "reported_by", r.params().get("reported_by")));
        return obj("success", true, "message", "report received");
    }

    private static JsonObject episode(JsonObject anime, String number) {
        for (JsonElement e : anime.getAsJsonArray("episodes"))
            if (text(e.getAsJsonObject(), "number").equals(number))
                return e.getAsJsonObject();
        throw new Refusal("unknown episode: " + number);
    }

    // ---- media files and hosting pages

    /**
     * A hosting page named by an episode's wlinks: HTML whose video names /media/<name>.mp4 with the
     * page's new generation as token. Each visit starts a new generation, so links read from an
     * earlier visit expire.
     */
    private void host(HttpExchange x) throws IOException {
        String page = x.getRequestURI().getPath();
        String html;
        synchronized (store) {
            JsonObject wlink = wlink(page);
            if (wlink == null || wlink.has("removed")) {
                send(x, 404, "text/html", new byte[0]);
                return;
            }
            JsonObject visits = hostVisits(page);
            visits.addProperty("generation", intOf(visits, "generation") + 1);
            String quality = text(wlink, "quality");
            html = "<html><body><video controls><source src=\"/media/" + page.substring("/host/".length()) + ".mp4?token="
                    + intOf(visits, "generation") + "\" type=\"video/mp4\"" + (quality.isEmpty() ? "" : " label=\"" + quality + "\"")
                    + "></video></body></html>";
        }
        send(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A video file: a direct link of an episode, or the link its hosting page names with that
     * page's current token (HTTP 404 for an expired token or a removed page). The bytes are made from the name; a
     * Range header is answered with that part.
     */
    private void media(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
        boolean known;
        int kbps = 0;
        synchronized (store) {
            if (query != null && query.startsWith("token=")) {
                String page = "/host/" + path.substring("/media/".length()).replaceFirst("\\.mp4$", "");
                JsonObject wlink = wlink(page);
                known = wlink != null && !wlink.has("removed") && query.equals("token=" + intOf(hostVisits(page), "generation"));
            } else {
                JsonObject dlink = directLink(path);
                known = dlink != null;
                kbps = known ? intOf(dlink, "kbps") : 0;
            }
        }
        if (!known) {
            send(x, 404, "text/plain", new byte[0]);
            return;
        }
        // The bytes are seeded from the path, so a name always gives the same 192 KiB, but they
        // are random rather than an MP4 container, so a player can fetch them, including by range,
        // yet finds no video to decode.
        byte[] bytes = new byte[MEDIA_BYTES];
        new java.util.Random(path.hashCode()).nextBytes(bytes);
        int from = 0, to = bytes.length - 1, status = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(x, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (kbps <= 0) {
            send(x, status, "video/mp4", Arrays.copyOfRange(bytes, from, to + 1));
            return;
        }
        // A link with "kbps" is sent at that rate, a tenth of a second's worth at a time.
        x.getResponseHeaders().set("Content-Type", "video/mp4");
        x.sendResponseHeaders(status, to + 1 - from);
        try (OutputStream out = x.getResponseBody()) {
            for (int at = from, step = kbps * 1024 / 10; at <= to; at += step) {
                out.write(bytes, at, Math.min(step, to + 1 - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client hung up (a paused download)
        }
    }

    /** The stored wlink whose link is this page, or null. */
    private JsonObject wlink(String page) {
        for (JsonObject a : store.objects("anime"))
            for (JsonElement e : a.getAsJsonArray("episodes"))
                for (JsonElement w : e.getAsJsonObject().getAsJsonArray("wlinks"))
                    if (text(w.getAsJsonObject(), "link").equals(page))
                        return w.getAsJsonObject();
        return null;
    }

    /** The stored dlink whose link is this path, or null. */
    private JsonObject directLink(String path) {
        for (JsonObject a : store.objects("anime"))
            for (JsonElement e : a.getAsJsonArray("episodes"))
                for (JsonElement f : e.getAsJsonObject().getAsJsonArray("video_files")) {
                    JsonElement dlinks = f.getAsJsonObject().get("dlinks");
                    for (JsonElement d : dlinks.isJsonArray() ? dlinks.getAsJsonArray() : List.of(dlinks))
                        if (text(d.getAsJsonObject(), "link").equals(path))
                            return d.getAsJsonObject();
                }
        return null;
    }

    /** The visit count of one hosting page, kept in the store under "host_pages". */
    private JsonObject hostVisits(String page) {
        JsonObject visits = store.find("host_pages", "page", page);
        if (visits == null)
            store.array("host_pages").add(visits = obj("page", page, "generation", 0));
        return visits;
    }

    // ---- helpers

    private String url(String path) {
        return path.startsWith("/") ? baseUrl() + path : path;
    }

    private static <T> List<T> page(List<T> items, String page) {
        return slice(items, (toInt(page, "page") - 1) * PAGE, PAGE);
    }

    private static <T> List<T> slice(List<T> items, int from, int count) {
        int start = Math.max(0, Math.min(from, items.size()));
        return items.subList(start, Math.min(items.size(), start + count));
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static List<String> texts(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key))
            for (JsonElement e : o.getAsJsonArray(key))
                out.add(e.getAsString());
        return out;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** Lower case without spaces: the app sends genre names with their spaces removed. */
    private static String squeeze(String s) {
        return s.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    private static JsonObject error(String message) {
        return obj("error", true, "message", message);
    }

    /** An object from key, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    // ---- users, profiles, episode marks and profile images

    /** Uploaded images by path, served under /uploads/. */
    private final Map<String, byte[]> uploads = new HashMap<>();

    private JsonObject registerUser(Request r) {
        String uid = r.params().get("uid");
        if (uid == null || uid.isEmpty() || uid.equals("null"))
            throw new Refusal("missing uid");
        if (store.find("users", "uid", uid) != null)
            throw new Refusal("already registered: " + uid);
        String icon = r.params().get("icon_url");
        store.array("users").add(obj("uid", uid, "username", r.params().getOrDefault("username", ""),
                "email", r.params().getOrDefault("email", ""), "icon", icon == null || icon.isEmpty() ? "default" : icon,
                "headerImage", null, "verified", false));
        return obj("success", true, "message", "registered");
    }

    /** Sets the user's field named like the form field. */
    private JsonObject updateUser(Request r, String field) {
        JsonObject user = user(r);
        String value = r.params().get(field);
        if (value == null || value.isBlank())
            throw new Refusal("missing " + field);
        user.addProperty(field, value);
        return obj("success", true, "message", "updated");
    }

    private JsonObject profile(Request r) {
        JsonObject user = store.find("users", "uid", r.arg(1));
        if (user == null)
            throw new Refusal("unknown user: " + r.arg(1));
        int watching = list(user, "currently-watching").size(), onHold = list(user, "on-hold").size();
        int completed = list(user, "completed").size();
        String icon = text(user, "icon"), header = text(user, "headerImage");
        JsonArray data = new JsonArray();
        data.add(obj("username", text(user, "username"), "icon", icon.isEmpty() ? "default" : url(icon),
                "headerImage", header.isEmpty() ? null : url(header), "currentlyWatchingListCount", watching,
                "onHoldListCount", onHold, "animeCompletedListCount", completed, "total", watching + onHold + completed,
                "verified_account", user.has("verified") && user.get("verified").getAsBoolean()));
        return obj("data", data);
    }

    /** Removes all the user's completed-episode marks. */
    private JsonObject formatMarks(Request r) {
        user(r).add("ecm", new JsonArray());
        return obj("success", true, "message", "marks removed");
    }

    private JsonObject updateMark(Request r) {
        JsonArray marks = list(user(r), "ecm");
        String number = r.params().get("episode");
        if (number == null || number.isEmpty())
            throw new Refusal("missing episode");
        JsonObject mark = obj("primary_key", anime(slugParam(r)).get("slug").getAsString(), "episode_number", number);
        if (r.arg(1).equals("remove"))
            marks.remove(mark);
        else if (!marks.contains(mark))
            marks.add(mark);
        return obj("success", true, "message", "saved");
    }

    /** Keeps the image of the "image" field, sets it as the user's icon or header and answers its URL. */
    private JsonObject upload(Request r) {
        JsonObject user = user(r);
        String image = r.params().get("image");
        if (image == null || image.isEmpty())
            throw new Refusal("missing image");
        String path = "/uploads/" + text(user, "uid") + "-" + r.arg(1) + "-" + (uploads.size() + 1);
        uploads.put(path, image.getBytes(StandardCharsets.ISO_8859_1));
        user.addProperty(r.arg(1).equals("profile-icon") ? "icon" : "headerImage", path);
        return obj("error", false, "message", "uploaded", "url", url(path));
    }

    private void uploaded(HttpExchange x) throws IOException {
        byte[] image;
        synchronized (store) {
            image = uploads.get(x.getRequestURI().getPath());
        }
        if (image == null)
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(x, 200, "application/octet-stream", image);
    }
}

// Stand-in for the link extractor library (lib.support.extractor.LinkExtractor): fetches a hosting page and
// returns the video links it names (<source>/<video> tags and .mp4/.m3u8 links), on the main thread.
package lib.support.extractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import lib.support.extractor.model.VideoLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkExtractor {

    /** Exactly one method is called for each fetch. */
    public interface Callback {

        /** links is never empty; multipleQualities is true when the page offers more than one link. */
        void onLinks(ArrayList<VideoLink> links, boolean multipleQualities);

        /** The page could not be read, or it names no video link. */
        void onError();

        /** The hosting server answered with a status outside 2xx. */
        void onHttpError(int httpCode);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 2 * 1024 * 1024;
    private static final String NORMAL = "Normal";

    private static final Pattern MEDIA_TAG = Pattern.compile("<(source|video)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern QUOTED_MEDIA_LINK = Pattern.compile(
            "[\"']([^\"'<>\\s]+\\.(?:mp4|m3u8)(?:\\?[^\"'<>\\s]*)?)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_MEDIA_LINK = Pattern.compile(
            "(?:https?:)?//[^\\s\"'<>()]+?\\.(?:mp4|m3u8)(?:\\?[^\\s\"'<>()]*)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUALITY_IN_URL = Pattern.compile("(?<!\\d)(\\d{3,4})[pP](?![a-zA-Z])");
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private static final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "link-extractor");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback callback;

    /** The context is not needed by this extractor; the constructor keeps the library's shape. */
    public LinkExtractor(Context context) {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Reads the page on a background thread and answers the callback on the main thread. */
    public void fetch(final String pageUrl) {
        final Callback target = callback;
        if (target == null)
            return;
        executor.execute(() -> mainHandler.post(extract(pageUrl, target)));
    }

    private static Runnable extract(String pageUrl, Callback target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Mobile");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                return () -> target.onHttpError(code);

            String cookies = cookiesOf(connection);
            URL base = connection.getURL();
            String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
            ArrayList<VideoLink> links = new ArrayList<>();
            if (contentType.startsWith("video/") || contentType.contains("mpegurl") || isMediaLink(base.getPath())) {
                // The link is the video itself.
                links.add(new VideoLink(base.toString(), qualityFromUrl(base.toString()), cookies));
            } else {
                String page = read(connection, contentType);
                for (Map.Entry<String, String> link : findLinks(page, base).entrySet())
                    links.add(new VideoLink(link.getKey(), link.getValue(), cookies));
            }
            if (links.isEmpty())
                return target::onError;
            return () -> target.onLinks(links, links.size() > 1);
        } catch (IOException | RuntimeException e) {
            return target::onError;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Video links of the page, in page order, each with its quality label. */
    private static Map<String, String> findLinks(String page, URL base) {
        Map<String, String> links = new LinkedHashMap<>();
        Matcher tag = MEDIA_TAG.matcher(page);
        while (tag.find()) {
            Map<String, String> attributes = attributesOf(tag.group(2));
            String src = attributes.get("src");
            if (src == null || src.isEmpty() || src.startsWith("blob:") || src.startsWith("data:"))
                continue;
            String url = resolve(base, src);
            if (url == null || links.containsKey(url))
                continue;
            String label = firstOf(attributes, "label", "res", "size", "data-quality", "data-res", "title");
            links.put(url, label != null ? normalizeQuality(label) : qualityFromUrl(url));
        }
        // Player set-up scripts often escape slashes inside JSON strings.
        String text = page.replace("\\/", "/");
        for (Pattern pattern : new Pattern[]{QUOTED_MEDIA_LINK, BARE_MEDIA_LINK}) {
            Matcher link = pattern.matcher(text);
            while (link.find()) {
                String url = resolve(base, link.groupCount() > 0 ? link.group(1) : link.group());
                if (url != null && !links.containsKey(url))
                    links.put(url, qualityFromUrl(url));
            }
        }
        return links;
    }

    private static Map<String, String> attributesOf(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            attributes.put(attribute.group(1).toLowerCase(Locale.ROOT), value.trim());
        }
        return attributes;
    }

    private static String firstOf(Map<String, String> attributes, String... names) {
        for (String name : names) {
            String value = attributes.get(name);
            if (value != null && !value.isEmpty())
                return value;
        }
        return null;
    }

    /** "720" becomes "720p"; other labels are kept as written. */
    private static String normalizeQuality(String label) {
        return label.matches("\\d{3,4}") ? label + "p" : label;
    }

    private static String qualityFromUrl(String url) {
        Matcher quality = QUALITY_IN_URL.matcher(url);
        return quality.find() ? quality.group(1) + "p" : NORMAL;
    }

    private static boolean isMediaLink(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp4") || lower.endsWith(".m3u8");
    }

    /** An absolute http(s) link for the page's link, or null. */
    private static String resolve(URL base, String link) {
        try {
            URL url = new URL(base, link.replace("&amp;", "&"));
            String protocol = url.getProtocol();
            return "http".equals(protocol) || "https".equals(protocol) ? url.toString() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The cookies set by the page, as one Cookie header value. */
    private static String cookiesOf(HttpURLConnection connection) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie"))
                continue;
            for (String value : header.getValue()) {
                String pair = value.split(";", 2)[0].trim();
                if (pair.contains("="))
                    pairs.add(pair);
            }
        }
        return pairs.isEmpty() ? null : String.join("; ", pairs);
    }

    private static String read(HttpURLConnection connection, String contentType) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        Matcher name = CHARSET.matcher(contentType);
        if (name.find()) {
            try {
                charset = Charset.forName(name.group(1));
            } catch (IllegalArgumentException e) {
                // unknown charset: keep UTF-8
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES)
                out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), charset);
    }
}

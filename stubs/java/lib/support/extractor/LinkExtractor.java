// Stand-in for the link extractor library (lib.support.extractor.LinkExtractor): fetches a hosting page and
// returns the video links it names (<source> tags), on the main thread.
package lib.support.extractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import lib.support.extractor.model.VideoLink;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    private static final Pattern SOURCE_TAG = Pattern.compile("<source\\b([^>]*)>");
    private static final Pattern SRC = Pattern.compile("\\bsrc=\"([^\"]*)\"");
    private static final Pattern LABEL = Pattern.compile("\\blabel=\"([^\"]*)\"");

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
        new Thread(() -> mainHandler.post(extract(pageUrl, target)), "link-extractor").start();
    }

    private static Runnable extract(String pageUrl, Callback target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                return () -> target.onHttpError(code);
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            ArrayList<VideoLink> links = new ArrayList<>();
            Matcher tag = SOURCE_TAG.matcher(page);
            while (tag.find()) {
                Matcher src = SRC.matcher(tag.group(1)), label = LABEL.matcher(tag.group(1));
                if (src.find())
                    links.add(new VideoLink(new URL(connection.getURL(), src.group(1)).toString(),
                            label.find() ? label.group(1) : "Normal", null));
            }
            if (links.isEmpty())
                return target::onError;
            return () -> target.onLinks(links, links.size() > 1);
        } catch (IOException e) {
            return target::onError;
        }
    }
}

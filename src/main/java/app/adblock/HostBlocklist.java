/*
 * Decides whether a URL's host, or any parent domain of it, appears in a host list read from the
 * app asset named hosts. preloadHosts fills a shared synchronized set on a background AsyncTask.
 * Until the loader has added a host, isBlockedUrl returns false for it, and an IO error ends
 * loading silently. emptyResponse supplies an empty text body that a WebView can be given in place
 * of a request.
 */
package app.adblock;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HostBlocklist {

    /**
     * Static, so one list serves the whole process; synchronized because the loader thread adds
     * entries while other threads read.
     */
    private static final Set<String> blockedHosts = Collections.synchronizedSet(new HashSet<>());

    public static WebResourceResponse emptyResponse(){
        final String mimeType = "text/plain";
        final String encoding = "utf-8";
        final InputStream inputStream = new ByteArrayInputStream("".getBytes());
        return new WebResourceResponse(mimeType, encoding, inputStream);
    }

    public static void preloadHosts(Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    loadHostList(context);
                } catch (IOException ignored) {
                }
                return null;
            }
        }.execute();
    }

    public static boolean isBlockedUrl(String url) {
        try {
            String host = UrlHostParser.extractHost(url);
            return isBlockedHost(host);
        } catch (MalformedURLException error) {
            Log.d("AmniX", error.toString());
            return false;
        }
    }

    // Checks the host and then each parent domain against the list.
    private static boolean isBlockedHost(String host) {
        if (TextUtils.isEmpty(host)) return false;

        // Example: ads.example.com is looked up, then example.com; com has no dot and ends the
        // search as not blocked, so single-label entries never match.
        int dotIndex = host.indexOf(".");
        if (dotIndex >= 0) {
            boolean blocked = blockedHosts.contains(host);
            if (!blocked) {
                int subIndex = dotIndex + 1;
                if (subIndex < host.length())
                    blocked = isBlockedHost(host.substring(subIndex));
            }
            return blocked;
        }
        return false;
    }

    private static void loadHostList(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open("hosts");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String line;
        // Each line is stored exactly as read, so entries must be bare host names with no extra
        // spaces or comments.
        while ((line = bufferedReader.readLine()) != null)
            blockedHosts.add(line);

        bufferedReader.close();
        inputStreamReader.close();
        inputStream.close();
    }
}

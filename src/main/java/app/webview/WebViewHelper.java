/*
 * Helps a WebView filter requests and set up its settings. shouldBlock answers per URL from
 * HostBlocklist and caches the result. WebSettingsConfigurator starts loading the host list when
 * it is constructed and applies a fixed set of settings to a WebView.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.adblock.HostBlocklist;

import java.util.HashMap;
import java.util.Map;

public class WebViewHelper {

    /**
     * Keyed by the full URL, shared statically and never cleared; a verdict taken before the host
     * list finished loading stays false.
     */
    static Map<String, Boolean> verdictCache = new HashMap<>();

    public static boolean shouldBlock(WebView webView, String url) {
        boolean block;
        if (!verdictCache.containsKey(url)) {
            block = HostBlocklist.isBlockedUrl(url);
            verdictCache.put(url, block);
        } else {
            block = verdictCache.get(url);
        }
        return block;
    }

    public static class WebSettingsConfigurator {

        public WebSettingsConfigurator(Context context){
            HostBlocklist.preloadHosts(context);
        }

        @SuppressLint("SetJavaScriptEnabled")
        public void configure(WebView webView){
            WebSettings settings = webView.getSettings();
            // JavaScript, popups, DOM storage and pinch zoom are enabled, the on-screen zoom
            // buttons are hidden, and every load bypasses the HTTP cache.
            settings.setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDisplayZoomControls(false);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setDomStorageEnabled(true);
        }
    }
}

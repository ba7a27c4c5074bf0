/*
 * Full-screen activity that loads one URL from its intent into a WebView, showing load progress
 * and optionally blocking requests. onCreate reads the extras, configures the WebView and starts
 * the load; the inner client then toggles the progress overlay, filters requests while blockAds is
 * set, and on a load error either swaps between two known hosts or shows the error and closes.
 * errorCount is kept across every load in this activity, so only the first error can lead to a
 * retry. onDestroy empties the WebView before destroying it.
 */
package com.dorteza.animex.android.episodes.list.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.webview.WebViewHelper;
import app.adblock.HostBlocklist;

import com.github.ybq.android.spinkit.SpinKitView;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import notify.toast.widget.Toaster;

public class EmbedPlayer extends AppCompatActivity {
    /**
     * Intent extra keys: a boolean that counts as true when absent, and the page URL, without
     * which the activity closes.
     */
    public static String EXTRA_KEY_BLOCK_ADS = "BLOCK";
    public static String EXTRA_KEY_URL = "url";
    private WebView webView;
    private SpinKitView progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;
    private boolean blockAds = true;
    private String currentUrl;
    private int errorCount = 0;

    /**
     * Hides the status and navigation bars and lays content out behind them; with the non-sticky
     * immersive flag, a swipe from the screen edge brings the bars back and clears these flags,
     * and onWindowFocusChanged sets them again.
     */
    private void enterImmersiveMode(){
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Back steps through the WebView's own history first and leaves the activity only when there
     * is no earlier page.
     */
    @Override
    public void onBackPressed() {
        if(webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.activity_webview_webview);
        progressBar = findViewById(R.id.activity_webview_progress_bar);
        progressText = findViewById(R.id.activity_webview_progress_text);
        progressContainer = findViewById(R.id.activity_webview_progress_container);
        Intent intent = getIntent();

        // The helper configures the settings only when blocking is on; the settings below are
        // applied in both cases and, coming later, win over anything it set for the same options.
        blockAds = intent.getBooleanExtra(EXTRA_KEY_BLOCK_ADS, true);
        if(blockAds){
            WebViewHelper.WebSettingsConfigurator configurator = new WebViewHelper.WebSettingsConfigurator(this);
            configurator.configure(webView);
        }

        // Embedded players need scripts whether or not ads are blocked.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // With multiple-window support on and the chrome client not overriding onCreateWindow, a
        // page's request for a new window opens nothing instead of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebViewClient(new EmbedWebViewClient());
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress comes as 0 to 100 and is shown on the bar and as text, e.g. 45 becomes
                // "45%".
                progressBar.setProgress(newProgress);
                progressText.setText(String.format("%s%s", newProgress, "%"));
            }
        });


        // Without the URL extra the activity shows a toast and finishes at once, leaving the
        // WebView unloaded.
        if(intent.hasExtra(EXTRA_KEY_URL)){
            currentUrl = intent.getStringExtra(EXTRA_KEY_URL);
            webView.loadUrl(currentUrl);
        }else{
            ToastUtils.normal(this, getString(R.string.error_happened_on_sending_url)).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Loading a blank page first unloads the current page, stopping its media and scripts,
        // before cache, form data and history are cleared and the view is destroyed.
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, e.g. after a dialog closes or the activity comes back,
        // because the flags set before may have been cleared.
        if(hasFocus) {
            enterImmersiveMode();
        }
    }

    private class EmbedWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The overlay is shown at each page start and hidden at each finish, so redirects and
            // the host-swap retry show it again.
            if (progressContainer.getVisibility() == View.VISIBLE) {
                progressContainer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressContainer.getVisibility() == View.INVISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This callback form reports only main-page load errors. With errorCount at 1 the host
            // swap below runs; a second error, or a first one on a URL containing neither host,
            // shows the description and closes the activity.
            errorCount++;
            // On the first failure retry once on the mirror host
            if(errorCount<2){
                if(currentUrl.contains("fembed.com")){
                    webView.loadUrl(currentUrl.replace("fembed.com", "femax20.com"));
                }else if(currentUrl.contains("femax20.com")){
                    webView.loadUrl(currentUrl.replace("femax20.com", "fembed.com"));
                }else{
                    Toaster.error(getApplicationContext(), description).show();
                    finish();
                }
            }else{
                Toaster.error(getApplicationContext(), description).show();
                finish();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Called on a WebView background thread for every request; flagged URLs get the
            // blocklist's empty response instead of network data, and when blockAds is false
            // shouldBlock is never consulted.
            if(blockAds && WebViewHelper.shouldBlock(view, url)){
                return HostBlocklist.emptyResponse();
            }
            return super.shouldInterceptRequest(view, url);
        }
    }
}

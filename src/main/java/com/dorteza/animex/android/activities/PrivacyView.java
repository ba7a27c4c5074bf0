/*
 * Shows a hosted privacy-policy page in a WebView, with a percentage overlay over it. The chrome
 * client feeds load progress into the spinner and the text. PrivacyWebViewClient shows the overlay
 * when a page starts, hides it when the page finishes, closes the screen on a load error and sends
 * links off the site to other apps. onDestroy tears the WebView down.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.dorteza.animex.android.gp2.R;

import es.dmoral.toasty.Toasty;

public class PrivacyView extends BaseActivity {

    private WebView webView;
    private SpinKitView progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_view);

        webView = findViewById(R.id.activity_privacy_policy_webview);
        progressBar = findViewById(R.id.activity_privacy_policy_progress_bar);
        progressText = findViewById(R.id.activity_privacy_policy_progress_text);
        progressContainer = findViewById(R.id.activity_privacy_policy_progress_container);

        // JavaScript is enabled for the loaded page, and zoom is turned off just below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrivacyWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The progress value is written as a percentage, so 42 gives "42%".
                progressText.setText(String.format("%s%s", newProgress, "%"));
            }

        });
        webView.loadUrl("https://site.example/PrivacyPolicy.html");
    }

    @Override
    protected void onDestroy() {
        // The blank page loads before the cache and form data are cleared and the view is
        // destroyed, and all of this happens before the superclass teardown.
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        webView.clearFormData();
        webView.destroy();
        super.onDestroy();
    }

    private class PrivacyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // INVISIBLE, not GONE, keeps the overlay's space in the layout, and onPageStarted
            // reverses it.
            if (progressContainer.getVisibility() == View.VISIBLE) {
                progressContainer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start, in-site navigation included, shows the overlay again.
            if (progressContainer.getVisibility() == View.INVISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error ends the screen after Toasty.normal is given the description.
            Toasty.normal(getApplicationContext(), description).show();
            finish();
        }

        /**
         * Returning false lets the WebView load any URL that contains the site address. Any other
         * URL goes to an ACTION_VIEW intent; a failure to start it is only printed, and returning
         * true keeps the WebView from loading it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                url = view.getUrl();
            }
            if (url.contains("https://site.example")) {
                return false;
            } else {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        /**
         * WebView versions that call this string overload get the same site test and the same
         * hand-off to ACTION_VIEW.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("https://site.example")) {
                return false;
            } else {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
    }
}

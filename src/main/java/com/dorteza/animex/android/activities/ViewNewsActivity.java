/*
 * Displays one news item from the launching intent in a WebView and reports the view through
 * AnimeRequests. onCreate reads the TITLE, PUBLISH_DATE, HTML_CONTENT_BODY and ID extras and
 * passes the first three to loadNewsContent. That method wraps them in a fixed right-to-left
 * Arabic HTML page with inline styling and loads it into the WebView. onCreate then sets up the
 * WebView and sends the ID to updateNewsHits. Pressing back first shows a full-screen ad when
 * FullScreenAds reports one ready, then continues with the normal back handling.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.anime.request.AnimeRequests;
import app.ads.interstitial.FullScreenAds;

import com.dorteza.animex.android.gp2.R;

public class ViewNewsActivity extends BaseActivity {

    // Activity Variables
    private WebView webView;

    /**
     * Builds the page by plain string concatenation. The date and title become two h3 headings in
     * the home_title block, and the body is inserted as raw HTML inside post_content, so any
     * markup in it renders as markup. A missing extra arrives as null, and concatenation writes
     * the text "null" in its place.
     */
    private void loadNewsContent(String newsTitle, String newsPublishDate, String newsHTMLContentBody) {
        // The inline styles cap the container at 500px wide and limit images and iframes in the
        // content to 270px wide with automatic height. They apply the Kufi font family with Tahoma
        // and sans-serif fallbacks.
        final String contentFrame =
                "<!DOCTYPE html>" +
                        "<html dir=\"rtl\" lang=\"ar\">" +
                            "<head><meta charset=\"utf-8\"/>" +
                                "<meta name=\"robots\" content=\"all\"><meta name=\"viewport\" content=\"width=device-width, minimum-scale=1, maximum-scale=1, user-scalable=no\"/>" +
                                    "<link rel='stylesheet' href='https://fonts.googleapis.com/earlyaccess/notosanskufiarabic' type='text/css' media='all'/> " +
                                        "<link rel='stylesheet' id='notokufiarabic-css' href='https://fonts.googleapis.com/earlyaccess/notokufiarabic' type='text/css' media='all'/>" +
                                "<style type=\"text/css\"> html{\n" +
                                    "    font-size:16px;\n" +
                                    "    font-family:Noto Sans Kufi Arabic,Tahoma,Arial,Helvetica,sans-serif;\n" +
                                    "    background:#f2f2f2;\n" +
                                    "    width:100%;height:100%;\n" +
                                    "    line-height:auto\n" +
                                    "        \n" +
                                    "    }#container{\n" +
                                    "        background-image:url(\"//static.newsbg.example/imgs/bg.png\");\n" +
                                    "        margin:0 auto;\n" +
                                    "        max-width:500px;\n" +
                                    "        -moz-border-radius:12px 12px 12px 12px;\n" +
                                    "        -webkit-border-radius:12px 12px 12px 12px;border-radius:12px 12px 12px 12px;\n" +
                                    "        background-color:#fff;padding:15px;\n" +
                                    "        border:1px solid #7f8c8d\n" +
                                    "        \n" +
                                    "    }img{\n" +
                                    "max-width:270px;\n" +
                                    "margin-bottom:5px;\n" +
                                    "text-align:center;\n" +
                                    "border-radius:10px 10px 10px 10px;\n" +
                                    "height:auto;\n" +
                                    "width:auto}.post_content a:link{\n" +
                                    "    text-decoration:none;\n" +
                                    "    color:#898989\n" +
                                    "    \n" +
                                    "}.post_content a:visited{\n" +
                                    "    text-decoration:none;\n" +
                                    "    color:#333\n" +
                                    "    \n" +
                                    "}.post_content a:hover{\n" +
                                    "    text-decoration:none;\n" +
                                    "    color:red;\n" +
                                    "    background-color:#ccc\n" +
                                    "    \n" +
                                    "}.title a:link,a:visited{\n" +
                                    "    text-decoration:none;\n" +
                                    "    font-weight:bold;}iframe {\n" +
                                    "max-width:270px;\n" +
                                    "margin-bottom:5px;\n" +
                                    "text-align:center;\n" +
                                    "border-radius:6px 6px 6px 6px;\n" +
                                    "height:auto;\n" +
                                    "width:auto\n" +
                                    "    \n" +
                                    "}.home_title h3{\n" +
                                    "background-image: -webkit-gradient(\n" +
                                    "\tlinear,\n" +
                                    "\tright bottom,\n" +
                                    "\tleft bottom,\n" +
                                    "\tcolor-stop(0.5, #F2F2F2),\n" +
                                    "\tcolor-stop(1, #FFFFFF)\n" +
                                    ");background-image: -o-linear-gradient(left, #F2F2F2 50%, #FFFFFF 100%);\n" +
                                    "background-image: -moz-linear-gradient(left, #F2F2F2 50%, #FFFFFF 100%);\n" +
                                    "background-image: -webkit-linear-gradient(left, #F2F2F2 50%, #FFFFFF 100%);\n" +
                                    "background-image: -ms-linear-gradient(left, #F2F2F2 50%, #FFFFFF 100%);\n" +
                                    "background-image: linear-gradient(to left, #F2F2F2 50%, #FFFFFF 100%);\n" +
                                    "\n" +
                                    "    text-align: right;\n" +
                                    "\tborder-right: solid 3px #BDBDBD;\n" +
                                    "\tzborder-left: solid 3px #BDBDBD;\n" +
                                    "\tpadding: 5px;\n" +
                                    "\t-webkit-border-radius: 5px;\n" +
                                    "\t-moz-border-radius: 5px;\n" +
                                    "\tborder-radius: 5px;\n" +
                                    "\tfont: normal 12px tahoma;\n" +
                                    "\tcolor: #2c659c;\n" +
                                    "\tfont-size: 13px;\n" +
                                    "\tmargin-bottom: 4px !important;\n" +
                                    "\tfont-family:Noto Sans Kufi Arabic,Tahoma,Arial,Helvetica,sans-serif;\n" +
                                    "}\n" +
                                 " </style></head><body><div id=\"container\"><div class=\"post_content\"><div class=\"home_title\">"+
                                    "<!--publish date--><h3>"+newsPublishDate+"</h3><!--the news title--><h3>"+newsTitle+"</h3></div><!--end home_title--><br/><br/><!--news content-->"+newsHTMLContentBody+"<br/><br/>"+
                                    "</div><!--end post_content-->" +
                            "</div><!--end container--></body></html>";

        // Load content into the web view
        webView.loadDataWithBaseURL(null, contentFrame, "text/html", "utf-8", null);
    }

    @Override
    public void onBackPressed() {
        // An ad appears only when one is ready, and the superclass back handling runs either way,
        // so leaving the screen never waits on an ad.
        if (FullScreenAds.isReady()){
            FullScreenAds.showAd();
        }
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout
        setContentView(R.layout.activity_view_news);

        WebSettings webSettings;

        // Extract information from the intent
        Intent newsInfo = getIntent();
        // Each extra may be absent, in which case getStringExtra returns null and that value is
        // passed into the page as is.
        String newsTitle = newsInfo.getStringExtra("TITLE");
        String newsPublishDate = newsInfo.getStringExtra("PUBLISH_DATE");
        String newsHTMLContentBody = newsInfo.getStringExtra("HTML_CONTENT_BODY");

        // Initialize activity's UIs
        webView = findViewById(R.id.activity_view_news_web_view);

        // Load current news content
        loadNewsContent(newsTitle, newsPublishDate, newsHTMLContentBody);

        // Web view settings
        webSettings = webView.getSettings();
        // The WebChromeClient gives the page a handler for browser-level events, and JavaScript is
        // switched on so scripts inside the inserted news body can run.
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setJavaScriptEnabled(true);

        // Update current news hits
        AnimeRequests animeRequests = new AnimeRequests(this);
        // Reports the view using the ID extra on every creation of the activity; a missing ID is
        // passed on as null.
        animeRequests.updateNewsHits(newsInfo.getStringExtra("ID"));
    }
}

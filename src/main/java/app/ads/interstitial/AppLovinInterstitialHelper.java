/*
 * Wraps a single AppLovin interstitial: the constructor asks the SDK for one ad and builds the
 * dialog that will show it, the load callback stores the ad when it arrives, and showLoadedAd
 * displays it once and then forgets it. Loading is requested only in the constructor, so after one
 * show isAdLoaded stays false for this object.
 */
package app.ads.interstitial;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

class AppLovinInterstitialHelper {

    /**
     * Set by the load callback, so it stays null until an ad arrives and stays null if loading
     * fails; cleared once the ad is shown.
     */
    private AppLovinAd loadedAd;
    private AppLovinInterstitialAdDialog interstitialDialog;

    public AppLovinInterstitialHelper(Activity activity) {

        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(activity);
        // Loading is asynchronous: the constructor returns before either callback runs, so
        // isAdLoaded is false until adReceived fires.
        appLovinSdk.getAdService().loadNextAdForZoneId("YOUR_APPLOVIN_ZONE_ID", new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                log("Interstitial Loaded");
                loadedAd = appLovinAd;
            }

            @Override
            public void failedToReceiveAd(int i) {
                log("Interstitial failed to load with error code " + i);
            }
        });

        interstitialDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
        interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                log("Interstitial Displayed");
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                log("Interstitial hidden");
            }
        });

    }

    private void log(String str) {
        // Every message, including success messages, goes out at error level under one tag.
        Log.e("AppLovinAds", str);
    }

    boolean isAdLoaded() {
        return loadedAd != null;
    }

    public void showLoadedAd() {
        if (isAdLoaded()) {
            interstitialDialog.showAndRender(loadedAd);
            // Clearing right after the show keeps the same ad from being rendered twice.
            loadedAd = null;
        }
    }

}

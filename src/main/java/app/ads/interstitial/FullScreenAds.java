/*
 * Static facade over one AppLovinInterstitialHelper. getInstance must be called with an Activity
 * first; it creates the helper and starts its ad load. isReady and showAd then consult that
 * helper, and only log an error if no instance exists yet.
 */
package app.ads.interstitial;

import android.app.Activity;
import android.util.Log;

public class FullScreenAds {

    private static FullScreenAds instance;
    /**
     * Static, and assigned only in the constructor, which getInstance runs just before setting
     * instance, so the two are set together.
     */
    private static AppLovinInterstitialHelper interstitialHelper;

    private FullScreenAds(Activity activity) {
        interstitialHelper = new AppLovinInterstitialHelper(activity);
    }

    public static FullScreenAds getInstance(Activity activity) {
        FullScreenAds fullScreenAds = instance;
        if (fullScreenAds == null) {
            fullScreenAds = new FullScreenAds(activity);
            instance = fullScreenAds;
        }
        return fullScreenAds;
    }

    public static boolean isReady() {
        if (instance == null) {
            logError("FullScreenAds was not instance!!");
            return false;
        } else {
            return interstitialHelper.isAdLoaded();
        }
    }

    public static void preload() {

    }

    public static void release() {

    }


    private static void logError(String msg) {
        Log.e("FullScreenAds", msg);
    }

    public static void showAd() {
        if (instance == null) {
            logError("FullScreenAds was not instance!!");
        } else {
            if (interstitialHelper.isAdLoaded()) {
                interstitialHelper.showLoadedAd();
            }
        }
    }
}

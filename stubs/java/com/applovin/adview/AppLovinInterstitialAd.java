// Stand-in for the AppLovin SDK (com.applovin.adview.AppLovinInterstitialAd): creates interstitial dialogs.
// The stand-in's ad service never delivers an ad, so there is never anything to render.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Its dialog shows nothing and never calls the listener, unlike AppLovin's, which renders the ad.
 */
public class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            }

            @Override
            public void showAndRender(AppLovinAd ad) {
            }
        };
    }
}

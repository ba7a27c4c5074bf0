// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): an ad service where no ad is ever ready, so
// every load ends in the no-fill failure.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    /** The SDK's error code for "no ad to show". */
    private static final int NO_FILL = 204;

    private static AppLovinSdk instance;

    private final AppLovinAdService adService = new AppLovinAdService() {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
            // Every load fails with NO_FILL whatever the zone, unlike the AppLovin SDK, which
            // requests an ad.
            mainHandler.post(() -> listener.failedToReceiveAd(NO_FILL));
        }
    };

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null)
            instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}

// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinAdService): loads ads for a zone.
package com.applovin.sdk;

public interface AppLovinAdService {

    /** No ad is ever available here: the listener's failedToReceiveAd is called on the main thread. */
    void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener);
}

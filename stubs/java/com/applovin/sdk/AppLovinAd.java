// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinAd): a loaded ad. This stand-in never loads one.
package com.applovin.sdk;

public interface AppLovinAd {
}

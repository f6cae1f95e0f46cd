// Stand-in for com.adsdk.sdk.Ad (AdSdk banner/interstitial ads, not served here). The stand-in
// never fills an ad, so no instance is ever handed to a listener.
package com.adsdk.sdk;

public class Ad {

    Ad() {
    }
}

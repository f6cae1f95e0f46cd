// Stand-in for com.adsdk.sdk.AdListener (AdSdk banner/interstitial ads, not served here).
package com.adsdk.sdk;

public interface AdListener {

    void adClicked();

    void adClosed(Ad ad, boolean completed);

    void adLoadSucceeded(Ad ad);

    void adShown(Ad ad, boolean succeeded);

    void noAdFound();
}

// Stand-in for com.google.android.gms.ads.doubleclick.PublisherInterstitialAd (Google Mobile Ads,
// not served here): an interstitial that never loads an ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

public final class PublisherInterstitialAd {

    public PublisherInterstitialAd(Context context) {
    }

    /** No ad is ever filled. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so there is nothing to show. */
    public void show() {
    }
}

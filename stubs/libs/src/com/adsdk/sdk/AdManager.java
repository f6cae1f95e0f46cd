// Stand-in for com.adsdk.sdk.AdManager (AdSdk interstitial ads, not served here): every request
// ends in "no ad".
package com.adsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Requests interstitials from an ad server; the stand-in has none, so each request reports
 * noAdFound, on the main thread, to the context when the context is an AdListener (the callers
 * give no other listener).
 */
public class AdManager {

    private AdListener listener;
    private boolean released = false;

    public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
        if (context instanceof AdListener)
            listener = (AdListener) context;
    }

    public void requestAd() {
        reportNoAd();
    }

    public void requestAdAndShow(long timeout) {
        reportNoAd();
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Nothing is loaded, so there is nothing to show. */
    public void showAd() {
    }

    /** Stops further reports. */
    public void release() {
        released = true;
    }

    private void reportNoAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released && listener != null)
                    listener.noAdFound();
            }
        });
    }
}

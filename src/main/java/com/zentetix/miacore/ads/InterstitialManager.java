/*
 * First-in, first-out queue of interstitial ads held by the application. enqueue appends; pop
 * removes the oldest entry and shows it only if it is non-null and loaded, so an ad that is not
 * yet loaded is discarded without being shown.
 */
package com.zentetix.miacore.ads;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;

public class InterstitialManager {
    //region Constructors
    public InterstitialManager() {
        publisherInterstitialAds = new ArrayList<PublisherInterstitialAd>();
    }
    //endregion

    //region Properties
    private ArrayList<PublisherInterstitialAd> publisherInterstitialAds;
    //endregion

    //region Managed Queue
    public void enqueue(PublisherInterstitialAd publisherInterstitialAd){
        publisherInterstitialAds.add(publisherInterstitialAd);
    }

    /**
     * An empty queue makes pop a no-op; each call removes at most one ad whether or not it is
     * shown.
     */
    public void pop(){
        if (publisherInterstitialAds.size()>0){
            PublisherInterstitialAd publisherInterstitialAd = publisherInterstitialAds.remove(0);
            if (publisherInterstitialAd!=null){
                if (publisherInterstitialAd.isLoaded()){
                    publisherInterstitialAd.show();
                }
            }
        }
    }
    //endregion
}

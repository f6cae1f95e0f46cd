// Stand-in for com.adsdk.sdk.banner.AdView (AdSdk banner ads, not served here): a banner that stays
// empty and reports "no ad".
package com.adsdk.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adsdk.sdk.AdListener;

/**
 * An empty banner. Its request is made when it is put on screen and ends in noAdFound, told to the
 * listener from setAdListener, else to the context when it is an AdListener.
 */
public class AdView extends FrameLayout {

    private AdListener listener;
    private boolean released = false;

    public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation, boolean animation) {
        super(context);
        if (context instanceof AdListener)
            listener = (AdListener) context;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released && listener != null)
                    listener.noAdFound();
            }
        });
    }

    /** Stops further reports. */
    public void release() {
        released = true;
    }
}

/*
 * Component that wraps an ad SDK AdView in a FrameLayout, which it registers as its root view and
 * styles. The AdView is built from the component's args adv_srv_url and banner_pub_id. The
 * component reports ready once its view exists, releases the ad view when destroyed and answers no
 * messages.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.sdk.banner.AdView;
import com.zentetix.miacore.components.base.MIABaseComponent;

/**
 * A banner ad from the ad server args.adv_srv_url with the publisher id args.banner_pub_id.
 */
public class MIABannerComponent extends MIABaseComponent {

    private AdView adView;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        try {
            String server = getComponent().optJSONObject("args").optString("adv_srv_url");
            String publisher = getComponent().optJSONObject("args").optString("banner_pub_id");
            adView = new AdView(getActivity(), server, publisher, true, true);
            layout.addView(adView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRootView(layout);
        styleComponent(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onDestroy() {
        // adView stays null when its construction failed, hence the check.
        if (adView != null) adView.release();
        super.onDestroy();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }
}

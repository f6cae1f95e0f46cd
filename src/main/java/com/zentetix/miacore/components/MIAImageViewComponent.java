/*
 * Displays one image, loading the url in args.image when the view is created and any url later
 * sent to set_image. The view is kept in a field so setImage can reach it; input that arrives
 * before creation is ignored.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;

/**
 * An image loaded from args.image (a url); "set_image" loads another url.
 */
@Receptors({@Receptor({"set_image", "setImage"})})
public class MIAImageViewComponent extends MIABaseComponent {

    private MIAImageView imageView;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        imageView = new MIAImageView(getActivity());
        imageView.setTag("imageView");
        setRootView(imageView);
        // A missing args throws inside this block and is caught, so the view is still returned,
        // just empty.
        try {
            String url = getComponent().optJSONObject("args").optString("image");
            // An empty or absent url leaves the view blank instead of starting a load.
            if (url.length() > 0) imageView.loadImage(url, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        styleComponent(imageView);
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }

    private void setImage(final Object object) {
        // Dropped when the view has not been built yet or the fragment has detached.
        if (object == null || imageView == null || getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The object's toString is used as the url, and each call replaces the image shown
                // before.
                imageView.loadImage(object.toString(), true);
            }
        });
    }
}

/*
 * Shows a LazyImageView styled from the component's settings and reports the component ready only
 * once that view exists; messages are ignored and answered with null.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.LazyImageView;

public class MIASimpleImageComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return true;
    }

    public Object onMessageReceived(String sourceComponentUID, String sourceComponentName, Object data) {

        return null;
    }


    public void onComponentsReady() {

    }


    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        LazyImageView image = new LazyImageView(getContext());

        styleComponent(image);

        return image;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Readiness waits for this callback, so it is signalled only after onCreateView has
        // returned the image.
        componentIsReady();
    }

}

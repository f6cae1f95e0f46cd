/*
 * Draws a full-width horizontal line whose height and colour come from args. It then applies the
 * component's styling and reports ready once the view is created, and it ignores messages.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.ColorParser;

/**
 * A plain separator line: args.height dp high (1 by default), coloured args.color (light grey by
 * default), then styled by its rules.
 */
public class MIASeparatorView extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        float height = 1;
        String color = null;
        try {
            // If args is missing, the exception skips both reads and the defaults stay: 1 dp and
            // light grey.
            height = (float) getComponent().optJSONObject("args").optDouble("height", 1);
            // The null fallback makes optString return null when "color" is absent.
            color = getComponent().optJSONObject("args").optString("color", null);
        } catch (Exception e) {
        }
        View view = new View(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) (height * getActivity().getResources().getDisplayMetrics().density))));
        // An empty colour string is treated like a missing one and falls back to light grey.
        view.setBackgroundColor(color != null && color.length() > 0 ? ColorParser.parseColor(color) : Color.LTGRAY);
        setRootView(view);
        styleComponent(view);
        return view;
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
}

package com.zentetix.miacore.core;

import android.graphics.drawable.GradientDrawable;

/**
 * A widget that builds and styles itself in init.
 */
public interface IWidget {
    GradientDrawable.Orientation TOP_BOTTOM = GradientDrawable.Orientation.TOP_BOTTOM;

    void init();
}

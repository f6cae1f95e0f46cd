package com.zentetix.miacore.core;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A view helper; ANIMATION_INTERPOLATOR paces its animations evenly.
 */
public interface IView {
    Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
}

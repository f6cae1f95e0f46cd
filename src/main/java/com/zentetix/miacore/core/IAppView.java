package com.zentetix.miacore.core;

import android.widget.ImageView;

/**
 * An app screen; SCALE_CENTER_CROP is how its background images are scaled.
 */
public interface IAppView {
    ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;
}

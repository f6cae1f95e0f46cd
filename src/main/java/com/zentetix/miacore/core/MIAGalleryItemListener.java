package com.zentetix.miacore.core;

/**
 * Told when a gallery (or one of its items) becomes visible or hidden.
 */
public interface MIAGalleryItemListener {

    void onVisibilityChanged(boolean isVisible);
}

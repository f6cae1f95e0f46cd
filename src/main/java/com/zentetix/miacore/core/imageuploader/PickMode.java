package com.zentetix.miacore.core.imageuploader;

/**
 * Where an image is picked from.
 */
public enum PickMode {
    /**
     * CAMERA takes a new photo, GALLERY picks an image already stored.
     */
    CAMERA,
    GALLERY
}

package com.zentetix.miacore.core.imageuploader;

import android.content.Context;

import java.io.File;

/**
 * File helpers for picked images.
 */
public class ImageUtils {

    /**
     * Deletes the image file at path, if there is one.
     */
    public static boolean deleteBitmap(Context context, String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Returns false for a null path, a missing file or a failed delete; true only when the
        // file was deleted.
        return file.exists() && file.delete();
    }
}

package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * An adapter whose rows show images kept in the database or cache.
 */
public interface IAdapter {
    Bitmap getBitmapFormDB(String imagename, float scalingfactor);

    BitmapDrawable manageBitmap(String key, float scalingfactor);
}

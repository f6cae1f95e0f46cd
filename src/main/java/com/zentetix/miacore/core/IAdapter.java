package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * An adapter whose rows show images kept in the database or cache; init reads its styles and
 * resolveLayoutItems binds a row holder to the row's views.
 */
public interface IAdapter {
    void init();

    Object resolveLayoutItems(Object holder, View view);

    Bitmap getBitmapFormDB(String imagename, float scalingfactor);

    BitmapDrawable manageBitmap(String key, float scalingfactor);
}

package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells the {@link CacheableBitmapDrawable}s it shows that they are in use, so
 * the {@link BitmapLruCache} does not recycle a bitmap that is still on screen.
 */
public class CacheableImageView extends ImageView {

    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        // Setting the same drawable again changes no count. The new drawable is marked in use
        // before the old one is released, and a null drawable only releases the old one.
        if (drawable != previous) {
            if (drawable instanceof CacheableBitmapDrawable) {
                ((CacheableBitmapDrawable) drawable).setBeingUsed(true);
            }
            if (previous instanceof CacheableBitmapDrawable) {
                ((CacheableBitmapDrawable) previous).setBeingUsed(false);
            }
        }
    }
}

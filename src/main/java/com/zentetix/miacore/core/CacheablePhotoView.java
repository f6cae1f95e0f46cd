package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The photo (full image) counterpart of CacheableImageView: shows a drawable from a
 * BitmapLruCache scaled to fit inside the view.
 */
public class CacheablePhotoView extends ImageView {

	public CacheablePhotoView(Context context) {
		super(context);
		// FIT_CENTER keeps the aspect ratio and shows the whole image. Because it is set after
		// super, it overrides a scaleType given in XML.
		setScaleType(ScaleType.FIT_CENTER);
	}

	public CacheablePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}

package com.zentetix.miacore.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable held by a BitmapLruCache, remembering the key (URL) it is cached under.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {

	private final String mUrl;
	/**
	 * Raised and lowered by setBeingUsed. It can go below 0 if releases outnumber uses.
	 */
	private int mDisplayingCount = 0;

	public CacheableBitmapDrawable(String url, Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Counts the views that show this drawable (CacheableImageView calls it when it takes up or
	 * lets go of it).
	 */
	public synchronized void setBeingUsed(boolean beingUsed) {
		// Synchronized so calls from several views do not lose counts. Each true must be matched
		// by a false.
		mDisplayingCount += beingUsed ? 1 : -1;
	}

	/**
	 * @return true while the bitmap can still be drawn.
	 */
	public boolean isBitmapValid() {
		Bitmap bitmap = getBitmap();
		// BitmapLruCache drops entries that fail this check instead of returning them.
		return bitmap != null && !bitmap.isRecycled();
	}
}

package com.zentetix.miacore.core;

import android.view.View;

/**
 * Tap handling of the photo views: a tap on a photo reports the view and where it was tapped.
 */
public class PhotoViewAttacher {

	public interface OnPhotoTapListener {
		/**
		 * One call per tap, with x and y as the caller reports them.
		 */
		void onPhotoTap(View view, float x, float y);
	}
}

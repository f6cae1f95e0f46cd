package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

/**
 * The app's images by the name a setting gives (IPConstants.getKeySafely(key)): memory cache
 * first, then the image pack and the settings database (ImageManager), and for an http(s) URL
 * that is in neither a download, which is made only off the UI thread. Decoded images are kept in
 * the shared memory cache under their name. Everything here blocks; results are null when there
 * is no image.
 */
public class BitmapLoader {

	/**
	 * @return the image named imageName as a BitmapDrawable, or null.
	 */
	public static Drawable getImage(String imageName, Context context) {
		Bitmap bitmap = getImageBitmap(imageName, context);
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	/**
	 * @return the image named imageName, or null. The bitmap is shared through the memory cache.
	 */
	public static Bitmap getImageBitmap(String imageName, Context context) {
		// A null or empty name gives null without touching the cache.
		if (imageName == null || imageName.length() == 0) {
			return null;
		}
		Bitmap bitmap = CacheManager.getBitmapFromMemCache(imageName);
		if (bitmap == null) {
			bitmap = new ImageManager(context).getImage(imageName);
			// On the UI thread an http(s) image that is in neither store gives null instead of a
			// download. A thread without a Looper counts as off the UI thread.
			if (bitmap == null && imageName.startsWith("http") && Looper.myLooper() != Looper.getMainLooper()) {
				bitmap = ImageUtils.downloadBitmap(imageName);
			}
			// Stores nothing when bitmap is null, so a missing image is looked up again on the
			// next call.
			CacheManager.addBitmapToMemoryCache(imageName, bitmap);
		}
		return bitmap;
	}

	/**
	 * The image named imageName scaled by scale (e.g. 0.5 halves each side); a scale of 0 or
	 * below leaves it at full size.
	 */
	public static Drawable getScaledImage(String imageName, float scale, Context context) {
		return scaled(getImageBitmap(imageName, context), scale, context);
	}

	/**
	 * The drawable resource resId scaled by scale.
	 */
	public static Drawable getScaledImageDrawable(int resId, float scale, Context context) {
		return scaled(BitmapFactory.decodeResource(context.getResources(), resId), scale, context);
	}

	/**
	 * The bitmap of drawable scaled by scale.
	 */
	public static Drawable getScaledImageDrawable(BitmapDrawable drawable, float scale, Context context) {
		return scaled(drawable != null ? drawable.getBitmap() : null, scale, context);
	}

	/**
	 * The image named imageName with every pixel given the colour colors[0] and its own alpha
	 * (BitmapUtil.colorifyBitmap); null or empty colors leave it as it is.
	 */
	public static Drawable getMaskedImage(String imageName, Context context, int[] colors) {
		Bitmap bitmap = getImageBitmap(imageName, context);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), BitmapUtil.colorifyBitmap(bitmap, colors));
	}

	private static Drawable scaled(Bitmap bitmap, float scale, Context context) {
		if (bitmap == null) {
			return null;
		}
		if (scale > 0) {
			// Each side is rounded and kept at 1 or more. For example, a 3x3 image at 0.1 gives
			// 0.3, which rounds to 0, so the result is 1x1.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}

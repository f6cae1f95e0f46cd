package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The app-wide image caches (one BitmapLruCache of drawables, one LruCache of bitmaps, each an
 * eighth of the heap), the key form they use, and the settings seeded on a first start.
 */
public class CacheManager {

	private static BitmapLruCache bitmapCache;
	private static LruCache<String, Bitmap> lruCache;
	private static final ArrayList<Hashtable<String, String>> settings = new ArrayList<Hashtable<String, String>>();

	private static int cacheSize() {
		return (int) (Runtime.getRuntime().maxMemory() / 8);
	}

	public static synchronized BitmapLruCache getBitmapCacheInstance(Context context) {
		if (bitmapCache == null) {
			bitmapCache = new BitmapLruCache(context, cacheSize());
		}
		return bitmapCache;
	}

	public static synchronized LruCache<String, Bitmap> getLruCacheInstance(Context context) {
		if (lruCache == null) {
			lruCache = new LruCache<String, Bitmap>(cacheSize()) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getRowBytes() * value.getHeight();
				}
			};
		}
		return lruCache;
	}

	/**
	 * Turns a URL or name into a cache key: every character other than a letter, digit, '.', '-'
	 * or '_' becomes '_'. A key is its own key, so building twice gives the same result; null
	 * stays null.
	 */
	public static String keyBuilder(String key) {
		if (key == null) {
			return null;
		}
		return key.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	/**
	 * @return the bitmap held under key in the LruCache, or null (also before the cache exists).
	 */
	public static Bitmap getBitmapFromMemCache(String key) {
		key = keyBuilder(key);
		if (lruCache == null || key == null || key.length() == 0) {
			return null;
		}
		return lruCache.get(key);
	}

	/**
	 * Keeps bitmap under key in the LruCache unless one is already there; does nothing before the
	 * cache exists.
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		key = keyBuilder(key);
		if (lruCache == null || key == null || key.length() == 0 || bitmap == null) {
			return;
		}
		if (lruCache.get(key) == null) {
			lruCache.put(key, bitmap);
		}
	}

	/**
	 * The settings (key, value, type) to seed the store with before the first download. The app
	 * ships none, so the list is empty and the settings come from the backend.
	 */
	public static ArrayList<Hashtable<String, String>> getSettings() {
		return settings;
	}
}

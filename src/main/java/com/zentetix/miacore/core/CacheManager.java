package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.zentetix.miacore.MIABundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The app's shared caches: the bitmap cache of the cacheable image views, a memory cache of
 * bitmaps by key, and the settings the app ships with (assets/settings.json, in the backend's
 * settings format), which seed the settings store on a new install or version.
 */
public class CacheManager {
	private static final String SETTINGS_ASSET = "settings.json";

	private static BitmapLruCache bitmapCache;
	private static LruCache<String, Bitmap> lruCache;

	/**
	 * Synchronized so concurrent first calls build a single cache, which then lives for the whole
	 * process.
	 */
	public static synchronized BitmapLruCache getBitmapCacheInstance(Context context) {
		if (bitmapCache == null) {
			bitmapCache = new BitmapLruCache.Builder(context.getApplicationContext())
					.setMemoryCacheEnabled(true)
					.setMemoryCacheMaxSizeUsingHeapSize()
					.build();
		}
		return bitmapCache;
	}

	public static synchronized LruCache<String, Bitmap> getLruCacheInstance(Context context) {
		if (lruCache == null) {
			// An eighth of the heap, counted in kilobytes.
			int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			lruCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counted in whole kilobytes, so a bitmap under 1 KB counts 0. A 16x16
					// ARGB_8888 bitmap is 1024 bytes, which counts 1.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}
		return lruCache;
	}

	public static Bitmap getBitmapFromMemCache(String key) {
		// Keys go through keyBuilder, so "Logo.png" and "logo_png" share one entry.
		return getLruCacheInstance(MIABundle.getInstance()).get(keyBuilder(key));
	}

	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An entry already present is kept; a second add with the same key changes nothing.
		if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
			getLruCacheInstance(MIABundle.getInstance()).put(keyBuilder(key), bitmap);
		}
	}

	/**
	 * The cache key of a URL or name: lower case, every character other than a-z, 0-9, '_' and
	 * '-' made '_'. A built key builds to itself.
	 */
	public static String keyBuilder(String uri) {
		if (uri == null) {
			return null;
		}
		return uri.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
	}

	/**
	 * The settings list of the bundled assets/settings.json; empty when the app ships none.
	 */
	public static ArrayList<Hashtable<String, String>> getSettings() {
		ArrayList<Hashtable<String, String>> settings = null;
		InputStream in = null;
		try {
			in = MIABundle.getInstance().getAssets().open(SETTINGS_ASSET);
			SettingsModel model = (SettingsModel) JSONParser.getInstance().parse(in, SettingsModel.class);
			if (model != null) {
				settings = model.getSettings();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Never null, so callers can iterate the result directly.
		return settings != null ? settings : new ArrayList<Hashtable<String, String>>();
	}
}

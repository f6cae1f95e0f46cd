package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-level bitmap cache keyed by URL (or any string): decoded drawables in memory, bounded by
 * their byte size, and the original bytes as files in the app's cache folder. The disk level may
 * be read and written only off the UI thread (get / put); getFromMemoryCache is safe anywhere.
 */
public class BitmapLruCache {

	private final Context mContext;
	/**
	 * Bounded in bytes: sizeOf below counts each entry's pixel bytes against the budget.
	 */
	private final LruCache<String, CacheableBitmapDrawable> mMemoryCache;
	private final File mDiskCacheDir;

	/**
	 * Builds a BitmapLruCache; the memory level is off unless enabled.
	 */
	public static class Builder {

		private final Context mContext;
		private boolean mMemoryCacheEnabled = false;
		private int mMemoryCacheMaxSize = 0;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMemoryCacheEnabled(boolean enabled) {
			mMemoryCacheEnabled = enabled;
			return this;
		}

		/**
		 * Sets the memory budget to an eighth of the heap.
		 */
		public Builder setMemoryCacheMaxSizeUsingHeapSize() {
			// This is bytes, not kilobytes. For example, a 256 MiB heap gives 33554432.
			mMemoryCacheMaxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
			return this;
		}

		public BitmapLruCache build() {
			// LruCache needs a size above 0; a disabled memory level keeps a single byte, so no
			// drawable stays in it.
			return new BitmapLruCache(mContext, mMemoryCacheEnabled && mMemoryCacheMaxSize > 0 ? mMemoryCacheMaxSize : 1);
		}
	}

	/**
	 * @param memoryCacheSize the memory budget in bytes
	 */
	private BitmapLruCache(Context context, int memoryCacheSize) {
		// Keeps the application context, so this cache, which CacheManager holds statically, keeps
		// no activity alive.
		mContext = context.getApplicationContext();
		mMemoryCache = new LruCache<String, CacheableBitmapDrawable>(memoryCacheSize) {
			@Override
			protected int sizeOf(String key, CacheableBitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// Row bytes times height is the pixel memory. For example, a 100x100 ARGB_8888
				// bitmap is 400 * 100 = 40000 bytes. A drawable without a bitmap costs 0.
				return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
			}
		};
		mDiskCacheDir = new File(mContext.getCacheDir(), "bitmapcache");
		// Creates the folder when it is missing and keeps an existing one with its files.
		mDiskCacheDir.mkdirs();
	}

	/**
	 * @return the drawable held in memory for url, or null.
	 */
	public CacheableBitmapDrawable getFromMemoryCache(String url) {
		if (url == null) {
			return null;
		}
		CacheableBitmapDrawable result = mMemoryCache.get(url);
		// A recycled bitmap cannot be drawn, so its entry is dropped and the caller gets null
		// instead.
		if (result != null && !result.isBitmapValid()) {
			mMemoryCache.remove(url);
			result = null;
		}
		return result;
	}

	/**
	 * @return whether url is held in memory or on disk.
	 */
	public boolean contains(String url) {
		// Only checks that the file exists. A file that later fails to decode still counts here.
		return getFromMemoryCache(url) != null || (url != null && diskFile(url).exists());
	}

	public CacheableBitmapDrawable get(String url) {
		return get(url, null);
	}

	/**
	 * Memory first, then the disk level (decoded with decodeOpts and put back in memory).
	 *
	 * @return null when url is in neither.
	 */
	public CacheableBitmapDrawable get(String url, BitmapFactory.Options decodeOpts) {
		CacheableBitmapDrawable result = getFromMemoryCache(url);
		if (result == null && url != null) {
			File file = diskFile(url);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
				if (bitmap != null) {
					result = new CacheableBitmapDrawable(url, mContext.getResources(), bitmap);
					mMemoryCache.put(url, result);
				} else {
					// A file that does not decode is deleted so later calls do not decode it
					// again.
					file.delete();
				}
			}
		}
		return result;
	}

	public CacheableBitmapDrawable put(String url, InputStream inputStream) {
		return put(url, inputStream, null);
	}

	/**
	 * Stores the bytes read from inputStream on disk under url, decodes them with decodeOpts and
	 * keeps the result in memory. The stream is read to its end but not closed.
	 *
	 * @return the decoded drawable, or null when the bytes are not an image.
	 */
	public CacheableBitmapDrawable put(String url, InputStream inputStream, BitmapFactory.Options decodeOpts) {
		if (url == null || inputStream == null) {
			return null;
		}
		File file = diskFile(url);
		// The bytes go to a .tmp file that is renamed only after it decodes. A failed or partial
		// read therefore never takes the place of the cached file.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		try {
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = inputStream.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
			} finally {
				// Closes the file even when reading fails. The input stream is left open for the
				// caller.
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath(), decodeOpts);
		if (bitmap == null) {
			tmp.delete();
			return null;
		}
		// The old file is removed first because File.renameTo does not replace an existing file on
		// every platform.
		file.delete();
		tmp.renameTo(file);
		CacheableBitmapDrawable result = new CacheableBitmapDrawable(url, mContext.getResources(), bitmap);
		mMemoryCache.put(url, result);
		return result;
	}

	/**
	 * Drops url from memory and disk.
	 */
	public void remove(String url) {
		if (url == null) {
			return;
		}
		mMemoryCache.remove(url);
		diskFile(url).delete();
	}

	private File diskFile(String url) {
		// The hash suffix keeps apart URLs that keyBuilder maps to one name. For example, "a/b"
		// and "a?b" both build to "a_b".
		return new File(mDiskCacheDir, CacheManager.keyBuilder(url) + "_" + Integer.toHexString(url.hashCode()));
	}
}

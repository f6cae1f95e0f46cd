/*
 * Shows an image from a url, using a shared in-memory LruCache first and otherwise downloading on
 * the AsyncTask thread pool and setting the bitmap back on the main thread. loadImage cancels the
 * view's previous task before it starts, so an older download never reaches onPostExecute and
 * cannot replace a newer image. The nested task holds the view only weakly and writes each
 * downloaded bitmap into the same cache that later loads read. Cache lookups and inserts both pass
 * the url through CacheManager.keyBuilder first.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentetix.miacore.utils.Utils;

import java.lang.ref.WeakReference;

public class AsyncImageView extends ImageView {

    /**
     * Static and shared by every instance, because the static nested task writes through
     * addBitmapToMemoryCache; each constructor reassigns both from the application context.
     */
    private static Context mContext;
    private static LruCache<String, Bitmap> mLruCache;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context.getApplicationContext();
        mLruCache = CacheManager.getLruCacheInstance(mContext);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context.getApplicationContext();
        mLruCache = CacheManager.getLruCacheInstance(mContext);
    }

    public AsyncImageView(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        mLruCache = CacheManager.getLruCacheInstance(mContext);
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bitmap);
    }

    private ImageUrlAsyncTask mCurrentTask;

    /**
     * Cancels any running load and then takes the full path with no listener and the cache on.
     */
    public boolean loadImage(String url) {
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }

        return loadImage(url, null, true);
    }

    /**
     * Returns true only when the bitmap came from the cache and was set at once; false means a
     * download was started and the image appears later. The listener is called only on the
     * download path, never on a cache hit.
     */
    public boolean loadImage(String url, OnImageLoadedListener listener, boolean isCacheEnabled) {
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }

        Bitmap cachedBitmap = null;
        if (isCacheEnabled) {
            cachedBitmap = getBitmapFromMemCache(url);
        }
        if (cachedBitmap != null) {
            setImageBitmap(cachedBitmap);
            return true;
        }

        // Clears the old picture so the view shows nothing instead of a stale image while the
        // download runs.
        setImageDrawable(null);
        mCurrentTask = new ImageUrlAsyncTask(this, listener, isCacheEnabled);
        mCurrentTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);

        return false;
    }

    /**
     * Static, with a WeakReference to the view, so a pending download does not keep a detached
     * view alive.
     */
    private static class ImageUrlAsyncTask extends android.os.AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> mImageViewRef;
        private final OnImageLoadedListener mListener;

        private final boolean isCacheEnabled;

        ImageUrlAsyncTask(ImageView imageView, OnImageLoadedListener listener, boolean cacheEnable) {
            mImageViewRef = new WeakReference<ImageView>(imageView);
            mListener = listener;
            isCacheEnabled = cacheEnable;
        }

        @Override
        protected Bitmap doInBackground(final String... args) {

            try {
                // If the view is already gone, it skips the download and yields null.
                if (mImageViewRef.get() == null) {
                    return null;
                }
                String url = args[0];

                Bitmap bitmap = null;
                if (bitmap == null) {
                    bitmap = ImageUtils.downloadBitmap(url);
                    if (bitmap != null && isCacheEnabled) {
                        addBitmapToMemoryCache(url, bitmap);
                    }
                }

                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            ImageView iv = mImageViewRef.get();
            // A null result from a failed download, an exception or a collected view changes
            // nothing, and the listener is not called.
            if (result != null) {

                if (iv != null) {
                    iv.setImageBitmap(result);
                    ImageView.ScaleType type = ImageView.ScaleType.FIT_XY;
                    iv.setScaleType(type);
                }
                if (mListener != null) {
                    mListener.onImageLoaded(result);
                }
            }
        }
    }

    /**
     * Stores only when no entry exists for the built key, so the first bitmap cached for a url is
     * kept.
     */
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        key = CacheManager.keyBuilder(key);
        if (getBitmapFromMemCache(key) == null && Utils.isNotEmpty(key) && bitmap != null) {
            mLruCache.put(key, bitmap);
        }
    }

    private static Bitmap getBitmapFromMemCache(String key) {
        key = CacheManager.keyBuilder(key);
        return Utils.isNotEmpty(key) ? mLruCache.get(key) : null;
    }

}

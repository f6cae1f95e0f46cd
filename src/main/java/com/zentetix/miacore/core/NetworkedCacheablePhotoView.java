/*
 * Loads a network image into a photo view by the same flow as NetworkedCacheableImageView, but the
 * bitmap cache is always used. loadImage cancels the earlier task, then shows a memory-cache hit
 * directly, or clears the view and downloads on the thread pool, storing the stream through the
 * cache. Once a load task finishes, it sets a static isImageLoaded flag that every instance
 * shares.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class NetworkedCacheablePhotoView extends CacheablePhotoView {

	
	private final BitmapLruCache mCache;
	private ImageUrlAsyncTask mCurrentTask;
	
	/**
	 * Static and reset to the application context by each constructor; nothing else in this class
	 * reads it.
	 */
	protected static Context mContext;
	
    public NetworkedCacheablePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCache = CacheManager.getBitmapCacheInstance(context);
        mContext = context.getApplicationContext();
    }
	
    /**
     * @return True if image was loaded from cache, false if loading asynchronously
     */
    public boolean loadImage(String imageUrl, boolean fullSize, OnImageLoadedListener onLoadCompleted) {
        // A cancelled task skips onPostExecute, so it neither sets its image nor raises
        // isImageLoaded.
        if (mCurrentTask != null) {
        	mCurrentTask.cancel(true);
        }
        BitmapDrawable wrapper = mCache.getFromMemoryCache(imageUrl);
        if (wrapper != null) {
            // The cache has it, so just display it
            setImageDrawable(wrapper);
            return true;
 
        } else {
            // Memory Cache doesn't have the URL, do expensive fetching
            setImageDrawable(null);
            BitmapFactory.Options decodeOpts = null;
            // Null options for full size; otherwise inDensity is set to DENSITY_HIGH.
            if (!fullSize) {
                decodeOpts = new BitmapFactory.Options();
                decodeOpts.inDensity = DisplayMetrics.DENSITY_HIGH;
            }
            mCurrentTask = new ImageUrlAsyncTask(this, mCache, decodeOpts, onLoadCompleted );
            mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
            return false;
        }
 
    }
    
    
    
	public static boolean isImageLoaded() {
		return isImageLoaded;
	}

	public static void setImageLoaded(boolean isImageLoaded) {
		NetworkedCacheablePhotoView.isImageLoaded = isImageLoaded;
	}


	/**
	 * Static, so it reports whether any instance has finished a load, not this one; only
	 * setImageLoaded changes it.
	 */
	public static boolean isImageLoaded = false;    

	public static interface OnImageLoadedListener {

        public void onImageLoaded(CacheableBitmapDrawable result);

    }	
    
    // ImageURL Async Task   
    private static class ImageUrlAsyncTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
    private final BitmapLruCache mCache;
    private final WeakReference<ImageView> mImageViewRef;
    private final BitmapFactory.Options mDecodeOpts;
    private final OnImageLoadedListener mListener;
    ImageUrlAsyncTask(ImageView imageView, BitmapLruCache cache, BitmapFactory.Options decodeOpts, OnImageLoadedListener listener) {
        mCache = cache;
        mImageViewRef = new WeakReference<ImageView>(imageView);
        mListener = listener;
        mDecodeOpts = decodeOpts;
    }

    @Override
    protected CacheableBitmapDrawable doInBackground(String... params) {
        try {
            if (mImageViewRef.get() == null) {
                // In case the imageview has been GC'ed, quit early
                return null;
            }
            final String imageUrl = params[0];
            CacheableBitmapDrawable result = null;
            // Check the cache again before downloading
            result = mCache.get(imageUrl, mDecodeOpts);
            if (result == null) {
                HTTPConnection conn = new HTTPConnection();
                InputStream is = conn.doGet(imageUrl).getInputStream();
                // The cache decodes the stream and returns the drawable that onPostExecute shows.
                result = mCache.put(imageUrl, is, mDecodeOpts);
                conn.closeGetConnection();
            }
            return result;
        } catch (Exception e) {
        	// Loading failures yield no image
            return null;
        }
    }

    @Override
    protected void onPostExecute(CacheableBitmapDrawable result) {
        super.onPostExecute(result);
        ImageView iv = mImageViewRef.get();
        if (result != null) {
            if (iv != null) {
                iv.setImageDrawable(result);
            }
            if (mListener != null) {
                mListener.onImageLoaded(result);
            }
        }
        // Runs after every uncancelled task, so the flag turns true even when the load failed and
        // result is null.
        setImageLoaded(true);
    }
}   
    
}

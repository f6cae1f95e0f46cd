/*
 * Shows a network image in a cache-aware view. loadImage cancels any earlier task, then either
 * displays a memory-cache hit at once or clears the view and starts a background task. That task
 * checks the shared bitmap cache again, downloads over HTTPConnection on a miss, and posts the
 * drawable back on the UI thread.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class NetworkedCacheableImageView extends CacheableImageView {

	
	/**
	 * Shared cache from CacheManager, handed to every task this view starts.
	 */
	private final BitmapLruCache mCache;
	private ImageUrlAsyncTask mCurrentTask;
	
	/**
	 * This field is static and shared by every instance, so it holds only the application
	 * context.
	 */
	protected static Context mContext;
	
    public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCache = CacheManager.getBitmapCacheInstance(context);
        mContext = context.getApplicationContext();
    }
	
    /**
     * @return True if image was loaded from cache, false if loading asynchronously
     */
    public boolean loadImage(String imageUrl, boolean fullSize, OnImageLoadedListener onLoadCompleted, boolean isCacheEnabled) {
        // A cancelled AsyncTask never reaches onPostExecute, so an older, slower URL cannot
        // overwrite the image of a newer call.
        if (mCurrentTask != null) {
        	mCurrentTask.cancel(true);
        }
        BitmapDrawable wrapper = null;
        // With caching disabled the memory lookup is skipped and every call downloads.
        if (isCacheEnabled) {
	         wrapper = mCache.getFromMemoryCache(imageUrl);
        }
        if (wrapper != null) {
            // The cache has it, so just display it
            setImageDrawable(wrapper);
            return true;
 
        } else {
            // Memory Cache doesn't have the URL, do expensive fetching
            setImageDrawable(null);
            BitmapFactory.Options decodeOpts = null;
            // Full-size loads pass null options and decode with BitmapFactory defaults; other
            // loads set inDensity to DENSITY_HIGH.
            if (!fullSize) {
                decodeOpts = new BitmapFactory.Options();
                decodeOpts.inDensity = DisplayMetrics.DENSITY_HIGH;
            }
            mCurrentTask = new ImageUrlAsyncTask(this, mCache, decodeOpts, onLoadCompleted, isCacheEnabled);
            // The thread pool executor lets several views download in parallel instead of queueing
            // on AsyncTask's serial executor.
            mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
            return false;
        }
 
    }
    
    
    
    public static interface OnImageLoadedListener {

        public void onImageLoaded(CacheableBitmapDrawable result);

    }	
    
    // ImageURL Async Task   
    private static class ImageUrlAsyncTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
    private final BitmapLruCache mCache;
    /**
     * Held weakly so a pending download does not keep a discarded view alive; once the reference
     * is cleared, the task stops before any network work.
     */
    private final WeakReference<ImageView> mImageViewRef;
    private final BitmapFactory.Options mDecodeOpts;
    private final OnImageLoadedListener mListener;
    private final boolean isCacheEnable;
    ImageUrlAsyncTask(ImageView imageView, BitmapLruCache cache, BitmapFactory.Options decodeOpts, OnImageLoadedListener listener, boolean _isCacheEnabled) {
        mCache = cache;
        mImageViewRef = new WeakReference<ImageView>(imageView);
        mListener = listener;
        mDecodeOpts = decodeOpts;
        this.isCacheEnable = _isCacheEnabled;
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
            if (this.isCacheEnable) {
            	result = mCache.get(imageUrl, mDecodeOpts);
            }
            if (result == null) {
                HTTPConnection conn = new HTTPConnection();
                try {
                InputStream is = conn.doGet(imageUrl).getInputStream();
                
                // With caching on, the cache decodes and stores the stream and returns the
                // drawable to show.
                if (this.isCacheEnable) {
                	result = mCache.put(imageUrl, is, mDecodeOpts);
                } else {
                	Bitmap bitmap = BitmapFactory.decodeStream(is, null, mDecodeOpts);
                	// The task is a static class, so it reaches resources through the static
                	// application context; a stream that does not decode gives null.
                	result = bitmap != null ? new CacheableBitmapDrawable(imageUrl, mContext.getResources(), bitmap) : null;
                }
                } finally {
                	// The connection is closed in finally, so it is released even when reading or
                	// decoding throws.
                	conn.closeGetConnection();
                }

            }
            // With caching off the downloaded stream is decoded here and kept in no cache level.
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
        // A null result, from a failure, a collected view or an empty decode, leaves the cleared
        // view blank and skips the listener.
        if (result != null) {
            if (iv != null) {
                iv.setImageDrawable(result);
            }
            if (mListener != null) {
                mListener.onImageLoaded(result);
            }
        }
    }
}   
    
}

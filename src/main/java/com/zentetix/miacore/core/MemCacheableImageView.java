package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * A {@link CacheableImageView} that loads its image through a
 * {@link BitmapLruCache}, falling back to the local storage and the database
 * when the image is not cached yet.
 */
public class MemCacheableImageView extends CacheableImageView { 
    /**
     * A reference to the current task. It is cancelled whenever a new image
     * is requested, so only the latest request updates this view.
     */
    private ImageUriAsyncTask mCurrentTask;

    /**
     * The local memory cache.
     */
    private final BitmapLruCache mCache;

    /**
     * A reference to the current context.
     */
    private static Context mContext;

    /**
     * Constructor that's used when creating this view from inflation.
     *
     * @param context  The current {@link android.content.Context}.
     * @param attrs The attributes passed in from the XML, if any.
     */
    public MemCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is held in a static field shared by every instance, so each new view
        // replaces it; the background task reads it from there instead of from its own view.
        mContext = context.getApplicationContext();
        mCache = CacheManager.getBitmapCacheInstance(mContext);
    }
    
    /**
     * Clears the memory for that particular item.
     */
    public void clearCache(String url) {
    	mCache.remove(url);
    }

    /**
     * Loads the corresponding {@code imageUri}. The image's URI will be used as its
     * key for the cache.
     * @param fullSizeImage Whether or not the full-size image is being loaded
     *            or not. Use this to decide if the original density image is
     *            loaded, or the default density.
     *
     * @return True if the image has been retrieved from the memory cache.
     *         Otherwise the image is loaded in the background and the
     *         {@code OnImageLoadedListener} is called once it is available.
     */
    public boolean loadImage(String uri, boolean fullSizeImage, OnImageLoadedListener listener) {
    	
    	// A null or empty URI is not treated as a cache hit, and no task is started or cancelled.
    	if(uri == null || uri.length() == 0) return false;

        /**
         * Make sure the current task is cancelled so an older request does
         * not overwrite the new image.
         */
        if (mCurrentTask != null) {
            // Cancelling with interruption stops the older request before it can call
            // setImageDrawable with a stale image, since onPostExecute is skipped for cancelled
            // tasks.
            mCurrentTask.cancel(true);
        }

        /**
         * First try the memory cache
         */
        String cacheKey = CacheManager.keyBuilder(uri);
        
        // Only the memory layer is checked here on the UI thread; disk, local storage and database
        // lookups happen in the background task.
        BitmapDrawable result = mCache.getFromMemoryCache(cacheKey);

        if (result != null) {
            setImageDrawable(result);
            return true;
        }

        // Otherwise, load the image in the background
        BitmapFactory.Options options = null;
        // Thumbnails are decoded as if the source were high density, so Android scales them to the
        // screen density; full-size images keep the decoder default.
        if (!fullSizeImage) {
            options = new BitmapFactory.Options();
            options.inDensity = DisplayMetrics.DENSITY_HIGH;
        }

        // The new task replaces the reference, so the next loadImage call cancels this one.
        mCurrentTask = new ImageUriAsyncTask(this, mCache, options, listener);
        //If Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB,AsyncTask.execute() is serial
        mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        // False means the image and the listener arrive later, or never when nothing is found.
        return false;
    }

    /**
     * A simple callback for when a new image has been loaded.
     */
    public static interface OnImageLoadedListener {
        void onImageLoaded(CacheableBitmapDrawable result);
    }

    /**
     * An {@link android.os.AsyncTask} subclass used to load the image onto this
     * {@link com.zentetix.miacore.core.MemCacheableImageView}. This class
     * accepts an image URI to load from the cache, the local storage or the
     * database, and optionally a parameter for
     * {@link android.graphics.BitmapFactory.Options} used when decoding.
     */
    private static class ImageUriAsyncTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
        /**
         * The {@link BitmapLruCache} to use.
         */
        private final BitmapLruCache mCache;

        /**
         * A weak reference to the current {@link android.widget.ImageView}. We
         * don't want to leak memory, so keep a weak reference to it instead of
         * the actual ImageView.
         */
        private final WeakReference<ImageView> mImageViewRef;

        /**
         * The {@link com.zentetix.miacore.core.MemCacheableImageView.OnImageLoadedListener}
         * to notify when a result is complete.
         */
        private final OnImageLoadedListener mListener;

        /**
         * An optional {@link android.graphics.BitmapFactory.Options} argument.
         * If {@code null} is passed, the defaults will be used.
         */
        private final BitmapFactory.Options mDecodeOpts;
        
        /**
         * The {@link SQLiteHelper} to use.
         */
        private final SQLiteHelper mDatabaseHelper;

        /*
         * Constructor of <code>ImageUriAsyncTask</code>.
         *
         * @param cacheableImageView The {@link ImageView} the image is set on.
         *
         * @param cache The {@link BitmapLruCache} to use.
         *
         * @param decodeOpts {@link BitmapFactory.Options} to be used when
         * decoding the bitmap.
         */
        ImageUriAsyncTask(ImageView cacheableImageView, BitmapLruCache cache,
                          BitmapFactory.Options decodeOpts, OnImageLoadedListener listener) {
            mCache = cache;
            mImageViewRef = new WeakReference<ImageView>(cacheableImageView);
            mDatabaseHelper = SQLiteHelper.getInstance(mContext);
            mListener = listener;
            mDecodeOpts = decodeOpts;
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(String... params) {
            // Any failure while loading results in no image
            try {
                // The view may have been collected while the task waited in the pool; there is
                // then nothing to load for.
                if (mImageViewRef.get() == null) {
                    return null;
                }
                CacheableBitmapDrawable result;
            	String uri = params[0];
                String cacheKey = CacheManager.keyBuilder(uri);
                
                // This lookup can decode from the cache's storage layer, which is why it runs off
                // the UI thread.
                result = mCache.get(cacheKey, mDecodeOpts);
                
                if(result == null){
                	byte[] imageByteArray = ImageUtils.getImageFromLocal(mContext, uri);
                	
                	// Local storage is tried first and the database only when it gives no bytes.
                	if(null == imageByteArray){
                		imageByteArray = ImageUtils.getImageFromDB(mDatabaseHelper, uri);
                	}
                	if(null != imageByteArray){
                		InputStream is = new ByteArrayInputStream(imageByteArray);
                		// Storing the decoded bytes under the same key lets the next loadImage
                		// call hit the memory cache.
                		result = mCache.put(cacheKey, is, mDecodeOpts);
                	}
                }
                // Also make sure the main background image is cached
                if(uri.contains("app_std_splash_bg") || uri.contains("app_bg") || uri.contains("main_bg") || result == null){
                	// A failure here is caught separately so it cannot discard an image already
                	// loaded above.
                	try {
                	
                		uri = IPConstants.getKeySafely("main_bg");
                		String cacheKeyBg = CacheManager.keyBuilder(uri);
                		
                		CacheableBitmapDrawable resultBg = mCache.get(cacheKeyBg, mDecodeOpts);	
                		if(resultBg == null){
                			byte[] imageBArray = ImageUtils.getImageFromLocal(mContext, uri);
                			
                			if(null == imageBArray){
                				imageBArray = ImageUtils.getImageFromDB(mDatabaseHelper, uri);
                			}
                			if(null != imageBArray){
                				InputStream is = new ByteArrayInputStream(imageBArray);
                				mCache.put(cacheKeyBg, is, mDecodeOpts);
                			}
                		}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                }
                
                // The background image is only cached, never returned, so a missing image still
                // yields null.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(CacheableBitmapDrawable result) {
            super.onPostExecute(result);
            // A null result leaves the view unchanged and the listener is not called.
            if (result != null) {
            	ImageView mImageView = mImageViewRef.get();
            	// The listener is still told about the image even when the view has already been
            	// collected.
            	if(mImageView != null){
            		mImageView.setImageDrawable(result);
            	}
                if (mListener != null) {
                    mListener.onImageLoaded(result);
                }
            }

        }
    }
}

/*
 * Shows a location name over an image that is loaded lazily, with the name's font, size and color
 * taken from app settings when those keys exist. loadImage first checks the in-memory bitmap cache
 * and shows a hit at once. On a miss it clears the image and starts a background task that tries
 * the cache's other lookup and then a download. Each view keeps only its latest task, and starting
 * a new load cancels the one before it. The task holds the image view weakly and, on a non-null
 * result, sets the image and notifies the listener.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class LocationImageView extends LinearLayout {

    /**
     * Interface definition for a callback to be invoked when an image has been loaded.
     */
    public interface OnImageLoadedListener {
        /**
         * Called when an image has been successfully loaded.
         *
         * @param drawable a drawable representation of the loaded image
         */
        void onImageLoaded(BitmapDrawable drawable);
    }

    /**
     * Static, so every instance shares it and each constructor overwrites it with the application
     * context; the static nested task reads it when caching is disabled.
     */
    private static Context mContext;
    private final BitmapLruCache mCache;

    private LazyImageView livLocation;
    private TextView tvLocation;

    /**
     * The last task started by loadImage, kept so the next call can cancel it before starting
     * another.
     */
    private ImageUrlAsyncTask mCurrentTask;

    public LocationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.location_image_view, this, true);

        // Retrieves an instance of the cache
        mCache = CacheManager.getBitmapCacheInstance(mContext);

        findViewsById();
    }

    public LocationImageView(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        LayoutInflater.from(context).inflate(R.layout.location_image_view, this, true);

        // Retrieves an instance of the cache
        mCache = CacheManager.getBitmapCacheInstance(mContext);

        findViewsById();
    }

	private void findViewsById() {
		livLocation = (LazyImageView) findViewById(R.id.livLcoation);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
        // apply the location text appearance from the app settings
        if (IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_font")) {
            // Each setting is applied only when its key is present in app_settings, so missing
            // keys leave the layout's own styling in place.
            final Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_location_image_view_location_text_font"));
            tvLocation.setTypeface(tvTitleTypeface);

        }
        if (IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_size")) {
            // Float.valueOf throws NumberFormatException for a non-numeric setting, and that
            // exception escapes the constructor; setTextSize(float) treats the value as scaled
            // pixels.
            Float size=Float.valueOf(IPConstants.getKeySafely("app_std_location_image_view_location_text_size"));
            tvLocation.setTextSize(size);

        }

        if (IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_color")) {
            tvLocation.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_image_view_location_text_color")));
        }
    }

    public void setLocationName(String locationName) {
        // When Utils.isNotEmpty rejects the name, the text already shown stays as it was.
        if (Utils.isNotEmpty(locationName)) {
            tvLocation.setText(locationName);
        }
    }

    /**
     * Returns true when the drawable came from the memory cache and is already shown, and false
     * when a background task was started. The listener is called only on the background path, so a
     * cache hit never reaches it.
     */
    @SuppressLint("InlinedApi")
    public boolean loadImage(String url, boolean fullSize, OnImageLoadedListener listener, boolean isCacheEnabled) {
        // cancel any pending image work
        if (mCurrentTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a slow earlier load cannot
            // overwrite the image of a newer request.
            mCurrentTask.cancel(true);
        }

        BitmapDrawable wrapper = null;
        if(isCacheEnabled)
            wrapper = mCache.getFromMemoryCache(url);

        if (wrapper != null) {
            // the bitmap was present in the cache. show immediately.
            livLocation.setImageDrawable(wrapper);
            return true;
        } else {
            // not found. delegating bitmap creation to an AsyncTask and make sure we remove any drawable currently shown.
            livLocation.setImageDrawable(null);
            // Null options mean a full-size decode; otherwise options with inDensity 320 are
            // handed to the cache lookups and decoding.
            BitmapFactory.Options decodeOpts = null;
            if(!fullSize) {
                decodeOpts = new BitmapFactory.Options();
                decodeOpts.inDensity = 320;
            }

            mCurrentTask = new ImageUrlAsyncTask(livLocation, mCache, decodeOpts, listener, isCacheEnabled);
            // THREAD_POOL_EXECUTOR lets loads from several views run in parallel rather than one
            // after another on the default serial executor.
            mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            return false;
        }
    }

    /**
     * Static nested class, so it holds no reference to the outer layout; the image view is held
     * through a WeakReference.
     */
    private static class ImageUrlAsyncTask extends AsyncTask<String, Void, BitmapDrawable> {
        private final WeakReference<ImageView> mImageViewRef;
        private final BitmapLruCache mCache;
        private final OnImageLoadedListener mListener;
        private final BitmapFactory.Options mDecodeOpts;
        private final boolean isCacheEnable;

        ImageUrlAsyncTask(ImageView imageView, BitmapLruCache cache, BitmapFactory.Options decodeOpts, OnImageLoadedListener listener, boolean cacheEnable) {
            mCache = cache;
            mImageViewRef = new WeakReference<ImageView>(imageView);
            mListener = listener;
            mDecodeOpts = decodeOpts;
            isCacheEnable = cacheEnable;
        }

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            try {
                // If the view has already been collected, the task skips all network and cache
                // work.
                if (mImageViewRef.get() == null) {
                    return null;
                }

                final String url = params[0];
                BitmapDrawable drawable = null;
                // With caching on, a miss here leads to an HTTP GET whose stream goes to
                // mCache.put, and the drawable that put returns is used. With caching off, the
                // bitmap is downloaded directly and wrapped using the application resources.
                if(isCacheEnable)
                    drawable = mCache.get(url, mDecodeOpts);
                if (drawable == null) {
                    if(isCacheEnable) {
                        HTTPConnection connManager = new HTTPConnection();
                        InputStream is = connManager.doGet(url).getInputStream();
                        drawable = mCache.put(url, is, mDecodeOpts);
                    }
                    else
                    {
                        drawable = new BitmapDrawable(mContext.getApplicationContext().getResources(), ImageUtils.downloadBitmap(url));
                    }
                }
                return drawable;
            } catch (Exception e) {
                // any failure simply yields no image
                return null;
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            super.onPostExecute(result);

            final ImageView iv = mImageViewRef.get();
            // A null result, from failure, a collected view or cancellation, leaves the view
            // showing the null drawable set in loadImage, and the listener is not called.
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

/*
 * Loads a bitmap for a LinearLayout from the path in its tag, first trying a shared in-memory LRU
 * cache and caching fresh downloads, then sets it as the layout's background, sizes the layout for
 * the device width and hides the progress layout. The cache is static and is reassigned from
 * CacheManager by each constructor, so the static cache helpers rely on at least one task having
 * been constructed. Results are computed in doInBackground and applied in onPostExecute through
 * fields shared between the two.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.zentetix.miacore.utils.Utils;

/**
 * The Class DownloadLocationImageTask.
 */
public class DownloadLocationImageTask extends android.os.AsyncTask<LinearLayout, Void, Bitmap> {

    /**
     * Shared by all instances; it stays null until the first task is constructed, so the static
     * helpers throw NullPointerException before then.
     */
    private static LruCache<String, Bitmap> mLruCache;
    private static final int VISIBLE = 0;
    private static final int GONE = 8;
    private LinearLayout mView;
    private int widthDevice = 0;
    private Bitmap bitmap;
    private BitmapDrawable result;
    private android.widget.LinearLayout.LayoutParams mLayoutParams;
    private Activity mActivity;
    private LinearLayout pLayout;

    public DownloadLocationImageTask(final int width, final Activity mActivity, final LinearLayout pLayout) {
        widthDevice = width;
        this.mActivity = mActivity;
        this.pLayout = pLayout;
        mLruCache = CacheManager.getLruCacheInstance(mActivity);
    }

    @Override
    protected Bitmap doInBackground(final LinearLayout... views) {
        if (views != null && views.length > 0) {
            mView = views[0];
            if (mView != null) {
                // The view's parent must give it LinearLayout params for this cast to succeed.
                mLayoutParams = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
                try {
                    final String path = (String) mView.getTag();
                    // A cache hit skips the network; on a miss the download is stored, but a null
                    // download is not cached, so it is retried next time.
                    bitmap = getBitmapFromMemCache(path);
                    if (bitmap == null) {
                        bitmap = ImageUtils.downloadBitmap(path);
                        addBitmapToMemoryCache(path, bitmap);
                    }
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the field, which is null when there is no view, no cached entry and no
        // successful download.
        return bitmap;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {

        int widthImg;
        int heightImg;
        float ratiowidth;

        // Recycled bitmaps are rejected because they can no longer be drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {

                widthImg = bitmap.getWidth();
                heightImg = bitmap.getHeight();

                result = new BitmapDrawable(mActivity.getResources(), bitmap);
                mView.setBackgroundDrawable(result);
                mView.setGravity(Gravity.CENTER_HORIZONTAL);
                if (!Utils.isTablet(mActivity)) {
                    // On phones, narrower images keep their natural size; wider ones shrink to the
                    // device width, e.g. a 2160x1200 image on a 1080 device gives ratio 0.5 and
                    // height 600.
                    if (widthImg < widthDevice) {
                        mLayoutParams.width = widthImg;
                        mLayoutParams.height = heightImg;
                    } else {
                        ratiowidth = ((float) widthDevice / (float) widthImg);
                        final int newPicHeight = Math.round(heightImg * ratiowidth);
                        mLayoutParams.width = widthDevice;
                        mLayoutParams.height = newPicHeight;
                    }
                    pLayout.setVisibility(GONE);
                    mView.setLayoutParams(mLayoutParams);
                } else {
                    // On tablets, wider images shrink to the device width; narrower ones keep
                    // their size and are centred with equal side margins, e.g. a 1200 device and
                    // an 800 image give 200 on each side.
                    if (widthImg > widthDevice) {
                        ratiowidth = ((float) (widthDevice + 0) / (float) widthImg);
                        final int newPicHeight = Math.round(heightImg * ratiowidth);
                        mLayoutParams.width = widthDevice;
                        mLayoutParams.height = newPicHeight;
                    } else {
                        final int margin = (widthDevice - widthImg) / 2;
                        mLayoutParams.setMargins(margin, 0, margin, 0);
                        mLayoutParams.width = widthImg;
                        mLayoutParams.height = heightImg;
                    }
                    pLayout.setVisibility(GONE);
                    mView.setLayoutParams(mLayoutParams);
                }
                // Both branches above have just hidden the progress layout, so the view is made
                // visible here.
                if (pLayout.getVisibility() == GONE) {
                    mView.setVisibility(VISIBLE);
                }
            } catch (final Exception e) {
                // Any failure while applying the image hides both the progress layout and the
                // view.
                e.printStackTrace();
                pLayout.setVisibility(GONE);
                mView.setVisibility(GONE);
            }
        } else {
            pLayout.setVisibility(GONE);
            mView.setVisibility(GONE);
        }
    }

    /**
     * Does nothing for an empty key or a null bitmap, and never replaces an entry that the lookup
     * already finds.
     */
    public static void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        if (Utils.isNotEmpty(key) && bitmap != null) {
            final String keyBuilder = CacheManager.keyBuilder(key);
            if (getBitmapFromMemCache(keyBuilder) == null) {
                mLruCache.put(keyBuilder, bitmap);
            }
        }
    }

    /**
     * The key is passed through CacheManager.keyBuilder before lookup.
     */
    public static Bitmap getBitmapFromMemCache(final String key) {
        return mLruCache.get(CacheManager.keyBuilder(key));
    }

}

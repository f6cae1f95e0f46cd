/*
 * Loads a booking's picture into a CircularImageView off the main thread and colours its border by
 * booking status. doInBackground reads the URL from the view's tag, uses the shared LruCache when
 * caching is on, and downloads otherwise. onPostExecute sets the bitmap, sizes and positions the
 * view when it sits in a RelativeLayout, and picks the border colour. When the load fails, the
 * view is left unchanged.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.RelativeLayout;

import com.zentetix.miacore.utils.Utils;

public class LoadImageForBooking extends AsyncTask<CircularImageView, Void, Bitmap> implements IView, IV2JSONKeys {

    private Context mContext;
    private LruCache<String, Bitmap> mLruCache;
    private Bitmap bitmap;
    private CircularImageView imageView = null;
    private String url;
    private int border = 0, color = -1;
    private String status = "";
    private boolean isColor = false;
    private boolean cacheEnabled = false;
    private BitmapDrawable result;
    private RelativeLayout.LayoutParams contentParams;

    public LoadImageForBooking(Context ctx) {

        mContext = ctx;

    }

    public LoadImageForBooking(Context ctx, int border, int color) {

        mContext = ctx;
        // The int cast applies to the density alone, so density 2.75 with border 2 gives 4 pixels.
        this.border = (int) Utils.getDensity(mContext) * border;
        this.color = color;
        isColor = true;
    }

    public LoadImageForBooking(Context ctx, int border, String status) {

        mContext = ctx;
        this.border = (int) Utils.getDensity(mContext) * border;
        this.status = status;
        isColor = false;
    }


    public LoadImageForBooking(Context ctx, int border, String status, boolean cacheEnabled) {

        mContext = ctx;
        this.border = (int) Utils.getDensity(mContext) * border;
        this.status = status;
        this.cacheEnabled = cacheEnabled;
        // isColor keeps its default false. This is the only constructor that sets up mLruCache, so
        // cacheEnabled is never true without a cache.
        mLruCache = CacheManager.getLruCacheInstance(ctx);
    }


    @Override
    protected Bitmap doInBackground(CircularImageView... imageViews) {
        imageView = imageViews[0];

        // Layout params of any other type leave contentParams null, and onPostExecute then skips
        // every size and position change.
        if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            contentParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        }
        try {
            url = (String) imageView.getTag();
            if (cacheEnabled)
                bitmap = getBitmapFromMemCache(url);
            if (bitmap == null) {

                bitmap = ImageUtils.downloadBitmap(url);
                if (cacheEnabled && bitmap != null)
                    addBitmapToMemoryCache(url, bitmap);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    @Override
    protected void onPostExecute(Bitmap result) {

        try {
            if (result != null) {
                imageView.setImageBitmap(result);
                // Both sides come from the bitmap height, so the view becomes square: a 120 by 80
                // bitmap gives an 80 by 80 view at the parent's left, centred vertically.
                int width = result.getHeight();
                if (contentParams != null) {
                    contentParams.width = width;
                    contentParams.height = width;
                    contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                imageView.setBorderWidth(border);

                // An explicit colour is used only from the colour constructor with a non-zero
                // value; colour 0 falls through to grey below.
                if (isColor && Utils.isEmpty(status) && color != 0) {

                    imageView.setBorderColor(color);

                }

                // Default Color
                if (!isColor && Utils.isNotEmpty(status)) {

                    // Status is matched exactly and case-sensitively after trimming. "booked" and
                    // "enqueued" each get their own colour, which its app_settings key can
                    // override, and any other value is grey.
                    if (status.trim().equals("booked")) {

                        int color = 0xFF00FF00;

                        if (IPConstants.app_settings.containsKey(ListHeaderComponents.APP_STD + "booking_available_item_color") && IPConstants.getKeySafely(ListHeaderComponents.APP_STD + "booking_available_item_color") != null) {
                            color = ColorParser.parseColor(IPConstants.getKeySafely(ListHeaderComponents.APP_STD + "booking_available_item_color"));
                        }
                        imageView.setBorderColor(color);

                    } else if (status.trim().equals("enqueued")) {

                        int color = ColorParser.parseColor("#f09f1f");


                        if (IPConstants.app_settings.containsKey(ListHeaderComponents.APP_STD + "booking_queue_item_color") && IPConstants.getKeySafely(ListHeaderComponents.APP_STD + "booking_queue_item_color") != null) {
                            color = ColorParser.parseColor(IPConstants.getKeySafely(ListHeaderComponents.APP_STD + "booking_queue_item_color"));
                        }

                        imageView.setBorderColor(color);

                    } else {
                        int color = 0xFF888888;
                        imageView.setBorderColor(color);
                    }
                } else if (!(isColor && Utils.isEmpty(status) && color != 0)) {
                    int color = 0xFF888888;
                    imageView.setBorderColor(color);

                }
                // The params are applied again so that the width, height and rules set above take
                // effect.
                if (contentParams != null) {
                    imageView.setLayoutParams(contentParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        key = CacheManager.keyBuilder(key);
        if (getBitmapFromMemCache(key) == null) {
            if (Utils.isNotEmpty(key) && bitmap != null)
                mLruCache.put(key, bitmap);

        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        key = CacheManager.keyBuilder(key);
        if (Utils.isNotEmpty(key)) {

            return (Bitmap) mLruCache.get(key);
        }
        return null;
    }

}

/*
 * Loads a booked user's picture into a CircularImageView off the main thread and then draws a
 * coloured border around it. doInBackground takes the URL from the view's tag and tries the shared
 * LruCache when caching is enabled. Otherwise it downloads the bitmap, through the Facebook helper
 * when asked, and caches it. onPostExecute scales the bitmap to fit inside the border, centres the
 * view in its RelativeLayout parent, and picks the border colour from an explicit colour, a status
 * code or app settings.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.RelativeLayout;

import com.zentetix.miacore.utils.Utils;

public class LoadImageForBookedUser extends AsyncTask<CircularImageView, Void, Bitmap> implements IView, IV2JSONKeys {

    private Context mContext;
    private LruCache<String, Bitmap> mLruCache;
    private Bitmap bitmap;
    private CircularImageView imageView = null;
    private String url;
    private int border = 0, color = 0;
    private String status = "";
    private boolean isColor = false;
    private boolean cacheEnabled = false;
    private boolean faceBook = false;
    private BitmapDrawable result;
    private RelativeLayout.LayoutParams contentParams;


    public LoadImageForBookedUser(Context ctx) {

        mContext = ctx;

    }

    public LoadImageForBookedUser(Context ctx, int border, int color) {

        mContext = ctx;
        // The int cast applies to the density alone, so fractional densities are truncated:
        // density 1.5 with border 2 gives 2 pixels, and density 2.0 with border 3 gives 6.
        this.border = (int) Utils.getDensity(mContext) * border;
        this.color = color;
        isColor = true;
    }

    public LoadImageForBookedUser(Context ctx, int border, String status) {

        mContext = ctx;
        this.border = (int) Utils.getDensity(mContext) * border;
        this.status = status;
        isColor = false;
    }


    public LoadImageForBookedUser(Context ctx, int border, String status, boolean cacheEnabled) {

        mContext = ctx;
        this.border = (int) Utils.getDensity(mContext) * border;
        this.status = status;
        isColor = false;
        this.cacheEnabled = cacheEnabled;
        // Only the cacheEnabled constructors fetch mLruCache, so the public cache methods need one
        // of them.
        mLruCache = CacheManager.getLruCacheInstance(ctx);
    }

    public LoadImageForBookedUser(Context ctx, int border, String status, boolean cacheEnabled, boolean faceBook) {

        mContext = ctx;
        this.border = (int) Utils.getDensity(mContext) * border;
        this.status = status;
        isColor = false;
        this.cacheEnabled = cacheEnabled;
        this.faceBook = faceBook;
        mLruCache = CacheManager.getLruCacheInstance(ctx);
    }


    @Override
    protected Bitmap doInBackground(CircularImageView... imageViews) {
        imageView = imageViews[0];
        // The cast requires the view to sit in a RelativeLayout; any other layout throws a
        // ClassCastException before the try block.
        contentParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        try {
            url = (String) imageView.getTag();

            if (cacheEnabled)
                bitmap = getBitmapFromMemCache(url);
            // A cache miss, or caching turned off, leads to a download. A failed download returns
            // null, and nothing is cached.
            if (bitmap == null) {
                if (faceBook)
                    bitmap = ImageUtils.downloadBitmapForFb(url);
                else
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

        if(result !=null) {
            try {

                // Adding the border by first scaling the bitmap
                int boraderPad = border * 2;
                // Example: a 6-pixel border on a 100 by 100 view gives a padding of 12 and an 88
                // by 88 bitmap. A view not yet measured reports zero size, which makes the size
                // negative; the exception is then caught below.
                Bitmap bitmap = Bitmap.createScaledBitmap(result, Math.round(imageView.getWidth()) - boraderPad, Math.round(imageView.getHeight()) - boraderPad, true);
                imageView.setImageBitmap(bitmap);
                imageView.setBorderWidth(border);
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                if (isColor && Utils.isEmpty(status) && color != 0) {

                    imageView.setBorderColor(color);

                }

                // Default Color
                if (!isColor && Utils.isNotEmpty(status)) {

                    // The female check runs first and also matches on the URL, so status "m" with
                    // a URL containing "female" still gets the female colour. Each branch starts
                    // from a built-in ARGB value and replaces it with the app_settings value when
                    // that key is present and non-null.
                    if (status.trim().equalsIgnoreCase("f") || url.contains("female")) {

                        int color = 0xFFFF00FF;

                        if (IPConstants.app_settings.containsKey(ListHeaderComponents.APP_STD+"booked_female_user_color") && IPConstants.getKeySafely(ListHeaderComponents.APP_STD+"booked_female_user_color") != null) {
                            color = ColorParser.parseColor(IPConstants.getKeySafely(ListHeaderComponents.APP_STD+"booked_female_user_color"));
                        }
                        imageView.setBorderColor(color);
                    } else if (status.trim().startsWith("m")) {
                        int color = 0xFF0000FF;

                        if (IPConstants.app_settings.containsKey(ListHeaderComponents.APP_STD+"booked_male_user_color") && IPConstants.getKeySafely(ListHeaderComponents.APP_STD+"booked_male_user_color") != null) {
                            color = ColorParser.parseColor(IPConstants.getKeySafely(ListHeaderComponents.APP_STD+"booked_male_user_color"));
                        }

                        imageView.setBorderColor(color);
                    } else {
                        // Any other status sets the border colour to 0.
                        int color = 0;
                        imageView.setBorderColor(color);
                    }
                } else if (!(isColor && Utils.isEmpty(status) && color != 0)) {
                    // Grey is used whenever neither a status-based border nor an explicit color was requested.
                    int color = 0xFF888888;
                    imageView.setBorderColor(color);

                }

                imageView.setLayoutParams(contentParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Without a bitmap the view keeps its previous image, and only its background is made
            // transparent.
            imageView.setBackgroundColor(Color.TRANSPARENT);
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

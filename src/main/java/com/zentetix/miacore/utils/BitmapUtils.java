package com.zentetix.miacore.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

/**
 * This Java Class contains all the helpful methods for bitmap
 * and bitmap drawable manipulations.
 *
 */
public class BitmapUtils {
    /**
     * Colors a bitmap image with a specific color filter, passed by parameter.
     * @param bitmap The bitmap to colorize.
     * @param color The color to apply.
     * @return The colorized bitmap, or the given bitmap if coloring failed.
     */
    public static Bitmap colorBitmap(Bitmap bitmap, int color) {
        // Any failure, including a null bitmap, returns the input unchanged and never throws.
        Bitmap coloredBitmap;
        try {
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            coloredBitmap = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(coloredBitmap);
            Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ColorFilter filter = new PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            colorPaint.setColorFilter(filter);
            // The bitmap is drawn onto the canvas that wraps it, so the filtered pixels overwrite
            // the copy in place.
            canvas.drawBitmap(coloredBitmap, 0, 0, colorPaint);
        } catch (Exception e) {
            // fall back to the unchanged bitmap
            coloredBitmap = bitmap;
        }
        return coloredBitmap;
    }

    /**
     * Converts a {@link BitmapDrawable} to a simple {@link Bitmap} object.
     * @param bitmapDrawable The source bitmap drawable.
     * @return The newly generated bitmap.
     */
    public static Bitmap bitmapDrawableToBitmap(BitmapDrawable bitmapDrawable) {
        return bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
    }

    /**
     * Converts a simple {@link Bitmap} to a {@link BitmapDrawable} object.
     * @param bitmap The source bitmap.
     * @return The newly generated bitmap drawable.
     */
    public static BitmapDrawable bitmapToBitmapDrawable(Bitmap bitmap) {
        // This drawable constructor takes no Resources, so the bitmap is not scaled for the screen
        // density.
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }
}

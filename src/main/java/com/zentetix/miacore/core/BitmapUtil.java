/*
 * Recolors a bitmap so that each pixel keeps its own alpha but takes the red, green and blue of
 * colors[0], giving a single-color copy of the source's shape.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapUtil {
    /**
     * A null or empty colors array returns the source itself, not a copy. Only colors[0] is read.
     * For example, pixel 0x80FF0000 with colors[0] = 0xFF00FF00 becomes 0x8000FF00.
     */
    public static Bitmap colorifyBitmap(Bitmap source, int colors[]) {
        Bitmap bitmapResult = null;

        /************* Validate arrays of color *******************************/
        if (colors == null || colors.length == 0) return source;

        /************* Set texture default and auxiliars *******************************/
        int width = source.getWidth();
        int height = source.getHeight();
        // The result has the same size and config as the source, and each of its pixels is then
        // set one by one.
        bitmapResult = Bitmap.createBitmap(width, height, source.getConfig());
        Paint pen = new Paint(Color.BLACK);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmapResult);
        canvas.drawBitmap(source, 0, 0, pen);

        /************* Process pixeles to asign destination color *******************************/
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int p = source.getPixel(x, y);

                int a = Color.alpha(p);

                int rA = Color.red(p);
                int rC = Color.red(colors[0]);
                rC = rC > 255 ? 255 : rC < 0 ? 0 : rC;

                int gA = Color.green(p);
                int gC = Color.green(colors[0]);
                gC = gC > 255 ? 255 : gC < 0 ? 0 : gC;

                int bA = Color.blue(p);
                int bC = Color.blue(colors[0]);
                bC = bC > 255 ? 255 : bC < 0 ? 0 : bC;

                int newPixel = Color.argb(a, rC, gC, bC);
                bitmapResult.setPixel(x, y, newPixel);

            }
        }
        return bitmapResult;
    }
}

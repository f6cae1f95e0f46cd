/*
 * encodeVCodeAsBitmap makes a QR_CODE BitMatrix at the asked size with UTF-8 text encoding, turns
 * each set module into a black pixel and each other module into a white one, and copies the array
 * into an ARGB_8888 bitmap. A writer failure is thrown to the caller.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text (a voucher or loyalty code) as a square black-on-white QR code bitmap.
 */
public class QRCodeEncoder {

    public static Bitmap encodeVCodeAsBitmap(String contents, int dimension) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        // The pixel array is row-major: pixel (x, y) sits at y * width + x, so in a 200 by 200
        // matrix, (10, 3) is index 610.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

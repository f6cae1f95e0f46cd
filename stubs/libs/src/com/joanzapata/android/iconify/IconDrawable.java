// Stand-in for com.joanzapata.android.iconify.IconDrawable (Android-Iconify, not served here). The
// Font Awesome font is not bundled, so the icon's character is drawn in the default typeface.
package com.joanzapata.android.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/** Draws one icon character, centred and as tall as the bounds. */
public class IconDrawable extends Drawable {

    private static final int DEFAULT_SIZE_DP = 24;

    private final Iconify.IconValue icon;
    private final Paint paint;
    private final int size;

    public IconDrawable(Context context, Iconify.IconValue icon) {
        this.icon = icon;
        this.size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP, context.getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        setBounds(0, 0, size, size);
    }

    /** Sets the icon's color; returns this drawable. */
    public IconDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        String text = String.valueOf(icon.character());
        paint.setTextSize(bounds.height());
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, 1, textBounds);
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(text, bounds.exactCenterX(), y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to a circle, with an optional shadow around the circle.
 */
public class MIACircularImageView extends ImageView {

    private final Path clipPath = new Path();
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Blur radius of the shadow, in pixels; 0 draws no shadow
     */
    private float shadowRadius = 0;
    private int shadowColor = Color.GRAY;

    public MIACircularImageView(Context context) {
        super(context);
        init();
    }

    public MIACircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MIACircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        shadowPaint.setStyle(Paint.Style.FILL);
        // The drawable fills the whole view and the circle is cut from its center.
        setScaleType(ScaleType.CENTER_CROP);
        // Shadow layers are drawn in software only
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        invalidate();
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The shadow takes shadowRadius from each side: a 100x80 view with shadow 10 gets a circle
        // of radius 40 - 10 = 30.
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadowRadius;
        // A view no larger than twice the shadow draws nothing at all, not even the image.
        if (radius <= 0) {
            return;
        }

        if (shadowRadius > 0) {
            // The circle under the image casts the shadow; a transparent paint would cast none
            shadowPaint.setColor(shadowColor);
            shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            canvas.drawCircle(cx, cy, radius, shadowPaint);
        }

        // The path is reused between draws, so it is emptied before the circle for the current
        // size is added.
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore confine the clip to the image, so nothing drawn afterwards is cut to
        // the circle.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}

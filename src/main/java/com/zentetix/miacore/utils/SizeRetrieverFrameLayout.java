/*
 * A FrameLayout that reports its measured width and height to one optional listener each time it
 * draws.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeRetrieverFrameLayout extends FrameLayout {

    /**
     * Only one listener is held: setting a new one replaces the old, and
     * removeOnSizeRetrievedListener stops the reports.
     */
    private OnSizeRetrievedListener onSizeRetrievedListener;

    public SizeRetrieverFrameLayout(Context context) {
        super(context);
    }

    public SizeRetrieverFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeRetrievedListener(OnSizeRetrievedListener listener) {
        this.onSizeRetrievedListener = listener;
    }

    public void removeOnSizeRetrievedListener() {
        this.onSizeRetrievedListener = null;
    }

    /**
     * Notifies the listener with the measured size (width, height) each time the layout is drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The values come from the last measure pass, so each redraw repeats the same pair until
        // the layout is measured again.
        if (this.onSizeRetrievedListener != null) {
            this.onSizeRetrievedListener.onSizeRetrieved(getMeasuredWidth(),getMeasuredHeight());
        }
    }

    public interface OnSizeRetrievedListener {
        void onSizeRetrieved(int width, int height);
    }
}

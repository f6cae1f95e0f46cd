/*
 * Splits touches that reach this FrameLayout itself by where they land against its padding. A
 * touch inside the padding band on both axes gets normal FrameLayout handling. Any other touch is
 * consumed and fires the optional listener on ACTION_UP.
 */
package com.zentetix.miacore.utils.canttouchthis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 *
 * Interactive view, that can't touch this
 *
 * @see FrameLayout
 */
public class CantTouchThisFrameLayout extends FrameLayout {

    /**
     * Listener of touch this event
     */
    private CantTouchThisListener cantTouchThisListener;

    public CantTouchThisFrameLayout(Context context) {
        super(context);
    }

    public CantTouchThisFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets listener of touch this event
     *
     * @param cantTouchThisListener listener of touch this event
     */
    public void setOnTouchThisListener(CantTouchThisListener cantTouchThisListener) {
        this.cantTouchThisListener = cantTouchThisListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starting at true consumes ACTION_DOWN, so the rest of the gesture keeps arriving here,
        // including the ACTION_UP that fires the listener.
        boolean handled = true;

        // With width 100 and padding 10 on each side, x below 10 or above 90 counts as padding;
        // the vertical test works the same way on height.
        boolean isTouchThisTouchedX = event.getX() < getPaddingLeft() || event.getX() > getMeasuredWidth() - getPaddingRight();
        boolean isTouchThisTouchedY = event.getY() < getPaddingTop() || event.getY() > getMeasuredHeight() - getPaddingBottom();

        // When an axis has no padding at all, the combined test below is always false, so each
        // ACTION_UP reaching this method goes to the listener.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            isTouchThisTouchedX = false;
        }

        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            isTouchThisTouchedY = false;
        }

        if (isTouchThisTouchedX && isTouchThisTouchedY) {
            handled = super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (cantTouchThisListener != null) {
                cantTouchThisListener.onTouchThis();
            }
        }
        return handled;
    }
}

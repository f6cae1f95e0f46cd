/*
 * A RecyclerView that scales fling velocity by a factor along one axis only. The horizontal flag
 * chooses that axis, and the other axis passes through unchanged.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MIARecyclerView extends RecyclerView {

    private float flingSpeed = 0F;
    private boolean horizontal = false;

    /**
     * These hold the velocities of the most recent fling after scaling.
     */
    float float_velocityX = 0F;
    float float_velocityY = 0F;

    public MIARecyclerView(Context context) {
        this(context, null);
    }

    public MIARecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MIARecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default factor of 1 leaves flings unscaled until setFlingSpeed changes it.
        flingSpeed = 1F;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        float_velocityX = (float)velocityX;
        float_velocityY = (float)velocityY;
        // Example: vertical, factor 0.5, velocityY 3001 gives 1500.5, which the int cast below
        // truncates to 1500; velocityX is passed on as is.
        if(horizontal)
            float_velocityX *= flingSpeed;
        else
            float_velocityY *= flingSpeed;
        return super.fling((int) float_velocityX, (int) float_velocityY);
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setFlingSpeed(float flingSpeed) {
        this.flingSpeed = flingSpeed;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
    }
}

/*
 * Draws a row of dots with a 3dp radius, one per adapter page, and fills the one at currentPage.
 * setAdapter moves the data observer to the new adapter and resets to page 0. Data changes measure
 * the view again because the dot count sets its width. onPageSelected moves the filled dot once
 * this view is registered as the pager's listener.
 */
package com.zentetix.miacore.social;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the share pager, the current page's dot filled; it follows the pager as its
 * page change listener and redraws when the adapter's data change.
 */
public class ShareViewPagerIndicator extends View implements ViewPager.OnPageChangeListener
{
    private PagerAdapter adapter;
    private int currentPage;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is 3dp in pixels. Each dot sits in a square cell four radii (12dp) on a side, which is
     * used by both measuring and drawing.
     */
    private final float radius;

    private final DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            requestLayout();
            invalidate();
        }
    };

    public ShareViewPagerIndicator(Context context)
    {
        this(context, null);
    }

    public ShareViewPagerIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        selectedPaint.setColor(Color.DKGRAY);
        unselectedPaint.setColor(Color.LTGRAY);
    }

    public void setAdapter(PagerAdapter adapter)
    {
        if (this.adapter != null)
        {
            // Unregistering from the old adapter stops its changes from redrawing this view after
            // a swap.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null)
        {
            this.adapter.registerDataSetObserver(dataSetObserver);
        }
        // The new adapter shows its first dot filled until onPageSelected reports another page.
        currentPage = 0;
        requestLayout();
        invalidate();
    }

    private int getCount()
    {
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // For example, 5 pages at density 2 give a radius of 6 and 5*6*4 = 120px plus padding.
        // resolveSize lets the parent's spec cap or override this.
        int width = getPaddingLeft() + getPaddingRight() + (int) (getCount() * radius * 4);
        int height = getPaddingTop() + getPaddingBottom() + (int) (radius * 4);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = getCount();
        // The dots are centred, each in a cell four radii wide
        float cell = radius * 4;
        // Worked example with width 200, 3 dots and radius 6 (cell 24): (200-72)/2 + 12 = 76, so
        // the centres are at 76, 100 and 124. The horizontal centring uses the full width, padding
        // included.
        float startX = (getWidth() - count * cell) / 2f + cell / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++)
        {
            canvas.drawCircle(startX + i * cell, y, radius, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position)
    {
        // A page change keeps the same count, so it only redraws and doesn't measure again.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}

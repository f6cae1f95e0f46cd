/*
 * Draws one circle per page, using getCount(), spaced evenly and centred inside the padding. Each
 * circle gets an inner fill from pagePaint, skipped while that paint is fully transparent. It also
 * gets an outline from strokePaint, skipped when the stroke width is zero. The circle at
 * currentPage is then filled with fillPaint. The setters update a paint and redraw; setRadius also
 * requests a new layout, because onMeasure sizes the view from the radius.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Row of circles, one per page of a ViewPager; the circle of the current page is filled.
 */
public class CirclePageIndicator extends PageIndicatorView
{
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Circle radius in pixels; it starts at 3dp.
	 */
	private float radius;

	public CirclePageIndicator(Context context)
	{
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = 3 * density;
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(Color.TRANSPARENT);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.LTGRAY);
		strokePaint.setStrokeWidth(density);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
		requestLayout();
		invalidate();
	}

	public void setStrokeWidth(float strokeWidth)
	{
		strokePaint.setStrokeWidth(strokeWidth);
		invalidate();
	}

	/**
	 * @param pageColor color inside the circles of the other pages
	 */
	public void setPageColor(int pageColor)
	{
		pagePaint.setColor(pageColor);
		invalidate();
	}

	/**
	 * @param fillColor color of the circle of the current page
	 */
	public void setFillColor(int fillColor)
	{
		fillPaint.setColor(fillColor);
		invalidate();
	}

	public void setStrokeColor(int strokeColor)
	{
		strokePaint.setColor(strokeColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0)
			return;
		// Centres are three radii apart. With radius 6 and 4 pages, spacing is 18 and totalWidth
		// is 18*3+12 = 66. In a 100 px view with no padding, left = (100-66)/2+6 = 23, so the
		// centres are at 23, 41, 59 and 77.
		float spacing = radius * 3;
		float totalWidth = spacing * (count - 1) + 2 * radius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2 + radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++)
		{
			float cx = left + i * spacing;
			if (pagePaint.getAlpha() > 0)
				canvas.drawCircle(cx, cy, radius, pagePaint);
			if (strokePaint.getStrokeWidth() > 0)
				canvas.drawCircle(cx, cy, radius, strokePaint);
		}
		// Drawn after the loop so the filled circle covers the outline of the current page.
		canvas.drawCircle(left + currentPage * spacing, cy, radius, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getCount();
		// count*3r-r equals totalWidth from onDraw (66 for 4 pages of radius 6), plus 1 px for
		// truncation. Math.max stops zero pages from giving -r. The height adds the stroke width
		// so the outer half of the outline fits, and resolveSize applies the parent's limits.
		int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, count * 3 * radius - radius) + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}

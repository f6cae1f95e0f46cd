package com.zentetix.miacore.core;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * Shape filled with a vertical gradient (top color to bottom color) and outlined with a stroke
 */
public class CustomShapeDrawable extends ShapeDrawable
{
	private final int topColor;
	private final int bottomColor;
	private final Paint strokePaint;

	/**
	 * @param s           shape to draw
	 * @param topColor    fill color at the top
	 * @param bottomColor fill color at the bottom
	 * @param strokeColor color of the outline
	 * @param strokeWidth width of the outline, in pixels
	 */
	public CustomShapeDrawable(Shape s, int topColor, int bottomColor, int strokeColor, int strokeWidth)
	{
		super(s);
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		getPaint().setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		// Rebuilt on every bounds change because the gradient's end depends on the height.
		// ShapeDrawable draws the shape translated to the bounds' top-left, so the gradient runs
		// from y 0 to the height.
		getPaint().setShader(new LinearGradient(0, 0, 0, bounds.height(), topColor, bottomColor, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint)
	{
		// The fill goes first so the outline is drawn over it. The paint passed in is getPaint(),
		// which carries the gradient.
		shape.draw(canvas, paint);
		shape.draw(canvas, strokePaint);
	}
}

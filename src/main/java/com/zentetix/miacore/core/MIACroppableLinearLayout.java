package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose background image is cropped instead of stretched: it is scaled to cover the
 * whole layout keeping its proportions, centered, and what lies outside is cut off.
 */
public class MIACroppableLinearLayout extends LinearLayout
{
	private Drawable croppedBackground;

	public MIACroppableLinearLayout(Context context)
	{
		super(context);
	}

	public MIACroppableLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable background)
	{
		// Drawables without a size of their own (colors) are drawn by the view as usual
		if (background != null && background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0)
		{
			croppedBackground = background;
			super.setBackgroundDrawable(null);
			setWillNotDraw(false);
			invalidate();
		}
		else
		{
			croppedBackground = null;
			super.setBackgroundDrawable(background);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (croppedBackground != null && getWidth() > 0 && getHeight() > 0)
		{
			int dw = croppedBackground.getIntrinsicWidth();
			int dh = croppedBackground.getIntrinsicHeight();
			float scale = Math.max((float) getWidth() / dw, (float) getHeight() / dh);
			int w = Math.round(dw * scale);
			int h = Math.round(dh * scale);
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			croppedBackground.setBounds(left, top, left + w, top + h);
			croppedBackground.draw(canvas);
			canvas.restore();
		}
		super.onDraw(canvas);
	}
}

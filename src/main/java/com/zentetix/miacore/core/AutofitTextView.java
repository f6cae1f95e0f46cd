/*
 * Keeps single-line text within the view's width by shrinking it one pixel at a time from a
 * largest size: the size set at construction or through setTextSize. Each text change, width
 * change or new size runs refitText again. refitText measures with its own paint copy, so the
 * drawn paint is untouched until the chosen size is written back through the superclass.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single line TextView that shrinks its text size until the text fits its width; the size it was
 * given is the largest it uses.
 */
public class AutofitTextView extends TextView
{
	/**
	 * Smallest text size, in pixels
	 */
	private static final float MIN_TEXT_SIZE = 8;

	private float maxTextSize;

	private final TextPaint measurePaint = new TextPaint();

	public AutofitTextView(Context context)
	{
		super(context);
		init();
	}

	public AutofitTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AutofitTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Called after the superclass constructor has applied any XML or style size, so that size
		// becomes the largest one.
		maxTextSize = getTextSize();
		setSingleLine(true);
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		// getTextSize gives pixels whatever unit was passed, so maxTextSize is always in pixels.
		maxTextSize = getTextSize();
		refitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A height-only change leaves the available width the same.
		if (w != oldw)
			refitText();
	}

	private void refitText()
	{
		if (maxTextSize == 0)
			return;
		int available = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so fitting waits for onSizeChanged.
		if (available <= 0)
			return;
		String text = getText().toString();
		float size = maxTextSize;
		// Copying the view's paint makes the measurements use the same typeface and settings as
		// drawing.
		measurePaint.set(getPaint());
		measurePaint.setTextSize(size);
		// Stops at the first size that fits or at 8 px, even if the text is still too wide; a
		// largest size of 8 px or less is used unchanged.
		while (size > MIN_TEXT_SIZE && measurePaint.measureText(text) > available)
		{
			size -= 1;
			measurePaint.setTextSize(size);
		}
		// Going through super skips the override, which would reset maxTextSize to the shrunk size
		// and call refitText again.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}

/*
 * Draws a light grey, full-width rule about 1 dp high between rows.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Thin full width horizontal line that separates rows
 */
public class HorizontalBar extends View
{
	public HorizontalBar(Context context)
	{
		super(context);
		init();
	}

	public HorizontalBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		setBackgroundColor(Color.LTGRAY);
		// The height is the screen density truncated to whole pixels, with a floor of 1 px:
		// density 2.75 gives 2 px, and density 0.75 gives 1 px.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.max(1, (int) getResources().getDisplayMetrics().density)));
	}
}

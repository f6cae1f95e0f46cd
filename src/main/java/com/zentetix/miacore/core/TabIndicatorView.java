package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Thin bar under a row of tabs that marks the selected tab. The row of tabs is the view group
 * placed just before this view in its parent; the bar has the text color of the selected tab.
 */
public class TabIndicatorView extends View
{
	private final Paint paint = new Paint();
	private int tabIndex = -1;

	public TabIndicatorView(Context context)
	{
		super(context);
	}

	public TabIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Moves the bar under the tab at the given index
	 */
	public void setTabByIndex(int index)
	{
		tabIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// -1 means no tab is selected, and then no bar is drawn.
		if (tabIndex < 0 || !(getParent() instanceof ViewGroup))
			return;
		ViewGroup parent = (ViewGroup) getParent();
		int position = parent.indexOfChild(this);
		// The tab row must be the sibling just before this view, and it must be a view group.
		if (position < 1 || !(parent.getChildAt(position - 1) instanceof ViewGroup))
			return;
		ViewGroup tabRow = (ViewGroup) parent.getChildAt(position - 1);
		// An index past the last tab draws nothing.
		if (tabIndex >= tabRow.getChildCount())
			return;
		View tab = tabRow.getChildAt(tabIndex);
		// Tabs that are not TextViews get a white bar.
		paint.setColor(tab instanceof TextView ? ((TextView) tab).getCurrentTextColor() : Color.WHITE);
		// Converts the tab's left edge into this view's coordinates, minus the row's scroll. For
		// example, row at 0, tab at 120, scroll 40 and this view at 0 give 80.
		int left = tabRow.getLeft() + tab.getLeft() - tabRow.getScrollX() - getLeft();
		canvas.drawRect(left, 0, left + tab.getWidth(), getHeight(), paint);
	}
}

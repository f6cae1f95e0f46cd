/*
 * Wraps a GridView in pull to refresh. A pull down may begin when the first item is shown
 * unscrolled at the top. A pull up may begin when the last adapter item is fully inside the bottom
 * padding. A grid with no child views allows both.
 */
package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Pull to refresh around a GridView
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView>
{
	public PullToRefreshGridView(Context context)
	{
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs)
	{
		// The grid takes the GridView attributes of the layout (numColumns, spacing...), but not
		// its id, which stays with this view
		GridView gridView = new GridView(context, attrs);
		gridView.setId(View.NO_ID);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullStart()
	{
		GridView gridView = getRefreshableView();
		if (gridView.getChildCount() == 0)
			return true;
		View first = gridView.getChildAt(0);
		// A first visible position of 0 alone is not enough, because the first row can be partly
		// scrolled above the top padding.
		return gridView.getFirstVisiblePosition() == 0 && first.getTop() >= gridView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd()
	{
		GridView gridView = getRefreshableView();
		int count = gridView.getChildCount();
		if (count == 0)
			return true;
		View last = gridView.getChildAt(count - 1);
		// getCount is the number of adapter items, so this checks that the last item is on screen
		// and not cut off at the bottom.
		return gridView.getLastVisiblePosition() == gridView.getCount() - 1
				&& last.getBottom() <= gridView.getHeight() - gridView.getPaddingBottom();
	}
}

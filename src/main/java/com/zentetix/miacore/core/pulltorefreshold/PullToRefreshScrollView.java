/*
 * Wraps a ScrollView in pull to refresh, and judges readiness from its scroll offset against the
 * height of its one child.
 */
package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull to refresh around a ScrollView; children given in a layout file go into the ScrollView
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView>
{
	public PullToRefreshScrollView(Context context)
	{
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs)
	{
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart()
	{
		// An offset of 0 means the top of the content is shown.
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd()
	{
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		// An empty ScrollView has nothing to scroll, so a pull up may always begin.
		if (child == null)
			return true;
		// The end is reached at child height minus view height. For example, a 1500px child in a
		// 1000px view gives 500. A child shorter than the view gives a negative limit, so a pull
		// up is always allowed.
		return scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
	}
}

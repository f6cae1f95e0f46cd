package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull to refresh around a ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView>
{
	public PullToRefreshListView(Context context)
	{
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs)
	{
		ListView listView = new ListView(context);
		// The platform list id lets a lookup by android.R.id.list find this list. The header row
		// is not selectable, and getCount counts it, so position 0 is always that row.
		listView.setId(android.R.id.list);
		// the list's first row is the frame of the list's own loading view (empty: the loading
		// header is PullToRefreshBase's); list screens count it in their item positions
		listView.addHeaderView(new FrameLayout(context), null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart()
	{
		ListView listView = getRefreshableView();
		// An empty list counts as being at both ends, so it can still be pulled.
		if (listView.getChildCount() == 0)
			return true;
		View first = listView.getChildAt(0);
		return listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd()
	{
		ListView listView = getRefreshableView();
		int count = listView.getChildCount();
		if (count == 0)
			return true;
		View last = listView.getChildAt(count - 1);
		// The last item is in view and its bottom lies inside the bottom padding.
		return listView.getLastVisiblePosition() == listView.getCount() - 1
				&& last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}

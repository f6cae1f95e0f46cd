/*
 * Base for page indicators that draw from currentPage. It registers itself as the pager's page
 * change listener, copies each page selection into currentPage and invalidates, and forwards every
 * callback to one optional outer listener. Subclasses draw, using getCount and currentPage.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that follows the pages of a ViewPager: it keeps the current page, redraws when the page
 * changes, and passes the pager's callbacks on to the listener set on it.
 */
public abstract class PageIndicatorView extends View implements PageIndicator
{
	protected ViewPager viewPager;
	protected int currentPage;
	private ViewPager.OnPageChangeListener listener;

	public PageIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	protected int getCount()
	{
		// No pager or no adapter counts as zero pages, so a subclass can draw before setViewPager
		// without its own null check.
		if (viewPager == null || viewPager.getAdapter() == null)
			return 0;
		return viewPager.getAdapter().getCount();
	}

	@Override
	public void setViewPager(ViewPager view)
	{
		// Attaching the same pager again skips the listener swap, so the indicator is never
		// registered twice; a new pager first drops the old pager's registration.
		if (viewPager != view)
		{
			if (viewPager != null)
				viewPager.removeOnPageChangeListener(this);
			viewPager = view;
			viewPager.addOnPageChangeListener(this);
		}
		currentPage = viewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition)
	{
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item)
	{
		// Needs setViewPager to have run first, as viewPager is used here without a null check.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged()
	{
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		currentPage = position;
		invalidate();
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}

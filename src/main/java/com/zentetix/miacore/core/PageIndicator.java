package com.zentetix.miacore.core;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indication of the total number of pages
 * and the current visible page.
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Bind the indicator to a ViewPager. This ViewPager will be used as the data source.
     * @param view
     * @param initialPosition - The position which will be displayed as active. 
     * This value must be between [0, { view's count - 1 }].
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * Bind the indicator to a ViewPager. This ViewPager will be used as the data source.
     *
     * @param view
     */
    public void setViewPager(ViewPager view);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     * 
     * @param item - The page to move view to. This value must be between [0 , { view's count - 1 }].
     */
    public void setCurrentItem(int item);

    /**
     * @param listener - A listener that will be notified of page changes.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Call after the pager's page count changes so the indicator redraws with the new total.
	 */
	public void notifyDataSetChanged();

}

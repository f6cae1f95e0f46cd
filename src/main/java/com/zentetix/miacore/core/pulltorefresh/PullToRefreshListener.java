package com.zentetix.miacore.core.pulltorefresh;

/**
 * Listener of a pull to refresh gesture (or of a refresh requested from code)
 */
public interface PullToRefreshListener
{
	/**
	 * Called when the content must be loaded again
	 */
	void onRefresh();
}

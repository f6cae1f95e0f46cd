package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A {@link SwipeRefreshLayout} whose "can child scroll up" check can be
 * delegated to an {@link OnCustomSwipeRefreshLayout} callback.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

	/**
     * on custom swipe refresh layout
     */
	public interface OnCustomSwipeRefreshLayout {
		/**
         * can scroll
         * @return true if the child can scroll up
         */
		public boolean canScroll();
	}

	private OnCustomSwipeRefreshLayout onCustomSwipeRefreshLayout;

	/**
     * new instance
     * @param context
     * @param attrs
     */
	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
     * new instance
     * @param context
     */
	public CustomSwipeRefreshLayout(Context context) {
		super(context);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.SwipeRefreshLayout#canChildScrollUp()
	 */
	@Override
	public boolean canChildScrollUp() {
		// When a callback is set, it alone decides whether the child can scroll up, and so whether
		// a pull starts a refresh.
		if (onCustomSwipeRefreshLayout != null) {
			return onCustomSwipeRefreshLayout.canScroll();
		}

		// Without a callback, the layout's built-in check is used.
		return super.canChildScrollUp();
	}
	
	/**
     * get on custom swipe refresh layout
     * @return the callback, or null if none is set
     */
	public OnCustomSwipeRefreshLayout getOnCustomSwipeRefreshLayout() {
		return onCustomSwipeRefreshLayout;
	}

	/**
     * set on custom swipe refresh layout
     * @param onCustomSwipeRefreshLayout
     */
	public void setOnCustomSwipeRefreshLayout(
			OnCustomSwipeRefreshLayout onCustomSwipeRefreshLayout) {
		// Passing null restores the default behaviour.
		this.onCustomSwipeRefreshLayout = onCustomSwipeRefreshLayout;
	}
}

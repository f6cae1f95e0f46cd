/*
 * Locks the ViewPager on its current page when paging is disabled: both touch handlers then answer
 * false, so swipes neither move the pager nor are taken from its children, while setCurrentItem
 * still changes the page.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off.
 */
public class MIAPager extends ViewPager {

    private boolean pagingEnabled = true;

    public MIAPager(Context context) {
        super(context);
    }

    public MIAPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves the gesture to the pages' own views instead of the pager
        // taking it over.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}

/*
 * Adds a switch to the support ViewPager. While it is off, both touch hooks return false before
 * ViewPager ever sees the event, so the pages can't be swiped.
 */
package com.zentetix.miacore.social;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the share panel pages whose swiping can be turned off.
 */
public class ShareViewPager extends ViewPager
{
    private boolean scrollingEnabled = true;

    public ShareViewPager(Context context)
    {
        super(context);
    }

    public ShareViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled)
    {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The && short-circuits, so with scrolling off the event never reaches super and
        // ViewPager's drag tracking doesn't start.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}

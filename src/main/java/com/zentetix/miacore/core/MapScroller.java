/*
 * A scroll view that, once given a map view through setMapView, declines to intercept touches
 * whose raw screen position lies strictly inside that view's on-screen bounds, so the map gets
 * them; without a map view, every touch follows the parent class's interception.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class MapScroller extends InterceptedScrollView
{

	private View mapView;

	public void setMapView(View mapView)
	{
		this.mapView = mapView;
	}

	public MapScroller(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{

		if (mapView == null)
		{
			return super.onInterceptTouchEvent(ev);
		}
		else
		{

			// let touches inside the map view reach the map
			if (inRegion(ev.getRawX(), ev.getRawY(), mapView))
			{
				return false;
			}
			else
			{
				return super.onInterceptTouchEvent(ev);
			}

		}

	}

	private boolean inRegion(float x, float y, View v)
	{

		int[] mCoordBuffer = { 0, 0 };
		v.getLocationOnScreen(mCoordBuffer);
		setSmoothScrollingEnabled(true);
		// The bounds are exclusive, so for a view at screen x 100 with width 200, a touch at x 150
		// counts as inside, while a touch at x 100 or 300 does not.
		return (mCoordBuffer[0] + v.getWidth() > x && mCoordBuffer[1] + v.getHeight() > y && mCoordBuffer[0] < x && mCoordBuffer[1] < y);

	}
}

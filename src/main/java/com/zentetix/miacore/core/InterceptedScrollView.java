package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that takes a gesture over from its children only when it moves more vertically than
 * horizontally, so that children scrolling sideways keep their touches.
 */
public class InterceptedScrollView extends ScrollView
{
	private float xDistance, yDistance, lastX, lastY;

	public InterceptedScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				xDistance = yDistance = 0f;
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				xDistance += Math.abs(curX - lastX);
				yDistance += Math.abs(curY - lastY);
				lastX = curX;
				lastY = curY;
				if (xDistance > yDistance)
					return false;
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}

package com.zentetix.miacore.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single line TextView whose text scrolls as a marquee when it does not fit, without needing
 * focus or selection.
 */
public class MarqueeTextView extends TextView
{
	public MarqueeTextView(Context context)
	{
		super(context);
		initMarquee();
	}

	public MarqueeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initMarquee();
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initMarquee();
	}

	private void initMarquee()
	{
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
		// Lets the single line lay out wider than the view, so the marquee has text to scroll.
		setHorizontallyScrolling(true);
	}

	/**
	 * A marquee only runs in a focused (or selected) view, so this view always counts as focused
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}
}

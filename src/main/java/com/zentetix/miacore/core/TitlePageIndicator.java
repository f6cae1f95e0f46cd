/*
 * Draws the page titles of the inherited viewPager, with currentPage in the middle and its
 * neighbours at the edges, above a footer line and an optional triangle. Each setter stores its
 * value and calls invalidate. The two height setters also call requestLayout, because onMeasure
 * adds those heights to the view's height. onDraw reuses one textPaint for all three titles,
 * changing its color and alignment for each one and setting it back to CENTER at the end.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Shows the title of the current page of a ViewPager in the middle, the titles of the previous and
 * next pages at the sides, and a footer line with an optional triangle under the current title.
 * Titles come from the adapter's getPageTitle.
 */
public class TitlePageIndicator extends PageIndicatorView
{
	/**
	 * Mark drawn on the footer line under the current title
	 */
	public enum IndicatorStyle
	{
		None, Triangle
	}

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path trianglePath = new Path();

	/**
	 * ARGB white at partial alpha, used for the side titles; selectedColor is used only for the
	 * middle title.
	 */
	private int textColor = 0xBBFFFFFF;
	private int selectedColor = Color.WHITE;
	private float footerLineHeight;
	private float footerIndicatorHeight;
	private IndicatorStyle footerIndicatorStyle = IndicatorStyle.None;


	public TitlePageIndicator(Context context)
	{
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The text size is 15sp, so it follows the user's font scale. The footer sizes are in dp:
		// at density 2 the line is 4px and the triangle is 8px high.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		footerPaint.setStyle(Paint.Style.FILL);
		footerPaint.setColor(Color.WHITE);
		footerLineHeight = 2 * density;
		footerIndicatorHeight = 4 * density;
	}

	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
		invalidate();
	}

	/**
	 * @param selectedColor color of the current page's title
	 */
	public void setSelectedColor(int selectedColor)
	{
		this.selectedColor = selectedColor;
		invalidate();
	}

	public void setFooterColor(int footerColor)
	{
		footerPaint.setColor(footerColor);
		invalidate();
	}

	public void setFooterIndicatorStyle(IndicatorStyle indicatorStyle)
	{
		footerIndicatorStyle = indicatorStyle;
		invalidate();
	}

	public void setFooterIndicatorHeight(float footerIndicatorHeight)
	{
		this.footerIndicatorHeight = footerIndicatorHeight;
		// onMeasure counts this height, so the view must be measured again, not only redrawn.
		requestLayout();
		invalidate();
	}

	public void setFooterLineHeight(float footerLineHeight)
	{
		this.footerLineHeight = footerLineHeight;
		requestLayout();
		invalidate();
	}

	private String getTitle(int position)
	{
		CharSequence title = viewPager.getAdapter().getPageTitle(position);
		// A missing title becomes "", so drawText never gets null.
		return title == null ? "" : title.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// The height is the padding, plus one line of text, plus the footer line, plus the
		// triangle when a style is set, plus 1. For example, with no padding, ascent -14, descent
		// 4 and a 4px line: 18 + 4 + 0 + 1 = 23; the int cast drops any fraction.
		int height = (int) (getPaddingTop() + getPaddingBottom() + (fm.descent - fm.ascent) + footerLineHeight
				+ (footerIndicatorStyle == IndicatorStyle.None ? 0 : footerIndicatorHeight) + 1);
		// The width takes what the parent allows, while resolveSize keeps the wanted height within
		// the height spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		// The footer line is drawn before the page count is checked, so it shows even when there
		// are no pages.
		canvas.drawRect(0, height - footerLineHeight, width, height, footerPaint);

		int count = getCount();
		if (count == 0)
			return;

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Subtracting the (negative) ascent puts the top of the text at the top padding.
		float baseline = getPaddingTop() - fm.ascent;
		float center = width / 2f;
		float side = width / 6f;

		textPaint.setColor(selectedColor);
		canvas.drawText(getTitle(currentPage), center, baseline, textPaint);
		textPaint.setColor(textColor);
		// The previous title is drawn left aligned at the left padding, and only when a previous
		// page exists.
		if (currentPage > 0)
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(getTitle(currentPage - 1), getPaddingLeft(), baseline, textPaint);
		}
		// The next title is drawn right aligned against the right padding, and only when
		// currentPage is not the last page.
		if (currentPage < count - 1)
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(getTitle(currentPage + 1), width - getPaddingRight(), baseline, textPaint);
		}
		// This restores the alignment set in the constructor, because the next draw starts with
		// the centered title.
		textPaint.setTextAlign(Paint.Align.CENTER);

		if (footerIndicatorStyle == IndicatorStyle.Triangle)
		{
			// The apex is at the top, centered, and the base sits on the footer line, twice as
			// wide as the triangle is high. With a height of 8 the base runs from center-8 to
			// center+8.
			float top = height - footerLineHeight - footerIndicatorHeight;
			trianglePath.reset();
			trianglePath.moveTo(center, top);
			trianglePath.lineTo(center + footerIndicatorHeight, height - footerLineHeight);
			trianglePath.lineTo(center - footerIndicatorHeight, height - footerLineHeight);
			trianglePath.close();
			canvas.drawPath(trianglePath, footerPaint);
		}
	}
}

package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button on its right side; the button shows while there is text and
 * empties the field when tapped.
 */
public class ClearableEditText extends EditText
{
	private Drawable clearDrawable;

	public ClearableEditText(Context context)
	{
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// setCompoundDrawables draws only drawables that have bounds, so they are set here once.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		updateClearButton();
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateClearButton();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	private void updateClearButton()
	{
		Drawable[] drawables = getCompoundDrawables();
		// Only the right slot changes; left, top and bottom drawables are kept. Blanks count as
		// text here, unlike checkEmpty.
		setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Index 2 is the right drawable, so taps clear only while the button shows. The hit area
		// is the drawable's intrinsic width plus the right padding, measured from the right edge,
		// and only ACTION_UP is caught.
		if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())
		{
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * @return true when the field holds no text other than blanks
	 */
	public boolean checkEmpty()
	{
		// Trimmed, so a field holding only spaces counts as empty.
		return getText().toString().trim().length() == 0;
	}

	/**
	 * Shows the error message of the given string resource
	 */
	public void setError(int resId)
	{
		setError(getContext().getString(resId));
	}

	/**
	 * Puts the cursor after the last character
	 */
	public void setSelectionToEnd()
	{
		setSelection(length());
	}
}

/*
 * Makes a button with a rounded background that switches colour while pressed, taking its two
 * colours from the "fblogin" button settings or falling back to grey defaults. Every constructor
 * applies these colours, and only the two-argument constructor used for XML inflation also sets
 * white text.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zentetix.miacore.utils.Utils;

public class FbAccessButton extends Button {

	public FbAccessButton(Context context) {
		super(context);
		setButtonStateColors(this, getStateColors("fblogin"));
	}

	public FbAccessButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButtonStateColors(this, getStateColors("fblogin"));
	}

	public FbAccessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonStateColors(this, getStateColors("fblogin"));
		this.setTextColor(Color.WHITE);
	}

	private Button setButtonStateColors(Button button, int[] statecolors) {

		// Index 0 is the normal colour and index 1 the pressed colour. Both shapes use a radius of
		// 8 and a black border of width 1.
		ShapeDrawable sdDefault = Utils.getRoundShapeDrawable(8.0f, statecolors[0],
				Color.BLACK, 1);
		ShapeDrawable sdPressed = Utils.getRoundShapeDrawable(8.0f, statecolors[1],
				Color.BLACK, 1);
		StateListDrawable btnStates = new StateListDrawable();
		// StateListDrawable uses the first matching entry, and the empty state set matches every
		// state. The pressed entry must therefore come first, or the pressed colour would never
		// show.
		btnStates.addState(new int[] { android.R.attr.state_pressed }, sdPressed);
		btnStates.addState(new int[] {}, sdDefault);
		button.setBackgroundDrawable(btnStates);
		return button;
	}

	private int[] getStateColors(String componentName) {
		// The defaults are light grey and grey. They are replaced only when both keys exist with
		// non-null values, such as app_std_btn_color_fblogin and
		// app_std_btn_color_pressed_fblogin. If either is missing, both defaults stay.
		int[] state_colors = new int[] { Color.LTGRAY, Color.GRAY };

		String key_cssColor = "app_std_btn_color_" + componentName;
		String key_csspressedColor = "app_std_btn_color_pressed_"
				+ componentName;

		if (IPConstants.app_settings.containsKey(key_cssColor)
				&& IPConstants.app_settings.containsKey(key_csspressedColor)
				&& (IPConstants.getKeySafely(key_cssColor) != null)
				&& (IPConstants.getKeySafely(key_csspressedColor) != null)) {
			state_colors[0] = ColorParser.parseColor(IPConstants
					.getKeySafely(key_cssColor));
			state_colors[1] = ColorParser.parseColor(IPConstants
					.getKeySafely(key_csspressedColor));
		}

		return state_colors;
	}

}

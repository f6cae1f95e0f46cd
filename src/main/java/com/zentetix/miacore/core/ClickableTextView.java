/*
 * A single-line text view whose text colour changes with pressed and focused state. init reads the
 * pressed colour from a global setting, and setStateColors builds a three-entry ColorStateList
 * from it, from optional pressed and focused settings, and from the caller's default colour.
 * setStateColorsByKey does the same using the colour from a named setting as the default.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentetix.miacore.utils.Utils;

public class ClickableTextView extends TextView implements IWidget{

	/**
	 * Parsed once in init; used as the pressed colour and returned by both darken helpers.
	 */
	private int onPressColor;
	protected final Context mContext;
	
	
	public ClickableTextView(Context context) {
		super(context);
		this.mContext=context;
		init();
	}
	
	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
		init();
	}
	
	@Override
	public void init() {
		onPressColor = ColorParser.parseColor(IPConstants.getKeySafely("linked_textview_text_pressed_state_color"));		
		setValues();
	}
	/**
	 * Sets default values of text color and  makes single line.
	 */
	private void setValues() {
		// Setting a single colour replaces any state colour list from XML attributes with the
		// current colour.
		this.setTextColor(getCurrentTextColor());		
		this.setSingleLine(true);
	}
	private int getDarkencolor(int color) {
        return onPressColor;
	}
	private int getDarkercolor(int color){
		return onPressColor;
	}
	
	
	/**
	 * Takes a custom setting key and sets the state colors
	 */
	public void setStateColorsByKey(String key) {
      // Only keys present in app_settings are used; an unknown or empty key leaves the colours
      // unchanged.
      if ((Utils.isNotEmpty(key)) && (IPConstants.app_settings.containsKey(key)))
        setStateColors(ColorParser.parseColor(IPConstants.getKeySafely(key)));
	}

	/**
	 * Retrieves and sets all state colors.
	 * @param defaultSatateColor color used when the view is neither pressed nor focused
	 */
	public void setStateColors(int defaultSatateColor) {
		
		try {
			int blended_pressed = onPressColor;
			// Focused stays green unless a setting replaces it.
			int blended_focused = Color.GREEN;
			
			// Custom state colors apply only when automatic blending is set and not "YES"
			boolean useSelectedColors=false;
			if(IPConstants.app_settings.containsKey("use_automatic_blend_color")){
				String colorString=IPConstants.getKeySafely("use_automatic_blend_color");
				if(Utils.isNotEmpty(colorString)){
					if(colorString.equalsIgnoreCase("YES")){
						// Both helpers return onPressColor, so with "YES" the pressed and focused
						// states both take the pressed-state setting.
						blended_pressed = getDarkencolor(defaultSatateColor);
						blended_focused = getDarkercolor(defaultSatateColor);	
					}else
						useSelectedColors=true;
				}else						
					useSelectedColors=true;					
				}
			
			// Without the "use_automatic_blend_color" key, neither branch runs, leaving
			// onPressColor and green.
			if(useSelectedColors){
				if(IPConstants.app_settings.containsKey("linked_textview_text_pressed_state_color")){
					String colorString=IPConstants.getKeySafely("linked_textview_text_pressed_state_color");
					if(Utils.isNotEmpty(colorString))
						blended_pressed = ColorParser.parseColor(colorString);						
				}
				
				if(IPConstants.app_settings.containsKey("linked_textview_text_focused_state_color")){
					String colorString=IPConstants.getKeySafely("linked_textview_text_focused_state_color");
					if(Utils.isNotEmpty(colorString))
						blended_focused = ColorParser.parseColor(colorString);						
				}
			}
			
			
			int[] colors = new int[]{ blended_pressed, blended_focused,
					defaultSatateColor };

			// Entry order matters: pressed is checked before focused, so a view that is both
			// pressed and focused shows the pressed colour, and the empty set matches every other
			// state.
			ColorStateList colorList = new ColorStateList(
					new int[][] { { android.R.attr.state_pressed },
							{ android.R.attr.state_focused }, new int[] {} }, colors);
			this.setTextColor(colorList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}

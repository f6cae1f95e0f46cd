package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zentetix.miacore.utils.Utils;

/**
 * The Class CustomButton.
 */
public class CustomButton  extends Button {
	
	/** The stroke. */
	private int stroke=Color.BLACK;
	
	/** The stroke width. */
	private int strokeWidth=1;
	
	/** The corner radius. */
	private float cornerRadius=8;
	
	/**
	 * Once set to true, this stays true for later calls of the two-argument overload as well.
	 */
	private boolean mWithoutStroke;
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Gets the darkencolor.
	 *
	 * @param color the color
	 * @return Integer Darken Color of the same
	 */
	private int getDarkencolor(int color)
	{
		// Lowers the HSV value (brightness) to 80% while keeping hue and saturation. For example,
		// a value of 1.0 becomes 0.8.
		float[] hsv=new float[3]; 
		Color.colorToHSV(color,hsv);
	    hsv[2] *= 0.8f; // value component
	    int darker_color = Color.HSVToColor(hsv);
		return darker_color;
	}
	
	/**
	 * Sets the background state colors.
	 *
	 * @param component the component
	 * @param selectedColors the selected colors
	 * @param withoutStroke whether the background is drawn without a stroke
	 */
	
	public void setBackgroundStateColors(String component,boolean selectedColors,boolean withoutStroke)
	{
		mWithoutStroke=withoutStroke;
		setBackgroundStateColors(component, selectedColors);
	}
	
	public void setCornerRadius(int radius)
	{
		cornerRadius=radius;
	}
	
	public void setBackgroundStateColors(String component,boolean selectedColors)
	{
		// The three share buttons use fixed colors and ignore selectedColors and the stroke
		// settings.
		if(component.equalsIgnoreCase("facebook_share"))//custom
		{
			Drawable drawable=Utils.getCustomDrawable(getContext(), 0xFF3B5998, 0xFF31497D, 0, 0, 6, 0);
			setBackgroundDrawable(drawable);
			getBackground().setDither(true);		
		}
		else if(component.equalsIgnoreCase("twitter_share"))//custom
		{
			Drawable drawable=Utils.getCustomDrawable(getContext(), 0xFF1DCAFF, 0xFF00ACED, 0, 0, 6, 0);
			setBackgroundDrawable(drawable);
			getBackground().setDither(true);
		}
		else if(component.equalsIgnoreCase("android_share"))//custom
		{
			Drawable drawable=Utils.getCustomDrawable(getContext(), 0xFFE7E7E7, 0xFFD7D7D7, 0, 0, 6, 0);
			setBackgroundDrawable(drawable);
			getBackground().setDither(true);
		}
		else{
			try{
				int defaultColor=getDefaultColor(component);
				// By default the pressed color is the normal color darkened. If selectedColors is
				// set, both colors come from settings instead.
				int[] state_colors={defaultColor,getDarkencolor(defaultColor)};
				if(selectedColors)
				{
					state_colors=getStateColors(component);
				}
			    if(mWithoutStroke){
			    	// The stroke width is set to 0 here but never restored when mWithoutStroke is
			    	// false, so a later call keeps the zero width.
			    	stroke=Color.TRANSPARENT;
					strokeWidth=0;
			    }else{
			    	stroke=ColorParser.parseColor("ff168199");
			    }
				GradientDrawable gdDefault=CustomGradientDrawable.getShapedDrawable(cornerRadius, state_colors[0], stroke, strokeWidth,null);
				GradientDrawable gdPressed=CustomGradientDrawable.getShapedDrawable(cornerRadius, state_colors[1], stroke, strokeWidth,null);
				StateListDrawable states=new StateListDrawable();
		        // The pressed state must be added before the empty state set, because a
		        // StateListDrawable picks the first state that matches, and the empty set matches
		        // every state.
		        states.addState(new int[] {android.R.attr.state_pressed}, gdPressed);
		     	states.addState(new int[] { }, gdDefault);
		    	setBackgroundDrawable(states);
				getBackground().setDither(true);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets the default color.
	 *
	 * @param componentName the component name
	 * @return Integer Default Color of the same
	 */
	
	private int getDefaultColor(String componentName)
	{
		int default_color=Color.GRAY;
		// Falls back to gray if the name is empty, the key is missing or its value is empty.
		if(Utils.isNotEmpty(componentName))
		{
			String colorKey="app_std_btn_color_".concat(componentName);
			if(IPConstants.app_settings.containsKey(colorKey)){
				if(Utils.isNotEmpty(IPConstants.getKeySafely(colorKey)))
				{
					default_color=ColorParser.parseColor(IPConstants.getKeySafely(colorKey));
				}
			}
		}
		
		return default_color;
	}
	
	
	/**
	 * Gets the state colors.
	 *
	 * @param componentName the component name
	 * @return Integer Array consisting of 0th index(Resource Color Id)1st index(Press Color Id)
	 */

	private int[] getStateColors(String componentName)
	{
		int[] state_colors={Color.LTGRAY,Color.GRAY};
		if(Utils.isNotEmpty(componentName))
		{
			String colorKey="app_std_btn_color_".concat(componentName);
			String pressedColorKey="app_std_btn_color_pressed_".concat(componentName);
			// Both the normal and pressed keys must be present. Otherwise both colors stay at the
			// light gray and gray defaults.
			if(IPConstants.app_settings.containsKey(colorKey) && IPConstants.app_settings.containsKey(pressedColorKey)){
				if(IPConstants.getKeySafely(colorKey)!=null && IPConstants.getKeySafely(pressedColorKey)!=null)
				{
					state_colors[0]=ColorParser.parseColor(IPConstants.getKeySafely(colorKey));
					state_colors[1]=ColorParser.parseColor(IPConstants.getKeySafely(pressedColorKey));
				}
			}
		}
		
		return state_colors;
	}
}

/*
 * A composite button view that inflates a layout holding an icon text view, an icon image view, a
 * link text view and a trigger button, then styles them from app settings. Construction runs init
 * once: global settings fix the side padding, stroke and corner radius, the views are looked up,
 * the style map for the component is loaded from "customButton_<component>" over a default style,
 * and a pressed/default background is built for the link text. setTexts later fills the icon and
 * title and applies icon and text styles from that same map, so it relies on init having run.
 * Click listeners set on the layout are passed on to the child views, while the trigger button
 * keeps its own listener.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClickableLayout extends FrameLayout implements IWidget, IAppViewJSON{

	/**
	 * Style values keyed by names such as "bgcolor", "font_color" and "icon_font_size"; replaced
	 * in setStyles and read by the styling methods afterwards.
	 */
	private HashMap<String, Object>btnStyleMap=new HashMap<String, Object>();  
	private ClickableTextView tvLinkText;
	private AwesomeTextView tvIcon;
	private AwesomeImageView ivIcon;	
	/**
	 * Left and right padding; bottomOffSet is the bottom padding used while the bottom bar is not
	 * visible.
	 */
	private int offSet=10;
	private int bottomOffSet=5;	
	protected int cornerRadius=0;
	protected int strokeWidth=2;
	private final Context mContext;
	/**
	 * Suffix of the "customButton_" settings key; it stays empty for the first two constructors,
	 * which makes getButtonJSONKey return null for it.
	 */
	private String mButtonComponent="";
	private Button trigger;

	
	public ClickableLayout(Context context) {
		super(context);
		this.mContext=context;
		init();
	}
	
	public ClickableLayout(Context context,AttributeSet attrs){
		super(context,attrs);
		this.mContext=context;
		init();		
	}

	public ClickableLayout(Context context, String component) {
	    super(context);
	    this.mContext = context;
	    this.mButtonComponent = component;
	    init();
	 }
	
	
	@Override
	public void init() {		
		// Inflating with attachToRoot true makes the inflated views children of this layout, so
		// findViews must follow this call, and setStyles and setBackgroundDrawables must follow
		// findViews because they touch tvIcon and tvLinkText.
		LayoutInflater.from(mContext).inflate(R.layout.clickable_layout, this, true);		
		controlLayoutWidth();
		findViews();	 
		setStyles();
		setBackgroundDrawables();
		setMainLayoutParams(bottomOffSet); 
	}
	
	 public void setAwesomeFontIcon(Iconify.IconValue icon)
	   {
	     this.ivIcon.setAwesomeFontIcon(icon);
	 }

	
	/**
	 * This method controls the app_std_box_full_width setting and accordingly sets the 
	 * value of offSet, strokeWidth,  cornerRadius.
	 */
	private void controlLayoutWidth(){
		try {
			// A missing or non-numeric setting lands in the catch and leaves a radius of 0.
			this.cornerRadius=Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
		} catch (Exception e) {
			e.printStackTrace();
			this.cornerRadius=0;
		}
		// Full-width boxes drop side padding, border and rounding; e.g. a radius of 8 from
		// settings becomes 0 here.
		if(IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("YES")){
			this.offSet=0;
			this.strokeWidth=0;	
			this.cornerRadius=0;
		}		
	}
	
	private void setBackgroundDrawables(){
		try {				
			// The default and pressed shapes differ only in their colour list, so pressing swaps
			// the gradient while the border stays the same.
			GradientDrawable defaultDrawable=CustomGradientDrawable.getShapedDrawable(0, 
					btnStyleMap.get("border_radius"),
					(ArrayList<String>)btnStyleMap.get("bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMap.get("border_color"), 
					btnStyleMap.get("border_width"),null);
			
			GradientDrawable pressedDrawable=CustomGradientDrawable.getShapedDrawable(0, 
					btnStyleMap.get("border_radius"),
					(ArrayList<String>)btnStyleMap.get("selected_bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMap.get("border_color"), 
					btnStyleMap.get("border_width"),null);
			
			StateListDrawable states=new StateListDrawable();
			// StateListDrawable uses the first matching entry, so the pressed entry must be added
			// before the empty catch-all state set.
			states.addState(new int[]{android.R.attr.state_pressed},pressedDrawable);
		    states.addState(new int[]{}, defaultDrawable);
		    tvLinkText.setBackgroundDrawable(states);						
			
		} catch (NumberFormatException e) {			
			e.printStackTrace();
		}	
	}
	
	public void setBackgroundDrawablesLocation(){
		try {
			GradientDrawable defaultDrawable;
			GradientDrawable pressedDrawable;
			StateListDrawable states;
			HashMap<String, Object> btnStyleMapLocation=new HashMap<String, Object>();	
			// Builds the backgrounds the same way as setBackgroundDrawables, but merges the
			// component style over "default_style_location" instead of "default_style"; the map is
			// local, so btnStyleMap is left unchanged.
			btnStyleMapLocation =StyleJSONParser.getButtonStyleMap(getButtonJSONKey("default_style_location"), getButtonJSONKey(this.mButtonComponent));
			 defaultDrawable=CustomGradientDrawable.getShapedDrawable(0, 
					btnStyleMapLocation.get("border_radius"),
					(ArrayList<String>)btnStyleMapLocation.get("bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMapLocation.get("border_color"), 
					btnStyleMapLocation.get("border_width"),null);
			
		    pressedDrawable=CustomGradientDrawable.getShapedDrawable(0, 
					btnStyleMapLocation.get("border_radius"),
					(ArrayList<String>)btnStyleMapLocation.get("selected_bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMapLocation.get("border_color"), 
					btnStyleMapLocation.get("border_width"),null);
			
			states=new StateListDrawable();
			states.addState(new int[]{android.R.attr.state_pressed},pressedDrawable);
		    states.addState(new int[]{}, defaultDrawable);
		    tvLinkText.setBackgroundDrawable(states);						
			
		} catch (NumberFormatException e) {			
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Darkens by scaling the HSV value by 0.8 while keeping hue and saturation; e.g. a value of
	 * 1.0 becomes 0.8.
	 */
	public static int getDarkencolor(int color){
		float[] hsv = new float[3];	
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
	}
	private int getDarkenTextColor(int color){
		float[] hsv = new float[3];	
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
	}
	
	
	/**
	 * Sets the icon and the link text, the link text given as a string resource.
	 * @param titleResId resource id of the text to be displayed
	 */
	public void setTexts(String iconText, int titleResId){
		String title=mContext.getString(titleResId);
		setTexts(iconText, title);
	}
	
	public void setTexts(String iconText,String title){
		try {
			// An empty iconText falls back to the style's "icon_char" and skips the icon styles.
			if (Utils.isNotEmpty(iconText)) {
				this.tvIcon.setIcon(iconText);
		        setIconStyles();
			} else {
				this.tvIcon.setIcon((String) btnStyleMap.get("icon_char"));
			}
			if (Utils.isNotEmpty(title)) {
				this.tvLinkText.setText(title);
		        setLinkTextStyles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{	
			// After the styles, an "icon.char" entry in the component's settings JSON replaces
			// whichever icon text was set above; a setting that does not parse as JSON is caught
			// as JSONException.
			JSONObject jObj=new JSONObject(IPConstants.getKeySafely(getButtonJSONKey(mButtonComponent)));
			JSONObject icon=jObj.optJSONObject("icon");
			if(icon!=null&&icon.has("char"))
				tvIcon.setText(icon.optString("char"));
		}catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	/**
	 * Compensates the bottom offset of the layout
	 */
	public void setVisibilityOfBottomBar(int visibility) {
		try {
			// A visible bottom bar removes the bottom padding; any other visibility restores
			// bottomOffSet.
			if(visibility== View.VISIBLE){
				setMainLayoutParams(0);
			}else{
				setMainLayoutParams(bottomOffSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setIconStyles(){
		try{
			if(btnStyleMap!=null&&btnStyleMap.size()>0){
				// Colour and size are applied only as a pair, while the icon background is built
				// whenever the map is non-empty.
				if (btnStyleMap.containsKey("icon_font_color")
						&& btnStyleMap.containsKey("icon_font_size")) {
					this.tvIcon.setStateColors(ColorParser.parseColor((String) btnStyleMap.get("icon_font_color")));
					this.tvIcon.setTextSize(Integer.valueOf((String) btnStyleMap.get("icon_font_size")).intValue());
				}
				GradientDrawable iocnBg=CustomGradientDrawable.getShapedDrawable(
						1,
						btnStyleMap.get("icon_border_radius"),
						(ArrayList<String>)btnStyleMap.get("icon_bgcolor"),
						CustomGradientDrawable.TOP_BOTTOM,
						btnStyleMap.get("icon_border_color"),
						btnStyleMap.get("icon_border_width"),null);

				this.tvIcon.setBackgroundDrawable(iocnBg);			
			}	
		}catch (NumberFormatException e) {			
			e.printStackTrace();
		}	
	}
	
	/**
	 * Sets up the link text's style 
	 */
	private void setLinkTextStyles(){
		try {
			String font_s="";
			// Tries "font_family", then "font-family", then "font-name", moving on only while the
			// result is null or empty.
			try {
				font_s=(String)btnStyleMap.get("font_family");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(font_s==null||font_s.equalsIgnoreCase("")){
				try {
					font_s=(String)btnStyleMap.get("font-family");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(font_s==null||font_s.equalsIgnoreCase("")){
				try {
					font_s=(String)btnStyleMap.get("font-name");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Typeface tf = FontManager.getInstance(mContext).getFont(font_s);
			if(tf!=null)
			this.tvLinkText.setTypeface(tf);			
			
			// font_size is parsed from its string as a float; a non-numeric value ends the method
			// through the NumberFormatException catch, so the colours below are not set.
			if(btnStyleMap.containsKey("font_size"))
			this.tvLinkText.setTextSize(Float.valueOf((String)btnStyleMap.get("font_size")).floatValue());
						
			// The icon gets the same colour as the link text, replacing the icon colour from
			// setIconStyles when both have run.
			int textColor = getLinkTextColor();
			this.tvLinkText.setStateColors(textColor);
			this.tvIcon.setStateColors(textColor);			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	
	private int getLinkTextColor(){
		String color=(String) btnStyleMap.get("font_color");
		// The value "clear" maps to a fully transparent colour instead of going through
		// ColorParser.
		if(color.equalsIgnoreCase("clear"))
			return Color.TRANSPARENT;
		else
		return ColorParser.parseColor(color);
	}
	
	/**
	 * This method sets the styles of the button .
	 */
	private void setStyles() {
		this.tvIcon.setSingleLine(true);
		this.tvLinkText.setSingleLine(true);

		// The component style is merged over "default_style"; with an empty component the second
		// key is null.
		this.btnStyleMap = StyleJSONParser.getButtonStyleMap(getButtonJSONKey("default_style"), getButtonJSONKey(this.mButtonComponent));

		// The trigger background comes from a fixed global setting, not from btnStyleMap.
		setTriggerBackground("app_std_comments_post_button");
	}
	/**
	 * Combines the key with the parameter and generates a key.
	 * @param component This is the name of the button
	 * @return returns the key is component is not empty, otherwise returns null
	 */
	private String getButtonJSONKey(String component){
		// e.g. "login" gives "customButton_login".
		if(Utils.isNotEmpty(component))
			return "customButton_"+component;			
		else			
			return null;
	}
	
	
	private void findViews() {
		this.trigger = ((Button)findViewById(R.id.trigger));
		this.ivIcon = ((AwesomeImageView)findViewById(R.id.ivIcon));
		this.tvIcon = ((AwesomeTextView)findViewById(R.id.tvIcon));
		this.tvLinkText = ((ClickableTextView)findViewById(R.id.tvLinkText));
	}
	 
	private void setLinkTextColors(){
		try {
			// The pressed state gets the link colour with its HSV value scaled by 0.8; the empty
			// state set matches every other state.
			ColorStateList csl =new ColorStateList(new int[][]{{android.R.attr.state_pressed},{}},new int[]{getDarkenTextColor(getLinkTextColor()),getLinkTextColor()});
			tvIcon.setTextColor(csl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
     * This method sets the layout parameters.
     * @param bottomOffSet bottom padding of the layout; left and right use offSet.
     */
	public void setMainLayoutParams(int bottomOffSet){
		try{
			// offSet is fixed by controlLayoutWidth, so only the bottom padding changes from call
			// to call.
			setPadding(offSet, 0, offSet, bottomOffSet);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void setLayoutElementsParameters(){
		try{
			LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) this.tvIcon.getLayoutParams();
			iconParams.setMargins(0, 0, 0, 0);
			this.tvIcon.setLayoutParams(iconParams);
			
			LinearLayout.LayoutParams linkTextParams = (LinearLayout.LayoutParams) this.tvLinkText.getLayoutParams();
			linkTextParams.setMargins(0, 0, 0, 0);
			this.tvLinkText.setLayoutParams(linkTextParams);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Children would otherwise take the touches themselves, so the same listener goes on each
		// of them as well as on this layout.
		super.setOnClickListener(l);
		this.ivIcon.setOnClickListener(l);
		this.tvIcon.setOnClickListener(l);
		this.tvLinkText.setOnClickListener(l);
	}

	/**
	 * register a callback to be invoked when this trigger button is clicked.
	 * @param onClickListener The callback that will run
	 */
	public void setOnTriggerClickListener(OnClickListener onClickListener){
		this.trigger.setOnClickListener(onClickListener);
	}
	
	/**
	 * Set trigger button visibility
	 */
	public void setTriggerVisible(boolean isVisible){
		// The null check covers a layout whose inflated view has no trigger.
		if(this.trigger!=null){
			if(isVisible)
				this.trigger.setVisibility(View.VISIBLE);
			else
				this.trigger.setVisibility(View.GONE);
		}
	}
	
	public void setTriggerBackground(String setting_name){
		if(this.trigger!=null){
			String comment_post_button = IPConstants.getKeySafely(setting_name);
			// With an empty setting the trigger keeps its current background; otherwise only the
			// first default and first selected background colours are used.
			if(Utils.isNotEmpty(comment_post_button)){
				StyleModel post_button_style = StyleJSONParser.getButtonStyleMap(comment_post_button);
				StateListDrawable drawable = Utils.getButtonStateDrawable(
						Utils.parseColorFromString(post_button_style.getFirstBgcolor()), 
						Utils.parseColorFromString(post_button_style.getSelected_first_bgcolor()));
				trigger.setBackgroundDrawable(drawable);
			}
		}
	}
	
	public void setTriggerText(String text){
		if(this.trigger!=null){
			this.trigger.setText(text);
		}
	}
	
	private void setVisibilityOfImageIcon(int visibility) {
	    try {
	      View iconTextView = this.tvIcon;
	      View iconImageView = this.ivIcon;
	      // Only VISIBLE and GONE are applied to the image, so INVISIBLE is ignored; whenever the
	      // image ends up visible, the text icon is hidden so the two do not both show.
	      if ((iconImageView != null) && ((visibility == View.VISIBLE) || (visibility == View.GONE)))
	      {
	        iconImageView.setVisibility(visibility);
	      }
	      if ((iconTextView != null) && (this.ivIcon.getVisibility() == View.VISIBLE))
	      {
	        iconTextView.setVisibility(View.GONE);
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }

	  /**
	   * Loads the image for the key and switches from the text icon to the image icon.
	   */
	  public void setIconByKey(String key)
	  {
	    this.ivIcon.setImageByKey(key);
	    setVisibilityOfImageIcon(View.VISIBLE);
	  }

}

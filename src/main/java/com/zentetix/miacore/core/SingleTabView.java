/*
 * Tab label view: a bold, single-line, centred text view that scrolls long titles as a marquee.
 * Every constructor ends in init. The pressed and normal text colours come from the style map keys
 * "tabbar_onpress_text_color" and "tabbar_text_color". The two XML constructors keep the empty
 * default map.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

import java.util.HashMap;

public final class SingleTabView extends MarqueeTextView implements IWidget, IStyleKey{

	private HashMap<String,String> mStyleMap = new HashMap<String,String>();
	protected final Context mContext;
	
	public SingleTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public SingleTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * The caller's map is held by reference, so later changes to it are seen by any later init
	 * call.
	 */
	public SingleTabView(Context context, HashMap<String, String> styleMap) {
		super(context);
		mContext = context;
		mStyleMap = styleMap; 
		init();
	}

	@Override
	public void init() {
		// Any failure while styling is printed and leaves the view with whatever styling was
		// applied before it.
		try{
			this.setTextAppearance(mContext, R.style.MIABaseStyle);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                LinearLayout.LayoutParams.MATCH_PARENT);
			this.setLayoutParams(params);
			this.setTextSize(14);
	        this.setSingleLine(true);
	        this.setTypeface(null, Typeface.BOLD);
	        this.setNullBg();
	        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        // -1 makes the marquee repeat without limit.
	        this.setMarqueeRepeatLimit(-1);
	        this.setFadingEdgeLength(1);
	        this.setGravity(Gravity.CENTER);
	        
	        // State lists match the first entry that fits, so the empty default state must stay
	        // after the pressed one or it would hide it.
	        this.setTextColor(new ColorStateList(
		               new int[][] {
		                    new int[] { android.R.attr.state_pressed }, // pressed
		                    new int[] {}, // default
		               },
		               new int[] {
		            		ColorParser.parseColor(mStyleMap.get("tabbar_onpress_text_color")),
		            		ColorParser.parseColor(mStyleMap.get("tabbar_text_color")) 
		               }
		          ));
	        
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	private void setNullBg(){
		this.setBackgroundDrawable(null);
	}
	
	public String getTabName(){
		return this.getText().toString();
	}
}

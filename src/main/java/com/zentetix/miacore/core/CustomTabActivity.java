/*
 * Paints the TabHost tabs as a segmented control: the first tab is rounded on its left corners,
 * the last on its right, and middle tabs are square. Colors are read from app_settings in
 * onCreate. On every tab change, drawSelectedTab repaints all tabs in the unselected colors and
 * then repaints the current one in the selected colors. scaleLogo sizes a logo image view against
 * the display width.
 */
package com.zentetix.miacore.core;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

/**
 * The Class CustomTabActivity.
 */
public class CustomTabActivity extends GenericTabActivity implements TabHost.OnTabChangeListener {

    private int light_color = Color.LTGRAY;
    private int dark_color = Color.DKGRAY;
    private int darken_color = Color.GRAY;    
    /**
     * RoundRectShape reads these as four x/y radius pairs clockwise from top-left. This array
     * rounds top-left and bottom-left by 20 px, while the right array rounds top-right and
     * bottom-right.
     */
    private float leftShapeRadius[] = { 20, 20, 0, 0, 0, 0, 20, 20 };
    private float centerShapeRadius[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private float rightShapeRadius[] = { 0, 0, 20, 20, 20, 20, 0, 0 };

	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The field defaults above apply only until here, where all three colors are replaced from
		// app_settings.
		light_color = ColorParser.parseColor((IPConstants.getKeySafely("app_std_android_light_color")));
		dark_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_android_dark_color"));
		darken_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_android_darken_color"));
	};

	/* (non-Javadoc)
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	@Override
	public void onTabChanged(String tabId) {
		drawSelectedTab(getTabHost());
	}

	/**
	 * Draw tab host.
	 *
	 * @param th the th
	 */
	public void drawTabHost(TabHost th) {
		Shape tabRect = null;
		ShapeDrawable tabBg = null;
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i< th.getTabWidget().getTabCount(); i++) {
			
			// A single tab takes this branch, so it gets left-rounded corners only.
			if (i==0) {
				tabRect = new RoundRectShape(leftShapeRadius,null,null);					
				tabBg = new CustomShapeDrawable(tabRect,dark_color,darken_color,darken_color,2);
				th.getTabWidget().getChildAt(i).setBackgroundDrawable(tabBg);				
			}
			else if (i == (th.getTabWidget().getTabCount()-1)) {
				tabRect = new RoundRectShape(rightShapeRadius,null,null);
				tabBg = new CustomShapeDrawable(tabRect,dark_color,darken_color,darken_color,2);
				th.getTabWidget().getChildAt(i).setBackgroundDrawable(tabBg);
			}
			else {
				tabRect = new RoundRectShape(centerShapeRadius,null,null);
				tabBg = new CustomShapeDrawable(tabRect,dark_color,darken_color,darken_color,2);
				th.getTabWidget().getChildAt(i).setBackgroundDrawable(tabBg);
			}
			// Converts 35 dp to pixels; for example, density 2.0 gives 70 px.
			th.getTabWidget().getChildAt(i).getLayoutParams().height =  Math.round(35*density);					
		}
	}
	
	/**
	 * Draw selected tab.
	 *
	 * @param th the th
	 */
	public void drawSelectedTab(TabHost th) {
		// Resetting every tab first clears the selected style from the previously current tab. The
		// current tab is then redrawn with light and dark in place of dark and darken.
		drawTabHost(th);
		Shape tabRect = null;
		ShapeDrawable tabBg = null;
	  if (th.getCurrentTab() == 0) {
			tabRect = new RoundRectShape(leftShapeRadius,null,null);					
			tabBg = new CustomShapeDrawable(tabRect,light_color,dark_color,darken_color,2);
		    th.getTabWidget().getChildAt(th.getCurrentTab()).setBackgroundDrawable(tabBg);		    
	    }
	  else if (th.getCurrentTab() == (th.getTabWidget().getTabCount()-1)) {
		    tabRect = new RoundRectShape(rightShapeRadius,null,null);
			tabBg = new CustomShapeDrawable(tabRect,light_color,dark_color,darken_color,2);
			th.getTabWidget().getChildAt(th.getCurrentTab()).setBackgroundDrawable(tabBg);
	  }
	  else {
			tabRect = new RoundRectShape(centerShapeRadius,null,null);
			tabBg = new CustomShapeDrawable(tabRect,light_color,dark_color,darken_color,2);
			th.getTabWidget().getChildAt(th.getCurrentTab()).setBackgroundDrawable(tabBg);		  
	  }
	}
	
	
	/* (non-Javadoc)
	 * @see com.zentetix.miacore.core.GenericTabActivity#getDeviceWidth()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int getDeviceWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}
	
	/**
	 * Scale logo.
	 *
	 * @param logoContainer the logo container
	 * @param logoImg the logo img
	 */
	public void scaleLogo(ImageView logoContainer, Drawable logoImg) {
		int width = logoImg.getMinimumWidth();
		int height = logoImg.getMinimumHeight();
		int scaleHeight;
		// The target width is the display width divided by 2.15, and the height keeps the
		// drawable's aspect ratio. On a 1080 px display, a 400 by 100 logo gets scale 502.3/400 ≈
		// 1.256, giving height 126 and width 502.
		float scale = (float) ((getDeviceWidth()/2.15)) / width;
     
	 scaleHeight = Math.round(height * scale);
	 // The container must already have RelativeLayout.LayoutParams, or the cast throws. Passing 0
	 // to addRule clears vertical centering.
	 RelativeLayout.LayoutParams logoViewLay = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
	 logoViewLay.height = scaleHeight;
	 logoViewLay.width = (int)Math.round(getDeviceWidth()/2.15);
	 logoViewLay.addRule(RelativeLayout.CENTER_VERTICAL, 0);
	 logoContainer.setScaleType(ImageView.ScaleType.FIT_CENTER);
	 logoContainer.setLayoutParams(logoViewLay);
	 logoContainer.setImageDrawable(logoImg);
	}
};

/*
 * A clickable image button showing the platform's clear-all notification icon; it starts hidden,
 * and placeTo positions it by pixel margins inside a RelativeLayout parent.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class OIScloseButtonView extends ImageView{
	
	public OIScloseButtonView(Context context){
		super(context);
		
		setClickable(true);
		
		setImageResource(android.R.drawable.ic_notification_clear_all);
		
		setVisibility(View.GONE);
		
	}
	
	public void placeTo(int x, int y){
		// Fresh wrap-content params on each call, so only these two margins apply.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = x;
		p.topMargin = y;
		
		setLayoutParams(p);
		
		invalidate();
		
	}
	
}

/*
 * A RelativeLayout holding nine horizontal icon groups anchored to the corners, edge midpoints and
 * center of a holder area. placeTo sizes the view and then places each group from its current
 * width and height, and reset throws all groups away and builds empty ones. The groups are public
 * so icons can be added to them, and fireClickListener passes a chosen uri to the registered
 * listener.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OISlinearMenuView extends RelativeLayout {
	
	/**
	 * Each group is a horizontal row; the group an icon is added to decides where it shows.
	 */
	public LinearLayout topLeft, topCenter, topRight,
						middleLeft, middleCenter, middleRight,
						bottomLeft, bottomCenter, bottomRight;
	private ClickListener cListener;
	private Context c;
	private int holderWidth, holderHeight;
	
	public interface ClickListener{
		public void onClick(String uri);
	}
	
	public OISlinearMenuView(Context context) {
		super(context);
		c = context;
		holderWidth = 0;
		holderHeight = 0;
		setVisibility(View.INVISIBLE);
		addIconGroups();
	}
	
	public void setClickListener(ClickListener l){
		cListener = l;
	}
	
	public void fireClickListener(String uri){
		if( cListener != null ){
			cListener.onClick(uri);
		}
	}
	
	
	public void placeTo(int holderWidth, int holderHeight, int offsetTop, int offsetBottom){
		
		// Non-positive sizes leave the previous placement untouched.
		if( holderWidth <= 0 ||
			holderHeight <= 0 ){return;}
		
		this.holderWidth = holderWidth;
		// Groups are laid out in the height left after both offsets, e.g. 720 - 40 - 60 = 620,
		// while the view itself keeps the full 720 px height starting 40 px down.
		this.holderHeight = holderHeight - offsetTop - offsetBottom;
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(holderWidth, holderHeight);
		
		p.leftMargin = 0;
		p.topMargin =  offsetTop +  0;
		
		setLayoutParams(p);
		
		placeIconGroups();

	}
	
	private void addIconGroups(){
		
		topLeft = new LinearLayout(c);
		topLeft.setOrientation(LinearLayout.HORIZONTAL);
		addView(topLeft);
		
		middleLeft = new LinearLayout(c);
		middleLeft.setOrientation(LinearLayout.HORIZONTAL);
		addView(middleLeft);
		
		bottomLeft = new LinearLayout(c);
		bottomLeft.setOrientation(LinearLayout.HORIZONTAL);
		addView(bottomLeft);
		
		topCenter = new LinearLayout(c);
		topCenter.setOrientation(LinearLayout.HORIZONTAL);
		addView(topCenter);
		
		middleCenter = new LinearLayout(c);
		middleCenter.setOrientation(LinearLayout.HORIZONTAL);
		addView(middleCenter);
		
		bottomCenter = new LinearLayout(c);
		bottomCenter.setOrientation(LinearLayout.HORIZONTAL);
		addView(bottomCenter);
		
		topRight = new LinearLayout(c);
		topRight.setOrientation(LinearLayout.HORIZONTAL);
		addView(topRight);
		
		middleRight = new LinearLayout(c);
		middleRight.setOrientation(LinearLayout.HORIZONTAL);
		addView(middleRight);
		
		bottomRight = new LinearLayout(c);
		bottomRight.setOrientation(LinearLayout.HORIZONTAL);
		addView(bottomRight);
		
	}
	
	/**
	 * Positions use each group's size from its last layout, which is zero before the first one, so
	 * groups are only truly centered or edge-aligned once a later placeTo runs after they have
	 * been measured.
	 */
	private void placeIconGroups(){
		
		// TOP LEFT
		RelativeLayout.LayoutParams
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 0;
		p.topMargin = 0;
		topLeft.setLayoutParams(p);
		
		// MIDDLE LEFT
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 0;
		// Vertical centering, e.g. height 620 and group 100: round(520 / 2.0) = 260.
		p.topMargin = (int) Math.round((holderHeight-middleLeft.getHeight()) / 2.0);
		middleLeft.setLayoutParams(p);
		
		// BOTTOM LEFT
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 0;
		p.topMargin = holderHeight - bottomLeft.getHeight();
		bottomLeft.setLayoutParams(p);
		
		// TOP CENTER
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = (int) Math.round((holderWidth-topCenter.getWidth()) / 2.0);
		p.topMargin = 0;
		topCenter.setLayoutParams(p);
		
		// MIDDLE CENTER
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = (int) Math.round((holderWidth-middleCenter.getWidth()) / 2.0);
		p.topMargin = (int) Math.round((holderHeight-middleCenter.getHeight()) / 2.0);
		middleCenter.setLayoutParams(p);
		
		// BOTTOM CENTER
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = (int) Math.round((holderWidth-bottomCenter.getWidth()) / 2.0);
		p.topMargin = holderHeight - bottomCenter.getHeight();
		bottomCenter.setLayoutParams(p);
		
		// TOP RIGHT
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Right alignment: the group's left edge sits its own width in from the holder's right
		// side.
		p.leftMargin = holderWidth - topRight.getWidth();
		p.topMargin = 0;
		topRight.setLayoutParams(p);
		
		// MIDDLE RIGHT
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = holderWidth - middleRight.getWidth();
		p.topMargin = (int) Math.round((holderHeight-middleRight.getHeight()) / 2.0);
		middleRight.setLayoutParams(p);
		
		// BOTTOM RIGHT
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Both margins subtract the group's size, so a group larger than the area gets negative
		// margins.
		p.leftMargin = holderWidth - bottomRight.getWidth();
		p.topMargin = holderHeight - bottomRight.getHeight();
		bottomRight.setLayoutParams(p);
		
	}
	
	/**
	 * Previous groups and their icons are dropped; the new groups get default params until placeTo
	 * runs again, and the public fields now point at the new groups.
	 */
	public void reset(){
		removeAllViews();
		addIconGroups();
	}
	
}

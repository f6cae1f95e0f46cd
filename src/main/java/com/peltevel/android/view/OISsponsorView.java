/*
 * Shows a sponsor label: a TextView drawn over a plain background View in the same RelativeLayout,
 * starting invisible. placeTo() anchors both children to the same corner. updateBackground() runs
 * again whenever the container's size changes and stretches the background to the text's measured
 * size, so the background acts as the label's backdrop.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OISsponsorView extends RelativeLayout {

	private TextView textView;

	private View backgroundView;

	public OISsponsorView(final Context context) {
		super(context);

		// add background view
		backgroundView = new View(context);
		// Added first so it is drawn beneath the text view.
		addView(backgroundView);

		// add text view
		textView = new TextView(context);
		addView(textView);
		
		setVisibility(View.INVISIBLE);
		
		// The text view has not been laid out yet, so this first pass gives the background a 0x0
		// size.
		updateBackground();
	}

	/**
	 * Position
	 */
	public void placeTo(String placement, String position) {
		// The casts hold because addView without params gives these children RelativeLayout's
		// default wrap_content RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
		RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
				
		// Padding is 4 pixels on every side, then set to zero on the two edges that touch the
		// anchored corner; for example "top" and "left" give left 0, top 0, right 4, bottom 4.
		int paddingR = 4;
		int paddingL = 4;
		int paddingB = 4;
		int paddingU = 4;
		
		if (placement.equals("top")) {
			textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			paddingU = 0;
		} else {
			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			paddingB = 0;
		}
		
		// Any position other than "left" anchors to the right, just as any placement other than
		// "top" anchors to the bottom.
		if (position.equals("left")) {
			textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			paddingL = 0;
		} else {
		    textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    backParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    
		    paddingR = 0;
		}
		
		textView.setPadding(paddingL, paddingU, paddingR, paddingB);
		
		textView.setLayoutParams(textParams);
		backgroundView.setLayoutParams(backParams);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBackground();
	}

	/**
	 * Match the background size to the text view
	 */
	public void updateBackground() {
		// Copies the text view's current pixel size, so the background only follows layouts that
		// have already happened.
		RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();

		backgroundParams.height = textView.getHeight();
		backgroundParams.width = textView.getWidth();

		backgroundView.setLayoutParams(backgroundParams);
	}

	/**
	 * Return text view
	 */
	public TextView getTextView() {
		return textView;
	}

	/**
	 * Return background view
	 */
	public View getBackgroundView() {
		return backgroundView;
	}
}

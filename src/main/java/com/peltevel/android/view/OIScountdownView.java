/*
 * A RelativeLayout stacking a background view, a progress bar and a text label, added in that
 * order so the label draws on top. The background always takes the label's current size, and the
 * bar takes the label's height and a percentage of its width. Each size change stretches the label
 * to the container's width and then resizes both other views, and setProgress redraws the bar at
 * once.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OIScountdownView extends RelativeLayout{
	
	private TextView textView;
	private View backgroundView;
	private View progressView;
	private int progress = 0;
	
	public OIScountdownView(Context context){
		
		super(context);
		
		// addView gives each child default RelativeLayout params, which placeTo and the update
		// methods cast and edit in place.
		backgroundView = new View(context);
		addView(backgroundView);
		
		progressView = new View(context);
		progressView.setVisibility(View.INVISIBLE);
		addView(progressView);
		
		textView = new TextView(context);
		addView(textView);
		
		setVisibility(View.INVISIBLE);
		
		// Before the first layout the label's size is zero, so these calls size both views to
		// zero.
		updateBackground();
		updateProgress();
		
	}
	
	public void placeTo(String pos){
		
		RelativeLayout.LayoutParams tP = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		RelativeLayout.LayoutParams pP = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
		RelativeLayout.LayoutParams bP = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
		
		// Any value other than exactly "top" anchors to the bottom; rules are only added, never
		// removed, so repeated calls accumulate them.
		if( pos.equals("top") ){
			
			tP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			pP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			bP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
		} else {
			
			tP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			pP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			bP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		}
		
		textView.setLayoutParams(tP);
		progressView.setLayoutParams(pP);
		backgroundView.setLayoutParams(bP);
		
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		textView.setWidth(w);
		
		updateBackground();
		updateProgress();
		
	}
	
	public void updateBackground(){
		
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
		p.height = textView.getHeight();
		p.width = textView.getWidth();
		
		backgroundView.setLayoutParams(p);
		
	}
	
	private void updateProgress(){
		
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
		
		// Zero or negative progress hides the bar; e.g. progress 40 on a 300 px label gives
		// round(3.0 * 40) = 120 px. Values above 100 are not clamped.
		if( progress > 0 ){
			
			p.width = (int) Math.round( (textView.getWidth() / 100.0) * progress );
			progressView.setVisibility(View.VISIBLE);
			
		} else {
			progressView.setVisibility(View.INVISIBLE);
		}
		
		p.height = textView.getHeight();
		
		progressView.setLayoutParams(p);
		
	}
	
	public TextView getTextView(){
		return textView;
	}
	
	public View getBackgroundView(){
		return backgroundView;
	}
	
	public View getProgressView(){
		return progressView;
	}
	
	public void setProgress(int value){
		progress = value;
		updateProgress();
	}
	
}

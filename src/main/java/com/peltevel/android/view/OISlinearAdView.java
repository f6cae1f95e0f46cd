/*
 * A VideoView that sizes and places itself inside a holder rectangle given by setDimensions, using
 * the media size from setMediaDimensions and the chosen DisplayMode. onMeasure computes the video
 * size and writes the holder offset plus any centering offset into its RelativeLayout margins.
 * Touch releases, completion, start, pause and regained window focus are forwarded to the optional
 * listeners.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class OISlinearAdView extends VideoView{
	
	private int addOffsetX = 0;
	private int addOffsetY = 0;
	private int holderWidth = 0;
	private int holderHeight = 0;
	private int mediaWidth = 0;
	private int mediaHeight = 0;
	/**
	 * When false, setDimensions is ignored and the last holder size stays in force.
	 */
	private boolean resizeable = true;
	private TouchListener tListener;
	private StateListener sListener;
	private DisplayMode screenMode;
	
	public static enum DisplayMode { ORIGINAL_UNSCALED, ORIGINAL_SCALED, SCALED_NOASPECT };
	
	public OISlinearAdView(Context context) {
		
		super(context);
		
		// Default mode scales the video to fit the holder while keeping its aspect ratio.
		screenMode = DisplayMode.ORIGINAL_SCALED;
		
		init();
		addListener();
		
	}
	
	private void init(){
		
		setDimensions(0, 0, 0, 0);
		
		setClickable(true);
		bringToFront();
		setVisibility(View.INVISIBLE);
		
		setId(111);
		
	}
	
	private void addListener(){
		
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				int eventaction = event.getAction();
				
				if( eventaction==MotionEvent.ACTION_UP && tListener != null ){
					tListener.onTouch();
				}
                    
			    // Every touch event is consumed, and only the release is reported.
			    return true;
				
			}
			
		});
		
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				if( sListener != null ){
					sListener.onFinish();
				}
				
			}
		});
		
	}
	
	public void setDimensions(int width, int height, int offsetX, int offsetY){
		
		if( resizeable ){
			
			holderWidth = width;
			holderHeight = height;
			addOffsetX = offsetX;
			addOffsetY = offsetY;
			
			// The surface is fixed to the holder size, and the layout request makes onMeasure run
			// again with the new values.
			getHolder().setFixedSize(holderWidth, holderHeight);
			
			requestLayout();
			invalidate();
		}
		
	}
	
	public void setMediaDimensions(int width, int height){
		
		mediaWidth = width;
		mediaHeight = height;
		
	}
	
	public void setTouchListener(TouchListener listener){
		
		tListener = listener;
		
	}
	
	public void setStateListener(StateListener listener){
		
		sListener = listener;
		
	}
	
	public boolean isResizeable(){
		return resizeable;
	}
	
	public void setResizeable(boolean resizeable){
		this.resizeable = resizeable;
    }
	

	  @Override
	  protected void onMeasure(int widthSpec, int heightSpec) {
		  
		  // Until both holder and media sizes are positive, the view measures to the holder size
		  // as given, which is zero after construction.
		  if( holderWidth <= 0 || holderHeight <= 0 || mediaWidth <= 0 || mediaHeight <= 0 ){
			  
			  setMeasuredDimension( holderWidth, holderHeight );
			  
			  return;
			  
		  }
		  
		  int videoW = mediaWidth;
		  int videoH = mediaHeight;
		  
		  int width = 1;
		  int height = 1;
		  int offsetX = 0;
		  int offsetY = 0;
		  
		  if( screenMode == DisplayMode.ORIGINAL_SCALED ){
			  
			  double holderAspectRatio = (double) holderWidth / holderHeight;
			  double videoAspectRatio = (double) videoW / videoH;
			  
			  // Example: holder 1280x720 (ratio 1.78) and video 640x480 (1.33): the video is
			  // narrower, so width = round(640/480 * 720) = 960, height 720, offsetX = (1280 -
			  // 960) / 2 = 160. Integer division runs before Math.round, so an odd gap drops its
			  // half pixel.
			  if ( videoAspectRatio < holderAspectRatio ){
			    
				  width = ((int) Math.round((double) videoW / videoH * holderHeight));
				  height = holderHeight;
				  offsetX = Math.round((holderWidth - width) / 2); 
				  
			  } else {
				  
				  width = holderWidth;
				  height = (int) Math.round((double) videoH / videoW * holderWidth);
				  offsetY = Math.round((holderHeight - height) / 2);
				  
			  }
			  
		  } else if( screenMode == DisplayMode.SCALED_NOASPECT ){
			  
			  width = holderWidth;
			  height = holderHeight;
		    
		  } else if( screenMode == DisplayMode.ORIGINAL_UNSCALED ){
			  
			  // Native media size, placed at the holder offset without centering.
			  width = videoW;
			  height = videoH;
		    
		  }
		  
		  // Requires a RelativeLayout parent; the parent's width and height specs are not
		  // consulted.
		  RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) getLayoutParams();
		  lay.leftMargin = addOffsetX + offsetX;
		  lay.topMargin = addOffsetY + offsetY;
		  setLayoutParams(lay);
		  
		  setMeasuredDimension(width, height);
		  
		}
	
	public void setScreenMode(DisplayMode mode){
		
		screenMode = mode;
		
	}
	
    public static interface TouchListener{
        public void onTouch();
    }
    
    public static interface StateListener{
    	public void onPlay();
    	public void onPause();
    	public void onFocus();
    	public void onFinish();
    }
    
    @Override
	public void pause(){
		
    	super.pause();
    	
    	if( sListener != null ){
			sListener.onPause();
		}
    	
	}
	
	@Override
	public void start(){
		
		super.start();
		    
		if( sListener != null ){
			sListener.onPlay();
		}
		
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if( hasFocus && sListener != null ){
			sListener.onFocus();
		}
        
    }

}

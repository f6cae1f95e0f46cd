/*
 * A transparent, non-scrolling WebView for an image with JavaScript on and caching off, which
 * calls the page's scaleAd() after each page finishes loading. Touch releases go to the optional
 * listener, and setDimensions places it in a RelativeLayout parent at the given size.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

public class OISlinearImageView extends WebView {
	
	private TouchListener tListener;
	private OISvpaidWebViewClient client;
	private boolean resizeable = true;
	
	public OISlinearImageView(Context context) {
		
		super(context);
		
		init();
		addListener();
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init(){
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		setBackgroundColor(Color.TRANSPARENT);
		
		setBackgroundDrawable(null);
		
		// Software rendering is requested through reflection on newer platforms; a failure keeps
		// the default layer.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			try{	
				Method method = View.class.getMethod("setLayerType", new Class[] {int.class, Paint.class });
	            method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
	        } catch (Exception e) {
	                // Ignore
	        }
		}
		
		setPadding(0, 0, 0, 0);
		
		setId(444);
		
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);   
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        // Caching is off, so each load fetches the content again rather than reusing a stored
        // copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        
        client = new OISvpaidWebViewClient();
    	client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			
			@Override
			public void onFinish() {
				onLoadFinish();
			}
			
		});
        
    	// Console messages are reported as handled, which keeps them out of the default log.
    	setWebChromeClient(new WebChromeClient() {
    		
    		@Override
    		 public boolean onConsoleMessage(ConsoleMessage cm) {
    			return true;
    		}
    		
    	});
    	
        setWebViewClient( client );
		        
	}
	
	private void onLoadFinish(){
		loadUrl("javascript:scaleAd();");
	}
	
	
	private void addListener(){
		
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if( event.getAction()==MotionEvent.ACTION_UP && tListener != null ){
					tListener.onTouch();
				}
                    
			    // Every touch is consumed so nothing below receives it; only the release is
			    // reported.
			    return true;
				
			}
			
		});
		
		
	}
	
	
	public void setDimensions(int holderWidth, int holderHeight, int offsetX, int offsetY){
		
		// When resizeable is false, calls are ignored; nothing in this class changes it from true.
		if( resizeable ){
			
			RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(holderWidth, holderHeight);
			
			// offsetX is not used: the left edge is always at 0 and only offsetY moves the view
			// down.
			lay.leftMargin = 0;
			lay.topMargin = offsetY;
			
			setLayoutParams(lay);
			
		}
		
	}
	
	public void setTouchListener(TouchListener listener){
		
		tListener = listener;
		
	}
	
    public static interface TouchListener{
        public void onTouch();
    }
	
    
    
    
}

/*
 * Shows one ad creative in a transparent, non-scrolling, non-zooming WebView that starts hidden.
 * show() picks how to load the creative from its resource type: a static image URL is wrapped in a
 * full-size img page, markup is loaded as HTML, and an iframe resource is loaded as a URL. A
 * static resource that is not a valid URI is also loaded as HTML. placeTo() then scales the view
 * into a bar along the bottom or top of the screen. Every key and touch event is consumed, and
 * each finished touch is reported to the registered TouchListener.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;

import java.lang.reflect.Method;
import java.net.URI;

public class OISoverlayAdView extends WebView {

	private OISwebViewClient client;
		
	/**
	 * Optional; when null, touches are still consumed but no one is told about them.
	 */
	private TouchListener tListener;
	
	public OISoverlayAdView(final Context context) {
		super(context);
		init();
	}
	
    public void setTouchListener(TouchListener listener) {
    	tListener = listener;
    }
	
    @SuppressLint("SetJavaScriptEnabled") 
	private void init() {	    
	    setVerticalScrollBarEnabled(false);
	    setHorizontalScrollBarEnabled(false);
	    setBackgroundColor(Color.TRANSPARENT);
	    setBackgroundDrawable(null);
	    
	    // setLayerType is reached through reflection and only from Honeycomb on, where View
	    // declares it; any failure is ignored and the default layer type stays.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
	    	try { 
	    		Method method = View.class.getMethod("setLayerType",  new Class[] { int.class, Paint.class }); 
	    		method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint()); 
	        } catch (Exception e) { 
	        	
	        } 
	    }
	    
	    setPadding(0, 0, 0, 0);
	    
	    setId(222);
	    
	    WebSettings settings = getSettings();
	    
	    settings.setJavaScriptEnabled(true);
	    settings.setJavaScriptCanOpenWindowsAutomatically(false);
	    settings.setSupportMultipleWindows(false);
	    settings.setSupportZoom(false);
	    settings.setBuiltInZoomControls(false);
	    settings.setLoadWithOverviewMode(false);
	    settings.setUseWideViewPort(false);
	    
	    client = new OISwebViewClient();
	    setWebViewClient(client);
	    
	    setClickable(true);
		
	    setVisibility(View.GONE);
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// consume all key events, including the back button
		return true;
	}
	
    public void show(String content, String type, String responseType) { 
	    
    	if (type.equals("StaticResource")) {
	    	try {
	    		// Only the parse matters here. A URISyntaxException, for example from markup
	    		// containing '<' or spaces, sends the content down the HTML path below.
	    		new URI(content).toString();
	    	} catch (Exception ex) {
	    		// not a valid URI: treat the content as markup or script
	    	    type = "HTMLResource";
	    	    
	    	    // responseType is read only on this path. A JavaScript MIME type gets the content
	    	    // wrapped in a script tag; anything else is inserted as body markup.
	    	    if (responseType.startsWith("application/x-javascript") || responseType.startsWith("application/javascript")) {
	    	    	content = "<html><head></head><body style=\"margin: 0px; padding: 0px;\"><script type='text/javascript'>" +  content + "</script></body></html>";
	    	    } else {
	    	    	content = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + content + "</body></html>";
	    	    }
	    	}
	    }
    	
    	try {
    		// A type other than these three names loads nothing.
    		if (type.equals("StaticResource")) {
 		    	String data = "<html><body style=\"margin:0px; padding:0px;\"><img src=\"" + OIShttp.setPlaceholder(content) + "\"  style=\"width:100%; height:100%;\"></body></html>";	    		
		    	loadDataWithBaseURL("", data, "text/html", "utf-8", "");	
	    	} else if (type.equals("HTMLResource")) {
	    		loadDataWithBaseURL("", content,  "text/html", "utf-8", "");    		
	    	} else if (type.equals("IFrameResource")) {
	    		loadUrl(OIShttp.setPlaceholder(content));
	    	}
    	} catch (Exception ex) {
    		setVisibility(View.GONE);
    	}

    	setVisibility(View.VISIBLE);
    }
	
	/**
	 * Fits the creative's width x height inside a box as wide as the screen and a fifth as tall,
	 * keeping its aspect ratio by taking the smaller of the two scales. Example: decor 1080x1920
	 * and creative 320x50 give maxHeight 384, pScale 7.68 and lScale 3.375, so the scale is 3.375
	 * and the view is 1080x169.
	 */
	public void placeTo(int decorWidth, int decorHeight, int width, int height, String placement) {
		int maxHeight = (int)Math.round((double)decorHeight / 5); // 20%
		int maxWidth =  decorWidth;
		
		double scale = 0;
		double pScale = (double)maxHeight / height;
		double lScale = (double)maxWidth / width;
		scale = (pScale < lScale ? pScale : lScale);
	
		int scaledWidth  = (int)Math.round(width * scale);
		int scaledHeight = (int)Math.round(height * scale);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		
		// Centres the view horizontally and by default pins its bottom edge to the screen bottom
		// (1920 - 169 = 1751 in the example); any placement other than "top" keeps it at the
		// bottom.
		layoutParams.leftMargin = (int)Math.round((decorWidth - scaledWidth) / 2.0); 
		layoutParams.topMargin = decorHeight - scaledHeight;
		
		if (placement.equals("top")) {
		    layoutParams.topMargin = 0;
		}
		
		setLayoutParams(layoutParams);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the WebView's own touch handling from running, so
		// links in the creative are not followed here; the listener fires once per gesture, on
		// ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (tListener != null) {
		        tListener.onTouch();
			}
		}
		
        return true;
    }
	
	/**
	 * Custom touch listener
	 */
	public interface TouchListener {
        public void onTouch();
    }
}

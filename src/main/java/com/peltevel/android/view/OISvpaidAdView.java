/*
 * Hosts a VPAID ad page in a transparent, hidden WebView and drives it with javascript: URLs.
 * load() opens the page. When OISvpaidWebViewClient reports that the page has finished,
 * onLoadFinish() marks the player ready and runs any scripts queued by loadOnFinish(). Only after
 * that does placeTo() also tell the page's SCvpaidInstance to resize, in addition to setting the
 * layout. close() clears and hides the view, and the page's console output goes to the log.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.lang.reflect.Method;

public class OISvpaidAdView extends WebView {

	private OISvpaidWebViewClient client;
	
	/**
	 * Set on the first page finish and never cleared; it gates the resize call in placeTo().
	 */
	private boolean initComplete = false;
	
	/**
	 * Queued javascript: URLs; null when none are pending.
	 */
	private String[] loadScripts;
	
	private int displayWidth;
	private int displayHeight;
	/**
	 * Sent to the page's resizeAd call and only updated when that call is made.
	 */
	String viewMode = "normal";
	
	public OISvpaidAdView(final Context context) {
		super(context);
		init();
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void init() {
	    setVerticalScrollBarEnabled(false);
	    setHorizontalScrollBarEnabled(false);
	    setBackgroundColor(Color.TRANSPARENT);
	    setBackgroundDrawable(null);
	    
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
	    settings.setLoadsImagesAutomatically(true);
	    // With no HTTP cache and no app cache, each load fetches the ad resources again.
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    settings.setAppCacheEnabled(false);
	    
	    client = new OISvpaidWebViewClient();
	    client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			@Override
			public void onFinish() {
				onLoadFinish();
			}
	    });
	    
	    setWebChromeClient(new WebChromeClient() {
	        @Override
	        public boolean onConsoleMessage(ConsoleMessage cm) {
	            OISlog.d("JS Console (" + cm.lineNumber() + "): " + cm.message());
	            // Returning true marks the message as handled once it has been logged.
	            return true;
	        }
	    });
	    
	    setWebViewClient(client);
	    
	    setClickable(true);
		
	    setVisibility(View.GONE);
	}
	
	public void load(String data) {

    	try {
		    loadUrl(OIShttp.setPlaceholder(data));
		    setVisibility(View.VISIBLE);
    	} catch (Exception ex) {
    		setVisibility(View.GONE);
    		// After destroy() no other WebView methods may be called, so a failed load leaves this
    		// instance unusable.
    		destroy();
    	}
	}
	
	
	public void placeTo(int width, int height, int leftPos, int topPos, boolean fullscreen) {

		displayWidth = width;
		displayHeight = height;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = topPos;
		
		setLayoutParams(layoutParams);
		
		if (initComplete) {			
		    viewMode = fullscreen ? "fullscreen" : "normal";
		    // Example: placeTo(640, 360, 0, 0, true) after init runs SCvpaidInstance.resizeAd(640,
		    // 360, "fullscreen"). Before init only the layout changes, and viewMode keeps its old
		    // value.
		    loadUrl("javascript:SCvpaidInstance.resizeAd("+ String.valueOf(displayWidth) +", " + String.valueOf(displayHeight) + ", \"" + viewMode + "\");");
		}
	}	
	
	public void close() {
		// A view that is already GONE is left untouched, so repeated calls do nothing.
		if (getVisibility() != View.GONE) {
		    clearView();
		    clearCache(true);
			clearHistory();
			clearFocus();

	        setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs the given "javascript:" urls, in order, once the page being loaded has finished
	 * loading; run before that, they would be lost with the page being replaced.
	 */
	public void loadOnFinish(String... scripts) {
		// Replaces, rather than appends to, any scripts still queued.
		loadScripts = scripts;
	}
	
	private void onLoadFinish() {
		initComplete = true;
		if (loadScripts != null) {
			// Runs the scripts in array order and clears the queue, so each batch runs once; later
			// page finishes only set initComplete again.
			for (String script : loadScripts) loadUrl(script);
			loadScripts = null;
		}
	}
	
	/**
	 * Custom touch listener
	 */
	public interface TouchListener {
        public void onTouch();
    }
}

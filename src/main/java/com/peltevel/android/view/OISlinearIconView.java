/*
 * A WebView that shows a single icon image inside a generated HTML page carrying a bundled scaling
 * script. setIcon must come before loadResource: the first load builds the whole page, while later
 * loads and loadHighlightResource only swap the image's src through JavaScript. When a page
 * finishes, the finish listener runs and then the page's scaleAd() is called; touch presses and
 * releases are reported together with the current icon.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISvast2;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class OISlinearIconView extends WebView {
	
	private TouchListener tListener;
	private FinishListener fListener;
	private OISvpaidWebViewClient client;
	private boolean iconIsLoaded = false;
	private OISvast2.SClinearIcon icon;
	
	public OISlinearIconView(Context context) {
		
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
		
		// setLayerType is looked up by reflection to switch to software rendering on newer
		// platforms, and any failure leaves the default layer.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			try{	
				Method method = View.class.getMethod("setLayerType", new Class[] {int.class, Paint.class });
	            method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
	        } catch (Exception e) {
	                // Ignore
	        }
		}
		
		setInitialScale(50);
		
		setPadding(0, 0, 0, 0);
		
		setId(333);
		
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);   
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        
        settings.setLoadsImagesAutomatically(true);
        
        client = new OISvpaidWebViewClient();
        
    	client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			
			@Override
			public void onFinish() {
				
				if( fListener != null ){
					fListener.onFinish();
				}
				
				onLoadFinish();
				
				
			}
			
		});
    	
    	setWebChromeClient(new WebChromeClient() {
    		
    		// Reporting console messages as handled keeps them out of the default log.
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
	
	/**
	 * Inside the anonymous listener, this would name the listener, so the view is reached through
	 * this method.
	 */
	private OISlinearIconView getView(){
		return this;
	}
	
	public void setIcon(OISvast2.SClinearIcon icon){
		this.icon = icon;
	}
	
	private void addListener(){
		
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Events are consumed even with no listener; only press and release are reported,
				// with the icon current at that moment, which may be null.
				if( tListener != null ){
					
					if( event.getAction()==MotionEvent.ACTION_UP ){
                    	tListener.onTouchUp(getView(), icon);
					}
					if( event.getAction()==MotionEvent.ACTION_DOWN ){
                    	tListener.onTouchDown(getView(), icon);
					}
					
		        }
                    
			    return true;
				
			}
			
		});
		
	}
	
	/**
	 * Reads the script resource next to OISvpaidInterface line by line, adding a newline after
	 * each; any failure, including a missing resource, prints the trace and yields an empty
	 * script, so the page then has no scaleAd.
	 */
	private String OISimageScalerJS(){

		try{
			
			StringBuffer fileData = new StringBuffer();
			
			InputStream is = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			
            String temp;
            
            while ((temp = reader.readLine()) != null) {
            	fileData.append(temp + "\n");
            }
			
			return fileData.toString();
			
		} catch( Exception e ){
			e.printStackTrace();
			return "";
		}
		
	}
	
	public void loadResource(){
		
		if(	icon != null &&
			icon.resource != null &&
			icon.resource.length() > 0 ){
				
			String imgUri = OIShttp.setPlaceholder( icon.resource );
				
			// The URI is HTML-encoded for the src attribute; scaleAd runs when the image loads and
			// whenever the body resizes.
			String html = "<html>"+
							"<head>"+
								"<script type='text/javascript' language='javascript'> "+
									"var scaleMode = \"scale\"; "+
									OISimageScalerJS()+
								"</script>"+
							"</head>"+
							"<body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\">"+
								"<img src=\""+TextUtils.htmlEncode(imgUri)+"\" id=\"ad\" onload=\"scaleAd();\"/>"+
							"</body>"+
						  "</html>";

			// Only the first call with a resource loads the page; later calls keep it and replace
			// the image source, which fires onload and rescales the new image.
			if( !iconIsLoaded ){
				loadDataWithBaseURL("", html, "text/html", "utf-8", null);
				iconIsLoaded = true;
			} else {
				loadUrl("javascript:document.getElementById(\"ad\").src=\""+escapeJsString(imgUri)+"\"");
			}
			
			
		}
		
	}
	

	public void loadHighlightResource(){
		
		if(	icon != null &&
				icon.hiResource != null &&
				icon.hiResource.length() > 0 ){
			
			String imgUri = OIShttp.setPlaceholder( icon.hiResource );
			
			// Does nothing without a highlight resource, and relies on the page from loadResource
			// already holding the image with id ad.
			loadUrl("javascript:document.getElementById(\"ad\").src=\""+escapeJsString(imgUri)+"\"");
			
		}
		
	}
	
	private static String escapeJsString(String value){
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for( int i = 0; i < value.length(); i++ ){
			char ch = value.charAt(i);
			if( (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ){
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}
	
	public void setDimensions(int holderX, int holderY, int holderWidth, int holderHeight){
		
		// New params each call: a box of exactly the given size at the given margins in a
		// RelativeLayout parent.
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(holderWidth, holderHeight);
		lay.leftMargin = holderX;
		lay.topMargin = holderY;
		
		setLayoutParams(lay);
		
	}
	
	public void setTouchListener(TouchListener listener){
		
		tListener = listener;
		
	}
	
	public void setFinishListener(FinishListener listener){
		
		fListener = listener;
		
	}
    
    public static interface TouchListener{
        public void onTouchDown(OISlinearIconView sender, OISvast2.SClinearIcon clickedIcon);
        public void onTouchUp(OISlinearIconView sender, OISvast2.SClinearIcon clickedIcon);
    }
	
    public static interface FinishListener{
    	public void onFinish();
    }
    
}

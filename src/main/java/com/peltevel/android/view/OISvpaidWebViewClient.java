/*
 * WebViewClient for the VPAID view. After each page finishes it notifies the ClientListener, then
 * forces a transparent background and a software layer on the WebView. It also intercepts tel: and
 * sms: links and hands them to the dialer or a messaging app through the context from OISmodel.
 * The WebView loads every other URL itself.
 */
package com.peltevel.android.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltevel.android.model.OISmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OISvpaidWebViewClient extends WebViewClient {

	private ClientListener cListener;
	
    public void setClientListener(ClientListener listener) {
    	cListener = listener;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) { 
    	super.onPageFinished(view, url);
    	
    	// The listener runs before the background and layer are reset.
    	if (cListener != null) {
    		cListener.onFinish();
    	}
    	
    	view.setBackgroundColor(Color.TRANSPARENT);
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
    		setLayerType(view);
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayerType(WebView view) {
		try {
	          // The method is looked up by reflection on the view's runtime class. A missing
	          // method is ignored and other reflection failures are only printed, so the page
	          // keeps its default layer.
	          Method setLayerTypeMethod = view.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class); 
	          setLayerTypeMethod.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
		} catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {
             e.printStackTrace();
        } catch (IllegalAccessException e) {
             e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
    }

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		boolean result = true;
		
		// A tel: or sms: URL returns true even when no activity can take it, so the WebView never
		// navigates to it.
		if (Uri.parse(url).getScheme().equals("tel")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
			    OISmodel.getContext().startActivity(intent);  
			} catch (android.content.ActivityNotFoundException ex) {
				
			}
		} else if (Uri.parse(url).getScheme().equals("sms")) {
			try {
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// Example: "sms:12345?body=hi" gives pos 9, recipient "12345" and sms_body "hi";
				// without a '?' everything after the prefix is the recipient. Only a query that
				// starts with body= is read, and everything after it, including any further
				// parameters, becomes the body.
				int pos = url.indexOf('?');
				String mTo = "";
				
				// "sms:" prefix is 4 characters long
				if (pos == -1) {
					mTo = url.substring(4);
				} else {
					mTo = url.substring(4, pos);
					
					String smsValue = url.substring(pos + 1);
					
					if (smsValue.startsWith("body=")) {
					    intent.putExtra("sms_body", smsValue.substring(5));
					}
				}
				
				intent.setData(Uri.parse("sms:" + mTo));
				intent.putExtra("address", mTo);
				intent.setType("vnd.android-dir/mms-sms"); 
				
				OISmodel.getContext().startActivity(intent);  
			} catch (android.content.ActivityNotFoundException ex) {

			}
		} else {
			// Returning false lets the WebView load any other scheme itself.
			result = false;
		}
		
        return result;
	}
	
	public interface ClientListener {
        public void onFinish();
    }
}

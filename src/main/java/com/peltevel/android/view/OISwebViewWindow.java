/*
 * A WebView used as an in-app browser window that takes the back key for itself while visible: it
 * walks back through page history, and once none is left it asks its CloseListener to close the
 * window.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class OISwebViewWindow extends WebView {

	private CloseListener cListener;
	
	public OISwebViewWindow(Context context) { 
	    super(context); 
	}

	public void setCloseListener(CloseListener listener) {
		cListener = listener;
	}
	
	/**
	 * Capture BACK button on key down
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exit = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			if (getVisibility() == View.VISIBLE) {
				if (canGoBack()) {
	                goBack();
	            } else {
	                if (cListener != null) {
	                    cListener.onClose();
	                }
	            }
	            
	            exit = true;
			}
		}
		
		// Other keys, and the back key while the view is not visible, get the default WebView
		// handling.
		if (!exit) {
		    exit = super.onKeyDown(keyCode, event);
		}

		return exit;
	}

	/**
	 * Custom close handler
	 */
	public interface CloseListener {
		public void onClose();
	}
}

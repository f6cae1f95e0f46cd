/*
 * Forwards WebView page-start and page-finish events to one optional listener after the default
 * handling; with no listener set, the events go nowhere.
 */
package com.peltevel.android.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client that reports page starts and finished page loads to its listener.
 */
public class OISwebViewClient extends WebViewClient {

	private ClientListener cListener;

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setClientListener(ClientListener listener) {
		cListener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (cListener != null) {
			cListener.onStart();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (cListener != null) {
			cListener.onFinish();
		}
	}

	public interface ClientListener {
		public void onStart();
		public void onFinish();
	}
}

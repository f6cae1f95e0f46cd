/*
 * WebView for an ad that starts hidden, runs JavaScript without popup windows or zoom, and handles
 * navigation through an OISvpaidWebViewClient. placeTo positions it through RelativeLayout
 * margins. close wipes its content, cache, history and focus, then hides it again.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * WebView hosting a display (HTML or script) ad. It starts GONE; OISdisplayController loads the
 * markup and shows it, placeTo() sizes it.
 */
public class OISdisplayAdView extends WebView {

	private OISvpaidWebViewClient client;

	public OISdisplayAdView(final Context context) {
		super(context);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// With a transparent background, the host layout shows through the parts of the ad markup
		// that draw nothing.
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadsImagesAutomatically(true);

		// hands tel: and sms: links to other apps
		client = new OISvpaidWebViewClient();
		setWebViewClient(client);

		setClickable(true);

		setVisibility(View.GONE);
	}

	public void placeTo(int width, int height, int leftPos, int topPos, boolean fullscreen) {
		// These are RelativeLayout params, so the margins place the view only when its parent is a
		// RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.leftMargin = leftPos;
		layoutParams.topMargin = topPos;
		setLayoutParams(layoutParams);
	}

	public void close() {
		// Only a visible view is cleared, so repeated close calls do nothing.
		if (getVisibility() != View.GONE) {
			clearView();
			clearCache(true);
			clearHistory();
			clearFocus();

			setVisibility(View.GONE);
		}
	}
}

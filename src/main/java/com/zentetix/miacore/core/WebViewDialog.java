/*
 * Shows a web page in a dialog with no title bar. init builds a white RelativeLayout holding a
 * close icon pinned top-right, a WebView filling the space below it, and an indeterminate spinner
 * centred on top. setUrl only stores the URL; show loads it, so setUrl must be called before show.
 * The inner WebViewClient shows the spinner when a page starts and hides it when the page
 * finishes. destroy releases the WebView.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class WebViewDialog extends Dialog {

	/**
	 * Loaded on every show call, and stays empty until setUrl is called.
	 */
	private String url = "";
	private WebView webview;
	private ProgressBar progressBar;

	public WebViewDialog(Context context) {
		super(context);
		this.init();
	}

	public WebViewDialog(Context context, int theme) {
		super(context, theme);
		this.init();
	}

	public WebViewDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.init();
	}

	/**
	 * All three constructors call this, so every dialog gets the same view tree before it can be
	 * shown.
	 */
	@SuppressWarnings("deprecation")
	private void init() {

		// Window features must be requested before setContentView, which this method calls further
		// down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		AwesomeTextView closeView = new AwesomeTextView(this.getContext());
		// The view needs an id so that the WebView's BELOW rule can refer to it.
		closeView.setId(95692);
		closeView.setIcon("f00d");
		closeView.setIconColor(Color.BLACK);
		closeView.setIconSize(48);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewDialog.this.dismiss();
			}
		});

		// Converts 50 dp to pixels for the current screen density; for example, density 2.0 gives
		// 100 px.
		int closeViewSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				50,
				this.getContext().getApplicationContext().getResources()
						.getDisplayMetrics());

		RelativeLayout.LayoutParams layoutParamsCloseView = new RelativeLayout.LayoutParams(
				closeViewSize, closeViewSize);
		layoutParamsCloseView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParamsCloseView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeView.setLayoutParams(layoutParamsCloseView);

		this.webview = new WebView(this.getContext());
		RelativeLayout.LayoutParams layoutParamsWebView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Puts the page below the close icon so the icon never covers it.
		layoutParamsWebView.addRule(RelativeLayout.BELOW, closeView.getId());
		this.webview.setLayoutParams(layoutParamsWebView);

		this.webview.setWebChromeClient(new WebChromeClient());
		this.webview.setWebViewClient(new CustomWebViewClient());

		RelativeLayout wrapper = new RelativeLayout(this.getContext());
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.addView(closeView);
		wrapper.addView(this.webview);
		wrapper.setBackgroundColor(Color.WHITE);
		this.setContentView(wrapper);

		this.progressBar = new ProgressBar(this.getContext());
		this.progressBar.setIndeterminate(true);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.progressBar.setLayoutParams(layoutParams);

		// The spinner is added after the WebView, so it is drawn above it, centred in the whole
		// dialog.
		wrapper.addView(this.progressBar);

	}

	@Override
	public void show() {
		// The page starts loading before the dialog appears, so each call to show reloads the URL.
		this.webview.loadUrl(this.url);
		super.show();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void destroy() {
		// Any exception from either call is ignored, and the method returns normally.
		try {
			this.webview.freeMemory();
			this.webview.destroy();
		} catch (Exception e) {
		}

	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The spinner is shown at every page start and hidden in onPageFinished, so it is
			// visible only while a page loads.
			WebViewDialog.this.progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebViewDialog.this.progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
	}

}

/*
 * Shows a web page, taken from the "terms_url" intent extra, in a WebView with JavaScript enabled.
 * onCreate sets the layout and navigation, then onCreateContentView sets up the view and starts
 * the load. A tap on the retry control reloads through updateUI, which shows a spinner dialog
 * first. WebClient dismisses that dialog when the page finishes or fails, and sends failures to
 * handleExceptions. onStart and onStop open and close an analytics session.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

public class TermsAndConditionActivity extends ZenteTixActivity {

	private WebView webView;
	private ProgressDialog mProgressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout, R.id.web_view);
		hideProgressDialog();
		setMainNavigationBar(R.id.header_container);
		setNavigationButtons();
		onCreateContentView();
	}

	/**
	 * Reload path for the retry control. It shows the loading dialog, then loads the same URL
	 * extra again, and skips the load if the WebView has not been found yet.
	 */
	private void updateUI() {
		onPreExecute();
		if (webView != null) {
			webView.loadUrl(getIntent().getStringExtra("terms_url"));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreateContentView() {
		tvRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateUI();
			}
		});
		webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.setWebViewClient(new WebClient());
		webView.loadUrl(getIntent().getStringExtra("terms_url"));
	}

	private void onPreExecute() {
		// Each call builds a new dialog and stores it in the field, so dissmissDialog can only
		// dismiss the dialog that was shown last.
		mProgressDialog = new ProgressDialog(mContext, R.style.Theme_Transparent);
		mProgressDialog.setTitle(getResources().getString(R.string.app_name));
		mProgressDialog.setMessage(getResources().getString(R.string.std_loading_text));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setProgress(0);
		mProgressDialog.show();
	}

	private void dissmissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// Clearing the field after dismissing means a second call, such as an error followed
			// by a finished page, does nothing.
			mProgressDialog.dismiss();
			mProgressDialog = null;

		}
	}

	private class WebClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dissmissDialog();
			// The error key depends on haveNet: "nonet" when it is false and "nodata" when it is
			// true.
			if (!haveNet) {
				handleExceptions(webView, offlineBody, loadingDialog, "nonet");
			} else {
				handleExceptions(webView, offlineBody, loadingDialog, "nodata");
			}

		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			Log("WEB VIEW LOADED");
			// A page that finishes while haveNet is false still goes through the "nonet" handling,
			// even though it loaded.
			if (!haveNet) {
				handleExceptions(webView, offlineBody, loadingDialog, "nonet");
			}
			dissmissDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlConection) {
			Log("URL CON: " + urlConection);
			// Returning false lets the WebView load every link itself, so navigation stays inside
			// this view.
			return false;
		}
	}

	@Override
	protected void onStop() {
		// Ends the session that onStart registers, before the superclass stops.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

}

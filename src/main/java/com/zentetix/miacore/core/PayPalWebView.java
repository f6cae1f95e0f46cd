/*
 * Activity that loads the URL from the "redirect" intent extra in a JavaScript-enabled WebView and
 * watches its navigations for "js-call:" URLs. Such a URL carries URL-encoded JSON. Its
 * params.vcode, if present, opens a detail screen chosen by controller_class, the vcode is passed
 * along, and this activity finishes. Load errors and the base class's haveNet flag are routed
 * through handleExceptions with "nonet" or "nodata". tvRetry reloads the page behind a progress
 * dialog. A Flurry session is opened in onStart and closed in onStop.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalWebView extends ZenteTixActivity{
	private WebView webView;
	/**
	 * Filled from the JSON "callback" key by parseVcodeJSON; in this class it is only logged.
	 */
	private String voucherViewType = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout_scrollable, R.id.web_view_layout);
		this.onCreateContentView();
	}
	
	@Override
	public void onCreateContentView() {
		// Retry reloads the same redirect URL through updateUI.
		tvRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateUI();
			}
		});
		webView = (WebView)findViewById(R.id.web_view_layout);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setWebViewClient(new WebClient());
        Log("REDIRECT URL: "+getIntent().getStringExtra("redirect"));
        webView.loadUrl(getIntent().getStringExtra("redirect"));
	}
	
	/**
	 * Shows the progress dialog before reloading; onPageFinished or onReceivedError hides it.
	 */
	private void updateUI(){
		showDialog();
		if(webView != null)
			webView.loadUrl(getIntent().getStringExtra("redirect"));
	}

	private class WebClient extends WebViewClient {
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description,
	            String failingUrl) {
			dissmissDialog();
			// Both branches report an error; haveNet chooses between the "nonet" and "nodata"
			// cases.
			if(!haveNet)
				handleExceptions(webView, offlineBody, loadingDialog, "nonet");
			else
				handleExceptions(webView, offlineBody, loadingDialog, "nodata");
	    }

	    @Override
		public void onPageFinished(WebView webview, String url) {
	        super.onPageFinished(webview, url);
	        Log("WEB VIEW LOADED");
	        if(!haveNet)
				handleExceptions(webView, offlineBody, loadingDialog, "nodata");
	        dissmissDialog();
	    }
	    
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlConection) {
			Log("URL CON: "+urlConection);
			// Matches "js-call:" anywhere in the URL, and replace strips every occurrence, not
			// just a prefix.
			if(!TextUtils.isEmpty(urlConection) && urlConection.contains("js-call:")){
				webView.setVisibility(View.GONE);
				String encodedJson = urlConection.replace("js-call:", "");
				Gson parser = new Gson();
				// The JSON is URL decoded before parsing; the decoded copy below is used for
				// the vcode.
				String controllerName = "";
				try {
					HashMap<String, Object> json = parser.fromJson(URLDecoder.decode(encodedJson, "UTF-8"), HashMap.class);
					// If parsing fails, controllerName stays ""; if the key is absent it is null.
					// Both fall through to VoucherDetailViewController.
					controllerName = (String) json.get("controller_class");
                } catch (Exception e) {
                	e.printStackTrace();
                }
				try {
					String vcode = parseVcodeJSON(URLDecoder.decode(encodedJson, "UTF-8"));
					// With an empty vcode nothing is started, and the WebView stays GONE while the
					// activity stays open.
					if(Utils.isNotEmpty(vcode)){
						Class acitivity_class;
						// Case-insensitive match, e.g.
						// {"controller_class":"miagiftdetailcontroller"} opens the gift screen.
						if(controllerName != null && controllerName.compareToIgnoreCase("MIAGiftDetailController") == 0){
							acitivity_class = Factory.of(Controller.class).getControllerClass("MIAGiftDetailViewController");
		    			}else{
		    				acitivity_class = Factory.of(Controller.class).getControllerClass("VoucherDetailViewController");
		    			}
						Intent intent = new Intent(mContext, acitivity_class);
				        intent.putExtra("vcode", vcode);
				        startActivity(intent);
				        // finish removes this page from the back stack, so Back from the detail
				        // screen does not return here.
				        finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return false;
		}
	}
	
	/**
	 * Scans top-level keys case-insensitively: "callback" sets voucherViewType, and the "params"
	 * object is searched for "vcode". For {"callback":"v","params":{"vcode":"A1"}} it returns
	 * "A1". If the JSON is malformed or "params" is not an object, the JSONException is caught and
	 * "" is returned. When several keys differ only in case, the last one iterated wins.
	 */
	private String parseVcodeJSON(String json){
		String vcode = "";
		try {
			JSONObject jsonObj = new JSONObject(json);
			Iterator<String> keys = jsonObj.keys();
		    while (keys.hasNext())
		    {
		        String currentKey = keys.next();
		        if(!TextUtils.isEmpty(currentKey)){
		        	if(currentKey.equalsIgnoreCase("callback")){
		        		voucherViewType = jsonObj.optString(currentKey);
		        		Log("VIEW TYPE: "+voucherViewType);
		        	}else if(currentKey.equalsIgnoreCase("params")){
		        		JSONObject paramObj = jsonObj.getJSONObject(currentKey);
		        		Iterator<String> paramKeys = paramObj.keys();
		        		while(paramKeys.hasNext()){
		        			String key = paramKeys.next();
		        			if(!TextUtils.isEmpty(key) && key.equalsIgnoreCase("vcode")){
		        				vcode = paramObj.optString(key);
		        			}
		        		}
		        	}
		        }
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vcode;
	}
	
	@SuppressWarnings("deprecation")
	private void showDialog(){
		showProgressDialog();
	}
	
	@SuppressWarnings("deprecation")
	private void dissmissDialog(){
		hideProgressDialog();
	}
	
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	/**
	 * Ends the Flurry session before the base class stops.
	 */
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}

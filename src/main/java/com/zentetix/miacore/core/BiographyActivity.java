/*
 * Shows a biography screen built from one row of server data plus app settings. onCreate inflates
 * the layout, and onCreateUI styles the detail box and starts a BiographyRestAsyncTask with the
 * URL from setupRequest. In doInBackground, parseJSON turns the response into row maps, delete ids
 * and ad settings; a non-empty result replaces mDataSet and is written to mDatabaseHelper.
 * onPostExecute then calls onCreateContentView, which builds contact buttons from the first row,
 * loads the HTML text into a web view and starts the picture download. The retry button repeats
 * the fetch, and onStart and onStop open and close the Flurry session.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdManager;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BiographyActivity extends ZenteTixActivity {
	private LinearLayout contactsContainer;
	private String mEmail;
	private String mPhone1;
	private String mPhone2;
	private String mWebsite;
	private String mySkypyId;
	private String mTexts;
	/**
	 * Image file name taken from the row's "image" value and appended to the CDN URL in
	 * onCreateContentView.
	 */
	private String image_;
	private DownloadImagesTask downLoadImageTask;

	private BiographyRestAsyncTask task;

	private LinearLayout detailContainer;

	/**
	 * Rows from the latest non-empty parse, assigned on the background thread and read by
	 * onCreateContentView, which uses only the first row.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		detailView = setContentView(R.layout.biography_view_layout,R.id.main_scroll_container);
		setScrollView();
		onCreateUI();
	}

	private void onCreateUI() {
		try {
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genericLoad = true;
					if(offlineBody!=null){
						offlineBody.setVisibility(View.GONE);
					}
					if (loadingDialog != null) {
						showProgressDialog();
					}
					// Any request still running is cancelled before a new one starts.
					if(task != null)
						task.cancel(true);
					
					// haveNet is read later by doInBackground, so it is set here before the task
					// is started.
					if(haveNetConnection()){
						haveNet = true;
						task = new BiographyRestAsyncTask();
						task.run(task.setupRequest());
					}else{
						haveNet = false;
						handleExceptions(mScrollView, offlineBody, loadingDialog, "nonet");
					}
				}
			});
			
			// The custom background is loaded only when the setting exists.
			if(IPConstants.app_settings.containsKey("app_custom_bio_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_bio_bg"),true,null);

	
			
			detailContainer = (LinearLayout) findViewById(R.id.detail_container);
			detailContainer.setVisibility(View.GONE);
			contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
			
			// The value "clear" gives a transparent color, and for the border also alpha 0; any
			// other value is parsed by ColorParser.
			int boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			int borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
			int boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
			// The alpha setting is a fraction scaled to 0..255; for example "0.8" gives
			// round(204.0) = 204. A non-numeric value throws NumberFormatException, which is
			// caught below and shows the "nodata" state.
			int bgAlpha = Math.round(Float.parseFloat(IPConstants .getKeySafely("app_std_box_bg_alpha")) * 255);
			int borderWidth = 2;
			int borderRadius = Integer.parseInt(IPConstants .getKeySafely("app_std_border_radius"));

			// Full-width boxes drop both the border and the corner radius.
			if(IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")){
				borderWidth = 0;
				borderRadius = 0;
			}

			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(
					borderRadius,
					boxBgColor,
					boxBorderColor,
					bgAlpha, borderAlpha, borderWidth, null
					);

			detailContainer.setBackgroundDrawable(lvBg);
			LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			detailContainer.setLayoutParams(detailViewLayout);
			detailContainer.setVisibility(View.VISIBLE);
			
			
			genericLoad = true;
		} catch(NumberFormatException e) {
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}

		// This try is separate, so the fetch is still attempted even after the styling block
		// failed on a bad number.
		try {
			if(haveNetConnection()){
				if(task != null)
					task.cancel(true);
				task = new BiographyRestAsyncTask();
				task.run(task.setupRequest());
			}else{
				handleExceptions(mScrollView, offlineBody, loadingDialog,"nonet");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private class BiographyRestAsyncTask extends AsyncTask {

		BiographyRestAsyncTask() {
			super(BiographyActivity.this, false);
		}

		@Override
		public void onPrePostExecute( final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result){
		};
		
		@Override
		protected void onPostExecute(Void result) {
			onCreateContentView();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			Logger.onChannel(Channel.DEBUG,"# URL CALLED: "+ params[0]);
			try {
				if(haveNet){
					// This local shadows the field. It is copied to the field only when non-empty,
					// so an empty result keeps the previous rows.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(BiographyActivity.this, params[0], offlineBody, loadingDialog));
		
					if(mDataSet!=null){						
						if (mDataSet.size() > 0) {
							BiographyActivity.this.mDataSet = mDataSet;
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onPrePostExecute(mDataSet);
								}
							});
							// Rows are stored under "app_biography". The ids removed next are
							// those that parseJSON collected into mDeleteSet during this same
							// call.
							mDatabaseHelper.createOrUpdate(mDataSet, null, "app_biography", "yes");
							mDatabaseHelper.deleteData(mDeleteSet, "app_biography");
						} 
					} else {
						handleExceptions(mScrollView, offlineBody, loadingDialog,"nodata");
					}
				}else{
					handleExceptions(mScrollView, offlineBody, loadingDialog,"nonet");
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mScrollView, offlineBody, loadingDialog,"nodata");
				
			}

			return null;
		}								
		
		@Override
		public String setupRequest(){
			String newRequest = "";

			// This always asks for lastupdate=0 and v=1.8, giving the old base URL for
			// "getbiography" followed by "&lastupdate=0&v=1.8".
			newRequest += getOldBaseUrl("getbiography")+ "&lastupdate=" + "0"+ "&v=" + "1.8";

			return newRequest;
		}

	}
	
	
	@Override
	public void onCreateContentView()
	 {
		Logger.onChannel(Channel.DEBUG,"# BiographyActivity : onCreateContentView()");

		try {
			mDatabaseHelper.getBiography();
			// The fields are reset first, so with no rows no contact button is added and the text
			// is empty. A key missing from the row makes ConcurrentHashMap.get return null.
			mPhone1 = "";
			mPhone2 = "";
			mEmail = "";
			mWebsite = "";
			mySkypyId = "";
			mTexts = "";
			image_ = "";

			if (mDataSet!=null && mDataSet.size() > 0) {
				ConcurrentHashMap<String, String> concurrentHashMap = mDataSet.get(0);
				mPhone1 = concurrentHashMap.get("phone1");
				mPhone2 = concurrentHashMap.get("phone2");
				mEmail = concurrentHashMap.get("email");
				mWebsite = concurrentHashMap.get("url");
				mySkypyId = concurrentHashMap.get("social_contact");
				mTexts = concurrentHashMap.get("text");
				image_ = concurrentHashMap.get("image");


			}
			mScrollView.setVisibility(View.VISIBLE);

			//check if it's a tab or not, so calls run from the right activity
			final Activity tabActivity = GenericTabActivity.getActivity();
			
			// Each contact button is added only when its value is non-empty, in the order phone 1,
			// phone 2, email, website, Skype.
			if (Utils.isNotEmpty(mPhone1)) {
				ClickableLayout phoneButton1 = new ClickableLayout(this,"call");
				
				phoneButton1.setTexts(IPConstants.getKeySafely("icon_phone_call_square"),mPhone1);

				phoneButton1
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.callPhone(tabActivity != null ? tabActivity : BiographyActivity.this, mPhone1);
							}
						});
				contactsContainer.addView(phoneButton1);
			}
			

			if (Utils.isNotEmpty(mPhone2)) {
				ClickableLayout phoneButton2 = new ClickableLayout(this,"call");
				
				phoneButton2.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone2);

				phoneButton2
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.callPhone(tabActivity != null ? tabActivity : BiographyActivity.this, mPhone2);
							}
						});
				contactsContainer.addView(phoneButton2);
			}

			if (Utils.isNotEmpty(mEmail)) {				
				emailBtn = new ClickableLayout(this,"email");
				emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);

				emailBtn
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(
									View v) {
								try {
									// A mailto: URI with ACTION_SENDTO lets the system pick an
									// email app. A failure to start it is only printed.
									Intent intent = new Intent(
											android.content.Intent.ACTION_SENDTO,
											Uri.parse("mailto:"
													+ mEmail));
									startActivity(intent);
								} catch (Exception e) {										
									e.printStackTrace();
								}
							}
						});
				contactsContainer.addView(emailBtn);
			}

			if (Utils.isNotEmpty(mWebsite)) {
				webBtn = new ClickableLayout(this,"web");
				webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);

				webBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// The website opens in the in-app web view, whose class Factory looks
							// up by name. The "isChild" flag and the URL normalised by
							// Utils.urlBuilder are passed in the bundle.
							Intent intent = new Intent(
									BiographyActivity.this,
									Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
							Utils.copyBundleValue("isChild", true, intent);
							Utils.copyBundleValue("url", Uri.parse(Utils.urlBuilder(mWebsite)), intent);
							startActivity(intent);
						} catch (Exception e) {							
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(webBtn);
			}
			
			if (Utils.isNotEmpty(mySkypyId)) {
				ClickableLayout skypeBtn = new ClickableLayout(this,"skype");
				skypeBtn.setTexts(IPConstants.getKeySafely("icon_skype"), R.string.std_link_skype);

				skypeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkypeHelper.initiateSkypeUri(BiographyActivity.this, mySkypyId);
					}
				});
				contactsContainer.addView(skypeBtn);
			}

			

			final MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
			// Null text is rendered as an empty page body.
			String html = mTexts == null ? "" : mTexts;
			String htmlFont = "";

			// When a custom font is configured, an @font-face points at the .ttf in the fonts
			// directory, and the body size comes from app_std_text_box_size in px. A non-numeric
			// size throws NumberFormatException, which is caught at the end of this method.
			if(IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
				htmlFont = "<style type='text/css'>" +
						"@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") +".ttf')}" +
						"body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}" +
						"</style>";

			// The FontAwesome face from the app assets is always declared, whether or not the
			// custom font is set.
			htmlFont += "<style type=\"text/css\">" +
					"@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}" +
					"</style>";
			
			mText.loadDataWithBaseURL(null, htmlFont + html, "text/html", "UTF-8", null);
			

			final LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
			mPic = (ImageView) findViewById(R.id.pic);

			// Online, the progress layout shows and the check below hides the picture; offline,
			// both are hidden. Either way mPic is hidden when the download starts.
			if (haveNetConnection()) {
				pLayout.setVisibility(View.VISIBLE);
			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}
			
			if(pLayout.getVisibility() == View.VISIBLE){
				mPic.setVisibility(View.GONE);
			}
			
			widthDevice = getDeviceWidth();
			
			if (image_ != null && image_.length() > 0 ) {
				// For example, a device width of 720 gives base_cdn + user_id + "/720x0/" + image.
				// The URL is stored as the view's tag, and that view is what DownloadImagesTask
				// receives.
				String imageUrl = IPConstants.getKeySafely("base_cdn")+ getResources().getString(R.string.user_id) +"/"+ widthDevice +"x0/"+ image_;
				mPic.setTag(imageUrl);
		    	
		    	// A previous download is cancelled so that only one task writes to mPic.
		    	if(downLoadImageTask != null) 	
		    		downLoadImageTask.cancel(true);
				downLoadImageTask = new DownloadImagesTask(widthDevice, this, pLayout);
				downLoadImageTask.execute(mPic);
			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog,"nodata");
		}
		// The dialog is hidden and the scroll view shown on both success and failure.
		hideProgressDialog();
		mScrollView.setVisibility(View.VISIBLE);
				
	 }
	
	/**
	 * This is called from parseJSON on the background thread, so the view work is posted to the UI
	 * thread. The AdManager is built from the server URL and publisher id in adMap, and an
	 * IllegalArgumentException hides the ad instead.
	 */
	public void setAd(final View view){
		if(view != null){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						adLayout = (RelativeLayout) view.findViewById(R.id.adsdkContent);

						if(adLayout != null){
							adLayout.setVisibility(View.VISIBLE);
							mManager = new AdManager(BiographyActivity.this, adMap.get("adv_srv_url") , adMap.get("banner_pub_id"), true);
							onClickShowBanner(view);
						}
					}catch(IllegalArgumentException e){
						hideAd();
					}
				}
			});			
		}
	}
	
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String response) {		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		mDeleteSet = new CopyOnWriteArrayList<String>();
		
		try {
			if(Utils.isNotEmpty(response)){
				
				JSONObject jObject = new JSONObject(response);					
				Iterator<?> keys = jObject.keys();
	
				while (keys.hasNext()) {
					String currentKey = (String) keys.next();
					
					if (currentKey.equalsIgnoreCase("insert")) {				
						JSONArray mJSONData = jObject.getJSONArray(currentKey);				
										
						for (int i=0; i<mJSONData.length(); i++) {
							JSONObject innerJObject = mJSONData.getJSONObject(i);				
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
							
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
							mDataSetJSON.add(dataMap);
						}	
					} else if (currentKey.equalsIgnoreCase("update")) {				
						JSONArray mJSONData = jObject.getJSONArray(currentKey);				
										
						for (int i=0; i<mJSONData.length(); i++) {
							JSONObject innerJObject = mJSONData.getJSONObject(i);				
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
							
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								dataMap.put(currentInnerKey,innerJObject.optString(currentInnerKey));
							}
							mDataSetJSON.add(dataMap);
						}	
					} else if (currentKey.equalsIgnoreCase("delete")) {
						JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					
						for (int i=0; i<mJSONDelete.length(); i++) {
							String innerItem = mJSONDelete.optString(i);
							mDeleteSet.add(innerItem);
						}
					}
					
					// Each ad setting is stored in adMap, with empty values stored as "". The ad
					// is then set up from these values.
					if(currentKey.equalsIgnoreCase("adv_settings")){					
						JSONObject adJsonObj = jObject.getJSONObject(currentKey);
						Iterator<?> adKeys = adJsonObj.keys();
						
						while(adKeys.hasNext()){
							String currentInnerKey = (String) adKeys.next();
							String optedString = adJsonObj.optString(currentInnerKey);
							if (Utils.isEmpty(optedString)) {
								adMap.put(currentInnerKey, "");
							}			
							else {
								adMap.put(currentInnerKey, optedString);
							}
						}
						setAd(detailView);
					}
				}				
				return mDataSetJSON;
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog,"nodata");
		}		
		return null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The Flurry session ends here, matching the registration in onStart.
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}

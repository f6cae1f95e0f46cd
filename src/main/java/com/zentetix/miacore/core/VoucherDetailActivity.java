/*
 * Shows one purchased voucher: a QR code built from its vcode, the product image, title, price and
 * quantity, and two share buttons. onCreate turns the launching bundle into a JSON map of context
 * values. When the bundle has an itemMap it renders at once; when it has only a vcode it runs
 * VoucherDetailTask. That task loads the voucher from the REST endpoint when online, flattening
 * the reply through parseDetailJSON and caching it in the local voucher table, or reads the cached
 * row when offline. Either path stores the first record in detailMap and calls onCreateContentView
 * on the UI thread, which lays detailMap over the context values and styles the views from app
 * settings.
 */
package com.zentetix.miacore.core;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDetailActivity extends ZenteTixActivity{	
	protected ImageView qrCodeImage;
	protected RelativeLayout content_container;
	protected RelativeLayout item_descr_layout;
	protected CircularImageView ivItem;
	protected LinearLayout tv_container;	
	protected TextView tvCode,tvItemTitle,tvItemUniqueid;
	protected TextView tvPrice,tvQuntity,tvShareWith;
	protected RelativeLayout share_btns_container;
	private TextView btnFacebook,btnMsgShare;
	/**
	 * Size handed to QRCodeEncoder.encodeVCodeAsBitmap when the voucher code bitmap is drawn.
	 */
	private int dimension = 360;
	private int layoutId = R.layout.vcode_qr_encode_layout;
	private int resId = R.id.view_container;
	/**
	 * These identifiers start as empty strings so the emptiness checks and the request URL built
	 * from them work before any bundle value is read.
	 */
	private String voucherUid = "";
	private String tokenId = "";
	private String status = "";	
	private String vcode = "";
	/**
	 * Launch bundle as JSON, flattened by extractCompoundParam and later overlaid with detailMap;
	 * the rendering code reads its values from here.
	 */
	private JSONObject contextValues;
	/**
	 * Set when the bundle brought an itemMap; the price text then uses the ready-made
	 * symboled_currency value instead of formatting currency and value.
	 */
	private boolean isFromIntent;
	/**
	 * Kept so onDestroy can cancel a request that is still running.
	 */
	private VoucherDetailTask voucherDetailTask;
	
	@Override
	public void onCreate(Bundle savedBundleInstance)
	{
		// Written into the intent before super.onCreate runs, so the flag is already present while
		// the base class sets up.
		if(NavigationHelper.isTabBarNavigation()) Utils.copyBundleValue("isChild", true, getIntent());
		super.onCreate(savedBundleInstance);
		// Bundle extras become a JSONObject so that nested string payloads can be merged into it
		// key by key.
		contextValues = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(this));		
		extractCompoundParam(contextValues,"params");
		extractCompoundParam(contextValues,"itemMap");
		extractCompoundParam(contextValues,"product");
		detailView = setContentView(layoutId, resId);
		setScrollView();
		// Rendering depends on the views found here; if the lookup fails, the progress dialog is
		// closed and nothing is filled in.
		if(findViews()) {
			HashMap<String,String> loginMap = SessionProvider.sessionManager(mContext);
			// The stored token is taken only when the session map has more than one entry and no
			// token is set yet; otherwise tokenId stays empty and the request carries an empty
			// token.
			if(loginMap.size() > 1 && Utils.isEmpty(tokenId)) tokenId = loginMap.get(UserData.KEY_TOKEN);
			if(offlineBody == null) offlineBody = (ErrorView) findViewById(R.id.eView);
			if(contextValues.has("vcode")) vcode = contextValues.optString("vcode");										
			if(contextValues.has("uniqueid")) voucherUid = contextValues.optString("uniqueid");
			if(contextValues.has("status")) status = contextValues.optString("status");			
			// An itemMap means the caller already holds the voucher data, so the screen renders
			// without a network or database round trip. With neither itemMap nor vcode the layout
			// stays unfilled.
			if(contextValues.has("itemMap")){
				isFromIntent = true;
				onCreateContentView();
			}
			else if(contextValues.has("vcode"))
			{
				// The scroll view stays hidden behind the progress dialog until VoucherDetailTask
				// posts the rendered content back.
				showProgressDialog();				
				mScrollView.setVisibility(View.GONE);				
				voucherDetailTask = new VoucherDetailTask(true);
				voucherDetailTask.run(voucherDetailTask.setupRequest());
			}
		} else hideProgressDialog();
		
		if(findViewById(R.id.view_container) != null) findViewById(R.id.view_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
	}
	
	/**
	 * Copies the keys of one string-encoded JSON entry into the payload itself, overwriting
	 * top-level keys of the same name. Nothing happens unless the payload has a params key and the
	 * entry's value is a String. Example: params holding the text {"vcode":"X1"} adds vcode X1 at
	 * the top level.
	 */
	private void extractCompoundParam(JSONObject payload,String param)
	{
		if(payload != null && payload.has("params"))
		{
			JSONObject content = null;
			Object obj = payload.opt(param);
			// The string is parsed into a HashMap and converted back to a JSONObject so its keys
			// can be iterated.
			if(obj instanceof String) content = JSONUtils.HashMapToJSONObject((HashMap) JSONParser.getInstance().parse(obj.toString(),HashMap.class));
			if(content != null)
			{
				Iterator<String> keys = content.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					Object val = content.opt(key);
					try 
					{
						// A failed put is only logged, and the remaining keys are still copied.
						payload.put(key, val);
					} 
					catch (JSONException je) 
					{
						je.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Fills the screen from contextValues after laying detailMap over it. It runs either directly
	 * from onCreate or on the UI thread from VoucherDetailTask. Only the part guarded by a
	 * non-empty vcode fills the QR, product, price and share views and closes the progress dialog.
	 */
	@Override
	public void onCreateContentView()
	{		
		// detailMap values overwrite intent keys of the same name, so fetched data wins; for
		// example, a server title replaces the bundle title.
		JSONObject detailObject = JSONUtils.HashMapToJSONObject(HashMapUtils.concurrentHashMapToHashMap_StringValued(detailMap));
		if(detailObject != null)
		{
			Iterator<String> keys = detailObject.keys();
			while(keys != null && keys.hasNext())
			{
				String key = keys.next();
				Object val = detailObject.opt(key);
				try 
				{
					contextValues.put(key, val);
				} 
				catch (JSONException je) 
				{
					je.printStackTrace();
				}
			}
		}
		
		// optString returns an empty string for an absent key, so each of these locals holds ""
		// rather than null when a field is missing.
		String address = contextValues.optString("address");		 
		String alias = contextValues.optString("alias");
		String category = contextValues.optString("category");
		String category_id = contextValues.optString("category_id");
		String category_info = contextValues.optString("category_info");
		String city = contextValues.optString("city");
		String color = contextValues.optString("color");
		String cover_gallery = contextValues.optString("cover_gallery");
		String default_location = contextValues.optString("default_location");
		String gallerypreview = contextValues.optString("gallerypreview");
		String icon = contextValues.optString("icon");
		String email1 = contextValues.optString("email1");
		String email2 = contextValues.optString("email2");

		String image = contextValues.optString("image");
		String image_height = contextValues.optString("image_height");
		String image_width = contextValues.optString("image_width");

		String last_update = contextValues.optString("last_update");
		String lat = contextValues.optString("lat");
		String lng = contextValues.optString("lng");

		String name = contextValues.optString("name");
		String title = contextValues.optString("title");

		String phone1 = contextValues.optString("phone1");
		String phone2 = contextValues.optString("phone2");
		String phone3 = contextValues.optString("phone3");
		String rating = contextValues.optString("rating");
		String social_feed = contextValues.optString("social_feed");
		String suggestions = contextValues.optString("suggestions");
		String text = contextValues.optString("text");
		String uniqueid = contextValues.optString("uniqueid");
		String zip = contextValues.optString("zip");

		String link_name_1 = contextValues.optString("link_name_1");
		String link_name_2 = contextValues.optString("link_name_2");

		String link_url_1 = Utils.urlBuilder(contextValues.optString("link_url_1"));
		String link_url_2 = Utils.urlBuilder(contextValues.optString("link_url_2"));
		
		String app_link_android = contextValues.optString("app_link_android");
		String url = Utils.urlBuilder(contextValues.optString("url"));
		String website = Utils.urlBuilder(contextValues.optString("website"));
		
		int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		
		
		// The title text goes into the navigation bar unless the settings say the bar uses a logo;
		// a missing key or NO (any case) counts as text.
		if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) ableNavText(title,navTitleColor);
		
		if (!Utils.isEmpty(vcode) && qrCodeImage != null) {
			// Without a detail record or any context values, the method returns before touching
			// the views.
			if(detailMap == null || contextValues.length() == 0) return;
			try {
				// Encoding errors are caught and logged so the rest of the screen is still filled
				// without the QR image.
				Bitmap bitmap = QRCodeEncoder.encodeVCodeAsBitmap(vcode, dimension);
				if(bitmap != null)qrCodeImage.setImageBitmap(bitmap);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			content_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_top_bg_color")));
			tvCode.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_code_title_font_color")));
			// This is read again after the merge so that a fetched uniqueid replaces the one from
			// the bundle.
			voucherUid = contextValues.optString("uniqueid");
			if(tvItemUniqueid!=null)
			{
				if(Utils.isNotEmpty(voucherUid))
				{
					tvItemUniqueid.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_color")));
					tvItemUniqueid.setText(voucherUid.toUpperCase());
					tvItemUniqueid.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_size")));
					if(IPConstants.app_settings.containsKey("app_std_voucher_detail_value_code_title_font_name") && Utils.isNotEmpty(IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name")))
					{
						// Custom fonts are loaded from the app assets under fonts/ plus the
						// configured file name.
						Typeface font = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.app_settings.get("app_std_voucher_detail_value_code_title_font_name"));						
						tvItemUniqueid.setTypeface(font);
					}
				}else
				{
					tvItemUniqueid.setVisibility(View.GONE);
				}	
			}
			
			
			
			item_descr_layout.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_product_box_color")));
			ivItem.setBorderWidth(4);
			ivItem.setBorderColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_image_product_border_color")));
			// The literal dotted key product.image is preferred; when it is empty, the image field
			// of the fetched record is used.
			String imageStr = contextValues.optString("product.image");

			if(imageStr == null || imageStr.length() == 0 || imageStr.equalsIgnoreCase("")){
				imageStr = detailMap.get("image");
			}
			String itemImageUrl = getItemImageUrl(imageStr,voucherUid);
			ivItem.loadImage(itemImageUrl);
			
			
			
			tvItemTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_font_color")));
			
			String titleStr = contextValues.optString("product.title");
			if(titleStr == null || titleStr.length() == 0 || titleStr.equalsIgnoreCase("")){
				titleStr = detailMap.get("title");
			}
			
			tvItemTitle.setText(titleStr);
			tvItemTitle.setTextSize(Float.parseFloat(IPConstants.app_settings.get("app_std_voucher_detail_title_font_size")));

			
			String symboledCurrency;
			// Intent data carries a preformatted price, while fetched data has a currency code and
			// value that Utils formats into symboled_currency.
			if(isFromIntent) symboledCurrency = contextValues.optString("symboled_currency");
			else symboledCurrency = (String)Utils.getFormattedCurrencyByCode(mContext, contextValues.optString("currency"), contextValues.optString("value")).get("symboled_currency");
			
			Float size = Float.valueOf(IPConstants.getKeySafely("app_std_voucher_detail_price_font_size"));
			
			int priceQtyColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_price_font_color"));
			// price
			tvPrice.setTextColor(priceQtyColor);
			String priceLabel = getString(R.string.item_price);
			// The %1$s placeholder is replaced as plain text, so a label like "Price: %1$s" with
			// €5.00 becomes "Price: €5.00".
			priceLabel = priceLabel.replace("%1$s", symboledCurrency);
			tvPrice.setText(priceLabel);
			tvPrice.setTextSize(size);
			
			String qty = contextValues.optString("qty");
			if(qty == null || qty.length() == 0 || qty.equalsIgnoreCase("")){
				// An empty quantity is shown as 1 on screen; the share text below reads qty
				// separately and does not apply this default.
				qty = "1";
			}
			// qty
			if(Utils.isNotEmpty(qty))
			{
				String quantityLabel = getString(R.string.item_quantity);
				quantityLabel = quantityLabel.replace("%1$s", qty);
				tvQuntity.setTextColor(priceQtyColor);
				tvQuntity.setText(quantityLabel);
				tvQuntity.setTextSize(size);
			}
			else
			{
				tvQuntity.setVisibility(View.GONE);
			}
			
			
			// Assets are fetched here if the base class has not set mAsset yet.
			if(mAsset == null) 
			{
				mAsset = getAssets();
			}
			if(IPConstants.app_settings.containsKey("app_std_voucher_detail_price_font_name") && Utils.isNotEmpty(IPConstants.getKeySafely("app_std_voucher_detail_price_font_name")))
			{
				Typeface fontPriceQty = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.getKeySafely("app_std_voucher_detail_price_font_name"));
				tvPrice.setTypeface(fontPriceQty);
				tvQuntity.setTypeface(fontPriceQty);
			}
			
			// share section
			share_btns_container.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_share_container_color")));
			tvShareWith.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_title_share_font_color")));	
			
			// Font and size lookups for the share label are wrapped so that a missing font file or
			// an unparsable size is only logged.
			try 
			{
				
				if(IPConstants.app_settings.containsKey("app_std_voucher_detail_price_font_name") && Utils.isNotEmpty(IPConstants.getKeySafely("purchaged_item_share_msg_font")))
				{
					
					Typeface fontShare = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.getKeySafely("purchaged_item_share_msg_font"));					
					tvShareWith.setTypeface(fontShare);
				}
				tvShareWith.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_size")));
			} catch (Exception e) 
			{
				e.printStackTrace();
			}

			
			
			
			// The price and quantity text is built again for sharing; with an empty qty, the
			// quantity line stays empty.
			String currencyText;
			if(isFromIntent) currencyText = contextValues.optString("symboled_currency");
			else currencyText = (String)Utils.getFormattedCurrencyByCode(mContext, contextValues.optString("currency"), contextValues.optString("value")).get("symboled_currency");
			
			String qtyText = contextValues.optString("qty");
			
			if(Utils.isNotEmpty(currencyText))
			{
				String sharePriceLabel = getString(R.string.item_price);
				sharePriceLabel = sharePriceLabel.replace("%1$s", currencyText);
				currencyText = sharePriceLabel;
			}
			
			if(Utils.isNotEmpty(qtyText))
			{
				String shareQuantityLabel = getString(R.string.item_quantity);
				shareQuantityLabel = shareQuantityLabel.replace("%1$s", qtyText);
				qtyText = shareQuantityLabel;
			}
			
			// For example, currency €5.00 and qty 2 give the price label, a newline, then the
			// quantity label.
			final String priceInfos = currencyText + "\n" + qtyText;			
			
			// Builds the share contents and dispatches them through a fresh SharePanel without
			// calling open, unlike the message button.
			btnFacebook.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					String urlToShare;
					// The link prefers url, then link_url_1, link_url_2, website and finally
					// app_link_android, taking the first non-null one.
					if(url != null) urlToShare = url;
					else if(link_url_1 != null) urlToShare = link_url_1;
					else if(link_url_2 != null) urlToShare = link_url_2;
					else if(website != null) urlToShare = website;
					else urlToShare = app_link_android;
					
					String shareTitle;
					// The title falls back in order from name to title, link_name_1 and
					// link_name_2.
					if(name != null) shareTitle = name;
					else if(title != null) shareTitle = title;
					else if(link_name_1 != null) shareTitle = link_name_1;
					else shareTitle = link_name_2;
					
					HashMap<String,Object> contents = new HashMap<String, Object>();
					if(uniqueid != null) contents.put("Id", uniqueid);
					if(urlToShare != null) contents.put("Url", urlToShare);
					if(shareTitle != null) contents.put("Title", shareTitle);
					
					if(priceInfos != null) contents.put("Description", priceInfos);
					
					if(image != null) contents.put("Image", image);
					if(adMap != null) contents.put("adMap", adMap);
					
					contents.put("sectionId", "news");
					contents.put("contentId", uniqueid);
				
					sharePanel = new SharePanel(VoucherDetailActivity.this);
					sharePanel.setDispatchListener(new SharePanel.DispatchListener() 
					{						
						@Override
						public void onDispatchedSilently() 
						{
							// The reference is dropped once the silent dispatch reports back, and
							// the next tap builds a new panel.
							sharePanel = null;
						}
					});
					sharePanel.updateContents(contents);
					sharePanel.dispatchSilent(1);
					
				}
			});
			
			// Same contents as the Facebook button, but the panel is opened so the user picks how
			// to share.
			btnMsgShare.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					String urlToShare;
					if(url != null) urlToShare = url;
					else if(link_url_1 != null) urlToShare = link_url_1;
					else if(link_url_2 != null) urlToShare = link_url_2;
					else if(website != null) urlToShare = website;
					else urlToShare = app_link_android;
					
					String shareTitle;
					if(name != null) shareTitle = name;
					else if(title != null) shareTitle = title;
					else if(link_name_1 != null) shareTitle = link_name_1;
					else shareTitle = link_name_2;
					
					HashMap<String,Object> contents = new HashMap<String, Object>();
					if(uniqueid != null) contents.put("Id", uniqueid);
					if(urlToShare != null) contents.put("Url", urlToShare);
					if(shareTitle != null) contents.put("Title", shareTitle);
					
					if(priceInfos != null) contents.put("Description", priceInfos);
					
					if(image != null) contents.put("Image", image);
					if(adMap != null) contents.put("adMap", adMap);
					
					contents.put("sectionId", "news");
					contents.put("contentId", uniqueid);
					
					sharePanel = new SharePanel(VoucherDetailActivity.this);
					sharePanel.updateContents(contents);
					sharePanel.open();
				}
			});
			
			int shareBtnTextColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_detail_facebook_twitter_label_font_color"));			
			btnFacebook.setTextColor(shareBtnTextColor);
			btnMsgShare.setTextColor(shareBtnTextColor);
			// The progress dialog started in onCreate is closed here, at the end of this branch.
			hideProgressDialog();
		}
	}


	/**
	 * Builds a CDN URL for the round product image sized for the screen density. Example: a
	 * configured size of 80 at density 2.0 gives 160x160c, so the URL is base_cdn + user_id +
	 * /160x160c/ + image. An empty image yields an empty string.
	 */
	private String getItemImageUrl(String image, String uniqueid) 
	{
		
		String imageUrl="";
		if(Utils.isNotEmpty(image))
		{
			String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size"))*density)) +"x" +String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("purchaged_item_rounded_image_size"))*density))+"c";
			imageUrl =IPConstants.getKeySafely("base_cdn")+getResources().getString(R.string.user_id)+ File.separator+imageSize+File.separator+image;
			
		}
		
		return imageUrl;
	}


	/**
	 * Looks up the screen's views and gives the share buttons their backgrounds. Any exception,
	 * such as a failed cast or a missing button, makes it return false.
	 */
	private boolean findViews() 
	{
		boolean success = true;
		try 
		{
			qrCodeImage = (ImageView) findViewById(R.id.vcodeQR);
			ivItem = (CircularImageView)findViewById(R.id.ivItem);	
			tvCode =(TextView)findViewById(R.id.tvCode);
			tvItemUniqueid=(TextView)findViewById(R.id.tvItemUniqueid);
			tvItemTitle=(TextView)findViewById(R.id.tvItemTitle);	
			tvPrice=(TextView)findViewById(R.id.tvPrice);
			tvQuntity=(TextView)findViewById(R.id.tvQuntity);	
			tvShareWith=(TextView)findViewById(R.id.tvShareWith);	
			
			content_container =(RelativeLayout)findViewById(R.id.content_container);	
			item_descr_layout=(RelativeLayout)findViewById(R.id.item_descr_layout);	
			share_btns_container=(RelativeLayout)findViewById(R.id.share_btns_container);	
			tv_container=(LinearLayout)findViewById(R.id.tv_container);	
			btnFacebook = (TextView)findViewById(R.id.btnFacebook);
			btnMsgShare = (TextView)findViewById(R.id.btnMsgShare);
			
			btnFacebook.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.facebook_button_background));
			btnMsgShare.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.msgshare_button_background));
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	

	/**
	 * Flattens the voucher JSON into a one-element list holding a single map. The price object
	 * contributes only the entries of its data object. Product entries are copied as they are,
	 * except uniqueid, which becomes product_uniqueid so it does not replace the voucher's own
	 * uniqueid. Example: uniqueid V1, product {uniqueid P9, title T} and price {data {value 5}}
	 * give uniqueid V1, product_uniqueid P9, title T and value 5.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);

			Iterator<String> innerKeys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();

			while (innerKeys.hasNext()) {

				String currentInnerKey = innerKeys.next();
				if (currentInnerKey.equalsIgnoreCase("price")) {
					if (jObject.get(currentInnerKey) instanceof JSONObject) {
						JSONObject priceObj = jObject
								.getJSONObject(currentInnerKey);
						Iterator<String> priceKeys = priceObj.keys();
						while (priceKeys.hasNext()) {
							String currentPriceKey = priceKeys.next();
							// A data entry that is not a JSON object throws here and fails the
							// whole parse.
							if (currentPriceKey.equalsIgnoreCase("data")) {
								JSONObject dataObj = priceObj
										.getJSONObject(currentPriceKey);

								Iterator<String> dataKeys = dataObj.keys();
								while (dataKeys.hasNext()) {
									String dataInnerKeys = dataKeys.next();
									dataMap.put(dataInnerKeys,
											dataObj.optString(dataInnerKeys));
								}// while
							}// if
						}// while
					}// if
				} else if (currentInnerKey.equalsIgnoreCase("product")) {
					if (jObject.get(currentInnerKey) instanceof JSONObject) {
						JSONObject productObj = jObject
								.getJSONObject(currentInnerKey);
						Iterator<String> productkeys = productObj.keys();
						while (productkeys.hasNext()) {
							String currentProductKey = productkeys.next();
							if (currentProductKey.equalsIgnoreCase("uniqueid")) {
								dataMap.put("product_uniqueid",productObj.optString(currentProductKey));
							} else {
								dataMap.put(currentProductKey,
										productObj.optString(currentProductKey));
							}// if else
						}// while
					}// if

				} else {
					// Keys are processed in iteration order, so when a product or price field has
					// the same name as a top-level field, the one read last wins.
					dataMap.put(currentInnerKey, jObject.optString(currentInnerKey));
				}

			}// while

			mDataSetJSON.add(dataMap);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any parse failure shows the no-network error and returns null, which the caller
			// treats as no data.
			handleExceptions(offlineBody, loadingDialog, "nonet");
			mDataSetJSON = null;
		}

		return mDataSetJSON;
	}
	
	@Override
	public void onDestroy(){
		// The pending detail request is cancelled before the base teardown runs.
		if(voucherDetailTask != null) voucherDetailTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Loads one voucher by vcode, from the server when online or from the local voucher table when
	 * offline, then hands the record to onCreateContentView on the UI thread.
	 */
	private class VoucherDetailTask extends AsyncTask
	{
		VoucherDetailTask(boolean showProgressBar) 
		{
			super(VoucherDetailActivity.this.getActivity(), false);
		}

		@Override
		protected Void doInBackground(String... urls) 
		{
			// the request URL carries the session token, keep it out of the log
			Logger.onChannel(Channel.DEBUG,"# DETAIL URL: " + urls[0].replaceAll("token=[^&]*", "token=***"));
			try
			{
				// haveNet selects the path: the REST query plus caching when online, or the local
				// table when offline.
				if(haveNet)
				{
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> voucherData = parseDetailJSON(queryRESTurl(VoucherDetailActivity.this.getActivity(),urls[0],offlineBody,loadingDialog));
					// Both maps are reset before the reply is checked, so an empty reply leaves an
					// empty detailMap.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();
					if( voucherData != null && voucherData.size()>0 )
					{
						detailMap =  voucherData.get(0);
						// Views may only be touched on the UI thread, so rendering is posted
						// there; detailMap is assigned first so the posted code sees it.
						runOnUiThread(new Runnable() 
						{ 
							public void run() 
							{
								
								onCreateContentView();
								mScrollView.setVisibility(View.VISIBLE);
							}
						});
						
						// The fetched record is written to app_user_vouchers after rendering is
						// posted, so an offline visit can find it later.
						mDatabaseHelper.createOrUpdate(voucherData, null, "app_user_vouchers", "yes");
					}
					else 
						handleExceptions(offlineBody,loadingDialog,"nodata");
				}	
				else
				{
					Log("VCODE ID"+vcode);					

					Cursor c = null;					
					if(Utils.isNotEmpty(vcode))
					{
						// vouchers
						c = mDatabaseHelper.getVoucherDetails(status, vcode);						
						// A cursor with no rows means no cached voucher; moveToFirst positions it
						// before converter reads it.
						if(c.getCount()>0){
							c.moveToFirst();
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> voucherData = converter(c);	
							if(voucherData != null && voucherData.size() > 0){
								detailMap = new ConcurrentHashMap<String, String>();
								productMap = new ConcurrentHashMap<String, String>();
								detailMap =  voucherData.get(0);
								runOnUiThread(new Runnable() 
								{ 
									public void run() 
									{
										
										onCreateContentView();
										mScrollView.setVisibility(View.VISIBLE);
									}
								});
							}
							else 
								handleExceptions(offlineBody,loadingDialog,"nodata");
						}
						else
						{
							handleExceptions(offlineBody,loadingDialog,"nodata");
						}
					}
					else{
						handleExceptions(offlineBody,loadingDialog,"nodata");
					}
					// Runs on both offline branches, including the one where the cursor was never
					// opened and c is still null.
					Utils.manageCursor(c);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure on either path shows the no-data error.
				handleExceptions(offlineBody, loadingDialog, "nodata");
			}
			return null;			
		}
		
		@Override
		protected void onPostExecute(final Void unusedresult)
		{
			super.onPostExecute(unusedresult);
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) 
		{
				
		}

		/**
		 * Builds the voucher query URL; an empty status becomes 0. Example: vcode AB12 with no
		 * status gives the getuservouchers base URL plus &vcode=AB12&status=0&token= and the
		 * session token.
		 */
		@Override
		public String setupRequest() 
		{
			
			if(contextValues.has("status")) status = contextValues.optString("status");
			if(Utils.isEmpty(status)) status = "0";
			
			return getBaseUrl("getuservouchers") + "&vcode=" + vcode+ "&status="+status+"&token="+tokenId;
		}
	}
	
	@Override
	protected void onStop()
	{
		// Ends the Flurry session before the base class stops the activity.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts the Flurry session after the base onStart, which pairs with the end call in
		// onStop.
		Utils.registerFlurryAgent(this);
	}
	
}

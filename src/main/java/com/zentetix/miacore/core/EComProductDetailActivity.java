/*
 * Shows one shop product and lets the user share it, save it as a favourite, open its location,
 * website, forms, rating and comments, and add it to the cart. onCreate reads the product id from
 * the intent, and loadDetail starts ProductDetailTask, which fetches the product online or reads
 * the cached row offline, fills detailMap and then runs onCreateContentView on the UI thread to
 * build every view from it. State is shared through fields: detailMap feeds the views and is also
 * copied into the intent extras, which the favourite button and the price block read back. Each
 * onResume refreshes the cart count through the shop cart service, may reload the screen for a
 * variant chosen in the cart, and runs RatingTask, which fetches the same product URL again only
 * to redraw the rating widget.
 */
package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartManager;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PayPalPaymentActivity and relies on inherited fields such as detailMap, productMap,
 * uniqueID, mForms, mScrollView and mDatabaseHelper; onCreateContentView overrides the inherited
 * builder and calls it part way through its own work.
 */
public class EComProductDetailActivity extends PayPalPaymentActivity{

	/**
	 * Set in onCreateContentView from location_id only when both that value and uniqueID are
	 * non-empty; the location button's listener reads it, so no request starts while it is still
	 * empty.
	 */
	private String locationUniqueID = "";
	/**
	 * Kept so that a new single-image download can cancel the one still running, and so that
	 * onDestroy can cancel the last one.
	 */
	private DownloadImagesTask downloadImageTask;
	/**
	 * Replaced on each accepted location tap; a task left over from an earlier tap is cancelled
	 * before the new one starts.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;
	/**
	 * The task most recently started by loadDetail; RatingTask calls its setupRequest to rebuild
	 * the same URL, and onDestroy cancels it.
	 */
	private ProductDetailTask productDetailTask;
	/**
	 * Blocks further location taps while a location request is running;
	 * LocationDetailRestAsyncTask.onPostExecute sets it back to false.
	 */
	private boolean btnIsClicked = false;
	/**
	 * Read by switchActivity to decide whether a form button must first check for a login token;
	 * its final value is set near the end of the settings parsing in onCreateContentView.
	 */
	private boolean formRequiresLogin = false;
    /**
     * Written by isPhotoPager() during onCreateContentView; true selects the swipe pager with an
     * indicator, false selects the grid of up to six thumbnails.
     */
    private boolean isPhotoPager;
	/**
	 * Found only when isValid() passes; until then resumeCartCount and the counter runnable do
	 * nothing.
	 */
	private RelativeLayout cart_button_container;
	private TextView cart_icon;
	private TextView cart_text;
    private LinearLayout imagepbar_container;
	private CartPanel detailCartPanel;
	/**
	 * Last count received through onCartUpdated; the runnable reads it later on the main thread.
	 */
	private int newCartCount = 0;

	/**
	 * JSON text of the rating block. It starts empty and only RatingTask sets it, so the call to
	 * updateRatingView inside onCreateContentView parses the empty string until that task has
	 * returned.
	 */
	private String rating = "";
	/**
	 * Assigned in onCreateContentView; onResume refreshes it only once that build has run at least
	 * once.
	 */
	private UserCommentsView comments_view;

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the cart counter before anything else; it has no effect until the cart widget
		// has been built.
		this.resumeCartCount();

		ObjectStore objectStore = new ObjectStore(this);

		// A saved color choice from the cart switches this screen to the chosen variant's product
		// id and reloads. The cart fragment on this screen removes the entry as it resumes.
		if(objectStore.contains("cart_saved_choice_change")) {

			try {

				// The stored value is a JSON string; a missing "type" reads as an empty string and
				// fails the check, and malformed JSON is caught by the Throwable catch below,
				// leaving the current product in place.
				JSONObject saved = new JSONObject(objectStore.get("cart_saved_choice_change", String.class));

				if(saved.optString("type").equalsIgnoreCase("color")) {

					String pid = saved.optString("productid");
					// uniqueID is replaced before loadDetail, so the new ProductDetailTask, and
					// the URL RatingTask builds from it, both target the chosen variant.
					uniqueID = pid;
					
					loadDetail();
				}

			} catch(Throwable t) { t.printStackTrace(); }
		}

		// A new RatingTask is created on every resume because an Android AsyncTask instance can
		// run only once; it does nothing when offline or before loadDetail has created
		// productDetailTask.
		RatingTask task = new RatingTask();
		task.execute();

		// Null until onCreateContentView has built the screen.
		if(comments_view != null) {
			comments_view.update();
		}
	}

	/**
	 * Asks the shop cart service to refresh the "testChannel" cart. On success the count goes to
	 * every registered OnCartUpdated listener, this screen's included; on failure, or when that
	 * channel does not exist, this screen's counter is set to 0 directly.
	 */
	private void resumeCartCount() {
		// ON BACK UPDATE CART COUNT
		if(cart_button_container != null) {
			if(MIAShopCartManager.getService().getChannelWithId("testChannel") != null) {
				MIAShopCartManager.getService().updateCartForChannel(MIAShopCartManager.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
					@Override
					public void onCallback(MIAShopCart cart, Object error, boolean success) {

						if(success && cart != null) {
							// Goes through the service, so every listener, not just this screen,
							// receives the new count.
							MIAShopCartManager.getService().callOnCartUpdatedListeners(cart.getCount());
						} else {
							onCartUpdated.onCartItemsCountChanged(0);
						}

					}
				});
			} else {
				// Without the channel there is no cart to ask, so the counter falls back to 0.
				onCartUpdated.onCartItemsCountChanged(0);
			}
		}
	}

	/**
	 * Bound to the main looper so that the counter text is always changed on the UI thread,
	 * whichever thread delivered the count.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reads newCartCount when it runs, not when it was posted, so if several counts arrive before
	 * it executes the last one is shown.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(cart_button_container != null) {
				// The counter is looked up by the tag "cartCounterText" inside the cart container;
				// if no view carries that tag, the count is not shown.
				TextView counter = (TextView)cart_button_container.findViewWithTag("cartCounterText");
				if(counter != null) {
					counter.setText(newCartCount + "");
				}
			}
		}
	};

	/**
	 * Registered with the cart service in onCreateContentView and removed in onDestroy; it only
	 * stores the count and posts the runnable.
	 */
	private OnCartUpdated onCartUpdated = new OnCartUpdated() {
		@Override
		public void onCartItemsCountChanged(int count) {
			newCartCount = count;
			handler.post(runnable);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// detailView is the view returned for the scroll container; several later lookups go
		// through it rather than through the activity.
		detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);

		setScrollView();

		// Both extras may be present; "id" is read second and wins, so uniqueid=A together with
		// id=B loads B.
		if (getIntent().hasExtra("uniqueid")) {
			uniqueID = getIntent().getStringExtra("uniqueid");
		}
		
		if (getIntent().hasExtra("id")) {
			uniqueID = getIntent().getStringExtra("id");
		}

		if (findViewById(R.id.product_main_scroll_container) != null) {
			findViewById(R.id.product_main_scroll_container).setBackgroundColor(
					ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
		
		// Only starts the fetch; the views are built later when ProductDetailTask calls
		// onCreateContentView.
		loadDetail();
	}
		
	/**
	 * With an empty id nothing is requested and the layout stays as inflated. Otherwise the scroll
	 * view is hidden behind the progress dialog until onCreateContentView shows it again, and the
	 * request URL is saved in preferences under "detail_view_url" before the task runs.
	 */
	private void loadDetail() {
		if (Utils.isNotEmpty(uniqueID)) {
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			productDetailTask = new ProductDetailTask(uniqueID, true);
			String url = productDetailTask.setupRequest();
			mAppPreference.putString("detail_view_url", url);
			productDetailTask.run(url);
		}
	}
	
	/**
	 * Parsed from the intent extras on the first build and kept on reloads; by the time
	 * onCreateContentView has passed its defaulting steps none of these maps is null.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	LinkedTreeMap<String, Object> detail_context = null;
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	LinkedTreeMap<String, Object> rating_control_build_params = null;
	/**
	 * Navigation instance id opened by a tap on the rating stars; rating_listings_container_id
	 * below is opened by a tap on the reviews area.
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";
	View mapView = null;

	// opens the linked location detail
	private View.OnClickListener linkOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Offline taps only show a toast and start no request; haveNet records the result for
			// the task's doInBackground.
			if (haveNetConnection()) {
				haveNet = true;
				// Taps are ignored while an earlier location request is still running.
				if (!btnIsClicked) {
					btnIsClicked = true;
					if (mLocationDetailTask != null) {
						mLocationDetailTask.cancel(true);
						mLocationDetailTask = null;
					}
					if (Utils.isNotEmpty(locationUniqueID)) {
						mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
						mLocationDetailTask.run(mLocationDetailTask.setupRequest());
					}
				}
			} else {
				haveNet = false;
				showOfflineToast3();
			}
		}
	};
	
	/**
	 * Runs on the UI thread each time ProductDetailTask has filled detailMap, so a variant reload
	 * rebuilds the whole screen. It ends by hiding the progress dialog and showing the scroll view
	 * that loadDetail hid.
	 */
	@Override
	public void onCreateContentView() {
		// These locals are captured by the share listener; the link, url and website values pass
		// through Utils.urlBuilder before use.
		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String categoryId = detailMap.get("category_id");
		String categoryInfo = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String coverGallery = detailMap.get("cover_gallery");
		String defaultLocation = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String image = detailMap.get("image");
		String imageHeightValue = detailMap.get("image_height");
		String imageWidth = detailMap.get("image_width");
		String lastUpdate = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		// This local hides the rating field; updateRatingView further down reads the field, which
		// RatingTask fills, not this value.
		String rating = detailMap.get("rating");
		String socialFeed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");
		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");
		String url = Utils.urlBuilder(detailMap.get("url"));
		String website = Utils.urlBuilder(detailMap.get("website"));
		String products = detailMap.get("products");

		// Copies product values against the activity's intent; the loop below does this for every
		// detailMap entry, and the favourite button and the price block later read them back
		// through Utils.getBundleValues.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());
			
		for (Map.Entry<String, String> val : detailMap.entrySet()) {
			Utils.copyBundleValue(val.getKey(), val.getValue(), getIntent());
		}

		try {
			// legacy_args is parsed only on the first build; a missing extra or unparsable text
			// ends in the catch, which leaves an empty map.
			if(legacy_args == null) {
					legacy_args = (LinkedTreeMap<String, Object>)(JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		
		try {
			// Reached only when the first parse gave null without throwing; legacy_args is then
			// taken from the "legacy_args" entry nested in a "controller_args" extra.
			if(legacy_args == null) {
				controller_args = (LinkedTreeMap<String, Object>)(JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class));
				legacy_args = (LinkedTreeMap<String, Object>)controller_args.get("legacy_args");
			}
		} catch (Exception e) {
			e.printStackTrace();
			controller_args = new LinkedTreeMap<String, Object>();
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		
		try {
			// A missing detail_context makes the next line throw, and the catch gives both
			// detail_context and rating_widget_styles empty maps.
			detail_context = (LinkedTreeMap<String, Object>)legacy_args.get("detail_context");
			
			rating_widget_styles = (LinkedTreeMap<String, Object>)detail_context.get("rating_widget_styles");
		} catch (Exception e) {
			e.printStackTrace();
			detail_context = new LinkedTreeMap<String, Object>();
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}
		
		try {
			// For both container ids the build params win over keys stored directly on
			// detail_context, so a rating_container_id present in both places uses the build
			// params' value.
			if(detail_context.containsKey("rating_control_build_params")) {
				rating_control_build_params = (LinkedTreeMap<String, Object>)detail_context.get("rating_control_build_params");
			}
			
			if((rating_control_build_params != null) && rating_control_build_params.containsKey("rating_container_id")) {
				rating_container_id = (String)rating_control_build_params.get("rating_container_id");
			} else if(detail_context.containsKey("rating_container_id")) {
				rating_container_id = (String)detail_context.get("rating_container_id");
			}
			
			if((rating_control_build_params != null) && rating_control_build_params.containsKey("rating_listings_container_id")) {
				rating_listings_container_id = (String)rating_control_build_params.get("rating_listings_container_id");
			} else if(detail_context.containsKey("rating_listings_container_id")) {
				rating_listings_container_id = (String)detail_context.get("rating_listings_container_id");
			} 
		} catch (Exception e) {
			e.printStackTrace();
			rating_container_id = "";
			rating_listings_container_id = "";
			rating_control_build_params = new LinkedTreeMap<String, Object>();
		}

		// Every map and id still null after the parsing above becomes empty here, so the code
		// below can call containsKey and size without null checks.
		if(controller_args == null) {
			controller_args = new LinkedTreeMap<String, Object>();
		}

		if(legacy_args == null) {
			legacy_args = new LinkedTreeMap<String, Object>();
		}

		if(detail_context == null) {
			detail_context = new LinkedTreeMap<String, Object>();
		}

		if(rating_widget_styles == null) {
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}

		if(rating_container_id == null) {
			rating_container_id = "";
		}

		if(rating_listings_container_id == null) {
			rating_listings_container_id = "";
		}

		if(rating_control_build_params == null) {
			rating_control_build_params = new LinkedTreeMap<String, Object>();
		}
		
		// The flag is true when the value parses as a float above zero, so "1" or "1.0" gives true
		// and "0" gives false; the top-level controller_args are checked before those nested in
		// detail_context.
		if((controller_args != null) && (controller_args.containsKey("form-requires-login"))) {
			formRequiresLogin = (Float.parseFloat(controller_args.get("form-requires-login") + "") > 0)?true:false;
		} else if((detail_context != null) && detail_context.containsKey("controller_args")) {
			// Local variable hiding the field of the same name; only the nested map is read here.
			LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>)detail_context.get("controller_args");
			if((controller_args != null) && (controller_args.containsKey("form-requires-login"))) {
				formRequiresLogin = (Float.parseFloat(controller_args.get("form-requires-login") + "") > 0)?true:false;
			}
		}
		
		ObjectStore objectStore = new ObjectStore(this);
		// Styles are stored when this product carries some, otherwise the last stored set is
		// restored, so a product without styles reuses those saved by an earlier one.
		if((rating_widget_styles != null) && (rating_widget_styles.size() > 0)) {
			objectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
		} else {
			HashMap<String, Object> rating_widget_styles_hashmap = objectStore.getMap("rating_widget_styles", String.class, Object.class);
			if(rating_widget_styles_hashmap != null) {
				rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap(rating_widget_styles_hashmap);
			}
		}
		// Same store-or-restore rule as for the styles, applied to the rating build params.
		if((rating_control_build_params != null) && (rating_control_build_params.size() > 0)) {
			objectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
		} else {
			HashMap<String, Object> rating_control_build_params_hashmap = objectStore.getMap("rating_control_build_params", String.class, Object.class);
			if(rating_control_build_params_hashmap != null) {
				rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap(rating_control_build_params_hashmap);
			}
		}
		
		
		// Runs after the branches above and sets the final value: it reads detail_context's
		// controller_args, and any missing map or non-numeric value makes it false.
		try {
			LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>)detail_context.get("controller_args");
			formRequiresLogin = (Float.parseFloat(controller_args.get("form-requires-login") + "") > 0)?true:false;
		} catch (Exception e) {
			formRequiresLogin = false;
		}
		
		// The product title is shown as nav text unless app_navbar_uses_logo is present and not
		// "NO"; a missing key counts as no logo.
		int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(title, navTitleColor);
		}
		
		// Assigned before super.onCreateContentView() is called, so it already holds this id
		// during that call.
		this.scrollViewBottomPadResId = R.id.buy_now_view_pad;

		super.onCreateContentView();

		// Boxes use a 10 px margin and 2 px border by default; "yes" for app_std_box_full_width
		// sets margin, border and radius to 0. A non-integer radius setting makes parseInt throw
		// here, outside any try.
		int margin = 10;
		int borderWidth = 2;
		int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
		
		if(IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
			margin = 0;
			borderWidth = 0;
			borderRadius = 0;
		}


        int titleColor;
        // The value "clear" maps to a transparent colour; any other value is parsed as a colour,
        // and the same rule holds for the colours below.
        if(IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")){
        	titleColor = Color.TRANSPARENT;
        } else {
        	titleColor =  ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
        }
        
        int subTitleColor;
        if(IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")){
        	subTitleColor = Color.TRANSPARENT;
        } else {
        	subTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
        }

        int boxBorderColor;
        if(IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")){
        	boxBorderColor = Color.TRANSPARENT;
        } else {
        	boxBorderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));	
        }

        // Follows the same setting as boxBorderColor: 0 when it is "clear", otherwise fully opaque
        // 255.
        int borderAlpha;
        if(IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")){
        	borderAlpha = 0;
        } else {
        	borderAlpha = 0xff;
        }

        int boxBgColor;
        if(IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")){
        	boxBgColor = Color.TRANSPARENT;
        } else {
        	boxBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        }

        int labelColor;
        if(IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear")){
        	labelColor = Color.TRANSPARENT;
        } else {
        	labelColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
        }

        // The setting is a fraction scaled to 0..255, so "0.5" gives 127.5, rounded to 128, and
        // "1" gives 255.
        int alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255f);
        
        BitmapDrawable priceIco = (BitmapDrawable)BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), getActivity());
        BitmapDrawable catIco = (BitmapDrawable)BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), getActivity());
        
        LinearLayout detailContainer = (LinearLayout)findViewById(R.id.detail_container);
        // One shaped drawable combines radius, fill, border colour, both alphas and border width
        // for the detail box.
        GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
        detailContainer.setBackgroundDrawable(lvBg);
        
        TextView tvTitle = (TextView) detailView.findViewById(R.id.name);

        tvTitle.setTextColor(titleColor);

        TextView tvSubTitle = (TextView) findViewById(R.id.subtitle);

        tvSubTitle.setTextColor(subTitleColor);

        TextView tvPriceLabel = (TextView) findViewById(R.id.price);

        tvPriceLabel.setTextColor(labelColor);

        TextView tvCategoryLabel = (TextView) findViewById(R.id.category);

        tvCategoryLabel.setTextColor(labelColor);
       
        //Load table text
        MIAWebView mText = (MIAWebView)detailView.findViewById(R.id.text);
        // A null text becomes an empty HTML body rather than the string "null".
        String html;
        if(detailMap.get("text") == null ) html = "";
		else html = detailMap.get("text");        
        
		// The custom @font-face block, with the body font size in px from app_std_text_box_size,
		// is added only when a text font is configured; the FontAwesome face below is always
		// appended.
		String htmlFont = ""; 
		if(IPConstants.app_settings.containsKey("app_std_text_box_font_android")){
			htmlFont = "<style type='text/css'>" +
						"@font-face {" +
								"font-family: MyFont;" +
								"src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')" +
						"}" +
						"body {" +
								"font-family: MyFont;" +
			                    "font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;" +
						"}" +
					"</style>"; 
		}
		

		// add font face
		
		htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
		
		// The style tags are prepended to the product HTML and loaded with a null base URL.
		mText.loadDataWithBaseURL(null, htmlFont + html, "text/html", "UTF-8", null);

        tvTitle.setText(detailMap.get("title"));
        tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));
        
        final String price = detailMap.get("price");
        final String categoryString = detailMap.get("category");
        
        ImageView icon1 = (ImageView) findViewById(R.id.detail_icon_1);
        ImageView icon2 = (ImageView) findViewById(R.id.detail_icon_2);
        
        AwesomeTextView tvIcon1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
        AwesomeTextView tvIcon2 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);
         
        String priceString = "";
		
		if (Utils.isEmpty(priceString)) {
			tvPriceLabel.setVisibility(View.GONE);
			icon1.setVisibility(View.GONE);
            tvIcon1.setVisibility(View.GONE);
		} else {
			if(hasLabelImage) {
                /** ICON **/
                icon1.setImageDrawable(priceIco);
                icon1.setVisibility(View.GONE);
                tvIcon1.setVisibility(View.GONE);
			} else {
				// ICON
				icon1.setVisibility(View.GONE);
				tvIcon1.setVisibility(View.GONE);
				tvIcon1.setIcon(IPConstants.getKeySafely("icon_price"));
				tvIcon1.setIconColor(detailViewLabelColor);
				tvIcon1.setIconSize(12);
			}
			
            tvPriceLabel.setVisibility(View.VISIBLE);

            tvPriceLabel.setText(Html.fromHtml(priceString));
		}
		
		// An empty category hides the label and both icon views; otherwise hasLabelImage picks the
		// bitmap icon or the font glyph, which is coloured with detailViewLabelColor at size 12.
		if (Utils.isEmpty(categoryString)) {					
			tvCategoryLabel.setVisibility(View.GONE);
			icon2.setVisibility(View.GONE);
			tvIcon2.setVisibility(View.GONE);
		} else {
			if(hasLabelImage) {
                /** ICON **/ 
                icon2.setImageDrawable(catIco);
                icon2.setVisibility(View.VISIBLE);
                tvIcon2.setVisibility(View.GONE);
			} else {
				//ICON
				icon2.setVisibility(View.GONE);
				tvIcon2.setVisibility(View.VISIBLE);
				tvIcon2.setIcon(IPConstants.getKeySafely("icon_category"));
				tvIcon2.setIconColor(detailViewLabelColor);
				tvIcon2.setIconSize(12);
			}
			
            /** CATEGORY **/
            tvCategoryLabel.setVisibility(View.VISIBLE);
            tvCategoryLabel.setText(categoryString);
		}

        /** SEPARATORS **/
        if(Utils.isEmpty(categoryString) && Utils.isEmpty(priceString) ) {
            detailView.findViewById(R.id.separator_1).setVisibility(View.GONE);
            detailView.findViewById(R.id.separator_2).setVisibility(View.GONE);
        }
		
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
				&& (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) && detailMap.get("title") != null) {			
			// title is upper-cased with the default locale; a null title is left as it is.
			tvTitle.setText(detailMap.get("title").toUpperCase());
		}
		
		if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {	
			Typeface tvTitleTypeface = FontManager.getInstance(mContext)
					.getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));						
			tvTitle.setTypeface(tvTitleTypeface);
		}
		
		if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {			
			tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
		}
		
		if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {	
			String fontName = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
			Typeface tvSubtitleTypeface = FontManager.getInstance(mContext)
					.getFont(fontName);
			
			tvSubTitle.setTypeface(tvSubtitleTypeface);
		}
		
		if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {			
			tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
		}
		
		if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {			
			Typeface tvLabelTypeface = FontManager.getInstance(mContext)
					.getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));

			tvPriceLabel.setTypeface(tvLabelTypeface);
			tvCategoryLabel.setTypeface(tvLabelTypeface);
		}
		
		if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {			
		}
		
		// The detail box is stretched to match its parent in both directions.
		LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		detailContainer.setLayoutParams(detailViewLayout);
        
		// mUrl and mWebsite both come from the raw "url" field; the website button is shown only
		// when it is non-empty and opens urlBuilder(mUrl).
		String mUrl = detailMap.get("url");
        String mId = detailMap.get("uniqueid");
        mTitle = detailMap.get("title");
        String subtitle = detailMap.get("subtitle");
        String imageValue = detailMap.get("image");
		String mWebsite = detailMap.get("url");
        
        LinearLayout shareContainer = (LinearLayout) detailView.findViewById(R.id.share_button);
		shareBtn = new ClickableLayout(getActivity(), "share");
		shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			// The shared URL falls back in order url, link_url_1, link_url_2, website,
			// app_link_android; the title falls back name, title, link_name_1, link_name_2; null
			// values are left out of the contents map.
			public void onClick(View v) {
				String urlToShare = null;
				if (url != null) {
					urlToShare = url;
				} else if (link_url_1 != null) {
					urlToShare = link_url_1;
				} else if (link_url_2 != null) {
					urlToShare = link_url_2;
				} else if(website != null) {
					urlToShare = website;
				} else {
					urlToShare = app_link_android;
				}

				String shareName = null;
				if (name != null) {
					shareName = name;
				} else if(title != null) {
					shareName = title;
				} else if (link_name_1 != null) {
					shareName = link_name_1;
				} else {
					shareName = link_name_2;
				}

				HashMap<String, Object> contents = new HashMap<String, Object>();

				if(uniqueid != null) contents.put("Id", uniqueid);
				if(urlToShare != null) contents.put("Url", urlToShare);
				if(shareName != null) contents.put("Title", shareName);
				if(address != null) contents.put("Description", address);
				if(image != null) contents.put("Image", image);

				if(adMap != null) contents.put("adMap", adMap);

				// These two keys are always set; contentId is the product's uniqueid, which may be
				// null.
				contents.put("sectionId", "news");
				contents.put("contentId", uniqueid);

				// A new SharePanel is built on each tap with the contents gathered above.
				sharePanel = new SharePanel(EComProductDetailActivity.this);
				sharePanel.updateContents(contents);
				sharePanel.open();
			}
		});

		shareContainer.removeAllViews();
		shareContainer.addView(shareBtn);
		
		//Add to favorites
		LinearLayout favoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);
		
		// hide favorite button if already a favorite or coming from favorites view
		if((mDatabaseHelper.isFavoriteExist(mId, "products") || Utils.hasBundleValue(getIntent(), "from_favorite"))) {
			favoritesContainer.setVisibility(View.GONE);
		} else {
			// The favourite is saved under "products" from all intent extras, which hold every
			// detailMap entry copied at the top; the toast says whether it was new or already
			// stored.
			addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
			addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
			addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "products") ) {
						addedToFavToast();
					} else {
						existedInFavToast();
					}
				}
			});
			
			favoritesContainer.removeAllViews();
			favoritesContainer.addView(addFavouriteBtn);
		}
		
		// The location id is kept only when the product id is non-empty as well.
		if(detailMap.containsKey("location_id")) {
			String locationid = detailMap.get("location_id") ;
			if(Utils.isNotEmpty(locationid) && StringUtils.isNotEmpty(uniqueID) ) {
				locationUniqueID = locationid;
			}
			
			
		}
		
		// Location link
		LinearLayout internalLinksContainer = (LinearLayout) findViewById(R.id.internal_links_button);
		// The container is made visible; a location button is added only when location_id is
		// non-empty, otherwise the container keeps whatever the layout put in it.
		internalLinksContainer.setVisibility(View.VISIBLE);
		
		if(Utils.isNotEmpty(detailMap.get("location_id"))) {
			ClickableLayout productsButton = new ClickableLayout(getActivity(), "marker");
			productsButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), detailMap.get("location_name"));
			productsButton.setBackgroundDrawablesLocation();
			productsButton.setOnClickListener( linkOpenListener );
			
			internalLinksContainer.removeAllViews();		
			internalLinksContainer.addView(productsButton);
		}

		//Website
		LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
		
		if(Utils.isNotEmpty(mWebsite)) {
			webBtn = new ClickableLayout(getActivity(), "web");
			webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
			webBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Opens the URL through a view intent; any failure, such as no app able to
						// open it, is caught and printed.
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mUrl)));
						Utils.copyBundleValue("isChild", true, viewIntent);
						startActivity(viewIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			contactsContainer.removeAllViews();
			contactsContainer.addView(webBtn);		 
		} else {
			contactsContainer.setVisibility(View.GONE);
		}
		
		LinearLayout formContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
		LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		formLayoutParams.setMargins(margin, 0, margin, 5);
		
		// One button per form entry, labelled with its trimmed button_name or the book_now string;
		// a tap goes through switchActivity, which may send the user to login first.
		for ( final ConcurrentHashMap<String, String> formMap : mForms ) {					
			String buttonName = Utils.isEmpty(formMap.get("button_name")) ? getApplicationContext()
					.getResources().getString(R.string.book_now) : formMap
					.get("button_name").trim();

			ClickableLayout formBtn = new ClickableLayout(getActivity(), "form");
			formBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonName);
			formBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switchActivity(formMap);
				}				
			});
			formContainer.removeAllViews();
			formContainer.addView(formBtn);
		}
		
		if (detailMap.get("subtitle") == null
				|| detailMap.get("subtitle").length() == 0) {
			tvSubTitle.setVisibility(View.GONE);
		}
		
		if (detailMap.get("category") == null || detailMap.get("category").length() == 0) {
			tvCategoryLabel.setVisibility(View.GONE);
			findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
		}
		
		// GALLERY STUFF
		int heightDevice = 250;
		
		//adaptive image gallery
	    if (density < 1) {
	    	heightDevice = (int) (heightDevice * 0.5);
	    }

        // Called for its effect on the isPhotoPager field, which the gallery branches below read.
        isPhotoPager();

		View pager_gallery = findViewById(R.id.pager_gallery);

        RelativeLayout theGallery = (RelativeLayout) findViewById(R.id.gallery);
        
        // Related image rows for this product; the same cursor serves both gallery branches and
        // the count check further down before it is passed to Utils.manageCursor.
        Cursor detail = mDatabaseHelper.getRelatedImages(detailMap.get("uniqueid"));
        detail.moveToFirst();

        ImageView thePic = (ImageView) findViewById(R.id.picture);
                
        // Ids of the six thumbnail views; grid mode fills at most this many.
        int[] theIds = new int[] {R.id.thumb1,
        		R.id.thumb2, R.id.thumb3, R.id.thumb4, R.id.thumb5, R.id.thumb6};
        
        int last_image_index = 0;
        
        if (detail.getCount() > 0) {

            if(isPhotoPager) {

                ArrayList<String> urls = new ArrayList<String>();
                ArrayList<String> images = new ArrayList<String>();

                while (!detail.isAfterLast()) {
                    // images keeps the raw names and urls the sized CDN paths, "base_cdn +
                    // user_id/0x<height>/name", for example "0x250" on a screen with density of at
                    // least 1.
                    String imageName = detail.getString(detail.getColumnIndex("image"));

                    //load small pics of the gallery
                    String imageSMNAme = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + "0x" + heightDevice + "/" + imageName;
                    images.add(imageName);
                    urls.add(imageSMNAme);

                    detail.moveToNext();
                }

                // INIT HACK VIEW PAGER
                HackyViewPager pager = (HackyViewPager) findViewById(R.id.photo_pager);
                pager.setAdapter(new PhotoViewPagerAdapter(mContext, urls, images));

                CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
                mIndicator.setViewPager(pager);

                // The indicator radius defaults to 4 and is multiplied by density, so a setting of
                // "3" at density 2 gives 6; an unparsable setting keeps the default.
                float rd = 4f;
                if(IPConstants.app_settings.containsKey("indicator_circle_radius")) {
                    String crd = IPConstants.getKeySafely("indicator_circle_radius");
                    if(StringUtils.isNotEmpty(crd)) {
                        try {
                            rd = Float.valueOf(crd);
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mIndicator.setRadius(density * rd);
                // The stroke width defaults to 1 and, unlike the radius, is not multiplied by
                // density.
                float sw = 1.0f;
                if(IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                    String sws = IPConstants.getKeySafely("indicator_stroke_width");
                    if(StringUtils.isNotEmpty(sws)) {
                        try {
                            sw = Float.valueOf(sws);
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mIndicator.setStrokeWidth(sw);
                mIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_bg_color")));
                mIndicator.setPageColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_page_color")));
                mIndicator.setFillColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_fill_color")));
                mIndicator.setStrokeColor(ColorParser.parseColor(IPConstants.getKeySafely("indicator_stroke_color")));

            } else {

                while (!detail.isAfterLast()) {
                    // Rows past the sixth are not displayed, but the loop still moves the cursor
                    // to the end.
                    if(last_image_index < 6 /*the same of the view ids defined in theIds*/) {
                        final String imageName = detail.getString(detail.getColumnIndex("image"));
                        ImageView iv = (ImageView) findViewById(theIds[last_image_index]);

                        // Thumbnails are requested at the fixed "300x300c" size, with the app icon
                        // as placeholder.
                        final String imageURN = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + "300x300c" + "/" + imageName;

                        Drawable drawable = ImageUtils.getAppIcon(mContext);
                        Glide.with(getContext())
                                .load(imageURN)
                                .placeholder(drawable)
                                .into(iv);
                        // A thumbnail tap loads the same image into the main picture and stores
                        // its name as the picture's tag, which the main picture's own tap hands to
                        // the gallery screen.
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                thePic.setTag(imageName);
                                Glide.with(getContext())
                                        .load(imageURN)
                                        .into(thePic);
                            }
                        });
                    }
                    last_image_index++;// next image index

                    detail.moveToNext();
                }
            }
         } else {
			// Without related images, a single main image is downloaded at device width by
			// DownloadImagesTask.
			imagepbar_container = (LinearLayout) findViewById(R.id.image_pbar_container);
			LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
			mPic = (ImageView) findViewById(R.id.pic);
			
			// The progress layout is shown only when online; offline, both progress and picture
			// are hidden.
			if (haveNetConnection()) {
				pLayout.setVisibility(View.VISIBLE);
			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

			// While progress is visible the picture stays hidden.
			if (pLayout.getVisibility() == View.VISIBLE) {
				mPic.setVisibility(View.GONE);
			}

			widthDevice = getDeviceWidth();
			String urlImage = null;
			
			if (detailMap.get("image") != null && detailMap.get("image").length() > 0) {
				// The size segment is "<deviceWidth>x0", for example "720x0" on a 720 px wide
				// device; the URL is stored as the picture's tag.
				urlImage = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x" + 0 + "/"
						+ detailMap.get("image");

				mPic.setTag(urlImage);
				imagepbar_container.setVisibility(View.VISIBLE);
				
				// Any download still running from an earlier build is cancelled before the new one
				// starts.
				if(downloadImageTask != null) {
					downloadImageTask.cancel(true);													
				}												
				
				downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
				downloadImageTask.execute(new ImageView[] {mPic });
				
			} else {
				imagepbar_container.setVisibility(View.GONE);
			}
		}
				
		// The gallery is hidden when offline or when there are no related rows, even if the pager
		// or thumbnails were filled above.
		if (!haveNetConnection() || detail.getCount() <= 0) {				
			theGallery.setVisibility(View.GONE);
		}
		else {

            if(isPhotoPager) {
                pager_gallery.setVisibility(View.VISIBLE);
                theGallery.setVisibility(View.GONE);
            } else {
                pager_gallery.setVisibility(View.GONE);
                theGallery.setVisibility(View.VISIBLE);
            }

		}
		
		Utils.manageCursor(detail);

		// The main picture uses the "image" field; its height comes from
		// app_std_detail_image_height when that is above 0, and the URL asks for width 300 and
		// twice that height, so 250 gives "300x500c".
		int normalImageHeight = heightDevice;
		if(Utils.isNotEmpty(image)) {
			
			if(IPConstants.app_settings.containsKey("app_std_detail_image_height") && 
				(Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height")) > 0) ) {
				normalImageHeight = Integer.parseInt(IPConstants.getKeySafely("app_std_detail_image_height"));
				
			}
			
			String urlImage = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + "300x" + (normalImageHeight * 2) + "c" + "/"
					+ image;
			
			Drawable drawable = ImageUtils.getAppIcon(mContext);
			Glide.with(getContext())
					.load(urlImage)
					.placeholder(drawable)
					.into(thePic);

			thePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the full gallery with mGalleryImages and the picture's current tag as
					// the selected image.
					Intent intent = new Intent(EComProductDetailActivity.this, PhotoGalleryViewPagerActivity.class);
					intent.putExtra("imageList", mGalleryImages);
					intent.putExtra("image", (String) thePic.getTag());
					Utils.copyBundleValue("isChild", true, intent);
					startActivity(intent);
				}
			});
		}
		else {				
			thePic.setVisibility(View.GONE);
		}
		
		// GALLERY STUFF - END
		hideProgressDialog();
		// Every scroll setter is reset to the top, so a rebuild after a variant change starts at
		// the top of the page.
		mScrollView.setVisibility(View.VISIBLE);
		mScrollView.scrollTo(0, 0);
		mScrollView.setScrollX(0);
		mScrollView.setScrollY(0);
		
		// Uses the rating field, which is still the empty string on the first build until
		// RatingTask has filled it.
		updateRatingView();

		// The content id, section "ecommerce_products", instance "0" and user id are all set
		// before init() is called.
		this.comments_view = (UserCommentsView)findViewById(R.id.comments);
		this.comments_view.setActivity(this);
		this.comments_view.setContent_id(this.uniqueID);
		this.comments_view.setSection_id("ecommerce_products");
		this.comments_view.setInstance("0");
		this.comments_view.setUser_id(getResources().getString(R.string.user_id));
		this.comments_view.init();

		// The view listener and the comment listener below open the same comments screen, with the
		// product title as the thread name.
		this.comments_view.setOnViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(EComProductDetailActivity.this.mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, EComProductDetailActivity.this.uniqueID);
				inte.putExtra(UserCommentsActivity.THREAD_NAME, EComProductDetailActivity.this.detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, inte);
				startActivity(inte);
			}
		});

		this.comments_view.setOnCommentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(EComProductDetailActivity.this.mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "ecommerce_products");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, EComProductDetailActivity.this.uniqueID);
				inte.putExtra(UserCommentsActivity.THREAD_NAME, EComProductDetailActivity.this.detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, inte);
				startActivity(inte);
			}
		});

		// The comments are set by getComments, which ProductDetailTask calls only on the online
		// path.
		this.comments_view.setComments(comments);

        // if has cut off price then add additional info
        String price_now_value = "";
        // Reads the activity's bundle values, which include every detailMap entry copied at the
        // top of this method.
        HashMap<String, Object> item_data = com.zentetix.miacore.utils.Utils.getBundleValues(this);
        // try once for the single price
        if(item_data != null) {
            try {
                // The length check above 2 skips empty values as well as "{}" and "[]", which are
                // two characters long.
                if (
                    (item_data.containsKey("prices")) &&
                    (item_data.get("prices") != null) &&
                    (item_data.get("prices").toString().length() > 2)
                    ) {
                    Object prices_obj = item_data.get("prices");
                    HashMap<String, Object> prices_map = (HashMap<String, Object>) JSONParser.getInstance().parse(prices_obj.toString(), HashMap.class);
                    if(prices_map != null) {
                        String currency = "";
                        String price_value = "";
                        // The first entry with a known currency code wins and the loop stops, so
                        // {"USD":19.9} shows "19.9 $"; a null value shows "0", and when no code is
                        // known the label gets only a space.
                        for (Map.Entry<String, Object> entry : prices_map.entrySet()) {
                            if(entry.getKey().equalsIgnoreCase("EUR")) {
                                currency = "€";
                            } else if (entry.getKey().equalsIgnoreCase("USD")) {
                                currency = "$";
                            } else if (entry.getKey().equalsIgnoreCase("GBP")) {
                                currency = "£";
                            } else if (entry.getKey().equalsIgnoreCase("NOK")) {
                                currency = "kr";
                            } else if (entry.getKey().equalsIgnoreCase("RON")) {
                                currency = "L";
                            } else if (entry.getKey().equalsIgnoreCase("WON")) {
                                currency = "₩";
                            } else if (entry.getKey().equalsIgnoreCase("CHF")) {
                                currency = "Fr.";
                            } else {
                                currency = "";
                            }

                            if(currency.length() > 0) {
                                if(entry.getValue() != null) {
                                    price_value = entry.getValue().toString();
                                } else {
                                    price_value = "0";
                                }
                            }

                            if ((currency.length() > 0) && (price_value.length() > 0)) {
                                break;
                            }
                        }
                        TextView singlePriceText = (TextView) findViewById(R.id.single_price_text);
                        singlePriceText.setText(price_value + " " + currency);

                        int price_view_background_color = 0;
                        int price_view_separator_color = 0;

                        // Both colours come from settings, and the price view is made visible
                        // before the font steps below run.
                        price_view_background_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_price_container_bg_color_product_detail_advanced"));
                        price_view_separator_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_border_container_color_product_detail_advanced"));

                        singlePriceText.setBackgroundColor(price_view_background_color);
                        findViewById(R.id.price_view).setBackgroundColor(price_view_separator_color);
                        findViewById(R.id.price_view).setVisibility(View.VISIBLE);

                        String app_std_product_original_price_font = IPConstants.getKeySafely("app_std_product_original_price_font");
                        String app_std_product_original_price_font_size = IPConstants.getKeySafely("app_std_product_original_price_font_size");
                        String app_std_price_color_product_detail_advanced = IPConstants.getKeySafely("app_std_price_color_product_detail_advanced");

                        // An empty font falls back to Roboto-Regular and an empty colour to
                        // "000000"; an empty or non-numeric size makes parseFloat throw, and the
                        // catch below leaves the label with the steps already done.
                        if (app_std_product_original_price_font.equalsIgnoreCase("")){
                            app_std_product_original_price_font = "Roboto-Regular";
                        }
                        if (app_std_price_color_product_detail_advanced.equalsIgnoreCase("")){
                            app_std_price_color_product_detail_advanced = "000000";
                        }
                        singlePriceText.setTypeface(FontManager.getInstance(getContext()).getFont(app_std_product_original_price_font));
                        singlePriceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,Float.parseFloat(app_std_product_original_price_font_size));
                        singlePriceText.setTextColor(ColorParser.parseColor(app_std_price_color_product_detail_advanced));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The cut-off block is built only when original_price is present with text longer than
            // 2 characters.
            if(
                (item_data != null) &&
                (item_data.containsKey("original_price")) &&
                (item_data.get("original_price") != null) &&
                (item_data.get("original_price").toString().length() > 2)
                ) {
                // cut off price !!!
                int circlePriceColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
                float margins = 8;
                // The large radius of 9999 draws the percentage badge with fully rounded ends in
                // the nav icon colour.
                Drawable drawable = Utils.getCustomDrawable(this, circlePriceColor, circlePriceColor, circlePriceColor, 1, 9999, margins);
                findViewById(R.id.percentage).setBackgroundDrawable(drawable);
                ((TextView)findViewById(R.id.percentage)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Medium"));
                ((TextView)findViewById(R.id.price_now)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView)findViewById(R.id.instead_of)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Regular"));
                ((TextView)findViewById(R.id.price_old)).setTypeface(FontManager.getInstance(this).getFont("HelveticaNeue-Light"));
                ((TextView)findViewById(R.id.price_old)).setPaintFlags(
                        ((TextView) findViewById(R.id.price_old)).getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG
                );
                // original_price is a JSON array; only its first element's value, currency and
                // percentage are used, and an empty array or a missing key throws into the catch
                // below.
                ArrayList<LinkedTreeMap> original_prices = (ArrayList<LinkedTreeMap>)JSONParser.getInstance().parse(item_data.get("original_price").toString(), ArrayList.class);
                LinkedTreeMap<String, Object> original_price = original_prices.get(0);
                String price_old_value = original_price.get("value").toString();
                String currency_value;
                if(original_price.get("currency").toString().equalsIgnoreCase("EUR")) {
                    currency_value = "€";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("USD")) {
                    currency_value = "$";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("GBP")) {
                    currency_value = "£";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("NOK")) {
                    currency_value = "kr";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("RON")) {
                    currency_value = "L";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("WON")) {
                    currency_value = "₩";
                } else if (original_price.get("currency").toString().equalsIgnoreCase("CHF")) {
                    currency_value = "Fr.";
                } else {
                    currency_value = "";
                }

                // The percentage is truncated toward zero, so "25.6" becomes 25 and is shown as
                // "-25%".
                String percentage_value = "" + (int)Float.parseFloat(original_price.get("percentage").toString());

                LinkedTreeMap<String, Object> prices = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(item_data.get("prices").toString(), LinkedTreeMap.class);

                // The current price is the value of the last entry in prices; with a single
                // currency that is its only value.
                for(Map.Entry es : prices.entrySet()) {
                    price_now_value = String.valueOf(es.getValue());
                }

                // A trailing ".0" gets a second zero, so "12.0" becomes "12.00", while "12.5"
                // stays as it is.
                if(price_old_value.endsWith(".0")) {
                    price_old_value = price_old_value.concat("0");
                }

                if(price_now_value.endsWith(".0")) {
                    price_now_value = price_now_value.concat("0");
                }

                ((TextView)findViewById(R.id.price_old)).setText(price_old_value + " " + currency_value);
                ((TextView)findViewById(R.id.percentage)).setText("-" + percentage_value + "%");
                ((TextView)findViewById(R.id.price_now)).setText(price_now_value + " " + currency_value);

                // The cut-off block replaces the single price view only when the old and new texts
                // differ; "12.00 €" against "12.00 €" leaves the single price view showing.
                if(!((TextView)findViewById(R.id.price_old)).getText().toString().equalsIgnoreCase(((TextView)findViewById(R.id.price_now)).getText().toString())) {
                    findViewById(R.id.original_price_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.price_view).setVisibility(View.GONE);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

		// The product id and the raw prices text are the data handed to the cart panel below.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uniqueid", uniqueid);
			jsonObject.put("prices", detailMap.get("prices"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The panel is created once and reused when the screen is rebuilt.
		if(this.detailCartPanel == null) {
			detailCartPanel = new CartPanel(this);
		}

		// The cart button, its listener and the cart panel exist only for products that pass
		// isValid().
		if(this.isValid()) {
			/** CART WIDGET **/
			cart_button_container = (RelativeLayout)findViewById(R.id.cart_button_container);
			cart_icon = (TextView)cart_button_container.findViewById(R.id.cart_icon);
			cart_icon.setTypeface(FontManager.getInstance(getContext()).getFont("webFont.ttf"));

			// The style JSON supplies text, color, font_name and controller_class; if it does not
			// parse, the icon keeps the webFont typeface and controller_class is the empty string.
			String cart_button_style_json_string = IPConstants.getKeySafely("cart_button_style_json");
			JSONObject cart_button_style_json = null;
			try {
				cart_button_style_json = new JSONObject(cart_button_style_json_string);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			if(cart_button_style_json != null) {
				cart_icon.setText(cart_button_style_json.optString("text"));
				cart_icon.setTextColor(ColorParser.parseColor(cart_button_style_json.optString("color")));
				cart_icon.setTypeface(FontManager.getInstance(getContext()).getFont(cart_button_style_json.optString("font_name")));
			}

			cart_text = (TextView)cart_button_container.findViewById(R.id.cart_text);
			cart_text.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
			cart_text.setTypeface(FontManager.getInstance(getContext()).getFont(""));

			cart_button_container.setVisibility(View.VISIBLE);
			cart_icon.setVisibility(View.VISIBLE);
			cart_text.setVisibility(View.VISIBLE);

			final String controller_class = (cart_button_style_json != null) ? cart_button_style_json.optString("controller_class") : "";
			cart_button_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The cart screen's class comes from the controller factory and is started
					// through NavigationFactory, which handles permission requests first.
					Intent intent = new Intent(EComProductDetailActivity.this,
							Factory.of(Controller.class).getControllerClass(controller_class));
					Utils.copyBundleValue("isChild", true, intent);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(EComProductDetailActivity.this, intent);

				}
			});

			/** CART WIDGET **/

			if(MIAShopCartManager.getService() != null) {
				// This listener is what makes resumeCartCount's broadcasts reach this screen's
				// counter.
				MIAShopCartManager.getService().addOnCartUpdatedListener(onCartUpdated);
			}

			// Sets the initial counter right after the listener is in place.
			this.resumeCartCount();

			detailCartPanel.load(null, null, jsonObject, false, R.id.custom_cart_panel_container_detail);

		}
	}

    /**
     * A missing or empty pager_photo_galley_on_detail_view setting means true; "yes" in any case
     * means true; any other value, such as "no", means false.
     */
    protected boolean isPhotoPager() {

        if(IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view") &&
            // have this key
            Utils.isNotEmpty(IPConstants.getKeySafely("pager_photo_galley_on_detail_view"))
        ) {
            // && is not empty
            if(IPConstants.getKeySafely("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes")) {
                // is yes !!
                isPhotoPager = true;
            } else {
                isPhotoPager = false;
            }
        } else {
            isPhotoPager = true;
        }

        return isPhotoPager;
    }


	/**
	 * Creates the SettingsManager instance if there is none, then opens the form directly or
	 * routes through login when the form needs it.
	 */
	private void switchActivity(ConcurrentHashMap<String, String> formMap) {
		try {
							
			if(SettingsManager.getInstance() == null) {
				SettingsManager.createInstance(mContext);
			}
			
			if(formRequiresLogin && !SessionProvider.haveLoginToken(this)) {
				loginMap = SessionProvider.sessionManager(this);
				// A session map with more than one entry counts as a usable login, and the form
				// opens directly.
				if(loginMap.size() > 1) {
					startFormActivity(formMap);
				}
				else {
					try {
						String requestType = formMap.get("request_type");
						String requestSection = formMap.get("request_section");

						Intent intent = new Intent(this, Factory.of(Controller.class).getControllerClass("LoginViewController"));

						// Id and isInternalLink are forwarded only when the current intent has
						// both.
						if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
							intent.putExtra("Id", getIntent().getStringExtra("Id"));
							intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
						}

						// These extras describe the requested form so the login screen can
						// continue to it; type and section default to "booking_basic" and
						// "ecommerce_products".
						intent.putExtra("fromParent", "NO");
						intent.putExtra("root_activity", "EComProductDetailActivity");
						intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
						intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "ecommerce_products" : requestSection.trim());
						intent.putExtra("request_item_id", uniqueID);
						Utils.copyBundleValue("isChild", true, intent);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				startFormActivity(formMap);
			}		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nothing opens when uniqueID is empty, mForms is null or empty, or formMap has fewer than two
	 * entries.
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
		try {
			if(Utils.isNotEmpty(uniqueID)) {
				try {				
					Intent intent= new Intent(this, FormViewActivity.class);										
					
					if(mForms != null && mForms.size() > 0 && formMap.size() >= 2) {
						String requestType = formMap.get("request_type");
						String requestSection = formMap.get("request_section");
						
						intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
						intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "ecommerce_products" : requestSection.trim());
						intent.putExtra("request_item_id", uniqueID);
						Utils.copyBundleValue("isChild", true, intent);
						startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {				
	    // Ends the analytics session that onStart begins through Utils.registerFlurryAgent.
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	@Override
	protected void onDestroy() {
		
		// Both background tasks are cancelled so they stop working for a destroyed screen.
		if (productDetailTask != null) {
			productDetailTask.cancel(true);
		}
		
		if(downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
		
		super.onDestroy();

        // The cart listener is removed so cart broadcasts no longer reach this screen's counter.
        if(MIAShopCartManager.getService() != null) {
            MIAShopCartManager.getService().removeOnCartUpdatedListener(onCartUpdated);
        }
	}	
	
	// validate all the requirements
	private boolean isValid() {
		// With app currency "EUR", is_buyable "1", prices {"EUR":...} and the setting "YES" the
		// result is true; prices {"USD":...} gives false, and a product without prices yields "",
		// which does not match a non-empty code.
		String currency_code = Utils.getCurrencyCode(this.getContext());
		// is valid if enabled from settings, buyable and priced in the app currency
		boolean buyable = this.isBuyable();
		boolean sameCurrency = this.getCurrencyOfItem().equalsIgnoreCase(currency_code);
		return IPConstants.getKeySafely("app_std_cart_integration_enable").equalsIgnoreCase("YES") &&
				buyable &&
				sameCurrency;
	}

	private boolean isBuyable() {
		// Only the exact text "1" counts as buyable; values such as "true" or "yes" do not.
		return detailMap != null &&
				detailMap.containsKey("is_buyable") &&
				(detailMap.get("is_buyable") != null) &&
				detailMap.get("is_buyable").equalsIgnoreCase("1");
	}

	/**
	 * Returns the first key of the prices JSON object as the item's currency code; invalid JSON or
	 * an object with no keys gives "".
	 */
	private String getCurrencyOfItem() {

		if(detailMap != null &&
				detailMap.containsKey("prices") &&
				(detailMap.get("prices") != null)) {

			try {
				JSONObject prices = new JSONObject(detailMap.get("prices"));

				if(prices.keys().hasNext()) {
					return prices.keys().next();
				}

			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		return "";
	}
	
	/**
	 * Builds the rating row and the reviews row only when the parsed rating, the container view
	 * and the styles are all non-empty; otherwise the container is hidden. Old children are
	 * removed first, so the second call after RatingTask replaces the first build.
	 */
	private void updateRatingView() {
		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
		LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
		LinearLayout ratingCommentsView = (LinearLayout)findViewById(R.id.rating_comments_view);
		if((rating_map != null) && (rating_map.size() > 0) && (ratingCommentsView != null) && (rating_widget_styles != null) && (rating_widget_styles.size() > 0)) {
			LinearLayout ratingView = (LinearLayout)ratingCommentsView.findViewById(R.id.rating_view);
			if(ratingView != null) {
				ratingView.removeAllViews();
			}
			LinearLayout commentsView = (LinearLayout)ratingCommentsView.findViewById(R.id.comments_view);
			if(commentsView != null) {
				commentsView.removeAllViews();
			}
			TextView ratingDescriptionLabel = new TextView(this);
			LinearLayout.LayoutParams ratingDescriptionLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ratingDescriptionLabelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabelParams);
			ratingDescriptionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			ratingDescriptionLabel.setSingleLine(true);
			ratingDescriptionLabel.setMaxLines(1);
			ratingDescriptionLabel.setTag("ratingDescriptionLabel");
			int ratingCount = 0;
			double ratingAverage = 0;
			// The "0.0" pattern follows the default locale; where the decimal separator is a
			// comma, 4.0 formats as "4,0" and the check below cuts it to "4", giving a label such
			// as "<rating text> 4/12".
			DecimalFormat df = new DecimalFormat("0.0");
			if(rating_map.containsKey("count") && (rating_map.get("count") != null)) {
				// Count and average are parsed through their text form, so a count sent as "12.0"
				// still becomes 12.
				ratingCount = (int)(Float.parseFloat(rating_map.get("count") + ""));
			}
			if(rating_map.containsKey("average") && (rating_map.get("average") != null)) {
				ratingAverage = Double.parseDouble(rating_map.get("average") + "");
			}
			String averageString = df.format(ratingAverage) + "";
			if (averageString.endsWith(",0")) {
				averageString = averageString.replace(",0" , "");
			}
			String ratingText = getResources().getString(R.string.rating) + " " + (averageString) + "/" + ratingCount;
			ratingDescriptionLabel.setText(ratingText);
			
			Typeface ratingControlFont = null;
			String ratingSymbolFullGlyph = "";
			String ratingSymbolHalfGlyph = "";
			String ratingSymbolEmptyGlyph = "";
			// Defaults are 5 symbols, 20 by 20 size, no spacing and no font or glyphs; each value
			// can be overridden by rating_control_build_params.
			int ratingSymbolsCount = 5;
			int ratingSymbolsSpacing = 0;
			float density = this.getResources().getDisplayMetrics().density;
			int ratingSymbolWidth = 20;
			int ratingSymbolHeight = 20;
			
			if(rating_control_build_params.containsKey("rating_symbol_font") && (rating_control_build_params.get("rating_symbol_font") != null)) {
				ratingControlFont = FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font") + "");
			}
			
			if(rating_control_build_params.containsKey("rating_symbol_full_glyph") && (rating_control_build_params.get("rating_symbol_full_glyph") != null)) {
				ratingSymbolFullGlyph = rating_control_build_params.get("rating_symbol_full_glyph") + "";
			}
			
			if(rating_control_build_params.containsKey("rating_symbol_half_glyph") && (rating_control_build_params.get("rating_symbol_half_glyph") != null)) {
				ratingSymbolHalfGlyph = rating_control_build_params.get("rating_symbol_half_glyph") + "";
			}
			
			if(rating_control_build_params.containsKey("rating_symbol_empty_glyph") && (rating_control_build_params.get("rating_symbol_empty_glyph") != null)) {
				ratingSymbolEmptyGlyph = rating_control_build_params.get("rating_symbol_empty_glyph") + "";
			}
			
			if(rating_control_build_params.containsKey("rating_symbols_count") && (rating_control_build_params.get("rating_symbols_count") != null)) {
				ratingSymbolsCount = (int)(Float.parseFloat(rating_control_build_params.get("rating_symbols_count") + ""));
			}
			
			if(rating_control_build_params.containsKey("rating_symbol_spacing") && (rating_control_build_params.get("rating_symbol_spacing") != null)) {
				ratingSymbolsSpacing = (int)(Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing") + ""));
			}
			
			if(rating_control_build_params.containsKey("rating_symbol_width") && (rating_control_build_params.get("rating_symbol_width") != null)) {
				ratingSymbolWidth = (int)(Float.parseFloat(rating_control_build_params.get("rating_symbol_width") + ""));
			}
			
			if(rating_control_build_params.containsKey("rating_symbol_height") && (rating_control_build_params.get("rating_symbol_height") != null)) {
				ratingSymbolHeight = (int)(Float.parseFloat(rating_control_build_params.get("rating_symbol_height") + ""));
			}
			
			
			LinearLayout ratingControlContainer = new LinearLayout(this);
			LinearLayout.LayoutParams ratingControlContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ratingControlContainerParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			ratingControlContainer.setLayoutParams(ratingControlContainerParams);
			ratingControlContainer.setOrientation(LinearLayout.HORIZONTAL);
			ratingControlContainer.setTag("ratingControl");
			
			TextView[] ratingControl = new TextView[ratingSymbolsCount];
	        for (int i = 0; i < ratingSymbolsCount; i++) {
	        	ratingControl[i] = new TextView(this);
	        	// Width, height and spacing are multiplied by density here, so the defaults set
	        	// above and values from rating_control_build_params are scaled once.
	        	LinearLayout.LayoutParams ratingControlParams = new LinearLayout.LayoutParams((int)(ratingSymbolWidth * density), (int)(ratingSymbolHeight * density));
				ratingControlParams.gravity = Gravity.CENTER;
				ratingControlParams.rightMargin = (int)(ratingSymbolsSpacing * density);
				ratingControl[i].setLayoutParams(ratingControlParams);
	        	ratingControl[i].setGravity(Gravity.CENTER);
	        	ratingControl[i].setSingleLine(true);
				ratingControl[i].setMaxLines(1);
				ratingControl[i].setTypeface(ratingControlFont);
	        	ratingControlContainer.addView(ratingControl[i]);
	        }
			
	        // rating_message_view_on_top above 0 puts the text before the symbols; otherwise the
	        // symbols come first.
	        if(rating_control_build_params.containsKey("rating_message_view_on_top") &&
	        		(Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0)
	        		) {
	        	ratingView.addView(ratingDescriptionLabel);
	        	ratingView.addView(ratingControlContainer);
	        } else {
	        	ratingView.addView(ratingControlContainer);
	        	ratingView.addView(ratingDescriptionLabel);
	        }
			
			
	        // An average of 3.7 gives 3 full symbols, then (int)7.4 = 7 minus 6 = 1 half symbol,
	        // and the fifth is empty; 4.2 gives 4 full and no half.
	        int fullStars = (int)(ratingAverage / (1.0));
	        int halfStars = (int)(ratingAverage / (0.5)) - (fullStars * 2);

			for (int i = 0; i < ratingSymbolsCount; i++) {
	            if (i < fullStars) {
	            	ratingControl[i].setText(ratingSymbolFullGlyph);
	            } else if (i < fullStars + halfStars) {
	            	ratingControl[i].setText(ratingSymbolHalfGlyph);
	            }
	            else {
	            	ratingControl[i].setText(ratingSymbolEmptyGlyph);
	            }
	        }
	        
	        
	        // Style entries are looked up by name: "#" for the whole container,
	        // ratingDescriptionLabel, ratingControl for each symbol, leaveRatingContainer for the
	        // reviews box, then reviewsCountLabel and leaveRatingCTALabel.
	        if(rating_widget_styles.containsKey("#")) {
	        	MIAStyler.bindStyle(this, ratingCommentsView, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("#"))));
	        }
	        
	        if(rating_widget_styles.containsKey("ratingDescriptionLabel")) {
	        	MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("ratingDescriptionLabel"))));
	        }
	        
	        if(rating_widget_styles.containsKey("ratingControl")) {
	        	LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>)rating_widget_styles.get("ratingControl");
	        	for (int i = 0; i < ratingSymbolsCount; i++) {
	        		MIAStyler.bindStyle(this, ratingControl[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(map)));
	        	}
	        }
	        
	        if(rating_widget_styles.containsKey("leaveRatingContainer")) {
	        	LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>)rating_widget_styles.get("leaveRatingContainer");
	        	int backgroundColor = ColorParser.parseColor(map.get("background-color").toString());
				float borderRadius = Float.parseFloat(map.get("border-radius").toString());
				
	    		LayerDrawable buttonDrawable =  Utils.getCustomDrawable(this, backgroundColor, backgroundColor, backgroundColor, 0f, borderRadius, 0f);
	    		commentsView.setBackgroundDrawable(buttonDrawable);
	    		// Padding of 4 scaled by density keeps the labels clear of the rounded background.
	    		commentsView.setPadding((int)(4 * density), (int)(4 * density), (int)(4 * density), (int)(4 * density));
	        }
	        
	        TextView reviewsCountLabel = new TextView(this);
	        LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        reviewsCountLabelParams.gravity = Gravity.CENTER;
	        reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
	        reviewsCountLabel.setGravity(Gravity.CENTER);
	        reviewsCountLabel.setSingleLine(true);
	        reviewsCountLabel.setMaxLines(1);
	        reviewsCountLabel.setTag("reviewsCountLabel");
	        reviewsCountLabel.setText(ratingCount + " " + this.getResources().getString(R.string.rating_count));
	        
	        TextView leaveRatingCTALabel = new TextView(this);
	        LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        leaveRatingCTALabelParams.gravity = Gravity.CENTER;
	        leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
	        leaveRatingCTALabel.setGravity(Gravity.CENTER);
	        leaveRatingCTALabel.setSingleLine(true);
	        leaveRatingCTALabel.setMaxLines(1);
	        leaveRatingCTALabel.setTag("leaveRatingCTALabel");
	        leaveRatingCTALabel.setText(this.getResources().getString(R.string.leave_your_own));
	        
	        commentsView.addView(reviewsCountLabel);
	        commentsView.addView(leaveRatingCTALabel);
	        
	        if(rating_widget_styles.containsKey("reviewsCountLabel")) {
	        	MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("reviewsCountLabel"))));
	        }
	        
	        if(rating_widget_styles.containsKey("leaveRatingCTALabel")) {
	        	MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("leaveRatingCTALabel"))));
	        }
	        
	        // The user counts as having rated when user_has_rated parses as a number above 0.
	        final boolean hasRated = (rating_map.containsKey("user_has_rated") && (rating_map.get("user_has_rated") != null))?((Float.parseFloat(rating_map.get("user_has_rated") + "") > 0)?true:false):false;
	        // Tapping the stars shows a notice if already rated; with a session token it opens the
	        // rating_container_id instance with the content ids and a form URL carrying user id,
	        // section, content id, token, language and hide_review; without a token it opens
	        // login. Any failure, such as a missing section, shows an error dialog.
	        ratingView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
					Logger.onChannel(Channel.DEBUG, "# user has rated ? " + hasRated);
					try {
						String token = SessionProvider.getSessionToken(EComProductDetailActivity.this);
						if(hasRated) {
							AlertDialog.Builder deniedDialog = new AlertDialog.Builder(EComProductDetailActivity.this);
							deniedDialog.setTitle(EComProductDetailActivity.this.getResources().getString(R.string.rating_already_left));
							deniedDialog.setPositiveButton(EComProductDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							deniedDialog.show();
						} else if((token != null) && (token.length() > 0)) {
							Intent intent = NavigationFactory.getInstance().getIntentByInstance(EComProductDetailActivity.this.getContext(), rating_container_id);
							if(rating_map.containsKey("content_id") && (rating_map.get("content_id") != null)) {
								intent.putExtra("content_id", rating_map.get("content_id") + "");
							}
							
							if(rating_map.containsKey("section") && (rating_map.get("section") != null)) {
								intent.putExtra("section_id", rating_map.get("section") + "");
							}
							
							if(rating_map.containsKey("content_type") && (rating_map.get("content_type") != null)) {
								intent.putExtra("content_type", rating_map.get("content_type") + "");
							}

							intent.putExtra("isChild", true);
							
								intent.putExtra("url", ("https://portal.example/html/ratings/form.php?userid="
									+ EComProductDetailActivity.this.getResources().getString(R.string.user_id)
									+ "&section=" + rating_map.get("section").toString()
									+ "&contentid=" + rating_map.get("content_id").toString() 
									+ "&token=" + SessionProvider.getSessionToken(EComProductDetailActivity.this.mContext)
									+ "&ccode=" + LocaleUtils.getInstance().getLocale(EComProductDetailActivity.this).getLanguage()
									+ "&hide_review=" + IPConstants.getKeySafely("hide_review")));
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
						} else {
							Intent intent = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
							intent.putExtra("isChild", true);
							startActivity(intent);
						}
					} catch(Exception e) {
						e.printStackTrace();
						AlertDialog.Builder deniedDialog = new AlertDialog.Builder(EComProductDetailActivity.this);
						deniedDialog.setTitle(EComProductDetailActivity.this.getResources().getString(R.string.std_error_title));
						deniedDialog.setPositiveButton(EComProductDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deniedDialog.show();
					}
				}
			});
	        
	        // Tapping the reviews area opens the rating_listings_container_id instance with the
	        // content ids and a list URL built from the same fields, minus the token; failures
	        // show the error dialog.
	        commentsView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
					try {
						Intent intent = NavigationFactory.getInstance().getIntentByInstance(EComProductDetailActivity.this.getContext(), rating_listings_container_id);
						if(rating_map.containsKey("content_id") && (rating_map.get("content_id") != null)) {
							intent.putExtra("content_id", rating_map.get("content_id") + "");
						}
						
						if(rating_map.containsKey("section") && (rating_map.get("section") != null)) {
							intent.putExtra("section", rating_map.get("section") + "");
						}
						
						if(rating_map.containsKey("content_type") && (rating_map.get("content_type") != null)) {
							intent.putExtra("contenttype", rating_map.get("content_type") + "");
						}
						
						intent.putExtra("userid", EComProductDetailActivity.this.getResources().getString(R.string.user_id));
						intent.putExtra("isChild", true);
						
							intent.putExtra("url", ("http://portal.example/html/ratings/list.php?userid="
									+ EComProductDetailActivity.this.getResources().getString(R.string.user_id)
									+ "&section=" + rating_map.get("section").toString()
									+ "&userid=" + EComProductDetailActivity.this.getResources().getString(R.string.user_id)
									+ "&contentid=" + rating_map.get("content_id").toString()
									+ "&ccode=" + LocaleUtils.getInstance().getLocale(EComProductDetailActivity.this).getLanguage()
									+ "&hide_review=" + IPConstants.getKeySafely("hide_review")));
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
					} catch(Exception e) {
						e.printStackTrace();
						AlertDialog.Builder deniedDialog = new AlertDialog.Builder(EComProductDetailActivity.this);
						deniedDialog.setTitle(EComProductDetailActivity.this.getResources().getString(R.string.std_error_title));
						deniedDialog.setPositiveButton(EComProductDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deniedDialog.show();
					}
				}
			});
		} else {
			if(ratingCommentsView != null) {
				ratingCommentsView.setVisibility(View.GONE);
			}
			
		}
		
		// A "fromFavorites" extra of "YES" hides the whole rating and comments block, after it has
		// been built.
		if(Utils.hasBundleValue(this.getIntent(), "fromFavorites") &&
				(Utils.getBundleValue(this.getIntent(), "fromFavorites") != null) &&
				Utils.getBundleValue(this.getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
			ratingCommentsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the product again off the UI thread only to read its "rating" field, then redraws
	 * the rating widget on the UI thread.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {
		private MultiProductObject data;

		@Override
		protected Void doInBackground(Void... voids) {
			// Cleared first, so a failed or skipped fetch leaves onPostExecute with nothing to
			// apply.
			this.data = null;
			if(EComProductDetailActivity.this.haveNetConnection()) {
				if(EComProductDetailActivity.this.productDetailTask != null) {
					String url = EComProductDetailActivity.this.productDetailTask.setupRequest();
					this.data = EComProductDetailActivity.this.parseJSONWithMultiProducts(query(url));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if(this.data != null) {
				try {
					// Only the first product row's "rating" is used; an empty list throws into the
					// catch and leaves the rating unchanged.
					ConcurrentHashMap<String, String> map = this.data.getDataArray().get(0);
					EComProductDetailActivity.this.rating = map.get("rating");
					EComProductDetailActivity.this.updateRatingView();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Plain GET with a 5 second connection timeout; any failure, or a response without a body,
		 * returns the empty string.
		 */
		private String query(String url) {
			String result = "";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams   = httpclient.getParams();
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			HttpGet httpget = new HttpGet(url);
			try {
				HttpResponse response = httpclient.execute(httpget);
				if (response != null) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						try {
							result = EntityUtils.toString(entity, "UTF-8");
						} catch (Exception e) {}

					}
				}
			} catch (Exception e) {}
			return result;
		}
	}
	
	//this class is for getting and parsing location data from the server/db.
	private class LocationDetailRestAsyncTask extends AsyncTask {

		/**
		 * The location id is taken from the tap that created the task, so setupRequest and the
		 * offline lookup both use that value.
		 */
		private String locationUniqueId = "";

		/**
		 * The showProgressBar argument is not read; the base task always receives false.
		 */
		LocationDetailRestAsyncTask(String uniqueID, boolean showProgressBar) { 
			super(EComProductDetailActivity.this.getActivity(), false);
			this.locationUniqueId = uniqueID;
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);

			// Uses haveNet as recorded by the tap listener instead of checking the connection
			// again.
			if (haveNet) {	
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData = parseDetailJSON(queryRESTurl(EComProductDetailActivity.this.getActivity(), urls[0], offlineBody, loadingDialog));
				if((photo != null) && (photo.length > 0)) {
					ArrayList<String> p_urls = new ArrayList<String>();
					for(int i = 0; i < photo.length; i++) {
						UserPhotoModel photo_i = photo[i];
						String url = photo_i.getImage();
						p_urls.add(url);
					}
				}
				// With at least one row the location screen is started on the UI thread, then the
				// rows are cached under "app_locations".
				if (locationData != null && locationData.size() > 0) {

					EComProductDetailActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Intent intent = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
								intent.putExtra("uniqueid", locationUniqueId);
								Utils.copyBundleValue("isChild", true, intent);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					mDatabaseHelper.createOrUpdate(locationData, mGalleryImages, "app_locations", "yes");
				}
			} else { /** OFFLINE **/
				// Offline, the location screen opens only when a cached row exists; the cursor is
				// passed to Utils.manageCursor in both cases.
				if(Utils.isNotEmpty(locationUniqueId)) {
					Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
					if (c != null) {
						if(c.getCount() > 0) {
							c.moveToFirst();
							EComProductDetailActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										Intent intent = new Intent(EComProductDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
										intent.putExtra("uniqueid", locationUniqueId);
										Utils.copyBundleValue("isChild", true, intent);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
						Utils.manageCursor(c);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			// Lets the location button accept taps again once the request is over.
			btnIsClicked = false;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		public String setupRequest() {
			// The location request adds the id as "uniqid" to the "getlocations" base URL.
			return getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId;
		}
	}
	
	// this class is for getting and parsing product data from the server/db.
	private class ProductDetailTask extends AsyncTask {
		/**
		 * Id the task was created for; setupRequest and the offline lookup use it rather than the
		 * activity's current uniqueID.
		 */
		private String productUniqueId = "";
		
		ProductDetailTask(String uniqueID, boolean showProgressBar) { 
			super(EComProductDetailActivity.this.getActivity(), false);
			this.productUniqueId = uniqueID;
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);
			try {
								
				if (haveNetConnection()) {		
					MultiProductObject productsData = 
							parseJSONWithMultiProducts(queryRESTurl(EComProductDetailActivity.this.getActivity(), urls[0], offlineBody, loadingDialog));
				
					// Both maps are replaced before the row check, so an empty response leaves
					// them empty and onCreateContentView is not called.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();
					
					if (productsData != null && productsData.getDataArray().size() > 0) {
						
						try {
							// Only the first row is used; a failure while copying is caught so the
							// comments and the screen build still run with what was copied.
							detailMap.putAll(productsData.getDataArray().get(0));
							productMap.putAll(productsData.getProductsArray().get(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Comments are parsed before the screen build, so onCreateContentView can
						// pass them to the comments view.
						String comments_json = detailMap.get("comments");
						getComments(comments_json);
						
						// The screen is built on the UI thread, and the rows are then cached under
						// "app_products" for offline use.
						EComProductDetailActivity.this.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								onCreateContentView();
							}
						});

						mDatabaseHelper.createOrUpdate(productsData.getDataArray(), mGalleryImages, "app_products", "yes");
					}
				}
				else {
					Cursor c = null;
										
					if(Utils.isNotEmpty(productUniqueId)) {
						// Offline, the cached row is read and converted; only detailMap is filled,
						// so productMap stays empty on this path and no comments are parsed.
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, productUniqueId);
						
						if (c.getCount() > 0) {
							c.moveToFirst();
							
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsData = converter(c);
							
							detailMap = new ConcurrentHashMap<String, String>();
							productMap = new ConcurrentHashMap<String, String>();
							
							if (productsData != null && productsData.size() > 0) {
								detailMap = productsData.get(0);
								
								EComProductDetailActivity.this.runOnUiThread(new Runnable() {							
									@Override
									public void run() {
										onCreateContentView();
									}
								});
							}
						}					
					}
					
					Utils.manageCursor(c);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		public String setupRequest() {
			// The product request asks "getproductsext" for this id, with app_version=2 and the
			// app's default currency.
			return getBaseUrl("getproductsext") 
	                + "&uniqid=" + productUniqueId 
	                + "&app_version=2" 
	                + "&currency=" + getDefCurrency();
		}
	}
}

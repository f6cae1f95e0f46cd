/*
 * Shows the detail screen for one staff entry. onCreate gathers the entry id and the passed values
 * into detailMap. When an id exists, a StaffDetailRestAsyncTask loads the full record, from the
 * server when online or from the local staff table when offline, and posts onCreateContentView to
 * the UI thread to build the screen. onCreateContentView reads detailMap and the app-wide settings
 * to style and fill the text, gallery, map, share, contact, favorites, comments and address views,
 * then draws the rating widget through updateRatingView. Each onResume runs a RatingTask that
 * repeats the same request and redraws only the rating widget from the returned record.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class StaffDetailActivity extends PayPalPaymentActivity {

	/**
	 * Comment list bound to this entry in onCreateContentView under section staff and instance 0.
	 */
	private UserCommentsView comments_view;

	/**
	 * Cancelled in onDestroy when set.
	 */
	private DownloadImagesTask downloadImageTask;
	/**
	 * Set only when onCreate finds a non-empty id; RatingTask reuses its setupRequest URL, so
	 * without an id no rating refresh is requested.
	 */
	private StaffDetailRestAsyncTask mStaffDetailTask;
	/**
	 * Id of the staff record to load, resolved in onCreate from the bundle values, then the raw
	 * uniqueid string extra, then the parsed context_args, and null when none has it or a lookup
	 * throws.
	 */
	private String staff_uniqueid = null;
	/**
	 * Raw JSON text of the rating object from detailMap's rating entry; RatingTask overwrites it
	 * with a fresh value before updateRatingView parses it again.
	 */
	private String rating = "";

	/**
	 * JSON taken from the legacy_args extra or, when that yields null, from the legacy_args member
	 * of the controller_args extra; it holds detail_context.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	/**
	 * The detail_context member of legacy_args, source of rating_widget_styles and the fallback
	 * source for both container ids.
	 */
	LinkedTreeMap<String, Object> detail_context = null;
	/**
	 * Style maps keyed by view tag (#, ratingDescriptionLabel, ratingControl and others) and
	 * applied in updateRatingView; when this map is empty the rating area is hidden.
	 */
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	/**
	 * Glyphs, font, count, spacing and size for the rating symbols; its container ids take
	 * precedence over the same keys in detail_context.
	 */
	LinkedTreeMap<String, Object> rating_control_build_params = null;
	/**
	 * Navigation instance ids opened when the rating symbols or the review box are tapped; each is
	 * an empty string when not configured.
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";

	/**
	 * Pager for the embedded video gallery; its adapter is created on the first build and only
	 * notified of changes on later builds.
	 */
	private HackyViewPager mPager;

	/**
	 * Root view of the map fragment; hidden while the map is configured and shown again at the end
	 * of onMapReady.
	 */
	View mapView = null;
	private Marker mMarker;

	private TextView tvAddressText;

	/**
	 * Reads the intent values, picks the staff id, seeds detailMap and, when an id exists, starts
	 * the load with the scroll view hidden; this method does not call onCreateContentView itself,
	 * the task does once data arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        HashMap<String, Object> values = new HashMap<String, Object>();
        HashMap<String, Object> context_args = new HashMap<String, Object>();
        // values ends up holding every bundle extra; context_args is a JSON string among them, and
        // when it is missing the toString call throws into the catch, leaving context_args as the
        // empty map created above.
        try {
            values = Utils.getBundleValues(getIntent());
            String context_args_string = values.get("context_args").toString();
            context_args = (HashMap<String, Object>)JSONParser.getInstance().parse(context_args_string, HashMap.class);
            HashMapUtils.printObjectMap(context_args);
        } catch (Exception ex) { ex.printStackTrace(); }

		// Inflates the staff layout into the scroll container; detailView is the root that
		// onCreateContentView later searches.
		detailView=setContentView(R.layout.staff_details_view_layout2, R.id.staff_main_scroll_container);
		setScrollView();

		try {
			// The order matters: a bundle value wins over the raw string extra, which wins over
			// context_args.
			if(values.containsKey("uniqueid")) {
				staff_uniqueid = values.get("uniqueid").toString();
			} else if(getIntent().hasExtra("uniqueid")) {
				staff_uniqueid = getIntent().getStringExtra("uniqueid");
			} else if (context_args!=null && context_args.containsKey("uniqueid")) {
                staff_uniqueid = context_args.get("uniqueid").toString();
			} else {
				staff_uniqueid = null;
			}
		} catch (Exception ex) {
			// Any failure here, for example a null value reaching toString, means no id and so no
			// load.
			staff_uniqueid = null;
		}
		
		// Reset before merging, so detailMap holds only this intent's data; intent values go in
		// first and context_args second, so on a duplicate key the context_args value wins.
		detailMap = null;
		updateDetailMap(values);
        updateDetailMap(context_args);

		// Only a non-empty id starts the load and hides the scroll view until the task finishes.
		if(Utils.isNotEmpty(staff_uniqueid)) {
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			mStaffDetailTask = new StaffDetailRestAsyncTask(staff_uniqueid, true);
			// setupRequest is called once, and the same string is logged, stored and passed to
			// run.
			final String url = mStaffDetailTask.setupRequest();
			// The regex masks the token value in the debug log, e.g. token=abc&x=1 becomes
			// token=***&x=1.
			Logger.onChannel(Channel.DEBUG, "# STAFF DETAIL URL : " + url.replaceAll("token=[^&]*", "token=***"));
			mAppPreference.putString("detail_view_url", url);
			mStaffDetailTask.run(url);
		}

		if( findViewById(R.id.staff_main_scroll_container)!=null ) {
			findViewById(R.id.staff_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}



	}

	/**
	 * Builds the whole screen from detailMap on the UI thread; it is posted by
	 * StaffDetailRestAsyncTask after detailMap is filled and relies on detailMap being non-null.
	 */
	@Override
	public void onCreateContentView() {
		super.onCreateContentView();
		// Side margin of the detail box in pixels; full-width boxes set it to 0.
		int margin=10;
		

		// Keys missing from detailMap come back null; link, url and website values pass through
		// Utils.urlBuilder before use.
		final String address 		= detailMap.get("address");
		String alias 				= detailMap.get("alias");
		String category 			= detailMap.get("category");
		String category_id 			= detailMap.get("category_id");
		String category_info 		= detailMap.get("category_info");
		final String city 				= detailMap.get("city");
		String color 				= detailMap.get("color");
		String cover_gallery 		= detailMap.get("cover_gallery");
		String default_location 	= detailMap.get("default_location");
		String gallerypreview 		= detailMap.get("gallerypreview");
		String icon 				= detailMap.get("icon");
		String email 				= detailMap.get("email");
		String email1 				= detailMap.get("email1");
		String email2 				= detailMap.get("email2");
		final String image 				= detailMap.get("image");
		String image_height 		= detailMap.get("image_height");
		String image_width 			= detailMap.get("image_width");
		String last_update 			= detailMap.get("last_update");
		String lat 					= detailMap.get("lat");
		String lng 					= detailMap.get("lng");
		String name 				= detailMap.get("name");
		String title 				= detailMap.get("title");
		String phone 				= detailMap.get("phone");
		String phone1 				= detailMap.get("phone1");
		String phone2 				= detailMap.get("phone2");
		String phone3 				= detailMap.get("phone3");
		rating = detailMap.get("rating");
		String social_feed 			= detailMap.get("social_feed");
		String suggestions 			= detailMap.get("suggestions");
		String text 				= detailMap.get("text");
		String uniqueid 			= detailMap.get("uniqueid");
		String zip 					= detailMap.get("zip");
		String link_name_1			= detailMap.get("link_name_1");
		String link_name_2			= detailMap.get("link_name_2");
		String link_url_1 			= Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 			= Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android 	= detailMap.get("app_link_android");
		String url 					= Utils.urlBuilder(detailMap.get("url"));
		String website 				= Utils.urlBuilder(detailMap.get("website"));

		// Copies values back into the intent; the favorites button later serialises the intent's
		// bundle values, so these copies are what a saved favorite carries.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());
		

		// Every detailMap entry is also copied into the intent, so the intent mirrors the loaded
		// record.
		for (Map.Entry<String, String> entry : detailMap.entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
		}
		
		// Debug dump only; it changes no state.
		for(Map.Entry<String, Object> entry : Utils.getBundleValues(this).entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue());
		}


        try {
            // First source is the legacy_args extra; a parse failure sets an empty map, so the
            // next block, which needs legacy_args to be null, is skipped.
            if (legacy_args==null) {
                legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
            }
        } catch (Exception ex) { ex.printStackTrace(); legacy_args = new LinkedTreeMap<String, Object>(); }

        try {
            // Reached only when the first parse returned null without throwing; legacy_args is
            // then taken from inside controller_args.
            if (legacy_args==null) {
                controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                legacy_args = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
            }
        } catch (Exception ex) { ex.printStackTrace(); controller_args = new LinkedTreeMap<String, Object>(); legacy_args = new LinkedTreeMap<String, Object>(); }

        try {
            // A missing detail_context throws on the next line and resets both maps to empty.
            detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
            rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
        } catch (Exception ex) { ex.printStackTrace(); detail_context = new LinkedTreeMap<String, Object>(); rating_widget_styles = new LinkedTreeMap<String, Object>(); }

        try {
            // The build params win over detail_context for both ids; a non-string value fails the
            // cast and resets the ids and the build params to empty.
            if(detail_context.containsKey("rating_control_build_params")) {
                rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
            }

            if (rating_control_build_params!=null && rating_control_build_params.containsKey("rating_container_id")) {
                rating_container_id = (String) rating_control_build_params.get("rating_container_id");
            } else if (detail_context.containsKey("rating_container_id")) {
                rating_container_id = (String) detail_context.get("rating_container_id");
            }

            if (rating_control_build_params!=null && rating_control_build_params.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
            } else if (detail_context.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            rating_container_id = "";
            rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }

		// Guarantees every map and id is non-null for updateRatingView and its click handlers,
		// whichever parsing path ran.
		if(controller_args==null) {
			controller_args = new LinkedTreeMap<String, Object>();
		}
		if(legacy_args==null) {
			legacy_args = new LinkedTreeMap<String, Object>();
		}
		if(detail_context==null) {
			detail_context = new LinkedTreeMap<String, Object>();
		}
		if(rating_widget_styles==null) {
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}
		if(rating_container_id==null) {
			rating_container_id="";
		}
		if(rating_listings_container_id==null) {
			rating_listings_container_id="";
		}
		if(rating_control_build_params==null) {
			rating_control_build_params = new LinkedTreeMap<String, Object>();
		}

		// Persists the rating settings so that they outlive this intent.
		ObjectStore objectStore = new ObjectStore(this);

		// A non-empty style map from the intent replaces the stored copy; an empty one falls back
		// to the last stored copy, so a screen opened without these args keeps the earlier
		// styling.
		if(rating_widget_styles!=null && rating_widget_styles.size()>0) {
			objectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
		} else if((Map<String, Object>)objectStore.getMap("rating_widget_styles", String.class, Object.class)!=null) {
			rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>)objectStore.getMap("rating_widget_styles", String.class, Object.class));
		}

		// Same store-or-restore rule, applied to the build params.
		if(rating_control_build_params!=null && rating_control_build_params.size()>0) {
			objectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
		} else if((Map<String, Object>)objectStore.getMap("rating_control_build_params", String.class, Object.class)!=null) {
			rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>)objectStore.getMap("rating_control_build_params", String.class, Object.class));
		}



		// The name is shown as navbar text when app_navbar_uses_logo is absent or equals NO in any
		// case; otherwise the navbar keeps its logo.
		String navTitle 								= detailMap.get("name");
        int navTitleColor 				            	= ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        
        if( IPConstants.app_settings.containsKey("app_navbar_uses_logo") == false ||
        		IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0 ) {
        	ableNavText(navTitle, navTitleColor);
        }
        
        //Layout
        scrollViewBottomPadResId = R.id.buy_now_view_pad;

		
		
		//setup background
		if(IPConstants.app_settings.containsKey("app_custom_staff_bg")) {
			// The optional staff background image is loaded only when its setting exists.
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);
		}
		
		
        int borderWidth = 2;
        // The radius setting must parse as an integer; with full-width boxes the radius, border
        // width and margin all become 0.
        int borderRadiusI = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

		if(IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
			margin=0;
			borderRadiusI=0;
			borderWidth=0;
		}

		//Title Color
		int titleColor = 0;
		// Each colour setting accepts the word clear for a transparent colour; any other value
		// goes through ColorParser.
		if(IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear"))
			titleColor = Color.TRANSPARENT;
		else
			titleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
		
        int subTitleColor = 0;
        if(IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear"))
        	subTitleColor = Color.TRANSPARENT;
        else
        	subTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));

        int textColor = 0;
        if(IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear"))
        	textColor = Color.TRANSPARENT;
        else
        	textColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
        
		//Box border color
		int boxBorderColor = 0;
		if(IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
			boxBorderColor = Color.TRANSPARENT;
		else
			boxBorderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));

		// Border alpha follows the same setting: 0 for a clear border, otherwise fully opaque at
		// 255.
		int borderAlpha = 0;
		if(IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
			borderAlpha = 0;
		else
			borderAlpha = 255;

		int boxBgColor = 0;
		if(IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear"))
			boxBgColor = Color.TRANSPARENT;
		else
			boxBgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));

		// The setting is a 0 to 1 fraction scaled to 0 to 255, e.g. 0.8 gives Math.round(204.0) =
		// 204.
		int alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

		// Offline mode shows the sync bar; an empty insertdate shows the uncompleted message and a
		// warning icon instead of a date.
		if(haveNet==false) {
			LinearLayout syncLayout 	= (LinearLayout) detailView.findViewById(R.id.sync);
			syncLayout.setVisibility(View.VISIBLE);
			syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());

			TextView tvSync 		= (TextView) syncLayout.findViewById(R.id.tvSync);
			TextView tvSyncDate		= (TextView) syncLayout.findViewById(R.id.tvSyncTime);
			tvSync					= CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
			tvSyncDate 				= CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());

			String mInsertDate		= detailMap.get("insertdate");
			if(Utils.isEmpty(mInsertDate)) {
				tvSync.setText(getString(R.string.last_synced_uncompleted));
				tvSyncDate.setVisibility (View.GONE);
				AwesomeTextView tvIcon 	= (AwesomeTextView) syncLayout.findViewById(R.id.tvAlertIcon);
				tvIcon.setVisibility(View.VISIBLE);
    			tvIcon.setIconByKey("icon_warning_sign");
			} else {
        		tvSync.setText(getString(R.string.last_synced_completed));
        		tvSyncDate.setText(mInsertDate);
        	}

		}

		LinearLayout detailContainer = (LinearLayout)detailView.findViewById(R.id.detail_container);
		LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The box keeps the chosen side margin and a 5 pixel bottom margin.
        detailViewLayout.setMargins(margin, 0, margin, 5);
		
		
        MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
	        
	    // A missing text becomes an empty string, so the HTML below never contains the word null.
	    String html=(detailMap.get("text")==null)?"":detailMap.get("text");
		String htmlFont = "";

		if(IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
			// With a custom text font configured, a CSS font-face pointing at the .ttf file in the
			// app fonts directory and a body font size in px are prepended.
			htmlFont = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:"+Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size"))+"px;}</style>";
		}

		// FontAwesome is declared in every case, so icon glyphs in the HTML can render from the
		// bundled asset.
		htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

		// The web view still loads the style block when the text is empty, but it is then hidden.
		mText.loadDataWithBaseURL(null, htmlFont + html, "text/html", "UTF-8", null);
		if(Utils.isEmpty(html))
			mText.setVisibility(View.GONE);


		// The box background is built from the radius, colours, alphas and border width computed
		// above.
		GradientDrawable lvBg=CustomGradientDrawable.getShapedDrawable(
				 borderRadiusI, 
				 boxBgColor, 
				 boxBorderColor, 
				 alpha, 
				 borderAlpha, 
				 borderWidth, 
				 null);
		detailContainer.setBackgroundDrawable(lvBg);
		
		GradientDrawable shapedBottomBar = CustomGradientDrawable.getShapedDrawable(
				 borderRadiusI, 
				 boxBgColor, 
				 boxBorderColor, 
				 alpha, 
				 borderAlpha, 
				 borderWidth, 
				 null);
		
		TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
		tvTitle.setTextColor(titleColor);
		
		TextView tvSubTitle = (TextView) detailView.findViewById(R.id.subtitle);
		tvSubTitle.setTextColor(subTitleColor);
		
		tvTitle.setText(detailMap.get("name"));
		// The subtitle is the role with first letters capitalised.
		tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("role")));

		// Uppercasing applies to the title only, taken again from the raw name.
		if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
				IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
			tvTitle.setText(detailMap.get("name").toUpperCase());
		}

		if(IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
			final Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
			tvTitle.setTypeface(tvTitleTypeface);
		}

		if(IPConstants.app_settings.containsKey("app_std_title_box_size")) {
			tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")).floatValue());
		}

		if(IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
			final Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android"));
			tvSubTitle.setTypeface(tvSubtitleTypeface);
		}

		if(IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
			tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")).floatValue());
		}

		// Hides the loading bar and loads the main image gallery; any failure is only logged and
		// the build carries on.
		try{
			LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
			pLayout.setVisibility(View.GONE);

			loadImageGallery(this,image,"");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//load photogallery
		try {
			MIAPhotoGallery userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
			// The photo gallery shows only when the photo array is non-empty.
			if (photo != null && photo.length != 0) {
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery.loadPhotos(this, photo, true);
			} else {
				userPhotoGallery.setVisibility(View.GONE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}


		//map
		hideProgressDialog();
		// The content becomes visible from here, while the map may still be loading.
		mScrollView.setVisibility(View.VISIBLE);
		LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
		
		boolean latLngEmpty = true;
		// A missing coordinate hides the map, and so does a pair where both are "0", both "0.0" or
		// both "0.00"; a mixed pair such as lat "0" with lng "0.0" passes every test and keeps the
		// map.
		if( (!Utils.isEmpty(lat)) && (!Utils.isEmpty(lng)) ) {
			if( (!lat.equals("0") || !lng.equals("0")) && (!lat.equals("0.00") || !lng.equals("0.00")) && (!lat.equals("0.0") || !lng.equals("0.0")) )
				latLngEmpty = false;
			else
				latLngEmpty = true;
		} else
			latLngEmpty = true;	
		
		if(latLngEmpty) {
			mapContainer.setVisibility(View.GONE);
		} else {
			try {
				// The map fragment's view goes to the location scroll container, when that
				// container exists, through setMapView.
				SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
				mapView = fm.getView();
				if( findViewById(R.id.location_main_scroll_container)!=null ) {
					((MapScroller)findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
	        	}
		        // Check whether Google Play Services are available.
		        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

		        // Without Play Services the map view is hidden and the library's error dialog is
		        // shown with request code 10.
		        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available

		        	try {
		        		if(mapView!=null)
		        			mapView.setVisibility(View.GONE);
		        		int requestCode = 10;
		        		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(),
		                    requestCode);
		        		dialog.show();
		        	} catch (Exception ex) { ex.printStackTrace(); }

		        } else {
					try {
						// Map setup runs later in onMapReady; the surrounding catch covers only
						// the getMapAsync call itself.
						fm.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap gm) {
								// The map is stored in the shared googleMap field before it is
								// configured.
								googleMap = gm;

								//map success
								if (mapView != null && googleMap != null) {

									// A transparent image over the map takes the tap and passes
									// the entry coordinates to onMapClicked.
									ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);

									transparentImageView.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											onMapClicked(lat, lng);
										}
									});


									adjustBanner(mainScrolId);
									mapView.setVisibility(View.GONE);
									googleMap.getUiSettings().setZoomControlsEnabled(false);
									
									LatLng latlng = null;
									String[] coordinates=new String[]{lat,lng};
									
									// These are the strings already checked as non-empty and
									// non-zero; parsing throws if they are not numeric.
									double latD = Double.parseDouble(coordinates[0]);
									double lngD = Double.parseDouble(coordinates[1]);
									latlng = new LatLng(latD,lngD);
									
									googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
									// The pin drawable is scaled to 75 percent, turned into a
									// bitmap and tinted with the primary colour before it becomes
									// the marker icon.
									BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
									Bitmap pinBitmap = BitmapUtils.bitmapDrawableToBitmap(bitmapDrawable);
									Bitmap coloredPinBitmap = BitmapUtils.colorBitmap(pinBitmap, getResources().getColor(R.color.zentetix_color_primary));
										
                                    googleMap.addMarker(new MarkerOptions()
                                            .position(latlng)
                                            .icon(BitmapDescriptorFactory.fromBitmap(coloredPinBitmap)));
                                    // A light grey circle of radius 25, which the maps API
                                    // measures in metres, surrounds the pin; the camera then zooms
                                    // to level 15.
                                    CircleOptions circleOptions = new CircleOptions().center(latlng).radius(25);
                                    googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));

                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f));

                                    // Returning null from getInfoWindow keeps the default window
                                    // frame, which getInfoContents fills with the address and city
                                    // view.
                                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                        @Override
                                        public View getInfoWindow(Marker marker) {
                                            return null;
                                        }

                                        @Override
                                        public View getInfoContents(Marker marker) {
                                            return (View) inflateMarkerView(address, city, null, marker)[0];
                                        }
                                    });
                                    // Tapping the info window opens a maps directions URL to the
                                    // entry; the device position from getGPS is added as the start
                                    // only when it is known and is not a zero pair.
                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            boolean myPositionEmpty = true;
                                            try {
                                                double[] coordinates = getGPS();
                                                String latitude = String.valueOf(coordinates[0]);
                                                String longitude = String.valueOf(coordinates[1]);

                                                if ((Utils.isEmpty(latitude) || Utils.isEmpty(longitude)) || (latitude.equals("0") && longitude.equals("0")) || (latitude.equals("0.00") && longitude.equals("0.00")) || (latitude.equals("0.0") && longitude.equals("0.0")))
                                                    myPositionEmpty = true;
                                                else
                                                    myPositionEmpty = false;

                                                // Example: an entry at 45.1,9.2 with the device at
                                                // 45.0,9.1 gives daddr=45.1,9.2&saddr=45.0,9.1.
                                                String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;

                                                if (!myPositionEmpty)
                                                    url += "&saddr=" + latitude + "," + longitude;

                                                Intent inte = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                                                Utils.copyBundleValue("isChild", true, inte);
                                                startActivity(inte);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                    });

                                    // Shown again only after the marker, circle and listeners are
                                    // in place.
                                    mapView.setVisibility(View.VISIBLE);
								}
							}
						});
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
		        }
			} catch (Exception ex) { ex.printStackTrace(); }
		}



        // The share button replaces any earlier children of its container, so a rebuild does not
        // stack buttons.
        try {
            LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
            shareContainer.setVisibility(View.VISIBLE);
            shareBtn = new ClickableLayout(this.getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String urlToShare;
                    // URL preference is url, then link_url_1, link_url_2, website and finally
                    // app_link_android.
                    if (url != null) {
                        urlToShare = url;
                    } else {
                        if (link_url_1 != null) {
                            urlToShare = link_url_1;
                        } else if (link_url_2 != null) {
                            urlToShare = link_url_2;
                        } else if (website != null) {
                            urlToShare = website;
                        } else {
                            urlToShare = app_link_android;
                        }
                    }

                    String shareTitle;
                    // Title preference is name, then title, link_name_1 and link_name_2.
                    if (name != null) {
                        shareTitle = name;
                    } else if (title != null) {
                        shareTitle = title;
                    } else if (link_name_1 != null) {
                        shareTitle = link_name_1;
                    } else {
                        shareTitle = link_name_2;
                    }

                    // Only non-null values enter the share contents; sectionId and contentId are
                    // set in every case, and contentId may hold null.
                    HashMap<String, Object> contents = new HashMap<String, Object>();
                    if (uniqueid != null) contents.put("Id", uniqueid);
                    if (urlToShare != null) contents.put("Url", urlToShare);
                    if (shareTitle != null) contents.put("Title", shareTitle);
                    if (address != null) contents.put("Description", address);
                    if (image != null) contents.put("Image", image);
                    if (adMap != null) contents.put("adMap", adMap);
                    contents.put("sectionId", "staff");
                    contents.put("contentId", uniqueid);

                    // A new SharePanel is created on every tap.
                    sharePanel = new SharePanel(StaffDetailActivity.this);
                    sharePanel.updateContents(contents);
                    sharePanel.open();
                }
            });
            shareContainer.removeAllViews();
            shareContainer.addView(shareBtn);
        } catch (Exception ex) { ex.printStackTrace(); }

        LinearLayout contactsContainer = (LinearLayout) detailView.findViewById(R.id.contacts_button);
        if (contactsContainer!=null) {
            contactsContainer.setVisibility(View.VISIBLE);
        }

        // Phone, email and website buttons are added in that order, each only when its value is
        // non-empty.
        if (!Utils.isEmpty(phone)) {
            phoneBtn = new ClickableLayout(this.getActivity(), "call");
            phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone);

            phoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.callPhone(StaffDetailActivity.this, phone);
                }
            });
            contactsContainer.addView(phoneBtn);
        }

        if (!Utils.isEmpty(email)) {
            emailBtn = new ClickableLayout(this.getActivity(), "email");
            emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));

            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The mailto URI opens a mail app with the address filled in; failures are
                        // only logged.
                        Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                        startActivity(emailIntent1);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            });
            contactsContainer.addView(emailBtn);
        }

        if (!Utils.isEmpty(url)) {
            webBtn = new ClickableLayout(this.getActivity(), "web");
            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), getString(R.string.std_link_website));

            webBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The website opens in the in-app web view controller, looked up by name
                        // through the Controller factory, with the url passed as an extra.
                        Intent inte = new Intent(StaffDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, inte);
                        Utils.copyBundleValue("url", url, inte);
                        startActivity(inte);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            });
            contactsContainer.addView(webBtn);
        }


        try {


			// The video gallery shows only when mVideoGallerys has entries; the first build
			// creates the adapter and later builds just notify it.
			if(mVideoGallerys!=null) {
				if (mVideoGallerys.size()>0) {
					if(findViewById(R.id.bottom_video_gallery_container)!=null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
					}
					if(findViewById(R.id.pic)!=null) {
						findViewById(R.id.pic).setVisibility(View.VISIBLE);
					}
					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					if(mPager!=null && mPager.getAdapter()==null) {
						EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(mAdapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}
				} else {
					if(findViewById(R.id.bottom_video_gallery_container)!=null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
					}
				}
			} else {
				if(findViewById(R.id.bottom_video_gallery_container)!=null) {
					findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}
			}

		} catch (Exception ex) { ex.printStackTrace(); }
        
        // Draws the rating widget from the rating value read from detailMap earlier in this
        // method.
        updateRatingView();
        hideProgressDialog();

        // Comments are bound to this entry's uniqueid under section staff; init runs after all
        // setters.
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueid);
        comments_view.setSection_id("staff");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        // Both the view and a single comment open the full thread, titled with detailMap's title
        // value read at tap time.
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "staff");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueid);

                inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, inte);
                startActivity(inte);
            }
        });

        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "staff");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueid);

                inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, inte);
                startActivity(inte);
            }
        });

        // In the offline load path getComments fills this list from the record's comments JSON
        // before the build is posted.
        comments_view.setComments(comments);


        //FAVORITES
        try {
            // Cleared first, so a rebuilt screen does not show two buttons.
            LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);
            addToFavoritesContainer.removeAllViews();

            // The add button appears only when the entry is not yet a staff favorite and the
            // intent has no from_favorite bundle value; otherwise the container is hidden.
            if (mDatabaseHelper.isFavoriteExist(uniqueid, "staff") == false && Utils.hasBundleValue(getIntent(), "from_favorite") == false) {
                if (getIntent().hasExtra("from_favorite")) {
                    if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes"))
                        addToFavoritesContainer.setVisibility(View.GONE);
                } else {
                    addFavouriteBtn = new ClickableLayout(this.getActivity(), "favorites");
                    addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);

                    addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The favorite record is the intent's bundle values as JSON,
                                // including the detailMap copies made at the start of this method;
                                // a false result means it already existed.
                                if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "staff"))
                                    addedToFavToast();
                                else
                                    existedInFavToast();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    addToFavoritesContainer.addView(addFavouriteBtn);
                    addToFavoritesContainer.setVisibility(View.VISIBLE);
                }
            } else {
                addToFavoritesContainer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The address line is the uppercased address, a comma and the uppercased city, e.g. Main
        // St and Rome give MAIN ST, ROME; either part alone appears without the comma.
        TextView tvAddressText = (TextView)findViewById(R.id.address);
        tvAddressText.setTextColor(titleColor);
        String injectText = "";
        if (address!=null && Utils.isNotEmpty(address)) {
            injectText+=address.toUpperCase();
        }
        if (city!=null && Utils.isNotEmpty(city)) {
            if (injectText.length()>0) {
                injectText+=", ";
            }
            injectText+=city.toUpperCase();
        }
        tvAddressText.setText(injectText);

		// Uses the same size setting as the HTML body text.
		if(IPConstants.app_settings.containsKey("app_std_text_box_size")) {
			tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")).floatValue());
		}



	}
	
	/**
	 * Cancels the load task, and the image task when set, before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if (mStaffDetailTask!=null) {
			mStaffDetailTask.cancel(true);
		}
		
		if(downloadImageTask!=null)
        	downloadImageTask.cancel(true);

		super.onDestroy();
	}
	/**
	 * Ends the analytics session begun in onStart.
	 */
	@Override 
	protected void onStop() { 
		FlurryAgent.onEndSession(this); 
		super.onStop(); 
	} 
	
	/**
	 * Registers the analytics session each time the screen becomes visible.
	 */
	@Override
	protected void onStart() { 
	     super.onStart(); 
	     Utils.registerFlurryAgent(this);
	} 
	
	/**
	 * Merges a map into detailMap as strings, creating detailMap and productMap when they are
	 * null; a repeated key replaces the earlier value, and null or empty input adds nothing.
	 */
	private void updateDetailMap(HashMap<String, Object> from) {
		if(detailMap==null)
			detailMap = new ConcurrentHashMap<String, String>();
		if(productMap==null)
			productMap = new ConcurrentHashMap<String, String>();

		if(from!=null && from.size() > 0) {


			for(Map.Entry<String, Object> entry : from.entrySet()) {
				if (detailMap.containsKey(entry.getKey())) {
					detailMap.remove(entry.getKey());
				}

				// ConcurrentHashMap rejects null values, so null is stored as an empty string; an
				// Integer 5 becomes "5".
				String value = entry.getValue()!=null?entry.getValue().toString():"";
				detailMap.put(entry.getKey(), value);

				Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + entry.getKey() + ", " + entry.getValue() + "}");
			}
		}


	}
	
	/**
	 * Parses the rating JSON and rebuilds the rating and review boxes. It runs from
	 * onCreateContentView and again from RatingTask. The widget is shown only when the rating map,
	 * its container and the style map are all present and non-empty; otherwise the container is
	 * hidden.
	 */
	private void updateRatingView() {



        Logger.onChannel(Channel.DEBUG, "# rating : " + rating);

        LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);

        Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);


        LinearLayout ratingCommentsView = (LinearLayout)findViewById(R.id.rating_comments_view);

        if(rating_map!=null && rating_map.size() > 0 && ratingCommentsView!=null && rating_widget_styles!=null && rating_widget_styles.size() > 0) {

            // Both boxes are emptied, so a second call does not duplicate the label, symbols or
            // review texts.
            LinearLayout ratingView = (LinearLayout) ratingCommentsView.findViewById(R.id.rating_view);
            if(ratingView!=null) {
                ratingView.removeAllViews();
            }
            LinearLayout commentsView = (LinearLayout) ratingCommentsView.findViewById(R.id.comments_view);
            if(commentsView!=null) {
                commentsView.removeAllViews();
            }

            //create rating-description-label
            final TextView ratingDescriptionLabel = new TextView(this);
            LinearLayout.LayoutParams ratingDescriptionLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingDescriptionLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabelParams);
            ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ratingDescriptionLabel.setSingleLine(true);
            ratingDescriptionLabel.setMaxLines(1);
            // Tags match the style keys applied further down.
            ratingDescriptionLabel.setTag("ratingDescriptionLabel");

            int ratingCount = 0;
            double ratingAverage = 0;

            // DecimalFormat uses the default locale's separator, so 4.0 prints as 4,0 in comma
            // locales and is trimmed to 4 below, while dot locales keep 4.0.
            DecimalFormat df = new DecimalFormat("0.0");

            if (rating_map.containsKey("count") && rating_map.get("count")!=null) {
                // Counts may arrive as floats such as 12.0, so they are parsed as float and
                // truncated to 12.
                ratingCount = (int)Float.parseFloat(rating_map.get("count").toString());
            }
            if (rating_map.containsKey("average") && rating_map.get("average")!=null) {
                ratingAverage = Double.parseDouble(rating_map.get("average").toString());
            }

            String averageString = ""+df.format(ratingAverage);
            if (averageString.endsWith(",0")) {
                averageString = averageString.replace(",0", "");
            }

            // Example: an average of 4.5 with 12 ratings gives the rating string, a space, then
            // 4.5/12.
            String ratingText = getResources().getString(R.string.rating)+" "+averageString+"/"+ratingCount;
            ratingDescriptionLabel.setText(ratingText);



            //create rating-control
            Typeface ratingControlFont = null;
            String ratingSymbolFullGlyph = "";
            String ratingSymbolHalfGlyph = "";
            String ratingSymbolEmptyGlyph = "";
            // Defaults are five symbols of 20 by 20 dp with no spacing, empty glyphs and a null
            // typeface until the build params override them.
            int ratingSymbolsCount = 5;
            int ratingSymbolsSpacing = 0;
            float density = getResources().getDisplayMetrics().density;
            int ratingSymbolWidth = 20;
            int ratingSymbolHeight = 20;

            if (rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font")!=null) {
                ratingControlFont = FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph")!=null) {
                ratingSymbolFullGlyph = rating_control_build_params.get("rating_symbol_full_glyph").toString();
            }
            if (rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph")!=null) {
                ratingSymbolHalfGlyph = rating_control_build_params.get("rating_symbol_half_glyph").toString();
            }
            if (rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph")!=null) {
                ratingSymbolEmptyGlyph = rating_control_build_params.get("rating_symbol_empty_glyph").toString();
            }
            if (rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count")!=null) {
                ratingSymbolsCount = (int)Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing")!=null) {
                ratingSymbolsSpacing = (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width")!=null) {
                ratingSymbolWidth = (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height")!=null) {
                ratingSymbolHeight = (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString());
            }

            LinearLayout ratingControlContainer = new LinearLayout(this);
            LinearLayout.LayoutParams ratingControlContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingControlContainerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingControlContainer.setLayoutParams(ratingControlContainerParams);
            ratingControlContainer.setOrientation(LinearLayout.HORIZONTAL);
            ratingControlContainer.setTag("ratingControl");

            // Each symbol is a fixed-size TextView; dp values become pixels through the density,
            // e.g. 20 dp at density 2.0 is 40 px, and the spacing becomes a right margin.
            TextView[] ratingControl = new TextView[ratingSymbolsCount];
            for (int i=0; i<ratingSymbolsCount; i++) {
                ratingControl[i] = new TextView(this);
                LinearLayout.LayoutParams ratingControlParams = new LinearLayout.LayoutParams((int)(ratingSymbolWidth*density), (int)(ratingSymbolHeight*density));
                ratingControlParams.gravity = Gravity.CENTER;
                ratingControlParams.rightMargin = (int)(ratingSymbolsSpacing*density);
                ratingControl[i].setLayoutParams(ratingControlParams);
                ratingControl[i].setGravity(Gravity.CENTER);
                ratingControl[i].setSingleLine(true);
                ratingControl[i].setMaxLines(1);
                ratingControl[i].setTypeface(ratingControlFont);

                ratingControlContainer.addView(ratingControl[i]);
            }

            // A positive rating_message_view_on_top puts the label before the symbols; otherwise
            // the symbols come first.
            if (rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString())>0) {
                ratingView.addView(ratingDescriptionLabel);
                ratingView.addView(ratingControlContainer);
            } else {
                ratingView.addView(ratingControlContainer);
                ratingView.addView(ratingDescriptionLabel);
            }

            // Fill in full, half and empty glyphs from the average
            int fullStars = (int)(ratingAverage/1);
            // fullStars is the whole part of the average, and halfStars is 1 when the fraction is
            // at least 0.5. Example: 3.7 gives 3 full and (int)7.4 - 6 = 1 half, so with five
            // symbols positions 0 to 2 are full, 3 is half and 4 is empty; 3.4 gives (int)6.8 - 6
            // = 0 half.
            int halfStars = (int)(ratingAverage/0.5) - fullStars*2;
            for (int i=0; i<ratingSymbolsCount; i++) {
                if (i<fullStars) {
                    ratingControl[i].setText(ratingSymbolFullGlyph);
                } else if (i<fullStars+halfStars) {
                    ratingControl[i].setText(ratingSymbolHalfGlyph);
                } else {
                    ratingControl[i].setText(ratingSymbolEmptyGlyph);
                }
            }

            //apply widget styles
            if (rating_widget_styles.containsKey("#")) {
                MIAStyler.bindStyle(this, ratingCommentsView, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) rating_widget_styles.get("#"))));
            }
            if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {
                MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) rating_widget_styles.get("ratingDescriptionLabel"))));
            }
            if (rating_widget_styles.containsKey("ratingControl")) {
                LinkedTreeMap<String, Object> controlStyle = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
                for (int i=0; i<ratingSymbolsCount; i++) {
                    MIAStyler.bindStyle(this, ratingControl[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(controlStyle)));
                }
            }
            if (rating_widget_styles.containsKey("leaveRatingContainer")) {
                LinkedTreeMap<String, Object> containerStyle = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
                // leaveRatingContainer must hold background-color and border-radius; the review
                // box gets a flat rounded drawable in that colour and 4 dp padding.
                int backgroundColor = ColorParser.parseColor(containerStyle.get("background-color").toString());
                float borderRadius = Float.parseFloat(containerStyle.get("border-radius").toString());
                LayerDrawable buttonDrawable = Utils.getCustomDrawable(this, backgroundColor, backgroundColor, backgroundColor, 0f, borderRadius, 0f);
                commentsView.setBackgroundDrawable(buttonDrawable);
                commentsView.setPadding((int)(4*density), (int)(4*density), (int)(4*density), (int)(4*density));
            }

            //create reviews-count label
            final TextView reviewsCountLabel = new TextView(this);
            LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reviewsCountLabelParams.gravity = Gravity.CENTER;
            reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
            reviewsCountLabel.setGravity(Gravity.CENTER);
            reviewsCountLabel.setSingleLine(true);
            reviewsCountLabel.setMaxLines(1);
            reviewsCountLabel.setTag("reviewsCountLabel");
            // The count shown here is the same truncated ratingCount used in the label above.
            reviewsCountLabel.setText(ratingCount + " " + getResources().getString(R.string.rating_count));

            //create leave-your-own-rating-label
            final TextView leaveRatingCTALabel = new TextView(this);
            LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leaveRatingCTALabelParams.gravity = Gravity.CENTER;
            leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
            leaveRatingCTALabel.setGravity(Gravity.CENTER);
            leaveRatingCTALabel.setSingleLine(true);
            leaveRatingCTALabel.setMaxLines(1);
            leaveRatingCTALabel.setTag("leaveRatingCTALabel");
            leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

            commentsView.addView(reviewsCountLabel);
            commentsView.addView(leaveRatingCTALabel);

            if (rating_widget_styles.containsKey("reviewsCountLabel")) {
                MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) rating_widget_styles.get("reviewsCountLabel"))));
            }
            if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {
                MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) rating_widget_styles.get("leaveRatingCTALabel"))));
            }

            boolean userHasRated = false;
            // user_has_rated counts as true only when it parses to a number above 0.
            if (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated")!=null) {
                if (Float.parseFloat(rating_map.get("user_has_rated").toString())>0) {
                    userHasRated = true;
                }
            }



            // Copied to a final local so the listener captures the value as it was at build time.
            final boolean hasRated = userHasRated;
            ratingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
                    Logger.onChannel(Channel.DEBUG, "# user has rated ? " + hasRated);
                    try {
                        // A user who has already rated gets a notice dialog, a user with a
                        // non-empty session token goes to the rating form instance, and anyone
                        // else is sent to the login controller.
                        String token = SessionProvider.getSessionToken(StaffDetailActivity.this);
                        if(hasRated) {
                            AlertDialog.Builder deniedDialog = new AlertDialog.Builder(StaffDetailActivity.this);
                            deniedDialog.setTitle(StaffDetailActivity.this.getResources().getString(R.string.rating_already_left));
                            deniedDialog.setPositiveButton(StaffDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            deniedDialog.show();
                        } else {
                            if(token!=null && token.length()>0) {
                                // The form intent comes from the rating_container_id instance. Its
                                // URL carries user id, section, content id, session token,
                                // language code and the hide_review setting. A section or
                                // content_id missing from the rating map makes the URL build throw
                                // into the catch, which shows the error dialog.
                                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                                if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
                                    intent.putExtra("content_id", rating_map.get("content_id").toString());
                                }
                                if (rating_map.containsKey("section") && rating_map.get("section") != null) {
                                    intent.putExtra("section_id", rating_map.get("section").toString());
                                }
                                if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
                                    intent.putExtra("content_type", rating_map.get("content_type").toString());
                                }
                                intent.putExtra("isChild", true);
                                intent.putExtra("url", "https://ratings.example/html/ratings/form.php?userid=" + StaffDetailActivity.this.getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() + "&token=" + SessionProvider.getSessionToken(StaffDetailActivity.this.mContext) + "&ccode=" + LocaleUtils.getInstance().getLocale(StaffDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(StaffDetailActivity.this.getActivity(), intent);
                            } else {
                                Intent intent = new Intent(StaffDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                                intent.putExtra("isChild", true);
                                StaffDetailActivity.this.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder deniedDialog = new AlertDialog.Builder(StaffDetailActivity.this);
                        deniedDialog.setTitle(StaffDetailActivity.this.getResources().getString(R.string.std_error_title));
                        deniedDialog.setPositiveButton(StaffDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deniedDialog.show();
                    }
                }
            });

            // The review box opens the rating_listings_container_id instance with a list URL; its
            // extras use the keys section, contenttype and userid, not the names used by the form
            // intent.
            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
                    try {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
                        if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
                            intent.putExtra("content_id", rating_map.get("content_id").toString());
                        }
                        if (rating_map.containsKey("section") && rating_map.get("section") != null) {
                            intent.putExtra("section", rating_map.get("section").toString());
                        }
                        if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
                            intent.putExtra("contenttype", rating_map.get("content_type").toString());
                        }
                        intent.putExtra("userid", StaffDetailActivity.this.getResources().getString(R.string.user_id));
                        intent.putExtra("isChild", true);
                        intent.putExtra("url", "http://ratings.example/html/ratings/list.php?userid=" + StaffDetailActivity.this.getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&userid=" + StaffDetailActivity.this.getResources().getString(R.string.user_id) + "&contentid=" + rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(StaffDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(StaffDetailActivity.this.getActivity(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder deniedDialog = new AlertDialog.Builder(StaffDetailActivity.this);
                        deniedDialog.setTitle(StaffDetailActivity.this.getResources().getString(R.string.std_error_title));
                        deniedDialog.setPositiveButton(StaffDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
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
            if(ratingCommentsView!=null) {
                ratingCommentsView.setVisibility(View.GONE);
            }
        }


        // Entries opened with fromFavorites set to YES hide the rating area even after it has been
        // built.
        if(Utils.hasBundleValue(getIntent(), "fromFavorites") &&
                Utils.getBundleValue(getIntent(), "fromFavorites")!=null &&
                Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
            ratingCommentsView.setVisibility(View.GONE);
        }



    }


    /**
     * Every resume, the first included, starts a RatingTask, so the rating refreshes after the
     * user returns from the rating form.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RatingTask ratingTask = new RatingTask();
        ratingTask.execute();
    }


	/**
	 * Refreshes only the rating: it repeats the staff request off the UI thread, then passes the
	 * first record's rating to updateRatingView on the UI thread.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

        private MultiProductObject data;

		@Override
		protected Void doInBackground(Void... params) {

            data = null;

            // No request is made without a connection, or without a load task, which is the case
            // when onCreate found no id.
            if(haveNetConnection() && mStaffDetailTask!=null) {
                String url = mStaffDetailTask.setupRequest();
                // An empty string from query is passed to the parser unchanged.
                data = parseJSONWithMultiProducts(query(url));
            }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(data!=null) {
				try {
					// Only the first record is read; an empty list throws and is only logged,
					// which leaves the old rating on screen.
					ConcurrentHashMap<String, String> dataMap = data.getDataArray().get(0);
					rating = dataMap.get("rating");
					updateRatingView();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Plain GET that returns the body as UTF-8 text, or an empty string on any failure; only
		 * the 5000 ms connection timeout is set, and reads use the client default.
		 */
		private String query(String url) {

			String result = "";

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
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
						} catch (Exception ex) {

						}

					}


				}
			} catch (Exception ex) {

			}

			return result;
		}
	}
	

	/**
	 * Loads the staff record, online from the URL built by setupRequest and offline from the local
	 * staff table by id; in both cases the first record becomes detailMap and onCreateContentView
	 * is posted to the UI thread.
	 */
	private class StaffDetailRestAsyncTask extends AsyncTask {


        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}

        /**
         * The id is kept for setupRequest and for the offline lookup.
         */
        StaffDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
            super(StaffDetailActivity.this.getActivity(), false);
            staffId = uniqueID;
        }

		@Override
		protected Void doInBackground(String... urls) {
			try {

				// haveNet picks the source; new maps replace detailMap and productMap, so values
				// merged from the intent in onCreate are dropped.
				if(StaffDetailActivity.this.haveNet) {
                    MultiProductObject staffData = parseJSONWithMultiProducts(queryRESTurl(StaffDetailActivity.this.getActivity(), urls[0], StaffDetailActivity.this.offlineBody, StaffDetailActivity.this.loadingDialog));
                    detailMap=new ConcurrentHashMap<String, String>();
                    productMap=new ConcurrentHashMap<String, String>();

                    if(staffData!=null && staffData.getDataArray().size()>0) {

                        try {
                            // Only the first data and product entries are used; a missing products
                            // entry throws after detailMap is filled, is logged, and the build
                            // still goes on.
                            detailMap.putAll(staffData.getDataArray().get(0));
                            productMap.putAll(staffData.getProductsArray().get(0));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // The build is posted to the UI thread before the record is written to the
                        // database for offline use, so the two can run at the same time.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });

                        // store the data for offline mode
                        mDatabaseHelper.createOrUpdate(staffData.getDataArray(), mGalleryImages, "app_staff", "YES");
					}
					
				}else {
					Cursor c = null;
					// The offline lookup needs a non-blank id; the cursor's first row is converted
					// and its comments JSON parsed before the build is posted.
					if(staffId!=null && staffId.trim().length()!=0) {
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_STAFF, staffId);
						if (c.getCount()>0) {
							c.moveToFirst();
				            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> staffData = converter(c);
				            
							
							detailMap=new ConcurrentHashMap<String, String>();
							productMap=new ConcurrentHashMap<String, String>();
				
							if(staffData!=null && staffData.size()>0) {
								detailMap=staffData.get(0);
								
								String comments_json = detailMap.get("comments");
                                getComments(comments_json);
								
					            runOnUiThread(new Runnable() {
		                 		   @Override
		                 		   public void run() {
		                 			  onCreateContentView();
		                 		   }
		                 		});
							}
							
						}
					}
					
					// Called whether or not a row was found; c is still null when the id was
					// blank.
					Utils.manageCursor(c);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            hideProgressDialog();
            mScrollView.setVisibility(View.VISIBLE);
        }
	    
	    @Override
	    public String setupRequest() {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(getBaseUrl("getstaff"))
					.append("&uniqid=")
					.append(staffId)
					.append("&currency=")
					.append(StaffDetailActivity.this.getDefCurrency())
                .append("&app_version=2")
			.append( SessionProvider.getSessionToken(StaffDetailActivity.this.mContext)!=null && SessionProvider.getSessionToken(StaffDetailActivity.this.mContext).length()>0 ? "&token="+SessionProvider.getSessionToken(StaffDetailActivity.this.mContext) : "");
	    	return sb.toString();
	    }
	    
	    /**
	     * The initialiser runs before the constructor body, so the id stored by the constructor is
	     * kept.
	     */
	    private String staffId = "";
	}

}

/*
 * Shows the full detail screen for one service record and lets the user share it, save it as a
 * favourite, open its forms, links, route and comments, or upload a photo to it. onCreate works
 * out the service id from the intent, then starts ServiceDetailAsyncTask, which loads the record
 * from the server when online or from the local database when offline. The task fills detailMap
 * and then calls onCreateContentView on the UI thread, which builds every section from detailMap
 * and the IPConstants app settings. The fields fullAddress, locationName and service_uniqueid are
 * set during loading or rendering and read later by click handlers, the map info window and the
 * form and login launchers.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class provides functionality to show complete Service information of
 * the specified service. Also facilitates to share and mark the Service as Favourite
 */
public class ServiceDetailActivity extends PayPalPaymentActivity {

	/**
	 * Comment strip for this service; it is given the service id and the "services" section on
	 * each render.
	 */
	private UserCommentsView comments_view;
	private DownloadImagesTask downloadImageTask;
	/**
	 * Id of the service on screen. onCreate resolves it from several intent sources, and the
	 * detail request, comments, favourites check, photo upload and form launch all read it.
	 */
	private String service_uniqueid = "";
	private Marker mMarker;
	/**
	 * Address text shown under the map and in the marker info window. onCreateContentView rebuilds
	 * it on each render, and inflateMarkerView reads it.
	 */
	private String fullAddress;
	/**
	 * Starts as the app's default URL; onCreateContentView replaces it from the two link URLs when
	 * they are set.
	 */
	private String mUrl;
	/**
	 * True only when the detail context's controller args carry a "form-requires-login" number
	 * above zero; switchActivity reads it before opening a form.
	 */
	private boolean formRequiresLogin = false;

	/**
	 * Place name from the record's "location_name"; inflateMarkerView shows it upper-cased as the
	 * info window title.
	 */
	private String locationName;

	private TextView tvAddressText;

	/**
	 * Raw latitude and longitude strings from detailMap, stored on each render alongside the local
	 * copies the map callbacks use.
	 */
	private String mLat;

	private String mLng;

	private MIAPhotoGallery userPhotoGallery;
	private HackyViewPager mPager;


	/**
	 * Current detail load. It is replaced when a photo upload succeeds and cancelled in onDestroy.
	 */
	private ServiceDetailAsyncTask serviceDetailTask;

	/**
	 * View of the map fragment. It stays hidden while the map is being configured and is shown
	 * once the marker and camera are set.
	 */
	View mapView = null;

	/**
	 * Reads the startup arguments, picks a background, inflates the layout, resolves the service
	 * id and starts the detail load. The id-resolution steps run in order, so a later source with
	 * a usable value replaces an earlier one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinkedTreeMap<String, Object> legacy_args = null;

		if (legacy_args == null) {
			try {
				// Parses the "legacy_args" extra as JSON. Any failure, such as a missing extra,
				// leaves an empty map instead of null, so the lookups below do not fail on a null
				// map.
				legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
			} catch (Exception e) {
				legacy_args = new LinkedTreeMap<String, Object>();
			}
		}

		if (legacy_args == null) {
			try {
				LinkedTreeMap<String, Object> controllerArgsLegacy = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
				legacy_args = (LinkedTreeMap<String, Object>) controllerArgsLegacy.get("legacy_args");
			} catch (Exception e) {
				legacy_args = new LinkedTreeMap<String, Object>();
			}
		}

		LinkedTreeMap<String, Object> detail_context;
		try {
			// A missing "detail_context" gives null here. The next block then fails on the null
			// map and falls back to no login requirement.
			detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
		} catch (Exception e) {
			detail_context = new LinkedTreeMap<String, Object>();
		}

        try {
            // Examples: a value of "1" parses to 1.0, so forms need login. A value of "0" gives
            // false. A missing key turns into the text "null", which fails to parse and is caught,
            // leaving the flag false.
            LinkedTreeMap<String, Object> controllerArgsDetail = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
            // Forms require login when "form-requires-login" is greater than zero.
            formRequiresLogin = Float.parseFloat("" + controllerArgsDetail.get("form-requires-login")) > 0;
        } catch (Exception e) {
            formRequiresLogin = false;
        }


		//--------------------  Custom background by id ------------------------------------

		if(getIntent().getExtras().getString("custom_bg")!=null && getIntent().getExtras().getString("custom_bg").length()>0){
			String custom_bg_key = getIntent().getExtras().getString("custom_bg");
			bgContainer.loadImage(IPConstants.getKeySafely(custom_bg_key),true,null);
		}

		else if(IPConstants.app_settings.containsKey("app_custom_service_bg")){
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_service_bg"),true,null);
		}

		// The layout must be set before setScrollView and the findViewById calls below, which
		// depend on the inflated views.
		detailView = setContentView(R.layout.service_details_view_layout2, R.id.services_main_scroll_container);
		setScrollView();
		Utils.getBundleValues(this);

		// The "id" extra is read first, then "uniqueid". When both are present, the later
		// "uniqueid" wins. productsParentId always follows the chosen id.
		if (getIntent().hasExtra("id")) {
			service_uniqueid = getIntent().getStringExtra("id");
			productsParentId = service_uniqueid;
		}

		if (getIntent().hasExtra("uniqueid")) {
			service_uniqueid = getIntent().getStringExtra("uniqueid");
			productsParentId = service_uniqueid;
		}



		// Try to get the unique id from the controller args.
		try {
			// The controller args are a JSON string in the bundle. A parse failure or a missing
			// value is only logged and keeps the id chosen so far.
			Object controller_args_obj = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
			String controller_args = controller_args_obj.toString();
			LinkedTreeMap<String, Object> controller_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args, LinkedTreeMap.class);
			if (controller_args_map.containsKey("uniqueid") && controller_args_map.get("uniqueid") != null) {
				service_uniqueid = controller_args_map.get("uniqueid").toString();
				productsParentId = service_uniqueid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A unique id in the context args overrides the previous ones.
		try {
			Object context_args_obj = Utils.getBundleValue(getActivity().getIntent(), "context_args");
			String context_args = context_args_obj.toString();
			LinkedTreeMap<String, Object> context_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(context_args, LinkedTreeMap.class);
			if (context_args_map.containsKey("uniqueid") && context_args_map.get("uniqueid") != null) {
				service_uniqueid = context_args_map.get("uniqueid").toString();
				productsParentId = service_uniqueid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With no id, nothing is requested and the screen keeps its empty layout. Otherwise the
		// scroll view is hidden until the task finishes or the content is rendered.
		if (Utils.isNotEmpty(service_uniqueid)) {
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);

			serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);
			String url = serviceDetailTask.setupRequest();
			// The request URL is saved in preferences under "detail_view_url" before it is run.
			mAppPreference.putString("detail_view_url", url);
			serviceDetailTask.run(url);
		}

		if (findViewById(R.id.services_main_scroll_container) != null) {
			findViewById(R.id.services_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	/**
	 * Builds every section of the screen from detailMap. The detail task calls it on the UI thread
	 * once a record has loaded, and again after a successful photo upload. Each section clears its
	 * container before adding buttons, so a repeat call does not duplicate them.
	 */
	@Override
	public void onCreateContentView(){

		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String categoryId =  detailMap.get("category_id");
		String categoryInfo = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String coverGallery = detailMap.get("cover_gallery");
		String defaultLocation = detailMap.get("default_location");
		String galleryPreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String image = detailMap.get("image");
		String imageHeight = detailMap.get("image_height");
		String imageWidth = detailMap.get("image_width");
		String lastUpdate = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		String rating = detailMap.get("rating");
		String socialFeed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");

		String link_name_1;
		// A link name that is null or only whitespace falls back to the standard "website" label,
		// so a link button never shows a blank caption.
		if (detailMap.get("link_name_1") != null && detailMap.get("link_name_1").trim().length() > 0) {
			link_name_1 = detailMap.get("link_name_1");
		} else {
			link_name_1 = getString(R.string.std_link_website);
		}

		String link_name_2;
		if (detailMap.get("link_name_2") != null && detailMap.get("link_name_2").trim().length() > 0) {
			link_name_2 = detailMap.get("link_name_2");
		} else {
			link_name_2 = getString(R.string.std_link_website);
		}

		// Link URLs go through Utils.urlBuilder before use. The share button, the web buttons and
		// mUrl all work with these built values.
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");
		String url = Utils.urlBuilder(detailMap.get("url"));
		String website = Utils.urlBuilder(detailMap.get("website"));

		String ugcImages = detailMap.get("ugc_images");


		// Record fields are copied into the intent extras. The favourites button later turns the
		// intent's bundle values into the JSON it stores, so these copies become part of the saved
		// favourite.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());


		String navTitle = detailMap.get("title");

		int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		// The title text is shown in the navigation bar when "app_navbar_uses_logo" is missing or
		// equals "NO" in any letter case; otherwise the bar shows its logo.
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO")==0) {
			ableNavText(navTitle, navTitleColor);
		}

		// Assigned before super.onCreateContentView() so the value is in place when that call
		// runs.
		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		super.onCreateContentView();

		// ================= add detail view values to app layout=====================

		int margin = 10;
		int borderWidth = 2;

		int borderRadius = 0;
		try {
			borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A setting of "clear" gives Color.TRANSPARENT; any other value is parsed as a colour. The
		// same rule applies to the subtitle, text, border and box background colours below.
		int titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));

		int subTitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));

		int textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));

		int boxBorderColor =IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));

		// Border opacity is 0 when the border colour is "clear" and fully opaque (255) otherwise.
		int borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;

		int boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));;

		// Converts the 0–1 box opacity setting to the 0–255 range. For example, "0.5" gives 0.5 ×
		// 255 = 127.5, which rounds to 128.
		int alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

		// In full-width mode the boxes lose their side margins, border and rounded corners. This
		// overrides the border radius read from settings above.
		if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
			margin = 0;
			borderWidth = 0;
			borderRadius = 0;
		}

		// When offline, the sync bar appears. A record without "insertdate" shows the "sync not
		// completed" text with a warning icon and no date; otherwise it shows the completed text
		// with that date.
		if (!haveNet) {

			LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
			syncLayout.setVisibility(View.VISIBLE);

			syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());

			TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
			TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);

			tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
			tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());

			String mInsertDate = detailMap.get("insertdate");
			if (Utils.isEmpty(mInsertDate)) {
				tvSync.setText(getString(R.string.last_synced_uncompleted));
				tvSyncDate.setVisibility(View.GONE);
				AwesomeTextView tvIcon = (AwesomeTextView) syncLayout.findViewById(R.id.tvAlertIcon);
				tvIcon.setVisibility(View.VISIBLE);
				tvIcon.setIconByKey("icon_warning_sign");
			} else {
				tvSync.setText(getString(R.string.last_synced_completed));
				tvSyncDate.setText(mInsertDate);
			}
		}

		//======================= detail container background =======================

		LinearLayout detailContainer = (LinearLayout) findViewById(R.id.detail_container);
		// The detail box and the map box are given the same shaped background, built from the same
		// radius, colours, alphas and border width.
		GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
		detailContainer.setBackgroundDrawable(lvBg);

		//======================= TITLE =======================

		TextView tvTitle = (TextView) findViewById(R.id.name);
		tvTitle.setTextColor(titleColor);
		tvTitle.setText(detailMap.get("title"));

		//======================= SUB TITLE =======================

		TextView tvSubTitle = (TextView) detailView.findViewById(R.id.subtitle);
		tvSubTitle.setTextColor(subTitleColor);
		tvSubTitle.setText(Utils.capitalizeFirstLetter(detailMap.get("subtitle")));

		if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
			Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android"));
			tvSubTitle.setTypeface(tvSubtitleTypeface);
		}

		if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
			tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
		}

		// The subtitle view is hidden when the record has no subtitle or an empty one.
		if (detailMap.get("subtitle") == null || detailMap.get("subtitle").length() == 0) {
			tvSubTitle.setVisibility(View.GONE);
		}

		//======================= DESCRIPTION =======================

		MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);

		// A missing description is rendered as an empty page body rather than the text "null".
		String html = detailMap.get("text") == null ? "" : detailMap.get("text");

		String htmlFont = "";

		if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
			// When a custom text font is configured, a CSS @font-face rule is added that loads the
			// font file "<fonts dir>/<name>.ttf" from local storage. The body size comes from
			// "app_std_text_box_size" in px.
			htmlFont = "<style type='text/css'>" + "@font-face " + "{font-family: MyFont;" + "src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')" + "}" + "body " + "{font-family: MyFont;" + "font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;" + "}" + "</style>";
		}

		// The FontAwesome face is always declared, so icon glyphs inside the record's HTML can
		// render from the bundled asset.
		htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;" + "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")" + "}</style>";
		// The style blocks go in front of the record's HTML. A null base URL means links in the
		// content have no base to resolve against.
		mText.loadDataWithBaseURL(null, htmlFont + html, "text/html", "UTF-8", null);

		//======================= CUSTOM FONTS =======================

		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
			tvTitle.setAllCaps(true);
			tvTitle.setText(detailMap.get("title"));
		}

		if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
			Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
			tvTitle.setTypeface(tvTitleTypeface);
		}

		if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
			tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
		}

		if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
			Typeface descriptionTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));
		}

		LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		detailViewLayout.setMargins(margin, 5, margin, 5);
		detailContainer.setLayoutParams(detailViewLayout);

		//============================= GOOGLE MAP =======================

		locationName = detailMap.get("location_name");
		String cityName = detailMap.get("city");

		tvAddressText = (TextView) findViewById(R.id.address);

		locationName = detailMap.get("location_name");
		String locationAdress = Utils.capitalizeFirstLetters(detailMap.get("address"));

		// fullAddress is reset on each render, so repeated rebuilds do not extend it.
		fullAddress = null;

		// fullAddress has just been cleared, so this always builds "address , city". For example,
		// "Main street" and "Rome" give "Main street , Rome".
		if (fullAddress == null || fullAddress.length() == 0) {
			fullAddress = locationAdress + " , " + cityName;
		}

		LinearLayout mapContainer = (LinearLayout) detailView.findViewById(R.id.map_container);

		LinearLayout.LayoutParams mapViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mapViewLayout.setMargins(margin, 0, margin, 5);
		mapContainer.setLayoutParams(mapViewLayout);
		mapContainer.setPadding(0, 0, 0, 10);


		GradientDrawable mapBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
		mapContainer.setBackgroundDrawable(mapBg);

		mLat = detailMap.get("lat");
		mLng = detailMap.get("lng");

		if (fullAddress != null && fullAddress.length() > 0) {
			tvAddressText.setText(fullAddress);
			tvAddressText.setTextColor(textColor);
		}

		boolean latLngEmpty = false;

		// Coordinates count as absent when either is empty, or when both are zero written as "0",
		// "0.00" or "0.0". Absent coordinates hide the map box and the route button.
		if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || lat.equals("0") && lng.equals("0") || lat.equals("0.00") && lng.equals("0.00") || lat.equals("0.0") && lng.equals("0.0")) {
			latLngEmpty = true;

		}

		if (!latLngEmpty) {
			try {
				SupportMapFragment fm = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));

				mapView = fm.getView();

				if (findViewById(R.id.location_main_scroll_container) != null) {
					((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
				}

				// Google Play services must be available for the map. If it is not, the map view
				// is hidden and the standard error dialog is shown with request code 10.
				final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
				if (status != ConnectionResult.SUCCESS) {
					try {
						if (mapView != null) {
							mapView.setVisibility(View.GONE);
						}

						final int requestCode = 10;
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this.getActivity(), requestCode);
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					try {
						// The map is configured in a callback once it is ready. The map view is
						// hidden while the pin, circle, camera and info window are set up, and
						// shown again at the end.
						fm.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap gm) {
								googleMap = gm;

								if (mapView != null && googleMap != null) {

									// A transparent image over the map takes taps and hands them
									// to onMapClicked with the record's coordinates.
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

									String coord[] = {lat, lng};

									// The coordinates are parsed from the record's strings.
									// latLngEmpty has already ruled out empty or all-zero values.
									double latD = Double.parseDouble(coord[0]);
									double lngD = Double.parseDouble(coord[1]);

									LatLng latLng = new LatLng(latD, lngD);

									googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

									// The pin drawable is scaled to 75% and tinted with the app's
									// primary colour before it is used as the marker icon.
									BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());

									Bitmap map_pin_bitmap = BitmapUtils.colorBitmap(BitmapUtils.bitmapDrawableToBitmap(bitmapDrawable), getResources().getColor(R.color.zentetix_color_primary));

									googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(map_pin_bitmap)));

									// A light grey circle with a 25 m radius marks the spot, and
									// the camera zooms to level 15 after centring on it.
									CircleOptions circleOptions = new CircleOptions().center(latLng).radius(25);

									googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));

									googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

									googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

										// Defines the contents of the InfoWindow
										@Override
										public android.view.View getInfoContents(Marker marker) {

											Object[] obj = inflateMarkerView(address, city, null, marker);
											View markerView = (View) obj[0];
											return markerView;
										}

										@Override
										public android.view.View getInfoWindow(Marker marker) {
											// Returning null here makes the map use its default
											// info window frame, with getInfoContents providing
											// the inner view.
											return null;
										}
									});

									// Tapping the info window opens turn-by-turn directions the
									// same way the route button does.
									googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
										@Override
										public void onInfoWindowClick(Marker marker) {
											boolean myPositionEmpty = false;
											try {

												double[] coord_gps = getGPS();
												// String.valueOf turns a zero GPS reading into
												// "0.0", so the "0.0" check below catches a device
												// with no position fix.
												String latitude = String.valueOf(coord_gps[0]);
												String longitude = String.valueOf(coord_gps[1]);

												if (Utils.isEmpty(latitude) || Utils.isEmpty(longitude) || (latitude.equals("0") && longitude.equals("0")) || (latitude.equals("0.00") && longitude.equals("0.00")) || (latitude.equals("0.0") && longitude.equals("0.0"))) {
													myPositionEmpty = true;
												}

												// The destination is always the service. The start
												// point is added only when a GPS fix is known, for
												// example "maps?daddr=41.9,12.5&saddr=45.1,9.2";
												// without a fix the maps app chooses the start
												// itself.
												String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;

												if (myPositionEmpty == false) {
													url = url + "&saddr=" + latitude + "," + longitude;
												}

												Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
												Utils.copyBundleValue("isChild", true, i);
												ServiceDetailActivity.this.startActivity(i);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									mapView.setVisibility(View.VISIBLE);
								}
							}
						});

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else {
			// With no usable coordinates, the whole map box is hidden.
			mapContainer.setVisibility(View.GONE);
		}

		//===================== ROUTE BUTTON =======================

		final ClickableLayout routeButton = new ClickableLayout(getActivity(), "directions");

		routeButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);

		routeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					boolean myPositionEmpty = false;
					double[] coord_gps = getGPS();

					String latitude = String.valueOf(coord_gps[0]);
					String longitude = String.valueOf(coord_gps[1]);

					if (Utils.isEmpty(latitude) || Utils.isEmpty(longitude) || (latitude.equals("0") && longitude.equals("0")) || (latitude.equals("0.00") && longitude.equals("0.00")) || (latitude.equals("0.0") && longitude.equals("0.0"))) {
						myPositionEmpty = true;
					}

					String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;

					if (myPositionEmpty == false) {
						url = url + "&saddr=" + latitude + "," + longitude;
					}

					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					Utils.copyBundleValue("isChild", true, i);
					ServiceDetailActivity.this.startActivity(i);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

		// The container is emptied before the button is added, so a second render does not show
		// two route buttons.
		LinearLayout routeContainer = (LinearLayout) findViewById(R.id.route_button);
		routeContainer.removeAllViews();
		routeContainer.addView(routeButton);

		if (!latLngEmpty) {
			routeContainer.setVisibility(View.VISIBLE);
			routeButton.setVisibility(View.VISIBLE);
		} else {
			routeContainer.setVisibility(View.GONE);
			routeButton.setVisibility(View.GONE);
		}

		//===============Form BUTTONS=======================

		final LinearLayout formContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
		LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		formLayoutParams.setMargins(margin, 0, margin, 5);
		formContainer.removeAllViews();

		// One button per form in mForms. The label is the form's "button_name", trimmed, or the
		// "book now" string when that is empty.
		for (final ConcurrentHashMap<String, String> formMap : mForms) {

			String formButtonName = Utils.isEmpty(formMap.get("button_name")) ? getString(R.string.book_now) : formMap.get("button_name").trim();

			final ClickableLayout formBtn = new ClickableLayout(getActivity(), "form");
			formBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), formButtonName);
			formContainer.addView(formBtn);

			formBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each button captures its own form map, so a tap opens the matching form
					// through the login check in switchActivity.
					switchActivity(formMap);
				}
			});
		}

		//=================== WEBSITE BUTTON ======================

		LinearLayout websiteContainer = (LinearLayout) findViewById(R.id.website_button);
		websiteContainer.removeAllViews();
		ClickableLayout webButton;

		// A "download app" button appears first when the record has an Android app link, and opens
		// that link with any app that can view it.
		if (Utils.isNotEmpty(app_link_android)) {
			final ClickableLayout downloadButton = new ClickableLayout(getActivity(), "web");
			downloadButton.setTexts("f17b", getString(R.string.download_app));

			downloadButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_link_android));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			websiteContainer.addView(downloadButton);
		}

		// Each set link URL gets a button that opens it in the in-app web view controller, marked
		// as a child screen.
		if (Utils.isNotEmpty(link_url_1)) {
			webButton = new ClickableLayout(getActivity(), "web");
			webButton.setTexts(IPConstants.getKeySafely("icon_globe"), link_name_1);

			webButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(ServiceDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
						Utils.copyBundleValue("isChild", true, i);
						Utils.copyBundleValue("url", link_url_1, i);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			});

			websiteContainer.addView(webButton);

		}

		if (Utils.isNotEmpty(link_url_2)) {
			webButton = new ClickableLayout(getActivity(), "web");
			webButton.setTexts(IPConstants.getKeySafely("icon_globe"), link_name_2);

			webButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(ServiceDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
						Utils.copyBundleValue("isChild", true, i);
						Utils.copyBundleValue("url", link_url_2, i);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			});

			websiteContainer.addView(webButton);

		} else if (Utils.isEmpty(link_url_1) && Utils.isEmpty(link_url_2) && Utils.isEmpty(app_link_android)) {
			websiteContainer.setVisibility(View.GONE);
		}

		mUrl = IPConstants.getKeySafely("app_std_app_default_url"); // default url
		// mUrl becomes link_url_1 when both links are set, and link_url_2 when only the second is
		// set. When only link_url_1 is set, or neither, mUrl keeps the default URL.
		if (link_url_1.length() > 0 && link_url_2.length() > 0) {
			mUrl = link_url_1;
		} else if (link_url_1.length() == 0 && link_url_2.length() > 0) {
			mUrl = link_url_2;
		}

		//============== SHARE BUTTON ==========================

		try {
			LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
			shareContainer.setVisibility(View.VISIBLE);
			shareBtn = new ClickableLayout(getActivity(), "share");
			shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

			final String finalLinkName1 = link_name_1;
			final String finalLinkName2 = link_name_2;

			shareBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The shared URL is the first non-null of url, link_url_1, link_url_2, website
					// and the app link. The title is the first non-null of name, title and the two
					// link names.
					String urlToShare=null;
					if(url!=null){
						urlToShare = url;
					}
					else if(link_url_1!=null){
						urlToShare= link_url_1;
					}
					else if(link_url_2!=null){
						urlToShare = link_url_2;
					}
					else if(website!=null){
						urlToShare=website;
					}
					else{
						urlToShare=app_link_android;
					}

					String shareTitle=null;

					if(name!=null){
						shareTitle =name;
					}
					else if(title!=null){
						shareTitle =title;
					}else if(finalLinkName1!=null){
						shareTitle =finalLinkName1;
					}else{
						shareTitle =finalLinkName2;
					}

					// Only non-null fields go into the share contents. sectionId is always
					// "services", and contentId is always the record's uniqueid.
					HashMap<String, Object> contents = new HashMap<>();
					if (uniqueid != null){
						contents.put("Id", uniqueid);
					}
					if (urlToShare != null) {
						contents.put("Url", urlToShare);
					}
					if (shareTitle != null) {
						contents.put("Title", shareTitle);
					}
					if(address!=null){
						contents.put("Description",address);
					}
					if (image != null) {
						contents.put("Image", image);
					}
					if (adMap!= null) {
						contents.put("adMap", adMap);
					}
					contents.put("sectionId", "services");
					contents.put("contentId", uniqueid);

					// A new share panel is created on each tap and filled before it opens.
					sharePanel = new SharePanel(ServiceDetailActivity.this);
					sharePanel.updateContents(contents);
					sharePanel.open();
				}
			});

			shareContainer.removeAllViews();
			shareContainer.addView(shareBtn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//================= TAKE FOTO BUTTON =====================

		final LinearLayout take_photo_container = (LinearLayout) detailView.findViewById(R.id.take_photo_button);
		ClickableLayout takePhotoButton = new ClickableLayout(getActivity(), "photos");
		takePhotoButton.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);

		takePhotoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uploading a photo needs a session token. Without one, the login controller is
				// opened as a child screen and nothing is uploaded.
				String token = SessionProvider.getSessionToken(ServiceDetailActivity.this);
				if (token != null && token.length() > 0) {
					takePhoto(service_uniqueid, "services", new OnUploadListener() {

						@Override
						public void onUploadStarted() {
						}

						@Override
						public void onUploadSuccessful() {
							hideProgressDialog();
							// After a successful upload, the detail is fetched again, so the new
							// photo shows when the task renders the screen again.
							serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);
							serviceDetailTask.run(serviceDetailTask.setupRequest());
						}

						@Override
						public void onUploadProgressed(int percentage) {

						}

						@Override
						public void onUploadFailed() {
							onUploadError();
						}

						@Override
						public void onUploadError() {
							hideProgressDialog();
							showErrorDialog(getString(R.string.upload_foto_error_message));
						}
					});

				} else {
					Intent inte = new Intent((ServiceDetailActivity.this), Factory.of(Controller.class).getControllerClass("LoginViewController"));
					inte.putExtra("isChild", true);
					startActivity(inte);
				}

			}
		});

		take_photo_container.removeAllViews();
		take_photo_container.addView(takePhotoButton);

		// The photo button is shown whenever the record has a "ugc_images" key, whatever its
		// value.
		take_photo_container.setVisibility(detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);



		try {
			LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
			pLayout.setVisibility(View.GONE);
			loadImageGallery(this, image, "");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		widthDevice = getDeviceWidth();
		loadImageGallery(this, image, "");
		// The progress dialog is closed and the content shown here, so the screen appears even
		// before the task's onPostExecute runs.
		hideProgressDialog();
		mScrollView.setVisibility(View.VISIBLE);

		/*
         * Loading the embeded video gallery.
         */
		boolean isEmbededGalleryExisted = false;
		// The embedded video gallery is turned on when "event_embeded_video_gallery" is "yes" in
		// any letter case, whether or not the record has an image.
		if (IPConstants.app_settings.containsKey("event_embeded_video_gallery")) {
			String embedSetting = IPConstants.getKeySafely("event_embeded_video_gallery");
			if (Utils.isNotEmpty(embedSetting)) {
				if (embedSetting.equalsIgnoreCase("yes") && Utils.isEmpty(image)) {
					isEmbededGalleryExisted = true;
				} else if (embedSetting.equalsIgnoreCase("yes") && Utils.isNotEmpty(image)) {
					isEmbededGalleryExisted = true;
				} else {
					isEmbededGalleryExisted = false;
				}
			}

		}
		// The video gallery is hidden by default and shown only when it is turned on and
		// mVideoGallerys has at least one entry.
		detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
		if (isEmbededGalleryExisted) {
			if (mVideoGallerys != null) {
				if (mVideoGallerys.size() > 0) {
					detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);

					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					// On the first render the pager gets a new adapter. Later renders keep that
					// adapter and only notify it of changed data.
					if (mPager.getAdapter() == null) {
						EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(mAdapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}

				} else {
					detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}

			}else{
				detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
			}
		}
		//========================User Photo Gallery ===========================

		try {
			userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
			// The user photo strip is shown only when photo holds at least one entry.
			if (photo != null && photo.length != 0) {
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery.loadPhotos(this, photo, true);
			} else {
				userPhotoGallery.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		//=================== COMMENTS ================================

		comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(service_uniqueid);
		comments_view.setSection_id("services");

		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		// Tapping the strip opens the full comments screen. Tapping a comment opens the same
		// screen with SHOW_KEYBOARD set to "true", so the user can reply.
		comments_view.setOnViewClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "services");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, service_uniqueid);
				startActivity(inte);
			}
		});
		comments_view.setOnCommentClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "services");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, service_uniqueid);
				inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
				startActivity(inte);
			}
		});
		comments_view.setComments(comments);

		try {
			final LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);

			addToFavoritesContainer.removeAllViews();

			// The add-to-favourites button is hidden when the service is already a favourite, when
			// the "from_favorite" bundle value is present, or when the "from_favorite" extra is
			// "yes". Only otherwise is the button built.
			if(mDatabaseHelper.isFavoriteExist(service_uniqueid,"services") || Utils.hasBundleValue(getIntent(),"from_favorite")){
				addToFavoritesContainer.setVisibility(View.GONE);
			}else if(getIntent().hasExtra("from_favorite")){
				if(getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")){
					addToFavoritesContainer.setVisibility(View.GONE);
				}
			}
			else{
				addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
				addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);

				addFavouriteBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The saved favourite is the JSON of the intent's bundle values.
							// addFavorites returning false shows the "already in favourites"
							// toast.
							if(mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),"services")){
								addedToFavToast();
							}else{
								existedInFavToast();
							}
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				addToFavoritesContainer.addView(addFavouriteBtn);
				addToFavoritesContainer.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens a form, going through login first when the forms need it. SettingsManager is created
	 * here if it does not exist yet.
	 */
	private void switchActivity(final ConcurrentHashMap<String,String> formMap) {
		try {

			if(SettingsManager.getInstance()==null){
				SettingsManager.createInstance(mContext);
			}

			if (formRequiresLogin && !SessionProvider.haveLoginToken(this)) {

				// With no login token, the session map is checked; more than one entry counts as a
				// live session, and the form opens directly.
				loginMap = SessionProvider.sessionManager(this);
				if (loginMap.size() > 1) {
					// Login session exist
					startFormActivity(formMap);
				} else {
					// Login session does not exist

					try {

						String requestType = formMap.get("request_type");
						String requestSection = formMap.get("request_section");

						// The login screen receives the request type, section and item id, so it
						// can continue to the form. The defaults are "booking_basic" and
						// "services".
						Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
						// Id and isInternalLink are passed on only when the current intent carries
						// both.
						if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
							intent.putExtra("Id", getIntent().getStringExtra("Id"));
							intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));

						}

						intent.putExtra("fromParent", "NO");
						intent.putExtra("root_activity", "ServiceDetailActivity");
						intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());

						intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "services" : requestSection.trim());
						intent.putExtra("request_item_id", service_uniqueid);
						startActivity(intent);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				startFormActivity(formMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a two-slot array: slot 0 holds the view and slot 1 holds the marker. When
	 * fullAddress is empty or inflation fails, slot 0 stays the given rootView.
	 */
	private Object[] inflateMarkerView(View rootView,Marker marker){

		Object[] obj = new Object[2];
		obj[0] = rootView;
		obj[1] = marker;

		try{

			if(Utils.isNotEmpty(fullAddress)){
				View view = mLayoutInflater.inflate(R.layout.info_current_location, null, false);

				TextView ivMarker = (TextView) view.findViewById(R.id.ivAddress);
				ivMarker.setVisibility(View.VISIBLE);

				TextView tvAddressTitle = (TextView) view.findViewById(R.id.currentPlaceTitle);

				// The title row shows locationName upper-cased and uses the table title size,
				// colour and font settings when they are present; with no location name, the row
				// is hidden.
				if(Utils.isNotEmpty(locationName)){
					tvAddressTitle.setText(locationName.toUpperCase());

					if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
						tvAddressTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
					}

					if(IPConstants.app_settings.containsKey("app_std_title_table_color")){
						tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
					}

					if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
						String fontName = IPConstants.getKeySafely("app_std_title_table_font_android");
						Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
						tvAddressTitle.setTypeface(tvTitleTypeface);
					}
				}else{
					tvAddressTitle.setVisibility(View.GONE);

				}

				TextView tvAddress = (TextView) view.findViewById(R.id.currentLocaionAddress);

				if(Utils.isNotEmpty(fullAddress)){
					tvAddress.setText(fullAddress);

					if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")){
						tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
					}

					if(IPConstants.app_settings.containsKey("app_std_subtitle_table_color")){
						tvAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
					}

					if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
						String fontName = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
						Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
						tvAddress.setTypeface(tvSubtitleTypeface);
					}
				}else{
					tvAddress.setVisibility(View.GONE);
				}
				TextView ivDisclosure = (TextView) view.findViewById(R.id.disclosure_icon);
				ivDisclosure.setVisibility(View.VISIBLE);

				// The marker and disclosure icons are drawn as icon-font glyphs in grey at size
				// 20, so they need webFont. Without it, they keep the layout's defaults.
				if (webFont != null) {
					ivMarker.setTypeface(webFont);
					ivDisclosure.setTypeface(webFont);
					ivMarker.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivDisclosure.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivMarker.setTextSize(20);
					ivDisclosure.setTextSize(20);
					ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
					ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
				}

				obj[0] = view;
				obj[1] = marker;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return obj;


	}
	/**
	 * This method will start FormViewActivity activity
	 */

	private void startFormActivity(ConcurrentHashMap<String,String> formMap) {
		try {
			if(Utils.isNotEmpty(service_uniqueid)){
				try {

					Intent formIntent = new Intent(getActivity(), FormViewActivity.class);
					Utils.copyBundleValue("isChild", true, formIntent);
					if (mForms != null && mForms.size() > 0 && formMap.size() >= 2) {

						String requestType = formMap.get("request_type");
						String requestSection = formMap.get("request_section");
						// A blank request type or section falls back to "booking_basic" or
						// "services"; otherwise the value is trimmed.
						formIntent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());

						formIntent.putExtra("request_section", Utils.isEmpty(requestSection) ? "services" : requestSection.trim());
						formIntent.putExtra("request_item_id", service_uniqueid);
						startActivity(formIntent);

					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the detail load and any image download still running before the activity is torn
		// down.
		if(serviceDetailTask!=null){
			serviceDetailTask.cancel(true);
		}
		if (downloadImageTask != null)
			downloadImageTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * This AsyncTask fetches the detail data of the specified service,
	 * from the server when online or from the local database when offline.
	 */

	private class ServiceDetailAsyncTask extends AsyncTask {

		private String serviceUniqueId = "";

		/**
		 * The activity is passed to the base task. The showProgressBar argument is not stored.
		 */
		ServiceDetailAsyncTask(String uniqueID,boolean showProgressBar) {
			super(getActivity(),false);
			this.serviceUniqueId = uniqueID;

		}




		/**
		 * Online, the record comes from the REST query. Offline, it comes from the local services
		 * table by unique id. In both cases only the first row is used.
		 */
		@Override
		protected Void doInBackground(String... url_params) {

			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: "+url_params[0]);
			Cursor c = null;

			if(haveNet){
				MultiProductObject serviceData= parseJSONWithMultiProducts(queryRESTurl(getActivity(), url_params[0], offlineBody,loadingDialog));


				Logger.onChannel(Channel.DEBUG,"# PRODUCT ARRAY DATA: "+productsArray.toString());

				// Fresh maps are assigned before the copy, so fields from an earlier record do not
				// carry over into this render.
				detailMap = new ConcurrentHashMap<>();
				productMap = new ConcurrentHashMap<>();
				if(serviceData!=null && serviceData.getDataArray().size()>0){
					try{
						detailMap.putAll(serviceData.getDataArray().get(0));
						productMap.putAll(serviceData.getProductsArray().get(0));
					}catch (Exception e){
						e.printStackTrace();
					}

					// The comments JSON is taken from the record before the render is posted.
					String comments_json = detailMap.get("comments");
					getComments(comments_json);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread because onCreateContentView touches views. It
							// runs only when the server returned at least one data row;
							// onPostExecute hides the progress dialog in every case.
							onCreateContentView();
						}
					});
					// The fetched rows and gallery images are written to the "app_services" table
					// after the render is posted, so the screen does not wait for the database
					// write.
					mDatabaseHelper.createOrUpdate(serviceData.getDataArray(),mGalleryImages,"app_services","yes");
				}
			}else{
				if(Utils.isNotEmpty(serviceUniqueId)){

					// The offline lookup needs a non-empty id. An empty cursor or no matching row
					// leaves detailMap empty, and no render is posted.
					c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_SERVICES, serviceUniqueId);
					if(c!=null && c.getCount() >0){
						c.moveToFirst();

						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> servicesData = converter(c);

						detailMap = new ConcurrentHashMap<>();
						productMap = new ConcurrentHashMap<>();
						if(servicesData!=null && servicesData.size()>0){
							detailMap = servicesData.get(0);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCreateContentView();
								}
							});
						}

					}
				}
				// The cursor is passed to Utils.manageCursor after the offline lookup, whether or
				// not a row was found.
				Utils.manageCursor(c);
			}

			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {

		}

		/**
		 * @return Returns the request URL for the service detail.
		 */
		@Override
		public String setupRequest() {

			String userToken= SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);

			String url = getBaseUrl("getservices")+"&uniqid=" + serviceUniqueId +"&currency="+getDefCurrency()+"&app_version=2&platform=android";

			if(userToken!=null && userToken.length()>0){
				url += "&token="+userToken;
			}
			return url;
		}

		/**
		 * Runs after every load, with or without data, so the progress dialog never stays open and
		 * the scroll view becomes visible again.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
			mScrollView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		// Stop the Flurry Session.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * onStart opens the Flurry session and onStop closes it, so analytics sessions follow the
	 * activity's visible lifetime.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}

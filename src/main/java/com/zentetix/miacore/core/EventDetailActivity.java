/*
 * Shows the detail screen for a single event and wires its actions. onCreate gathers arguments
 * from the intent into detailMap, resolves the event id and, when one is found, hides the scroll
 * view and starts EventsDetailRestAsyncTask. That task refills detailMap from the network or the
 * local events table and, on completion, calls onCreateContentView and shows the scroll view
 * again. onCreateContentView builds everything from detailMap and the app settings: map, share,
 * photo, calendar, favourites, contact, route and form buttons, dynamic label rows, body text,
 * galleries, rating widget and comments. onResume starts RatingTask, which re-requests the same
 * detail URL and redraws only the rating widget, and tapping the location box runs
 * LocationDetailRestAsyncTask to open the location screen.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailActivity extends PayPalPaymentActivity {

	/**
	 * Most recently created instance, assigned in onCreate and handed out by
	 * getEventDetailActivity; it is also the activity passed to loadImageGallery.
	 */
	private static EventDetailActivity eventActivity;
	private UserCommentsView comments_view;
	private DownloadImagesTask downloadImageTask;

	/**
	 * Current detail request; RatingTask reuses it to rebuild the request URL, a successful photo
	 * upload replaces it with a fresh task, and onDestroy cancels it.
	 */
	private EventsDetailRestAsyncTask eventsDetailTask;
	/**
	 * Event id resolved in onCreate; it ends up null when no source supplies it, and it is the
	 * content id used for comments, photo uploads, forms and the login redirect.
	 */
	private String event_uniqueid = "";
	/**
	 * Location id for the tappable location box; set in onCreateContentView only when detailMap
	 * has a non-empty location_id and uniqueID is non-empty, then read by linkOpenListener.
	 */
	private String locationUniqueID = "";
	private LocationDetailRestAsyncTask mLocationDetailTask;
	/**
	 * Set when a location lookup starts and cleared in LocationDetailRestAsyncTask.onPostExecute,
	 * so repeated taps on the location box start no second lookup while one is running.
	 */
	private boolean btnIsClicked = false;

	/**
	 * True when the event has no usable coordinates; onCreateContentView computes it from
	 * mLat/mLng and skips the whole map setup when it is set.
	 */
	private boolean isLatLngEmpty;
	protected Marker mMarker;
	private TextView tvAddressText;
	private String fullAddress = "";
	private String locationName = "";
	private String mId;

	/**
	 * Raw coordinate strings from detailMap; they are parsed to doubles only once the map is ready
	 * and are pasted unchanged into the info-window directions URL.
	 */
	private String mLat = "", mLng = "";

	/**
	 * Box styling values filled from app settings in onCreateContentView; they keep 0 if that
	 * parsing throws before reaching them.
	 */
	int margin = 0;
	int borderWidth = 0;
	int borderRadius = 0;
	int boxBgColor = 0;
	int labelColor = 0;
	int separatorColor = 0;
	/**
	 * Box fill alpha on the 0 to 255 scale, e.g. a setting of 0.8 gives Math.round(204.0) = 204.
	 */
	int alpha = 0;
	int titleColor = 0;
	int subTitleColor = 0;
	int textColor = 0;
	int boxBorderColor = 0;
	/**
	 * 0 when the box border colour setting is "clear", otherwise 255, so a clear border is fully
	 * transparent.
	 */
	int borderAlpha = 0;
	LinearLayout mapContainer = null;
	String locationAdress = null;

	private HackyViewPager mPager;
	String mUrl = null;
	String mTitle = null;
	String mLocation = null;
	String mDescription = null;
	String mImage = null;
	String mDateStart = null;
	String mDateStop = null;
	String mHourStart = null;
	String mHourStop = null;
	TextView tvTitle = null;
	TextView tvSubTitle = null;
	LinearLayout shareContainer = null;
	boolean isEmbededGalleryExisted = false;
	String image=null;
	private MIAPhotoGallery userPhotoGallery;

	private String rating = "";
	boolean formRequiresLogin = false;
	/**
	 * JSON arguments parsed from the intent in onCreateContentView; after parsing they are all
	 * replaced by empty maps when null so later lookups need no null checks.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	LinkedTreeMap<String, Object > detail_context = null;
	LinkedTreeMap<String, Object > rating_widget_styles = null;
	LinkedTreeMap<String, Object > rating_control_build_params = null;
	/**
	 * Instance ids used to build navigation intents when the rating area or the comments area is
	 * tapped; an empty string when not configured.
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";
	View mapView = null;

	/**
	 * Reads the intent, resolves the event id and starts loading; the layout content itself is
	 * built later by onCreateContentView once the detail task finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both maps start empty so the id lookup and updateDetailMap below still work when parsing
		// fails.
		HashMap<String, Object> values = new HashMap<String, Object>();
		HashMap<String, Object> context_args = new HashMap<String, Object>();

		try {
			// If context_args is absent, toString on the null value throws; values has already
			// been assigned by then and context_args stays the empty map.
			values = Utils.getBundleValues(getIntent());
			String context_args_string = values.get("context_args").toString();
			context_args = (HashMap<String, Object>) JSONParser.getInstance().parse(context_args_string, HashMap.class);
			HashMapUtils.printObjectMap(context_args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Published before the layout is set so code reaching getEventDetailActivity during setup
		// finds this instance.
		eventActivity = this;
		detailView = setContentView(R.layout.event_detail_view_layout, R.id.events_main_scroll_container);
		setScrollView();
		// The custom background is loaded only when the setting exists.
		if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
		}

		// Get the intent
		if (getIntent().hasExtra("id")) {
			event_uniqueid = getIntent().getStringExtra("id");
		}

		try {
			// Id precedence: bundle values first, then the intent's uniqueid extra, then
			// context_args; if none has it, or any lookup throws, the id is null and no request is
			// made.
			if (values.containsKey("uniqueid")) {
				event_uniqueid = values.get("uniqueid").toString();
			} else if (getIntent().hasExtra("uniqueid")) {
				event_uniqueid = getIntent().getStringExtra("uniqueid");
			} else if (context_args != null && context_args.containsKey("uniqueid")) {
				event_uniqueid = context_args.get("uniqueid").toString();
			} else {
				event_uniqueid = null;
			}
		} catch (Exception e) {
			event_uniqueid = null;
		}

		// Resetting detailMap makes updateDetailMap start a fresh map; context_args is applied
		// after values, so on a duplicate key its value wins, e.g. values title "A" and
		// context_args title "B" leave "B".
		detailMap = null;
		updateDetailMap(values);
		updateDetailMap(context_args);

		// Only with an id is the request started; the scroll view stays hidden until the task's
		// onPostExecute makes it visible again, and the URL is kept under "detail_view_url" in the
		// preferences.
		if (Utils.isNotEmpty(event_uniqueid)) {
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);
			String url = eventsDetailTask.setupRequest();
			mAppPreference.putString("detail_view_url", url);
			eventsDetailTask.run(url);
		}

		// The scroll container's background colour comes from the detail scroll view setting.
		if (findViewById(R.id.events_main_scroll_container) != null) {
			findViewById(R.id.events_main_scroll_container).setBackgroundColor(
					ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	/**
	 * Builds the whole detail screen from detailMap; it is called from
	 * EventsDetailRestAsyncTask.onPostExecute and can run again after a photo upload, so each
	 * section clears its container before adding buttons.
	 */
	@Override
	public void onCreateContentView() {

		super.onCreateContentView();
		// Local copies of the detail fields; several click listeners below capture these locals,
		// so they act on the values present when this method ran, not on later detailMap changes.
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
		rating = detailMap.get("rating");
		String socialFeed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");
		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		// Link URLs are passed through Utils.urlBuilder before use; the raw detailMap values are
		// not used for sharing or the website button.
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");
		String url = Utils.urlBuilder(detailMap.get("url"));
		String website = Utils.urlBuilder(detailMap.get("website"));

		// Detail values are written into the intent extras because the favourites button later
		// stores Utils.getBundleValues(getIntent()) as the saved record.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());

		// Every detailMap entry is copied as well, so the intent ends up carrying the full detail
		// record, logged on the debug channel.
		for (Map.Entry<String, String> entry : detailMap.entrySet()) {
			Logger.onChannel(Channel.DEBUG,
					"# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
		}

		for (Map.Entry<String, Object> entry : Utils.getBundleValues(this).entrySet()) {
			Logger.onChannel(Channel.DEBUG,
					"# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue());
		}

		// legacy_args comes from the "legacy_args" extra as JSON; missing extras or bad JSON land
		// in the catch and leave an empty map.
		try{
			if(legacy_args ==null) {
				legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
			}
		} catch (Exception e){
			e.printStackTrace();
			legacy_args = new LinkedTreeMap<String, Object >();
		}

		// Only when the first parse left legacy_args null is controller_args parsed and its nested
		// legacy_args used; a failure resets both to empty maps.
		try{

			if(legacy_args ==null) {
				controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
				legacy_args  = (LinkedTreeMap<String, Object >) controller_args.get("legacy_args");
			}

		} catch (Exception e){
			e.printStackTrace();
			controller_args = new LinkedTreeMap<String, Object >();
			legacy_args = new LinkedTreeMap<String, Object >();
		}
		// detail_context and its rating_widget_styles are read from legacy_args; a missing or
		// mistyped level throws and both become empty maps.
		try{
			detail_context = (LinkedTreeMap<String, Object >) legacy_args.get("detail_context");
			rating_widget_styles = (LinkedTreeMap<String, Object >) detail_context.get("rating_widget_styles");
		} catch (Exception e){
			e.printStackTrace();
			detail_context = new LinkedTreeMap<>();
			rating_widget_styles = new LinkedTreeMap<>();
		}

		// rating_control_build_params takes priority over detail_context for both container ids,
		// e.g. if the params hold rating_container_id "x", "x" is used even when detail_context
		// holds another id.
		try {
			if(detail_context.containsKey("rating_control_build_params") ) {
				this.rating_control_build_params = (LinkedTreeMap<String, Object >) detail_context.get("rating_control_build_params");
			}
			if(rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id") ) {
				rating_container_id = (String) rating_control_build_params.get("rating_container_id");
			} else if (detail_context.containsKey("rating_container_id") ){
				rating_container_id = (String) detail_context.get("rating_container_id");
			}
			if(rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id") ){
				rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
			} else if (detail_context.containsKey("rating_listings_container_id") ){
				rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
			}
		} catch (Exception e){
			e.printStackTrace();
			rating_container_id = "";
			rating_listings_container_id = "";
			rating_control_build_params = new LinkedTreeMap<String, Object >();
		}
		// From here on every map is non-null and both container ids are non-null strings, which
		// updateRatingView relies on when it calls containsKey and reads the ids.
		if (controller_args == null) {
			controller_args = new LinkedTreeMap<String, Object >();
		}
		if (legacy_args == null) {
			legacy_args = new LinkedTreeMap<String, Object >();
		}
		if (detail_context == null) {
			detail_context = new LinkedTreeMap<String, Object >();
		}
		if (rating_widget_styles == null) {
			rating_widget_styles = new LinkedTreeMap<String, Object >();
		}
		if (rating_container_id == null) {
			rating_container_id = "";
		}
		if (rating_listings_container_id == null) {
			rating_listings_container_id = "";
		}
		if (rating_control_build_params == null) {
			rating_control_build_params = new LinkedTreeMap<String, Object >();
		}

		// The flag is parsed as a float from the value's text and is true above 0, e.g. "1" or 1.0
		// give true and "0" gives false; the branch below looks in detail_context's nested
		// controller_args, whose local name shadows the field.
		if( controller_args != null && controller_args.containsKey("form-requires-login") ){
			formRequiresLogin = Float.parseFloat(""+controller_args.get("form-requires-login")) > 0;
		}else if( detail_context != null && detail_context.containsKey("controller_args") ) {
			LinkedTreeMap<String, Object > controller_args = (LinkedTreeMap<String, Object >) detail_context.get("controller_args");
			if( controller_args != null && controller_args.containsKey("form-requires-login") ){
				formRequiresLogin = Float.parseFloat(""+ controller_args.get("form-requires-login")) > 0;
			}
		}

		// ObjectStore keeps the last non-empty styles and build params: a launch that carries them
		// stores them, and a launch without them reloads the stored copies so the rating widget
		// can still be drawn.
		ObjectStore objectStore = new ObjectStore(this);
		if(rating_widget_styles != null && rating_widget_styles.size() > 0){
			objectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
		} else {
			if( objectStore.getMap("rating_widget_styles", String.class, Object.class) != null ) {
				rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap(objectStore.getMap("rating_widget_styles", String.class, Object.class));
			}
		}
		if(rating_control_build_params != null && rating_control_build_params.size() > 0){
			objectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
		} else {
			if( objectStore.getMap("rating_control_build_params", String.class, Object.class) != null ) {
				rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap(objectStore.getMap("rating_control_build_params", String.class, Object.class));
			}
		}
		// The title is shown as navigation text only when the app does not use a logo, that is
		// when the setting is absent or "NO".
		String navTitle = detailMap.get("title");
		int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo")
				|| IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(navTitle, navTitleColor);
		}

		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		// All style values are parsed in one try; a failure such as a non-integer border radius
		// skips every later assignment, leaving those fields at 0 while margin keeps 10.
		try {
			mId = Utils.parseObjectToString(detailMap.get("uniqueid"));
			// Detect the current location
			gps = new GPSTracker(getActivity());
			margin = 10;
			borderWidth = 2;
			borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
			// Full-width boxes get no margin, border or rounded corners.
			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				margin = 0;
				borderWidth = 0;
				borderRadius = 0;
			}
			// A colour setting of "clear" maps to Color.TRANSPARENT; anything else goes through
			// ColorParser.
			boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			labelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
			separatorColor = IPConstants.getKeySafely("app_std_separator_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.getKeySafely("app_std_separator_border_color"));
			alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);
			titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			subTitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
			textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
			boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Coordinates count as empty when either is missing or both are the same zero spelling
		// "0", "0.0" or "0.00"; e.g. lat "0.0" with lng "0" matches no pair and counts as present.
		// This local value controls the route button.
		boolean latLngEmpty = Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0"))
                    || (lat.equals("0.00") && lng.equals("0.00"))  || (lat.equals("0.0") && lng.equals("0.0"));

		// Offline, a sync bar is shown carrying the record's insert date.
		try {
			if (!haveNet) {
				LinearLayout syncLayout = (LinearLayout) findViewById(R.id.sync);
				syncLayout.setVisibility(View.VISIBLE);
				syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());
				TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
				TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);
				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
				tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());
				String mInsertDate = detailMap.get("insertdate");
				// Check if empty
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
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Create map stuff
        try {
            mLat = detailMap.get("lat");
            mLng = detailMap.get("lng");

            // Same emptiness rule as latLngEmpty, applied to the fields the map code reads.
            isLatLngEmpty = Utils.isEmpty(mLat) || Utils.isEmpty(mLng) || (mLat.equals("0") && mLng.equals("0")) || (mLat.equals("0.00") && mLng.equals("0.00")) || (mLat.equals("0.0") && mLng.equals("0.0"));
            findViewById(R.id.separator_1).setBackgroundColor(separatorColor);
            findViewById(R.id.separator_2).setBackgroundColor(separatorColor);

            LinearLayout detailContainer = (LinearLayout) findViewById(R.id.detail_container);
            // The detail box gets the shared box style: radius, fill and border colour, fill and
            // border alpha and border width.
            GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
            detailContainer.setBackgroundDrawable(lvBg);

            tvAddressText = (TextView) findViewById(R.id.address);
            // The address label gets a white fill with a 1 px light grey stroke.
            int strokeColor = ColorParser.parseColor("e7e7e7");
            GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(0.0f, Color.WHITE, strokeColor, 1, null);
            tvAddressText.setBackgroundDrawable(gd);

            // The map container fills its parent and reuses the box style.
            mapContainer = (LinearLayout) detailView.findViewById(R.id.map_container);
            LinearLayout.LayoutParams mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mapContainer.setLayoutParams(mapViewLayout);
            GradientDrawable mapBg = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
            mapContainer.setBackgroundDrawable(mapBg);
        } catch (Exception e) {
            e.printStackTrace();
        }

		// The map is set up only when Utils.getVersionFromPackageManager returns 2 and coordinates
		// exist; in every other case the map container is hidden.
		try {
			int openglEsVersion = Utils.getVersionFromPackageManager(mContext);
			if (openglEsVersion == 2) {
				if(!isLatLngEmpty) {
					try {
						// The map fragment's view is kept in mapView so it can be hidden while the
						// map is configured and on any failure path.
						final NiceSupportMapFragment fm = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
						mapView = fm.getView();

						// When Google Play services is unavailable, the map view is hidden and the
						// library's error dialog is shown with request code 10.
						int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
						if (status != ConnectionResult.SUCCESS) {
							try {
								if (mapView != null) {
									mapView.setVisibility(View.GONE);
								}
								int requestCode = 10;
								Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
								dialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Without a network the map is hidden rather than loaded.
							if (haveNet) {
								try {
									// Map setup happens in the asynchronous ready callback, so the
									// listeners and marker below are attached only after the map
									// exists.
									fm.getMapAsync(new OnMapReadyCallback() {
										@Override
										public void onMapReady(GoogleMap gm) {
											googleMap = gm;
											if(mapView != null && googleMap != null){

												// A transparent image over the map takes taps and
												// forwards the raw lat/lng strings to onMapClicked;
												// the scroll view's touch listener re-shows the
												// address label, hides the info window and returns
												// false so scrolling still works.
												final MapScroller mainScrollView = (MapScroller) findViewById(R.id.events_main_scroll_container);
												ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
												transparentImageView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														onMapClicked(lat, lng);
													}
												});
												mainScrollView.setOnTouchListener(new View.OnTouchListener() {
													@Override
													public boolean onTouch(View v, MotionEvent event) {
														tvAddressText.setVisibility(View.VISIBLE);
														if (mMarker != null)
															mMarker.hideInfoWindow();
														return false;
													}
												});

												adjustBanner(mainScrolId);

												// The map view stays hidden while the camera, marker
												// and circle are set and is shown again at the end
												// of the callback.
												mapView.setVisibility(View.GONE);
												googleMap.getUiSettings().setZoomControlsEnabled(false);

												// Move the camera instantly to the location

												String[] coordinates = {mLat, mLng};
												// The coordinate strings that passed the emptiness
												// test are parsed here and centre the camera before
												// the zoom animation.
												double lat_d = Double.parseDouble(coordinates[0]);
												double lng_d = Double.parseDouble(coordinates[1]);
												LatLng latLng = new LatLng(lat_d, lng_d);
												googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

												// The pin drawable is scaled to 0.75 and tinted with
												// the primary colour before it becomes the marker
												// icon.
												BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f,	getActivity());
												Bitmap bitmap = BitmapUtils.bitmapDrawableToBitmap(bitmapDrawable);
												Bitmap colored = BitmapUtils.colorBitmap(bitmap, getResources().getColor(R.color.zentetix_color_primary));
												mMarker = googleMap.addMarker(new MarkerOptions()
														.position(latLng)
														.icon(BitmapDescriptorFactory.fromBitmap(colored)));

												// Instantiate the class CircleOptions
												CircleOptions circleOptions = new CircleOptions()
														// Specifying the center of the circle
														.center(latLng)
														// Radius of the circle
														.radius(25);
												// The circle radius is given in metres, so a 25 m
												// light grey ring surrounds the marker.
												googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));

												// Zoom in with animation to 15
												googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

												// Returning null from getInfoWindow keeps the
												// default window frame and supplies only its
												// contents; inflateMarkerView returns null contents
												// when fullAddress is empty, so the default contents
												// are used then.
												googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

													@Override
													public View getInfoWindow(Marker marker) {
														return null;
													}

													@Override
													public View getInfoContents(Marker marker) {
														Object[] obj = inflateMarkerView(null, marker);
														tvAddressText.setVisibility(View.GONE);
														return (View) obj[0];
													}
												});

												// Tapping the map brings the address label back
												// after an info window hid it.
												googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
													@Override
													public void onMapClick(LatLng latLng) {
														if(tvAddressText != null && tvAddressText.getVisibility() == View.GONE){
															tvAddressText.setVisibility(View.VISIBLE);
														}
													}
												});

												// Enable the OnClickListener for navigation to location with the GPS Locator
												googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
													@Override
													public void onInfoWindowClick(Marker marker) {
														try {
															// Opening the info window's click builds a
															// directions URL from the device's GPS position to
															// the event coordinates; a missing map app is caught
															// and only logged.
															if (Utils.isNotEmpty(mLat) && Utils.isNotEmpty(mLng)) {
																Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
																		+ String.valueOf(gps.getLatitude()) + ","
																		+ String.valueOf(gps.getLongitude())
																		+ "&daddr="
																		+ mLat + "," + mLng
																));
																startActivity(intent);
															}
														} catch (android.content.ActivityNotFoundException e) {
															e.printStackTrace();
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

							} else {
								if (mapView != null) {
									mapView.setVisibility(View.GONE);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mapContainer.setVisibility(View.GONE);
				}
			} else {
				mapContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fields used by the calendar button; fullAddress takes the capitalised address only when
		// that address is non-empty.
		try {
			mTitle = detailMap.get("title");
			mLocation = detailMap.get("location_name") + " - " + locationAdress;
			mDescription = detailMap.get("subtitle");
			mImage = detailMap.get("image");
			mDateStart = detailMap.get("date");
			mDateStop = detailMap.get("date_stop");
			mHourStart = detailMap.get("hour");
			mHourStop = detailMap.get("hour_stop");
            locationAdress = Utils.capitalizeFirstLetters(detailMap.get("address"));
            if (fullAddress != null && Utils.isNotEmpty(locationAdress)) {
                fullAddress = locationAdress;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// ADDing SHARE button
            shareContainer = (LinearLayout) findViewById(R.id.share_button);
            shareContainer.removeAllViews();
            shareContainer.setVisibility(View.VISIBLE);

            // The share button is rebuilt on every call; its listener picks values from the locals
            // captured above when tapped.
            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// URL fallback order is url, link_url_1, link_url_2, website,
					// app_link_android, e.g. url null and link_url_1 set picks link_url_1.
					String urlToShare;
					if (url != null) {
						urlToShare = url;
					} else if (link_url_1 != null) {
						urlToShare = link_url_1;
					} else if (link_url_2 != null) {
						urlToShare = link_url_2;
					} else if (website != null) {
						urlToShare = website;
					} else {
						urlToShare = app_link_android;
					}

					// Title fallback order is name, title, link_name_1, link_name_2.
					String shareTitle;
					if (name != null) {
						shareTitle = name;
					} else if (title != null) {
						shareTitle = title;
					} else if (link_name_1 != null) {
						shareTitle = link_name_1;
					} else {
						shareTitle = link_name_2;
					}

                    // Only non-null values go into the share contents, except contentId, which is
                    // always added alongside sectionId "events".
                    HashMap<String, Object> contents = new HashMap<>();

                    if (uniqueid != null) {
                        contents.put("Id", uniqueid);
                    }
                    if (urlToShare != null) {
						contents.put("Url", urlToShare);
                    }
                    if (shareTitle != null) {
						contents.put("Title", shareTitle);
                    }
                    if (address != null) {
                        contents.put("Description", address);
                    }
                    if (image != null) {
                        contents.put("Image", image);
                    }

                    if (adMap != null) {
                        contents.put("adMap", adMap);
                    }

					contents.put("sectionId", "events");
					contents.put("contentId", uniqueid);

                    sharePanel = new SharePanel(EventDetailActivity.this);
                    sharePanel.updateContents(contents);
                    sharePanel.open();
                }
            });

            shareContainer.removeAllViews();
            shareContainer.addView(shareBtn);
            //================================== END SHARE button ===============================================================================

        } catch (Exception e) {
            e.printStackTrace();
        }

		try {
			//- ADDING TAKE PHOTO button
			LinearLayout take_photo_container = (LinearLayout) findViewById(R.id.take_photo_button);
			// The photo button is added to this container and shown only when detailMap has a
			// ugc_images key.
			if(take_photo_container != null) {
			    take_photo_container.removeAllViews();
            }
            ClickableLayout takePhotoButton = new ClickableLayout(getActivity(), "photos");
            takePhotoButton.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);
            takePhotoButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A non-empty session token allows an upload; without one the user is
                            // sent to the login screen as a child activity.
                            String token = SessionProvider.getSessionToken(EventDetailActivity.this);
                            if (token != null && token.length() > 0) {
                                takePhoto(event_uniqueid, "events", new OnUploadListener() {
                                    @Override
                                    public void onUploadStarted() {

                                    }

                                    @Override
                                    public void onUploadProgressed(int progress) {

                                    }

                                    // After a successful upload the detail request runs again, and
                                    // its onPostExecute rebuilds the screen through
                                    // onCreateContentView.
                                    @Override
                                    public void onUploadSuccessful() {
                                        hideProgressDialog();
                                        eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);
                                        eventsDetailTask.run(eventsDetailTask.setupRequest());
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
                                //send/route the user to login view
                                Intent intent = new Intent(
                                        EventDetailActivity.this,
                                        Factory.of(Controller.class).getControllerClass("LoginViewController")
                                );
                                intent.putExtra("isChild", true);
                                startActivity(intent);
                            }
                        }
                    }
            );
            take_photo_container.addView(takePhotoButton);
			take_photo_container.setVisibility(detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

		//-ADDING ADD CALENDAR button
        try {
            // The calendar button asks for the calendar permission group first; the event is
            // written only when at least one permission is granted.
            LinearLayout calendarContainer = (LinearLayout) findViewById(R.id.add_calendar_button);
            calendarContainer.removeAllViews();

            calendarContainer.setVisibility(View.VISIBLE);
            addCalendarBtn = new ClickableLayout(getActivity(), "calendar");
            addCalendarBtn.setTexts(IPConstants.getKeySafely("icon_add"), R.string.std_link_add_calendar);
            addCalendarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
						PermissionManager.getInstance().buildRequest(
								BaseAppActivity.activity,
								new String[]{
										"android.permission-group.CALENDAR"
								},
								new ResponseCallback() {
									@Override
									public void onResponseReady (
											ArrayList<String> groupsRequested,
											ArrayList<Permission> granted,
											ArrayList<Permission> denied
									){
										// A missing or one-character stop date falls back to the
										// start date before both dates are converted to
										// milliseconds.
										if(granted.size() > 0){
											// Fall back to the start date when there is no end date
											if ((mDateStop == null || mDateStop.length() <= 1) && mDateStart != null && mDateStart.length() > 1) {
												mDateStop = mDateStart;
											}

											// Get the start and end date in millis
											long startTime = TimeDateUtils.prepareDateToCalendar(mDateStart, mHourStart);
											long endTime = TimeDateUtils.prepareDateToCalendar(mDateStop, mHourStop);

											// When start and end come out equal, the end is moved
											// 7,200,000 ms (two hours) later.
											if (startTime == endTime) {
												endTime += 3600000 * 2; // Add 2 hours
											}

											// eventExists matches by title and start day, so an
											// event already in the calendar is reported by toast
											// instead of being added again.
											if (!eventExists(startTime, endTime, mTitle)) {

												// These values are used only for the direct insert
												// below, which runs when no installed app handles
												// the insert intent.
												ContentValues event = new ContentValues();
												event.put("calendar_id", 1);

												if (title != null) {
													event.put("title", title);
												} else if (name != null) {
													event.put("title", name);
												}
												if (text != null) {
													event.put("description", text);
												}

												// The location prefers the capitalised address and
												// falls back to fullAddress.
												if (locationAdress != null) {
													event.put("eventLocation", locationAdress);
												} else if (fullAddress != null) {
													event.put("eventLocation", fullAddress);
												}
												event.put("dtstart", startTime);
												event.put("dtend", endTime);
												event.put("allDay", 0);   // 0 for false, 1 for true
												event.put("hasAlarm", 1);   // 0 for false, 1 for true
												Uri eventsUri = CalendarContract.Events.CONTENT_URI;

												try {
													Intent intent = new Intent(Intent.ACTION_INSERT)
														.setType("vnd.android.cursor.item/event")
														.putExtra("beginTime", startTime)
														.putExtra("endTime", endTime)
														.putExtra("allDay", false)
														.putExtra("title", title != null ? title : (name != null ? name : ""))
														.putExtra("description", text != null ? text : "")
														.putExtra("eventLocation", locationAdress != null ? locationAdress : (fullAddress != null ? fullAddress : ""))
														.putExtra("allDay", 0)
														.putExtra("hasAlarm", 1);
													// If no activity answers the insert intent, the
													// event is inserted through the content resolver and
													// a success toast shown; otherwise the calendar app
													// is opened with the same data.
													List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
													if (list.size() == 0) {
														getContentResolver().insert(eventsUri, event);
														addedToCalendarToast();
													} else {
														try {
															startActivity(intent);
														} catch (ActivityNotFoundException e) {
															errorToAddCalendarToast();
															e.printStackTrace();
														}
													}
												} catch (Exception e) {
													errorToAddCalendarToast();
													e.printStackTrace();
												}
											} else {
												existsInCalendarToast();
											}
										}
									}
								});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            calendarContainer.addView(addCalendarBtn);
        } catch (Exception e) {
            e.printStackTrace();
        }


		try {
			// The favourites button is added only in the last branch, so it is absent when the
			// event is already a favourite or the screen was opened from favourites.
			LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);
			addToFavoritesContainer.removeAllViews();

			if (mDatabaseHelper.isFavoriteExist(mId, "events") || Utils.hasBundleValue(getIntent(), "from_favorite")) {
                addToFavoritesContainer.setVisibility(View.GONE);
			} else if (getIntent().hasExtra("from_favorite")) {
				if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
					addToFavoritesContainer.setVisibility(View.GONE);
				}
			} else {
				addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
				addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
				addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The stored record is the intent's bundle values, which carry the
							// detail fields copied in at the start of this method; the result
							// picks the added or already-exists toast.
							if (mDatabaseHelper.addFavorites(
									JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),
									"events"
							)) {
								addedToFavToast();
							} else {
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
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Contact values are read from detailMap; the website button below uses the url local
			// built through Utils.urlBuilder, not the mUrl read here.
			final String mEmail = detailMap.get("email");
			final String mEmailSubject = detailMap.get("title");
			final String mPhone = detailMap.get("phone");
			final String mUrl = detailMap.get("url");
			LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
			contactsContainer.removeAllViews();
			if (Utils.isNotEmpty(mPhone) || Utils.isNotEmpty(mEmail) || Utils.isNotEmpty(mUrl)) {
                contactsContainer.setVisibility(View.VISIBLE);
			}

			// Stays true unless at least one contact button is added, and then hides the container
			// at the end.
			boolean hideContactLayout = true;

			// Check if user include the phone number
			if (!Utils.isEmpty(mPhone)) {
				hideContactLayout = false;
				// The phone button shows the number itself as its label and calls it through
				// Utils.callPhone.
				phoneBtn = new ClickableLayout(getActivity(), "call");
				phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone);
				phoneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
				        Utils.callPhone(EventDetailActivity.this, mPhone);
                    }
                });
				contactsContainer.addView(phoneBtn);
			}

			// Check if user include the Email and create an Email button
			if (!Utils.isEmpty(mEmail)) {
				hideContactLayout = false;
				emailBtn = new ClickableLayout(getActivity(), "email");
				emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
				emailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The email intent fills the recipient and uses the event title as
							// subject, shown through a chooser.
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mEmail});
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
							startActivity(Intent.createChooser(emailIntent, getApplicationContext().getResources().getString(R.string.std_link_sendmail)));
						} catch (android.content.ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(emailBtn);
			}

			// Check if user include the Website and create a Website button
			if (Utils.isNotEmpty(url)) {
				hideContactLayout = false;
				// The website opens in the in-app web view controller as a child activity with the
				// event URL.
				webBtn = new ClickableLayout(getActivity(), "web");
				webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
				webBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(EventDetailActivity.this,
									Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity")
							);
							Utils.copyBundleValue("isChild", true, intent);
							Utils.copyBundleValue("url", url, intent);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(webBtn);
			}

			if (hideContactLayout) {
                contactsContainer.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The route button is always built; its visibility is settled by latLngEmpty below.
		ClickableLayout routeButton = new ClickableLayout(getActivity(), "directions");
		routeButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
		routeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean myPositionEmpty = false;
				try {
					// getGPS supplies the device position; if it is empty or a zero pair only the
					// destination is sent, e.g. {0.0, 0.0} gives "0.0","0.0", counts as empty, and
					// no start address is added.
					double[] coordinates = getGPS();
					String latitude = String.valueOf(coordinates[0]);
					String longitude = String.valueOf(coordinates[1]);
					myPositionEmpty = Utils.isEmpty(latitude) || Utils.isEmpty(longitude) || (latitude.equals("0") && longitude.equals("0"))
							|| (latitude.equals("0.00") && longitude.equals("0.00"))  || (latitude.equals("0.0") && longitude.equals("0.0"));

					String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
					if (!myPositionEmpty) {
						url += "&saddr=" + latitude + "," + longitude;
					}

					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					Utils.copyBundleValue("isChild", true, intent);
					startActivity(intent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

		LinearLayout routeContainer = (LinearLayout) findViewById(R.id.route_button);
		routeContainer.removeAllViews();
		routeContainer.addView(routeButton);

		// The route is offered only when the event has coordinates by the latLngEmpty rule.
		if (!latLngEmpty) {
			routeContainer.setVisibility(View.VISIBLE);
			routeButton.setVisibility(View.VISIBLE);
		} else {
			routeContainer.setVisibility(View.GONE);
			routeButton.setVisibility(View.GONE);
		}

		try {
			LinearLayout formContainer = (LinearLayout) findViewById(R.id.form_page_button);
			formContainer.removeAllViews();
			formContainer.setVisibility(View.GONE);
			// Tracks forms already given a button, so a form map equal to an earlier one in mForms
			// gets no second button.
			ArrayList<ConcurrentHashMap<String, String>> addedForms = new ArrayList<ConcurrentHashMap<String, String>>();

			for (final ConcurrentHashMap<String, String> formMap : mForms) {

				if (!addedForms.contains(formMap)) {
					// A form without a button_name uses the book_now string as its label.
					String buttonLabel = Utils.isEmpty(formMap.get("button_name")) ?
							getApplicationContext().getResources().getString(R.string.book_now) :
							formMap.get("button_name").trim();
					ClickableLayout formBtn = new ClickableLayout(getActivity(), "form");
					formBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonLabel);
					formBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchActivity(formMap);
						}
					});
					formContainer.addView(formBtn);
					addedForms.add(formMap);
				}
			}
			// The container is made visible after the loop even when no form button was added.
			formContainer.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

        // Create the information text
        try {
			// Title and subtitle colours come from the box settings; the title overlay setting,
			// when "yes", replaces the title's background and text colours.
			tvTitle = (TextView) findViewById(R.id.name);
			tvTitle.setTextColor(titleColor);
			tvSubTitle = (TextView) findViewById(R.id.subtitle);
			tvSubTitle.setTextColor(subTitleColor);
			if (IPConstants.app_settings.containsKey("app_detail_title_overlay")) {
				if (IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("yes")) {
					int overlayColor = IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
							: ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_color"));
					int overlayFontColor = IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
							: ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_font_color"));

					tvTitle.setBackgroundColor(overlayColor);
					tvTitle.setTextColor(overlayFontColor);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {//============ Start loading dynamic container ==========================================

            // Dynamic label definitions come from the saved settings JSON; a null result from
            // parseOfflineJSON makes size() throw into the catch below, which also skips the
            // location box setup.
            String offlineJson = getFromSharedPref();
            if (Utils.isNotEmpty(offlineJson)) {

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettings = parseOfflineJSON(offlineJson);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredDetailSettings = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                int totalLabels = detailSettings.size();

                if (totalLabels > 0) {
                    for (int i = 0; i < totalLabels; i++) {
                        ConcurrentHashMap<String, String> settingsMap = detailSettings.get(i);

                        // A definition is kept only when it has field and active, active is "1",
                        // and detailMap holds a non-empty value for that field other than "0".
                        if (settingsMap.containsKey("field") && settingsMap.containsKey("active")) {
                            String filed = settingsMap.get("field");
                            String active = settingsMap.get("active");

                            if (Utils.isNotEmpty(filed) && Utils.isNotEmpty(active) && active.equalsIgnoreCase("1")) {
                                if (detailMap.containsKey(filed)) {
                                    String fieldRelatedData = detailMap.get(filed);
                                    if (Utils.isNotEmpty(fieldRelatedData) && !fieldRelatedData.equals("0")) {
                                        filteredDetailSettings.add(settingsMap);
                                    }
                                }
                            }
                        }
                    }

                    LinearLayout labelsLayout = (LinearLayout) findViewById(R.id.lables_layout);
                    labelsLayout.removeAllViews();

                    // Labels are laid out two per row and an odd count drops the last one, e.g. 5
                    // kept definitions become 4, giving 2 rows.
                    int totalVisibleLabels = filteredDetailSettings.size();
                    if (totalVisibleLabels % 2 == 1) {
                        totalVisibleLabels--;
                    }

                    int length = totalVisibleLabels / 2;
                    for (int i = 0; i < length; i++) {

                        // Row i shows definitions 2i and 2i+1, e.g. row 1 uses entries 2 and 3.
                        int mapLoc = i * 2;
                        LinearLayout labelRow = (LinearLayout) mLayoutInflater.inflate(R.layout.event_detail_labels_row, null);

                        // Each row gets its own drawable, optionally filled, rounded and stroked
                        // from the dynamic container settings.
                        GradientDrawable gdRow = new GradientDrawable();
                        if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_bg_color")) {
                            String color_s = IPConstants.getKeySafely("app_std_detail_dynamic_container_bg_color");
                            if (Utils.isNotEmpty(color_s)) {
                                int rowBgColor = ColorParser.parseColor(color_s);
                                gdRow.setColor(rowBgColor);
                            }
                        }
                        if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
                            String radius = IPConstants.getKeySafely("app_detail_border_radius_dynamic_container");
                            if (Utils.isNotEmpty(radius)) {
                                int cornerRadius = Integer.valueOf(radius);
                                gdRow.setCornerRadius(cornerRadius);
                            }
                        }

                        // The stroke colour is applied only when a border width setting exists and
                        // is non-empty.
                        int rowBorderColor = IPConstants.getKeySafely("app_detail_border_color_dynamic_container").equalsIgnoreCase("clear") ? Color.TRANSPARENT
                                : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_border_color_dynamic_container"));

                        if (IPConstants.app_settings.containsKey("app_detail_border_width_dynamic_container")) {
                            String width = IPConstants.getKeySafely("app_detail_border_width_dynamic_container");
                            if (Utils.isNotEmpty(width)) {
                                int strokeWidth = Integer.valueOf(width);
                                gdRow.setStroke(strokeWidth, rowBorderColor);
                            }
                        }

                        if (labelRow != null) {
                            labelRow.setBackgroundDrawable(gdRow);
                        }

                        View verticalSeparator = labelRow.findViewById(R.id.vBar_middle);

                        // The last row hides its bottom separators.
                        if (i == length - 1) {
                            labelRow.findViewById(R.id.hBar_bottomLeft).setVisibility(View.GONE);
                            labelRow.findViewById(R.id.hBar_bottomRight).setVisibility(View.GONE);
                        }

                        TextView tvIconOne = (TextView) labelRow.findViewById(R.id.text_icon_one);
                        TextView tvLabelOne = (TextView) labelRow.findViewById(R.id.tv_label_one);
                        ConcurrentHashMap<String, String> mapEven = filteredDetailSettings.get(mapLoc);

                        // For the left cell, a date field is formatted, category and city are
                        // lower-cased and then title-cased, e.g. "NEW YORK" becomes "New York",
                        // and other fields show as they are.
                        for (Map.Entry<String, String> entry : mapEven.entrySet()) {
                            if (entry.getKey().equalsIgnoreCase("field")) {
                                String entyValue = entry.getValue().trim();
                                if (detailMap.containsKey(entyValue)) {
                                    String stringLabelOne = detailMap.get(entyValue);
                                    if (Utils.isNotEmpty(stringLabelOne)) {
                                        if (entyValue.equalsIgnoreCase("date")) {
                                            stringLabelOne = TimeDateUtils.formatDate(stringLabelOne);
                                            tvLabelOne.setText(stringLabelOne);
                                        }

                                        if (!entyValue.equalsIgnoreCase("category") && !entyValue.equalsIgnoreCase("city")) {
                                            tvLabelOne.setText(stringLabelOne);
                                        } else {
                                            tvLabelOne.setText(WordUtils.capitalize(stringLabelOne.toLowerCase()));
                                        }
                                        tvLabelOne.setTextColor(labelColor);
                                    }
                                }
                            }
                        }

                        // The icon glyph is decoded through Html.fromHtml and drawn with webFont;
                        // a non-empty style map from icon_style_key sets size 20, icon colour and
                        // a background with bg, border and radius values.
                        tvIconOne.setText(Html.fromHtml(Utils.getIconChar(mapEven.get("icon_char"))));
                        tvIconOne.setTypeface(webFont);
                        HashMap<String, String> styleMapOne = StyleJSONParser.getStyleMap(mapEven.get("icon_style_key"));
                        if (styleMapOne.size() > 0) {
                            tvIconOne.setTextSize(20.0f);
                            tvIconOne.setTextColor(ColorParser.parseColor(styleMapOne.get("icon_color")));
                            tvIconOne.setBackgroundDrawable(Utils.getCustomDrawable(this,
                                    ColorParser.parseColor(styleMapOne.get("bg_color")),
                                    ColorParser.parseColor(styleMapOne.get("bg_color")),
                                    ColorParser.parseColor(styleMapOne.get("border_color")),
                                    Float.parseFloat(styleMapOne.get("border_width")),
                                    Float.parseFloat(styleMapOne.get("corner_radius")),
                                    0));
                        }

                        TextView tvIconTwo = (TextView) labelRow.findViewById(R.id.text_icon_two);
                        TextView tvLabelTwo = (TextView) labelRow.findViewById(R.id.tv_label_two);
                        // The right cell formats date_stop, title-cases only category, and hides
                        // its label when the value is empty.
                        ConcurrentHashMap<String, String> mapOdd = filteredDetailSettings.get(mapLoc + 1);

                        for (Map.Entry<String, String> entry : mapOdd.entrySet()) {
                            if (entry.getKey().equalsIgnoreCase("field")) {
                                String entyValue = entry.getValue();
                                if (detailMap.containsKey(entyValue)) {
                                    String stringLabelTwo = detailMap.get(entyValue);
                                    if (Utils.isNotEmpty(stringLabelTwo)) {
                                        if (entyValue.equalsIgnoreCase("date_stop")) {
                                            stringLabelTwo = TimeDateUtils.formatDate(stringLabelTwo);
                                            tvLabelTwo.setText(stringLabelTwo);
                                        }

                                        if (entyValue.equalsIgnoreCase("category")) {
                                            tvLabelTwo.setText(WordUtils.capitalize(stringLabelTwo.toLowerCase()));
                                        } else {
                                            tvLabelTwo.setText(stringLabelTwo);
                                        }
                                        tvLabelTwo.setTextColor(labelColor);
                                    } else {
                                        tvLabelTwo.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        tvIconTwo.setText(Html.fromHtml(Utils.getIconChar(mapOdd.get("icon_char"))));
                        tvIconTwo.setTypeface(webFont);

                        HashMap<String, String> styleMapTwo = StyleJSONParser.getStyleMap(mapOdd.get("icon_style_key"));
                        if (styleMapTwo.size() > 0) {
                            tvIconTwo.setTextSize(20.0f);
                            tvIconTwo.setTextColor(ColorParser.parseColor(styleMapTwo.get("icon_color")));
                            tvIconTwo.setBackgroundDrawable(Utils.getCustomDrawable(this,
                                    ColorParser.parseColor(styleMapTwo.get("bg_color")),
                                    ColorParser.parseColor(styleMapTwo.get("bg_color")),
                                    ColorParser.parseColor(styleMapTwo.get("border_color")),
                                    Float.parseFloat(styleMapTwo.get("border_width")),
                                    Float.parseFloat(styleMapTwo.get("corner_radius")),
                                    0));
                        }

                        // Label colour and size overrides apply only when both settings exist and
                        // are non-empty, and only to labels still visible.
                        if (IPConstants.app_settings.containsKey("app_detail_label_color_dynamic_container") && IPConstants.app_settings.containsKey("app_detail_label_size_dynamic_container")) {
                            String color_s = IPConstants.getKeySafely("app_detail_label_color_dynamic_container");
                            String size = IPConstants.getKeySafely("app_detail_label_size_dynamic_container");
                            if (Utils.isNotEmpty(color_s) && Utils.isNotEmpty(size)) {
                                int lableTextColor = ColorParser.parseColor(color_s);
                                int lableTextSize = Integer.valueOf(size);
                                if (tvLabelOne != null && tvLabelOne.getVisibility() == View.VISIBLE) {
                                    tvLabelOne.setTextColor(lableTextColor);
                                    tvLabelOne.setTextSize(lableTextSize);
                                }
                                if (tvLabelTwo != null && tvLabelTwo.getVisibility() == View.VISIBLE) {
                                    tvLabelTwo.setTextColor(lableTextColor);
                                    tvLabelTwo.setTextSize(lableTextSize);
                                }
                            }
                        }

                        if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_separator_color")) {
                            String color_s = IPConstants.getKeySafely("app_std_detail_dynamic_container_separator_color");
                            if (verticalSeparator != null && verticalSeparator.getVisibility() == View.VISIBLE) {
                                verticalSeparator.setBackgroundColor(ColorParser.parseColor(color_s));
                            }
                        }

                        // The row is added before its margins are set because a view inflated with
                        // a null root has no layout params until addView supplies default ones;
                        // rows get a 5 px side margin unless boxes are full width.
                        labelsLayout.addView(labelRow, i);
                        int row_margin = 0;
                        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("NO")) {
                            row_margin = 5;
                        }
                        LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) labelRow.getLayoutParams();
                        rowParams.setMargins(row_margin, 0, row_margin, 0);
                    }
                }
            }

            View topView = (View) findViewById(R.id.topView);
            ClickableTextView tvLocationName = (ClickableTextView) findViewById(R.id.location_name);
            ClickableTextView tvCityName = (ClickableTextView) findViewById(R.id.city_name);
            AwesomeTextView ivCity = (AwesomeTextView) findViewById(R.id.city_icon);
            ImageView ivDisclosure = (ImageView) findViewById(R.id.disclosure_icon);
            // The location box shows a disclosure arrow, a 13-sized city marker icon and the link
            // text colour.
            BitmapDrawable disClosureIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"), getActivity());

            ivDisclosure.setImageDrawable(disClosureIcon);

            ivCity.setIcon(IPConstants.getKeySafely("icon_marker_location"));
            ivCity.setIconSize(13);

            int linkTextColor = getLinkTextColor();
            tvLocationName.setTextColor(linkTextColor);
            tvCityName.setTextColor(linkTextColor);
            ivCity.setIconColor(linkTextColor);

            boolean isLocationidEmpty = false;
            // uniqueID is the id written by the EventsDetailRestAsyncTask constructor; with a
            // non-empty location_id and uniqueID the box opens the location, and if location_id is
            // absent the box stays visible without a listener.
            if (detailMap.containsKey("location_id")) {
                String locationid = detailMap.get("location_id");
                if (Utils.isNotEmpty(locationid)) {
                    if (StringUtils.isNotEmpty(uniqueID)) {
                        locationUniqueID = locationid;
                        topView.setOnClickListener(linkOpenListener);
                    } else {
                        isLocationidEmpty = true;
                    }
                } else {
                    isLocationidEmpty = true;
                }
            }

			locationName = detailMap.get("location_name");
			String cityName = detailMap.get("city");

            // Counts missing name and city; when both are missing the location label comes back
            // with the default link text.
            int emptyCount = 0;

			if (Utils.isNotEmpty(locationName)) {
				tvLocationName.setText(locationName.toUpperCase(Locale.getDefault()));
            } else {
				emptyCount++;
				tvLocationName.setVisibility(View.GONE);
            }

			if (Utils.isNotEmpty(cityName)) {
                tvCityName.setText(Utils.capitalizeFirstLetters(cityName));
            } else {
				emptyCount++;
				ivCity.setVisibility(View.GONE);
                tvCityName.setVisibility(View.GONE);
            }

			if (emptyCount == 2) {
                tvLocationName.setVisibility(View.VISIBLE);
                tvLocationName.setText(getApplicationContext().getResources().getString(R.string.default_text_link_location));
            }

            // A box without a usable location id is hidden; otherwise it gets pressed-state
            // backgrounds and the link font settings.
            if (isLocationidEmpty) {
				topView.setVisibility(View.GONE);
            } else {
                if (topView != null) {
                    setBackgroundDrawables(topView);
                }

                if (IPConstants.app_settings.containsKey("app_std_box_link_font_android")) {
					String fontName = IPConstants
							.getKeySafely("app_std_box_link_font_android");

					Typeface font = FontManager.getInstance(mContext)
							.getFont(fontName);
					if (font != null) {
                        tvLocationName.setTypeface(font);
                        tvCityName.setTypeface(font);
                    }
                }

                if (IPConstants.app_settings.containsKey("app_std_box_link_font_size")) {
                    tvLocationName.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_box_link_font_size")));
                }
            }

		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		try {
			// The address label shows fullAddress with the box text colour.
			tvAddressText.setTextColor(textColor);
			tvAddressText.setText(fullAddress);

			MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
			// The body is HTML: a style prefix declares the configured font from the fonts
			// directory with its pixel size, when set, plus FontAwesome from the assets, and a
			// null text becomes an empty body.
			String bodyText = detailMap.get("text") == null ? "" : detailMap.get("text");
			String htmlFont = "";
			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				htmlFont = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/"
						+ IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
			}
			htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
			mText.loadDataWithBaseURL(null, htmlFont + bodyText, "text/html", "UTF-8", null);

			tvTitle.setText(detailMap.get("title"));
			tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));
			// With the uppercase setting "yes" and a non-null title, the title is replaced by its
			// upper-case form.
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) {
				if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes") && detailMap.get("title") != null) {
					tvTitle.setText(detailMap.get("title").toUpperCase());
				}
			}

			// The title font is also applied to the address label.
			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {

				Typeface tvTitleTypeface = FontManager.getInstance(mContext)
						.getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
				tvTitle.setTypeface(tvTitleTypeface);
                tvAddressText.setTypeface(tvTitleTypeface);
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

			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
			}

			if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
				tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
			}

            // An empty subtitle hides its view.
            if (detailMap.get("subtitle").length() == 0) {
                tvSubTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //========================= START getEmbededGallery ===========================================

		try {
			// The video gallery is shown only when mVideoGallerys has entries; its pager gets an
			// adapter once and later calls only notify it of changed data.
			if (mVideoGallerys != null) {
				if (mVideoGallerys.size() > 0) {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
					}
					if (findViewById(R.id.pic) != null) {
						findViewById(R.id.pic).setVisibility(View.VISIBLE);
					}
					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					if(mPager != null && mPager.getAdapter() == null){
						EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(mAdapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}
				} else {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
					}
				}
			} else {
				if (findViewById(R.id.bottom_video_gallery_container) != null) {
					findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The progress bar is hidden before the image gallery loads for the local image value.
			LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
			pLayout.setVisibility(View.GONE);

			loadImageGallery(eventActivity, image,"");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			userPhotoGallery = (MIAPhotoGallery)findViewById(R.id.userPhotoGallery);
			// User photos are shown only when the photo array is non-empty.
			if(this.photo == null || this.photo.length == 0){
				userPhotoGallery.setVisibility(View.GONE);
			}
			else {
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery.loadPhotos(this, photo, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
		// The rating widget is drawn from the rating string taken from detailMap above; RatingTask
		// redraws it later with fresh data.
		updateRatingView();

		hideProgressDialog();

		// Comments are tied to this event id, section "events", instance "0" and the user id
		// resource; both click listeners open the comments screen with the same extras and the
		// event title as thread name.
		comments_view = (UserCommentsView)findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(event_uniqueid);
		comments_view.setSection_id("events");
		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		comments_view.setOnViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "events");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
				inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, inte);
				startActivity(inte);
			}
		});
		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);
				inte.putExtra(UserCommentsActivity.SECTION_ID, "events");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
				inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, inte);
				startActivity(inte);
			}
		});
		comments_view.setComments(comments);
	}

	/**
	 * Reports whether the device calendar already holds an event with this title starting on the
	 * same day as start, by scanning every row of the calendar events provider.
	 */
	private boolean eventExists(long start, long end, String title) {
		Cursor cursorCal = getActivity().getContentResolver().query(
				Uri.parse("content://com.android.calendar/events"),
				new String[]{
						"calendar_id",
						"title",
						"description",
						"dtstart",
						"dtend",
						"eventLocation"
				}, null,null, null
			);

		// The loop runs once per row, so an empty cursor returns false; titles are compared with
		// StringUtils.equals, where two nulls count as equal.
		cursorCal.moveToFirst();
		String[] CNames = new String[cursorCal.getCount()];
		for(int i = 0; i < CNames.length; i++) {
			// Only the day of dtstart is compared, so an event at another hour on the same day
			// with the same title still matches.
			if (
                    StringUtils.equals(cursorCal.getString(1), title) &&
					TimeDateUtils.getDate(Long.parseLong(cursorCal.getString(3))).equals(
							TimeDateUtils.getDate(start))
            ) {
                return true;
            }
			cursorCal.moveToNext();
		}
        return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns the instance stored in onCreate, or null before any has been created.
	 */
	public static EventDetailActivity getEventDetailActivity() {
		return eventActivity;
	}

	// =================================================================================================================
	// Event listener to start Form View
	// =================================================================================================================

	@SuppressWarnings("unchecked")
	private void switchActivity(ConcurrentHashMap<String, String> formMap) {
		// Opens the form directly when no login is required or a login token exists; otherwise the
		// session map decides, and only a map with at most one entry leads to the login screen.
		try {
            // SettingsManager is created on demand before its controller parameter is read.
            if (SettingsManager.getInstance() == null) {
                SettingsManager.createInstance(mContext);
            }

            SettingsManager.getInstance().getControllerParam("EventsViewPagerActivity", "has_internal_login");

            if (!formRequiresLogin || SessionProvider.haveLoginToken(this)) {
                startFormActivity(formMap);
            } else {
                // The user is not login
                loginMap = SessionProvider.sessionManager(this);
                // A session map with more than one entry counts as logged in and opens the form.
                if (loginMap.size() > 1) {
                    startFormActivity(formMap);
                } else {
                    try {
                        String requestType = formMap.get("request_type");
                        String requestSection = formMap.get("request_section");
                        Intent intent = new Intent(this,
                                Factory.of(Controller.class).getControllerClass("LoginViewController")
                        );

                        // The internal-link id and flag are passed on only when the intent carries
                        // both.
                        if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
                            intent.putExtra("Id", getIntent().getStringExtra("Id"));
                            intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
                        }

                        // The login screen receives the form request: type defaults to
                        // "booking_basic", section to "events", and the item is this event id.
                        intent.putExtra("fromParent", "NO");
                        intent.putExtra("root_activity", "EventDetailActivity");
                        intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
                        intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "events" : requestSection.trim());
                        intent.putExtra("request_item_id", event_uniqueid);
                        startActivity(intent);
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the form screen only when there is an event id, mForms is non-empty and the chosen
	 * form map has at least two entries; otherwise nothing happens.
	 */
	@SuppressWarnings("unchecked")
	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {

		try {
			if (Utils.isNotEmpty(event_uniqueid)) {
				try {
					Intent intent = new Intent(this, FormViewActivity.class);
					if (mForms != null && mForms.size() > 0) {
						if (formMap.size() >= 2) {

							String requestType = formMap.get("request_type");
							String requestSection = formMap.get("request_section");

							// Same defaults as the login path: "booking_basic" and "events" when
							// the form gives no type or section.
							intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
							intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "events" : requestSection.trim());
							intent.putExtra("request_item_id", event_uniqueid);
							startActivity(intent);
						}
					}

				}catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// =================================================================================================================
	// Parse the Offline Json for Dynamic Label
	// =================================================================================================================
	private String getFromSharedPref() {
		 // Returns the stored "last_settings_json" string that parseOfflineJSON reads.
		 return AppPreference.getInstance(mContext).getString("last_settings_json");
	}

	/**
	 * Extracts settings.detail_settings from the settings JSON as a list of string maps, one per
	 * array element; any parse error returns null instead of a list.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseOfflineJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<String> keys = jObject.keys();

			while (keys.hasNext()) {
				String currentDynamicKey = keys.next();
				// Top-level keys are scanned and only the one equal to "settings", ignoring case,
				// is descended into; the same is done for "detail_settings" inside it.
				if (currentDynamicKey.equalsIgnoreCase("settings")) {
					JSONObject jSettingsObject = jObject.getJSONObject("settings");
					Iterator<String> settingKeys = jSettingsObject.keys();
					while (settingKeys.hasNext()) {
						String currentSettingKey = settingKeys.next();
						if (currentSettingKey.equalsIgnoreCase("detail_settings")) {
							JSONArray detailSettingArray = jSettingsObject.getJSONArray("detail_settings");

							if (detailSettingArray != null && detailSettingArray.length() > 0) {
								for (int i = 0; i < detailSettingArray.length(); i++) {
									JSONObject obj = detailSettingArray.getJSONObject(i);
									Iterator<String> detailKeys = obj.keys();
									ConcurrentHashMap<String, String> detailSettings = new ConcurrentHashMap<String, String>();
									while (detailKeys.hasNext()) {
										String currentInnerKey = detailKeys.next();
										// Every value is stored as its string form, e.g.
										// {"field":"date","active":1} becomes {field=date,
										// active=1}.
										detailSettings.put(currentInnerKey, obj.optString(currentInnerKey));
									}
									detailSettingsDataSet.add(detailSettings);
								}
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			detailSettingsDataSet = null;
		}
		return detailSettingsDataSet;
	}

	//========================================================================================================================
	private Object[] inflateMarkerView(View rootView, Marker marker) {

		// Returns {view, marker}; when fullAddress is empty the first slot stays the rootView
		// passed in, which the map adapter passes as null.
		Object[] obj = {rootView, marker};
		try {
			if (Utils.isNotEmpty(fullAddress)) {

				View view = mLayoutInflater.inflate(R.layout.info_current_location, null);
				TextView ivMarker = (TextView) view.findViewById(R.id.ivAddress);
				ivMarker.setVisibility(View.VISIBLE);
				TextView tvAddressTitle = (TextView) view.findViewById(R.id.currentPlaceTitle);
				// The title line shows the upper-cased location name styled by the table title
				// settings, or is hidden when there is no name.
				if (Utils.isNotEmpty(locationName)) {
					tvAddressTitle.setText(locationName.toUpperCase());

					if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
						tvAddressTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
						tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
						String fontName = IPConstants.getKeySafely("app_std_title_table_font_android");
						Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
						tvAddressTitle.setTypeface(tvTitleTypeface);
					}
				} else {
					tvAddressTitle.setVisibility(View.GONE);
				}

				TextView tvAddress = (TextView) view.findViewById(R.id.currentLocaionAddress);
				if (Utils.isNotEmpty(fullAddress)) {
					tvAddress.setText(fullAddress);

					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
						tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
						tvAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
						String fontName = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
						Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
						tvAddress.setTypeface(tvSubtitleTypeface);
					}
				} else {
					tvAddress.setVisibility(View.GONE);
				}


				TextView ivDisclosure = (TextView) view.findViewById(R.id.disclosure_icon);
				ivDisclosure.setVisibility(View.VISIBLE);
				// Icon glyphs are set only when webFont is loaded, in grey at size 20.
				if (webFont != null) {
					ivMarker.setTypeface(webFont);
					ivDisclosure.setTypeface(webFont);

					ivMarker.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
					ivDisclosure.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));

					ivMarker.setTextSize(20.0f);
					ivDisclosure.setTextSize(20.0f);

					ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
					ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
				}

				obj[0] = view;
				obj[1] = marker;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Cancels the detail, location and image download tasks before the activity is torn down, so
	 * no task completes against a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (eventsDetailTask != null) {
			eventsDetailTask.cancel(true);
		}

		if (mLocationDetailTask != null) {
			mLocationDetailTask.cancel(true);
		}

		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Ends the Flurry session started in onStart.
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
        Utils.registerFlurryAgent(this);
	}

	/**
	 * Gives the location box a pressed/default background pair and returns the same view.
	 */
	private View setBackgroundDrawables(View drawableLayout) {
		try {
			HashMap<String , String > styleMap = StyleJSONParser.getStyleMap("linkable_layout_style");
			// Fill alpha from the link alpha setting, e.g. 0.5 gives 128; the corner radius
			// defaults to 4 unless the dynamic container radius setting is non-empty.
			int fillAlpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_link_alpha")) * 255);
			int fill = IPConstants.getKeySafely("app_button_internal_link_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_button_internal_link_bg_color"));
			int stroke = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			int strokeAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
			int cornerRadius = 4;

			if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
                String radius = IPConstants.getKeySafely("app_detail_border_radius_dynamic_container");
                if (Utils.isNotEmpty(radius)) {
                    cornerRadius = Integer.valueOf(radius);
                }
            }

			GradientDrawable gdDefault = new GradientDrawable();
			gdDefault = CustomGradientDrawable.getShapedDrawable(cornerRadius, fill, stroke, fillAlpha, strokeAlpha, 2, null);

			GradientDrawable gdPressed = new GradientDrawable();
            // The pressed drawable takes its fill and stroke colours from the
            // "linkable_layout_style" style map, keeping the same radius, alphas and a 2 px
            // stroke.
            gdPressed = CustomGradientDrawable.getShapedDrawable(
                    cornerRadius,
                    ColorParser.parseColor(styleMap.get("bg_color_onpressed")),
                    ColorParser.parseColor(styleMap.get("stroke_color_onpressed")),
                    fillAlpha, strokeAlpha, 2,
                    null
            );

			StateListDrawable sld = new StateListDrawable();
			// The pressed state is added first because the drawable uses the first matching state
			// set and the empty set matches every state.
			sld.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
			sld.addState(new int[]{}, gdDefault);

			// Assign the StateListDrawable to the view background
			drawableLayout.setBackgroundDrawable(sld);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return drawableLayout;
	}

	/**
	 * Link colour from settings, or transparent when set to "clear".
	 */
	private int getLinkTextColor() {
		return IPConstants.getKeySafely("app_std_box_link_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT
				: ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_link_color"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ========================================================================================================================================

	private class EventsDetailRestAsyncTask extends AsyncTask {
		/**
		 * Fetches one event's detail, online from the REST service and offline from the local
		 * events table, and then rebuilds the screen.
		 */
		private String eventUniqueId = "";

		EventsDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
			super(EventDetailActivity.this.getActivity(), false);
			// Also writes the outer activity's uniqueID, which onCreateContentView checks before
			// making the location box tappable.
			EventDetailActivity.this.uniqueID = uniqueID;
			eventUniqueId = uniqueID;

		}

		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);

			// With a network, detailMap and productMap are replaced by new maps before the
			// response is examined, so an empty or failed response leaves both empty for
			// onCreateContentView.
			if (haveNet) {
				MultiProductObject eventsData = parseJSONWithMultiProducts(queryRESTurl(EventDetailActivity.this.getActivity(), urls[0],
                        EventDetailActivity.this.offlineBody, EventDetailActivity.this.loadingDialog));
                detailMap = new ConcurrentHashMap<String, String>();
                productMap = new ConcurrentHashMap<String, String>();
                if (eventsData != null) {
                    if (eventsData.getDataArray().size() > 0) {

                        try {
                            // Only the first data row and first product row are used; the comments
                            // JSON is parsed and all rows are written to the app_events table.
                            detailMap.putAll(eventsData.getDataArray().get(0));
                            productMap.putAll(eventsData.getProductsArray().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String comments_json = detailMap.get("comments");
						getComments(comments_json);
						mDatabaseHelper.createOrUpdate(eventsData.getDataArray(), mGalleryImages, "app_events", "yes");
                    }
                }
			}
			else {

				Cursor c = null;
				// Offline, detailMap is replaced only when the events table has a row for this id;
				// otherwise the map built from the intent in onCreate stays.
				if (eventUniqueId != null && eventUniqueId.trim().length() != 0) {
					c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_EVENTS, eventUniqueId);
					if (c.getCount() > 0) {
						c.moveToFirst();
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventsData = converter(c);
						detailMap = new ConcurrentHashMap<String, String>();
                        productMap = new ConcurrentHashMap<String, String>();
						if (eventsData != null && eventsData.size() > 0) {
							detailMap = eventsData.get(0);
						}
					}
				}

				Utils.manageCursor(c);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			// The screen is built on the UI thread after the background work, then the scroll view
			// hidden in onCreate is shown.
			onCreateContentView();
			mScrollView.setVisibility(View.VISIBLE);
		}

		/**
		 * The request carries the event id, the intent's request_type (a missing extra is
		 * concatenated as the text "null"), the currency, app_version=2 and, only when non-empty,
		 * the session token.
		 */
		@Override
		public String setupRequest() {
			return (getBaseUrl("getevents") + "&uniqid=" + eventUniqueId
					+ "&request_type=" + getIntent().getStringExtra("request_type")
					+ "&currency=" + getDefCurrency()
					+ "&app_version=2"
					+ (SessionProvider.getSessionToken(mContext) != null && SessionProvider.getSessionToken(mContext).length() > 0 ?
							("&token=" + SessionProvider.getSessionToken(mContext)) : ""));
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}

	/**
	 * Merges a map into detailMap as strings, creating detailMap and productMap if needed; null
	 * values become "", and a key already present is overwritten.
	 */
	private void updateDetailMap(HashMap<String, Object> from) {
		if (detailMap == null) {
			detailMap = new ConcurrentHashMap<>();
		}
		if (productMap == null) {
			productMap = new ConcurrentHashMap<>();
		}

		if (from != null && from.size() > 0) {

			for (Map.Entry<String, Object> entry : from.entrySet()) {
				if (detailMap.containsKey(entry.getKey())) {
					detailMap.remove(entry.getKey());
				}

				detailMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
				Logger.onChannel(Channel.DEBUG,
						"# UPDATED DETAIL-MAP WITH: {" + entry.getKey() + ", " + entry.getValue() + "}");
			}
		}
	}

	private void updateRatingView() {
		// rating holds JSON text; the widget is drawn only when it parses to a non-empty map and
		// the container and widget styles exist, otherwise the container is hidden.
		LinkedTreeMap<String, Object > rating_map = (LinkedTreeMap<String, Object >) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);

		LinearLayout ratingCommentsView = (LinearLayout) findViewById(R.id.rating_comments_view);
		if(rating_map!= null && rating_map.size() > 0 && ratingCommentsView != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {
			LinearLayout ratingView = (LinearLayout) ratingCommentsView.findViewById(R.id.rating_view);
			if(ratingView != null){
				ratingView.removeAllViews();
			}
			LinearLayout commentsView = (LinearLayout) ratingCommentsView.findViewById(R.id.comments_view);
			if(commentsView != null){
				commentsView.removeAllViews();
			}

			TextView ratingDescriptionLabel = new TextView(this);
			android.widget.LinearLayout.LayoutParams ratingDescriptionLabelParams = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
			);
			ratingDescriptionLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

			ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabelParams);
			ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ratingDescriptionLabel.setSingleLine(true);
			ratingDescriptionLabel.setMaxLines(1);
			ratingDescriptionLabel.setTag("ratingDescriptionLabel");

			int ratingCount = 0;
			double ratingAverage = 0;
			DecimalFormat df = new DecimalFormat("0.0");
			// count and average are parsed from their text, count truncated to an int, e.g. "12.0"
			// gives 12.
			if(rating_map.containsKey("count") && rating_map.get("count") != null){
				ratingCount = (int) Float.parseFloat(rating_map.get("count").toString());
			}
			if(rating_map.containsKey("average") && rating_map.get("average") != null) {
				ratingAverage = Double.parseDouble(rating_map.get("average").toString());
			}
			// DecimalFormat("0.0") follows the default locale, e.g. 4.5 gives "4.5" and in a comma
			// locale 4.0 gives "4,0", which the next line shortens to "4".
			String averageString = "" + df.format(ratingAverage);
			if (averageString.endsWith(",0")) {// drop a trailing ",0" of comma-decimal locales
				averageString = averageString.replace(",0", "");
			}
			// The label reads the rating string, then average/count, e.g. "<rating> 4.5/12".
			String ratingText =  getResources().getString(R.string.rating)+ " " + averageString + "/" + ratingCount;
			ratingDescriptionLabel.setText(ratingText);

			Typeface ratingControlFont = null;
			String ratingSymbolFullGlyph = "";
			String ratingSymbolHalfGlyph = "";
			String ratingSymbolEmptyGlyph = "";
			// Defaults of 5 symbols, 0 spacing and 20 by 20 are replaced by build params when
			// present; sizes are in dp and multiplied by density, e.g. 20 at density 2.0 gives 40
			// px.
			int ratingSymbolsCount = 5;
			int ratingSymbolsSpacing = 0;
			float density = getResources().getDisplayMetrics().density;
			int ratingSymbolWidth = 20;
			int ratingSymbolHeight = 20;

			if(rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null) {
				ratingControlFont = FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString());
			}
			if(rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null) {
				ratingSymbolFullGlyph = rating_control_build_params.get("rating_symbol_full_glyph").toString();
			}
			if(rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null) {
				ratingSymbolHalfGlyph = rating_control_build_params.get("rating_symbol_half_glyph").toString();
			}
			if(rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null) {
				ratingSymbolEmptyGlyph = rating_control_build_params.get("rating_symbol_empty_glyph").toString();
			}
			if(rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null) {
				ratingSymbolsCount = (int) Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString());
			}
			if(rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null) {
				ratingSymbolsSpacing = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString());
			}
			if(rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null) {
				ratingSymbolWidth = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString());
			}
			if(rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null) {	
				ratingSymbolHeight = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString());
			}
			LinearLayout ratingControlContainer = new LinearLayout(this);
			android.widget.LinearLayout.LayoutParams ratingControlContainerParams = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
			);
			ratingControlContainerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			ratingControlContainer.setLayoutParams(ratingControlContainerParams);
			ratingControlContainer.setOrientation(LinearLayout.HORIZONTAL);
			ratingControlContainer.setTag("ratingControl");

			TextView[] ratingControl = new TextView[ratingSymbolsCount];
			for(int i = 0; i < ratingSymbolsCount; i++){
				ratingControl[i] = new TextView(this);
				android.widget.LinearLayout.LayoutParams ratingControlParams = new android.widget.LinearLayout.LayoutParams(
						(int) (ratingSymbolWidth *density),
						(int) (ratingSymbolHeight *density)
				);
				ratingControlParams.gravity = Gravity.CENTER;
				ratingControlParams.rightMargin = (int) (ratingSymbolsSpacing*density);
				ratingControl[i].setLayoutParams(ratingControlParams);
				ratingControl[i].setGravity(Gravity.CENTER);
				ratingControl[i].setSingleLine(true);
				ratingControl[i].setMaxLines(1);
				ratingControl[i].setTypeface(ratingControlFont);
				ratingControlContainer.addView(ratingControl[i]);
			}

			// A positive rating_message_view_on_top puts the text before the symbols; otherwise
			// the symbols come first.
			if(rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
				ratingView.addView(ratingDescriptionLabel);
				ratingView.addView(ratingControlContainer);
			} else {
				ratingView.addView(ratingControlContainer);
				ratingView.addView(ratingDescriptionLabel);
			}

			// Full symbols are the whole part of the average and half symbols the extra half
			// steps, e.g. 3.7 gives 3 full, (int)7.4 - 6 = 1 half and 1 empty of 5; 3.4 gives 3
			// full and 2 empty.
			int fullStars = (int) (ratingAverage / 1);
			int halfStars = (int) (ratingAverage / 0.5) - (fullStars*2);

			for(int i = 0; i < ratingSymbolsCount; i++){
				if(i < fullStars) {
					ratingControl[i].setText(ratingSymbolFullGlyph);
				} else if(i < fullStars + halfStars) {
					ratingControl[i].setText(ratingSymbolHalfGlyph);
				} else {
					ratingControl[i].setText(ratingSymbolEmptyGlyph);
				}

			}
			// Styles are applied by key: "#" styles the whole rating container and the other keys
			// match the tags set on the created views.
			if(rating_widget_styles.containsKey("#")) {
				MIAStyler.bindStyle(
						this, ratingCommentsView,
						JSONUtils.HashMapToJSONObject(
								Utils.parseLinkedTreeMapToHashMap(
										(LinkedTreeMap<String, Object>)
												rating_widget_styles.get("#")
								)
						)
				);
			}
			if(rating_widget_styles.containsKey("ratingDescriptionLabel")) {
				MIAStyler.bindStyle(
						this, ratingDescriptionLabel,
						JSONUtils.HashMapToJSONObject(
								Utils.parseLinkedTreeMapToHashMap(
										(LinkedTreeMap<String, Object>)
												rating_widget_styles.get("ratingDescriptionLabel")
								)
						)
				);
			}
			if(rating_widget_styles.containsKey("ratingControl")) {
				LinkedTreeMap<String, Object > map = ((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl"));
				for(int i = 0; i < ratingSymbolsCount; i++){
					MIAStyler.bindStyle(
							this,
							ratingControl[i],
							JSONUtils.HashMapToJSONObject(
									Utils.parseLinkedTreeMapToHashMap(
											map
									)
							)
					);
				}
			}

			// leaveRatingContainer styles the comments area with its background colour, radius and
			// a 4 dp padding on each side.
			if(rating_widget_styles.containsKey("leaveRatingContainer")) {
				LinkedTreeMap<String, Object > map =  ((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer"));
				int backgroundColor = ColorParser.parseColor(map.get("background-color").toString());
				float borderRadius  = Float.parseFloat(map.get("border-radius").toString());

				LayerDrawable buttonDrawable = Utils.getCustomDrawable(
						this,
						backgroundColor,
						backgroundColor,
						backgroundColor,
						0.0f,
						borderRadius,
						0
				);

				commentsView.setBackgroundDrawable(buttonDrawable);
				commentsView.setPadding(
						(int) (4.0f * density),
						(int) (4.0f * density),
						(int) (4.0f * density),
						(int) (4.0f * density)
				);
			}

			// The comments area shows the rating count with the rating_count string and a call to
			// leave a rating.
			TextView reviewsCountLabel = new TextView(this);
			android.widget.LinearLayout.LayoutParams reviewsCountLabelParams = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
			);
			reviewsCountLabelParams.gravity = Gravity.CENTER;

			reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
			reviewsCountLabel.setGravity(Gravity.CENTER);
			reviewsCountLabel.setSingleLine(true);
			reviewsCountLabel.setMaxLines(1);
			reviewsCountLabel.setTag("reviewsCountLabel");
			reviewsCountLabel.setText( ratingCount + " " +getResources().getString(R.string.rating_count));

			TextView leaveRatingCTALabel = new TextView(this);
			android.widget.LinearLayout.LayoutParams leaveRatingCTALabelParams = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
			);
			leaveRatingCTALabelParams.gravity = Gravity.CENTER;

			leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
			leaveRatingCTALabel.setGravity(Gravity.CENTER);
			leaveRatingCTALabel.setSingleLine(true);
			leaveRatingCTALabel.setMaxLines(1);
			leaveRatingCTALabel.setTag("leaveRatingCTALabel");
			leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

			commentsView.addView(reviewsCountLabel);
			commentsView.addView(leaveRatingCTALabel);

			if(rating_widget_styles.containsKey("reviewsCountLabel")) {

				MIAStyler.bindStyle(
						this, reviewsCountLabel,
						JSONUtils.HashMapToJSONObject(
								Utils.parseLinkedTreeMapToHashMap(
										(LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel")
								)
						)
				);
			}

			if(rating_widget_styles.containsKey("leaveRatingCTALabel")) {
				MIAStyler.bindStyle(
						this, leaveRatingCTALabel,
						JSONUtils.HashMapToJSONObject(
								Utils.parseLinkedTreeMapToHashMap(
										(LinkedTreeMap<String, Object>)
												rating_widget_styles.get("leaveRatingCTALabel")
								)
						)
				);
			} 
			final boolean userHasRated;
			// user_has_rated counts as true when it parses above 0; it is fixed when the widget is
			// drawn.
			if (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null){
				userHasRated = Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0;
			} else {
				userHasRated = false;
			}
			ratingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
					Logger.onChannel(Channel.DEBUG, "# user has rated ? " + userHasRated);

					try {
						String token = SessionProvider.getSessionToken(EventDetailActivity.this);
						// A user who already rated gets a dialog; a logged-in user opens the
						// rating form instance; others go to the login screen.
						if (userHasRated) {
							AlertDialog.Builder deniedDialog = new AlertDialog.Builder(EventDetailActivity.this);
							deniedDialog.setTitle(getResources().getString(R.string.rating_already_left));
							deniedDialog.setPositiveButton(getResources().getString(R.string.ok), new  DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							deniedDialog.show();
						} else if (
								token != null
										&& token.length() > 0
						) {
							// The form instance comes from rating_container_id and receives
							// content, section and type when present.
							Intent intent = NavigationFactory.getInstance().getIntentByInstance(
									getContext(), rating_container_id
							);
							if(rating_map.containsKey("content_id") && rating_map.get("content_id") != null){
								intent.putExtra(
										"content_id",
										rating_map.get("content_id").toString()
								);
							}
							if(rating_map.containsKey("section") && rating_map.get("section") != null){
								intent.putExtra(
										"section_id",
										rating_map.get("section").toString()
								);
							}
							if(rating_map.containsKey("content_type") && rating_map.get("content_type") != null){
								intent.putExtra(
										"content_type",
										rating_map.get("content_type").toString()
								);
							}
							intent.putExtra("isChild", true);
							// The form URL embeds section and content_id directly, so a missing
							// value throws into the catch below, which shows the error dialog.
							intent.putExtra("url",
									"https://ratings-host.example/html/ratings/form.php?"
									+ "userid=" + getResources().getString(R.string.user_id)
									+ "&section=" + rating_map.get("section").toString()
									+ "&contentid=" + rating_map.get("content_id").toString()
									+ "&token=" + SessionProvider.getSessionToken(mContext)
									+ "&ccode=" + LocaleUtils.getInstance()
											.getLocale(EventDetailActivity.this).getLanguage()
									+ "&hide_review=" + IPConstants.getKeySafely("hide_review")
							);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(
                                    EventDetailActivity.this.getActivity(), intent
                            );
						} else {
							//send/route the user to login view
							Intent intent = new Intent(
									EventDetailActivity.this,
									Factory.of(Controller.class).getControllerClass("LoginViewController")
							);
							intent.putExtra("isChild", true);
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder deniedDialog = new AlertDialog.Builder(EventDetailActivity.this);
						deniedDialog.setTitle(getResources().getString(R.string.std_error_title));
						deniedDialog.setPositiveButton(getResources().getString(R.string.ok), new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						deniedDialog.show();
					}
				}
			});

			// Tapping the comments area opens the ratings list instance from
			// rating_listings_container_id with the same content values and the user id.
			commentsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
					try {
						Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
						if(rating_map.containsKey("content_id") && rating_map.get("content_id") != null){
							intent.putExtra(
									"content_id",
									rating_map.get("content_id").toString()
							);
						}
						if(rating_map.containsKey("section") && rating_map.get("section") != null){
							intent.putExtra(
									"section",
									rating_map.get("section").toString()
							);
						}
						if(rating_map.containsKey("content_type") && rating_map.get("content_type") != null){
							intent.putExtra(
									"contenttype",
									rating_map.get("content_type").toString()
							);
						}

						intent.putExtra("userid", getResources().getString(R.string.user_id));
						intent.putExtra("isChild", true);
						intent.putExtra("url",
								"http://ratings-host.example/html/ratings/list.php?"
								+ "userid=" + getResources().getString(R.string.user_id)
								+ "&section=" + rating_map.get("section").toString()
								+ "&userid=" + getResources().getString(R.string.user_id)
								+ "&contentid=" + rating_map.get("content_id").toString()
								+ "&ccode=" + LocaleUtils.getInstance().getLocale(
										EventDetailActivity.this
								).getLanguage()
								+ "&hide_review=" + IPConstants.getKeySafely("hide_review")
						);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(
                                EventDetailActivity.this.getActivity(), intent
                        );
					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder deniedDialog = new AlertDialog.Builder(EventDetailActivity.this);
						deniedDialog.setTitle(getResources().getString(R.string.std_error_title));
						deniedDialog.setPositiveButton(getResources().getString(R.string.ok), new  DialogInterface.OnClickListener() {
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

			if (ratingCommentsView != null) {
				ratingCommentsView.setVisibility(View.GONE);
			}
		}

		// A screen opened from favourites hides the rating container.
		if(Utils.hasBundleValue(getIntent(), "fromFavorites")) {
			if (Utils.getBundleValue(getIntent(), "fromFavorites") != null) {
				if (Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES") ) {

					ratingCommentsView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Starts a fresh RatingTask on every resume so the rating widget reflects ratings left in
	 * other screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		RatingTask ratingTask = new RatingTask();
		ratingTask.execute();
	}

	/**
	 * Re-requests the event detail in the background and redraws only the rating widget with the
	 * returned rating.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

        private MultiProductObject data;

		@Override
		protected Void doInBackground(Void... voids) {

            data = null;
            // Nothing is fetched without a connection or before the detail task exists, so data
            // stays null and onPostExecute does nothing.
            if (haveNetConnection() && eventsDetailTask != null) {
                String url = eventsDetailTask.setupRequest();
                data = EventDetailActivity.this.parseJSONWithMultiProducts(query(url));
            }

            return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (data != null) {
                try {
                    // Only the first data row's rating is used; an empty result throws and is
                    // caught, leaving the widget as it was.
                    ConcurrentHashMap<String, String> map = data.getDataArray().get(0);
                    rating = map.get("rating");
                    updateRatingView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
			}
		}

		/**
		 * Plain HTTP GET with a 5000 ms connection timeout; any failure returns an empty string
		 * instead of throwing.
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
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception ex) {
			}
			return result;
		}
	}

	/**
	 * Looks up a location and opens the location detail screen once data is found.
	 */
	private class LocationDetailRestAsyncTask extends AsyncTask {
		private String locationUniqueId = "";

		LocationDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
			super(EventDetailActivity.this.getActivity(), false);
			this.locationUniqueId = uniqueID;
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log("DETAIL URL: " + urls[0]);

			// Online, the screen opens only when the response parses to at least one row, and
			// those rows are written to the app_locations table.
			if (haveNet) {
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData = parseDetailJSON(queryRESTurl(EventDetailActivity.this.getActivity(), urls[0],
                        offlineBody, EventDetailActivity.this.loadingDialog));
                if (photo != null && photo.length > 0) {
                    ArrayList<String> p_urls = new ArrayList<String>();
                    for (int i = 0; i < photo.length; i++) {
                        UserPhotoModel photo_i = photo[i];
                        String url = photo_i.getImage();
                        p_urls.add(url);
                    }
                }
                if (locationData != null && locationData.size() > 0) {
                    // startActivity is posted to the UI thread because doInBackground runs off it.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(
                                        EventDetailActivity.this,
                                        Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController")
                                );
                                intent.putExtra("uniqueid", locationUniqueId);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    mDatabaseHelper.createOrUpdate(locationData, mGalleryImages, "app_locations", "yes");
                }
            } else if (Utils.isNotEmpty(locationUniqueId)) {
                // Offline, the screen opens only when the locations table has a row for this id.
                Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(
                                            EventDetailActivity.this,
                                            Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController")
                                    );
                                    intent.putExtra("uniqueid", locationUniqueId);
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

			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			// Clearing the flag lets the location box be tapped again.
			btnIsClicked = false;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		/**
		 * The request URL is the getlocations endpoint with the location id.
		 */
		@Override
		public String setupRequest() {
			return (getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId);
		}
	}

	/**
	 * Tap handler for the location box; it refreshes the shared haveNet flag, which decides the
	 * task's online or offline branch.
	 */
	private View.OnClickListener linkOpenListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (haveNetConnection()) {
				haveNet = true;
				// Ignores taps while a lookup is running, cancels any leftover task and starts a
				// new one only when a location id is set.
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
				// Without a connection only the offline toast is shown and no lookup starts.
				haveNet = false;
				showOfflineToast3();
			}
		}
	};


}

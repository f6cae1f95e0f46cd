/*
 * Shows the detail page of one location and the actions around it. onCreate picks the location id
 * from the intent, hides the scroll view and starts LocationDetailRestAsyncTask. That task fills
 * detailMap from the REST service when online or from the local database when offline, then calls
 * onCreateContentView to build the page: styling, internal-link, share, contact, form, favorite
 * and route buttons, the map, HTML text, video gallery, rating widget and comments. Each onResume
 * starts RatingTask, which fetches the same request URL again and redraws only the rating block
 * through updateRatingView, using the shared rating field.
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class LocationDetailActivity extends PayPalPaymentActivity {
	/**
	 * Titles for the internal-link buttons. onCreateContentView reads each one from an app
	 * setting, then replaces it with the string resource that the setting names when such a
	 * resource exists. The click listeners read these fields later to pass the title on to the
	 * child screen.
	 */
	private String bookingTitle;
	private String coursesTitle;
	private String eventsTitle;
	private String newsTitle;
	private String productTitle;
	private String servicesTitle;
	private String staffTitle;
	/**
	 * Id of the shown location. It stays empty when the intent carries none, and then onCreate
	 * starts no detail request. It is passed on as location_id, request_item_id and the comments
	 * content id.
	 */
	private String location_uniqid = "";
	private String fullAddress = "";
	private TextView tvAddressText;
	/**
	 * True when a "form-requires-login" value parses to a number above zero. switchActivity then
	 * sends users without a login token through the login controller before a form opens.
	 */
	private boolean formRequiresLogin = false;
	/**
	 * Configuration maps parsed from the intent: detail_context is nested in legacy_args, and
	 * rating_widget_styles is nested in detail_context. Once onCreateContentView has normalised
	 * them, each map is non-null, possibly empty, and later code calls containsKey on them without
	 * further checks.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	LinkedTreeMap<String, Object> detail_context = null;
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	LinkedTreeMap<String, Object> rating_control_build_params = null;
	/**
	 * Navigation instance ids for the rating form and the rating list. Values in
	 * rating_control_build_params win over the same keys in detail_context, and both fall back to
	 * the empty string.
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";

	/**
	 * Kept so that RatingTask can rebuild the same request URL and onDestroy can cancel the
	 * request; it stays null when no location id was found.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;

	/**
	 * Root view of the map fragment. It is handed to MapScroller and kept hidden while the map is
	 * being configured.
	 */
	View mapView = null;

	/**
	 * Raw JSON text of the location's rating object. It is set from detailMap when the page is
	 * built and overwritten by RatingTask; updateRatingView parses it again on each call.
	 */
	String rating = "";

	/**
	 * Parsed rating and social feed data, filled by the background task from the JSON strings in
	 * detailMap.
	 */
	private HashMap<String, Object> ratings;

	private HashMap<String, Object> social_feeds;

	/**
	 * Resolves the location id and starts the detail request. The page itself is built later, by
	 * onCreateContentView, once the request has finished.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detailView = setContentView(R.layout.location_detail_view_layout2,
				R.id.location_main_scroll_container);
		setScrollView();

		// The tracker supplies the start coordinates for the directions link opened from the map
		// info window.
		gps = new GPSTracker(this.getActivity());

		Utils.getBundleValues(this.getIntent());

		// The id sources are read in order, and each value found overwrites the previous one:
		// "id", then "uniqueid", then "uniqueid" inside the controller_args JSON. With id=A and
		// uniqueid=B in the intent and no controller_args entry, the result is B.
		if (this.getIntent().hasExtra("id")) {
			location_uniqid = this.getIntent().getStringExtra("id");
		}

		if (this.getIntent().hasExtra("uniqueid")) {
			location_uniqid = this.getIntent().getStringExtra("uniqueid");
		}

		// If the controller_args lookup gives null, the toString call throws and the catch logs
		// it, so location_uniqid keeps the value chosen above. The same holds when the JSON string
		// fails to parse.
		try {
			Object obj = Utils.getBundleValue(this.getActivity().getIntent(), "controller_args");

			obj.toString();

			JSONParser parser = JSONParser.getInstance();

			String controller_args_string = this.getActivity().getIntent().getExtras().getString("controller_args");

			LinkedTreeMap<String, Object> controller_args_map = (LinkedTreeMap<String, Object>) parser.parse(controller_args_string,
                    LinkedTreeMap.class);

            Object uniqueId = controller_args_map.get("uniqueid");

            if (uniqueId != null) {
                location_uniqid = uniqueId.toString();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}



		// The progress dialog and the hidden scroll view stay until the task's onPostExecute
		// builds the content and shows the scroll view again. With an empty id this method starts
		// no task, so nothing here triggers the content build.
		if (Utils.isNotEmpty(location_uniqid)) {
            this.showProgressDialog();
            this.mScrollView.setVisibility(View.GONE);

			this.mLocationDetailTask = new LocationDetailRestAsyncTask(location_uniqid, true);
			// setupRequest builds the URL from the task's location id. The same string is stored
			// under "detail_view_url" in preferences before the request runs.
			String url = this.mLocationDetailTask.setupRequest();
            this.mAppPreference.putString("detail_view_url", url);
            this.mLocationDetailTask.run(url);
		}

		// The scroll container's background comes from the app_std_detail_scrollview_bg_color
		// setting; the null check covers layouts without that container.
		if (this.findViewById(R.id.location_main_scroll_container) != null) {
			this.findViewById(R.id.location_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	/**
	 * Builds the whole detail page from detailMap and is called from the detail task's
	 * onPostExecute. It first reads configuration from the intent and the app settings, then fills
	 * and styles the views, and ends by redrawing the rating block and wiring up the comments
	 * view.
	 */
	public void onCreateContentView() {

		// Every field is read as a string, and a key missing from detailMap gives null. The code
		// below checks each value for null or emptiness before it uses it.
		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String category_id = detailMap.get("category_id");
		String category_info = detailMap.get("category_info");

		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String cover_gallery = detailMap.get("cover_gallery");
		String default_location = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String imageTemp = detailMap.get("image");
		String image_height = detailMap.get("image_height");
		String image_width = detailMap.get("image_width");
		String last_update = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		rating = detailMap.get("rating");
		String social_feed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");

		String has_internal_links = detailMap.get("has_internal_links");

		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		// Link and website values pass through Utils.urlBuilder before the share and website
		// buttons use them.
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");
		String url = Utils.urlBuilder(detailMap.get("url"));
		String website = Utils.urlBuilder(detailMap.get("website"));

		// When the "images" JSON parses to a map, its "big" entry replaces the plain "image"
		// value, and a map without "big" leaves null. If parsing yields null, the get call throws
		// and the catch leaves imageTemp holding the "image" field.
		try {
			LinkedTreeMap<String, String> imgsMap = (LinkedTreeMap<String, String>) JSONParser.getInstance().parse(detailMap.get("images"), LinkedTreeMap.class);
			if (imgsMap != null) {
				if (imgsMap.size() > 0) {
					for (Map.Entry<String, String> entry : imgsMap.entrySet()) {
						Logger.onChannel(Channel.DEBUG, "# IMAGES CONTAINS : " + entry.getKey() + "=" + entry.getValue() );
					}
				}
			}

			imageTemp = imgsMap.get("big");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// image is assigned only once so the share listener below can capture it; imageTemp cannot
		// be captured because it is reassigned above.
		String image = imageTemp;

		// The detail values are written into the intent's extras: first a few named fields, then
		// every detailMap entry. The favorite button later turns all intent bundle values into
		// JSON, so this copy is what gets stored as the favorite.
		Utils.copyBundleValue("lat", lat, this.getIntent());
		Utils.copyBundleValue("lng", lng, this.getIntent());
		Utils.copyBundleValue("name", name, this.getIntent());
		Utils.copyBundleValue("title", title, this.getIntent());
		Utils.copyBundleValue("image", image, this.getIntent());
		Utils.copyBundleValue("address", address, this.getIntent());

		for( Map.Entry<String, String> entry :  detailMap.entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), this.getIntent());
		}

		// Debug listing of the resulting bundle values; nothing is changed here.
		for( Map.Entry<String, Object> entry :  Utils.getBundleValues(this).entrySet()) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue());
		}

		HashMap<String, Object> args = Utils.getBundleValues(this);

		// legacy_args is resolved in up to three steps. The first is the bundle object itself.
		// Failing that, the "legacy_args" string extra is parsed as JSON. Failing that, the
		// "legacy_args" entry inside the parsed "controller_args" extra is used. A failed cast
		// gives null, so the next step runs. A failed parse in the second step sets an empty map,
		// and the third step is then skipped.
		try {
			this.legacy_args = (LinkedTreeMap<String, Object>)args.get("legacy_args");
		} catch (Exception e) {
			this.legacy_args = null;
		}

		try {
            if (this.legacy_args == null) {
                String legacy_args_string = this.getActivity().getIntent()
                        .getExtras().getString("legacy_args");

				JSONParser parser = JSONParser.getInstance();

                this.legacy_args = (LinkedTreeMap<String, Object>) parser.parse(legacy_args_string, LinkedTreeMap.class);
            }
        } catch (Exception e) {
            e.printStackTrace();

			this.legacy_args = new LinkedTreeMap<String, Object>();
        }

		try {
			if (this.legacy_args == null) {
				String controller_args_string = this.getActivity().getIntent().getExtras().getString("controller_args");

				JSONParser parser = JSONParser.getInstance();

				this.controller_args = (LinkedTreeMap<String, Object>) parser.parse(controller_args_string, LinkedTreeMap.class);

				this.legacy_args = (LinkedTreeMap<String, Object>)this.controller_args.get("legacy_args");
			}
		} catch (Exception e) {
			e.printStackTrace();

			this.controller_args = new LinkedTreeMap<String, Object>();
			this.legacy_args = new LinkedTreeMap<String, Object>();
		}

        // If legacy_args has no detail_context, the second lookup throws on null and both maps are
        // reset to empty ones.
        try {
			this.detail_context = (LinkedTreeMap<String, Object>)this.legacy_args.get("detail_context");
			this.rating_widget_styles = (LinkedTreeMap<String, Object>)this.detail_context.get("rating_widget_styles");
        } catch (Exception e) {
            e.printStackTrace();

            this.detail_context = new LinkedTreeMap<String, Object>();
            this.rating_widget_styles = new LinkedTreeMap<String, Object>();
        }

		// Container ids prefer rating_control_build_params over detail_context. With build params
		// {rating_container_id: "r1"} and detail_context {rating_container_id: "r2"}, the result
		// is "r1"; without build params it is "r2". A non-string value fails the cast and resets
		// all three fields to their defaults.
		try {
			if (this.detail_context.containsKey("rating_control_build_params")) {
				this.rating_control_build_params = (LinkedTreeMap<String, Object>)this.detail_context.get("rating_control_build_params");
			}

			if (this.rating_control_build_params != null && this.rating_control_build_params.containsKey("rating_container_id")) {
				this.rating_container_id = (String)this.rating_control_build_params.get("rating_container_id");
			} else if (this.detail_context.containsKey("rating_container_id")) {
				this.rating_container_id = (String)this.detail_context.get("rating_container_id");
			}

			if (this.rating_control_build_params != null && this.rating_control_build_params.containsKey("rating_listings_container_id")) {
				this.rating_listings_container_id = (String)this.rating_control_build_params.get("rating_listings_container_id");
			} else if (this.detail_context.containsKey("rating_listings_container_id")) {
				this.rating_listings_container_id = (String)this.detail_context.get("rating_listings_container_id");
			}
		} catch (Exception e) {
			e.printStackTrace();

            this.rating_container_id = "";
            this.rating_listings_container_id = "";
            this.rating_control_build_params = new LinkedTreeMap<String, Object>();
		}

		// From here on every configuration map is non-null and both container ids are non-null
		// strings. Later code, including updateRatingView, calls methods on them without null
		// checks.
		if (this.controller_args == null) {
			this.controller_args = new LinkedTreeMap<String, Object>();
		}

		if (this.legacy_args == null) {
			this.legacy_args = new LinkedTreeMap<String, Object>();
		}

		if (this.detail_context == null) {
			this.detail_context = new LinkedTreeMap<String, Object>();
		}

		if (this.rating_widget_styles == null) {
			this.rating_widget_styles = new LinkedTreeMap<String, Object>();
		}

		if (this.rating_container_id == null) {
			this.rating_container_id = "";
		}

		if (this.rating_listings_container_id == null) {
			this.rating_listings_container_id = "";
		}

		if (this.rating_control_build_params == null) {
			this.rating_control_build_params = new LinkedTreeMap<String, Object>();
		}

		// The top-level controller_args value takes precedence over the one nested in
		// detail_context. The value is turned into text and parsed as a float, so 1, "1" and 1.0
		// all give true, and 0 gives false.
		if (this.controller_args != null && this.controller_args.containsKey("form-requires-login")) {
			this.formRequiresLogin = (Float.parseFloat(this.controller_args.get("form-requires-login") + "") > 0.0f) ? true : false;
		} else if (this.detail_context != null && this.detail_context.containsKey("controller_args")) {
			LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>)
					this.detail_context.get("controller_args");

			if (controller_args != null && controller_args.containsKey("form-requires-login")) {
				this.formRequiresLogin = (Float.parseFloat(controller_args.get("form-requires-login") + "") > 0.0f) ? true : false;
			}
		}

		// The location name goes into the navigation bar only when the app does not use a logo
		// there, that is, when the setting is missing or equals "NO" in any letter case.
		int navbarIconsColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		if ( ! IPConstants.app_settings.containsKey("app_navbar_uses_logo") ||
				IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(name, navbarIconsColor);
		}

		scrollViewBottomPadResId = R.id.buy_now_view_pad;
		super.onCreateContentView();

		// This block catches only NumberFormatException and Resources.NotFoundException. A
		// non-numeric setting, such as the border radius or the box alpha, stops the rest of the
		// block, while the video gallery, rating and comments code after it still runs.
		try {

            if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
                this.bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);
            }

			// Full-width boxes drop the side margins, the border and the corner radius; otherwise
			// the margins are 10 px and the border is 2 px.
			int detailContainerMargin = 10;
			int borderWidth = 2;
			int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

			if ( ( IPConstants.getKeySafely("app_std_box_full_width")).equalsIgnoreCase("yes")) {
				detailContainerMargin = 0;
				borderWidth = 0;
				borderRadius = 0;
			}

			// Colors default to fully transparent. A setting of "clear" keeps that default, and
			// any other value is parsed as a color.
			int titleColor = 0x00000000;

			if ((IPConstants.getKeySafely("app_std_title_color"))
					.equalsIgnoreCase("clear") == false) {
				titleColor = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_title_color"));
			}

			int subTitleColor = 0x00000000;

			if ((IPConstants.getKeySafely("app_std_subtitle_color"))
					.equalsIgnoreCase("clear") == false) {
				subTitleColor = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_subtitle_color"));
			}

			if (IPConstants.getKeySafely("app_std_text_color")
					.equalsIgnoreCase("clear") == false) {
				ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_text_color"));
			}

			int borderColor = 0x00000000;

			if ((IPConstants.getKeySafely("app_std_box_border_color"))
					.equalsIgnoreCase("clear") == false) {
				borderColor = ColorParser
						.parseColor((IPConstants
								.getKeySafely("app_std_box_border_color")));
			}

			// The border alpha follows the same "clear" test: 0 hides the border, and 255 draws it
			// opaque.
			int borderAlpha;

			if ((IPConstants.getKeySafely("app_std_box_border_color"))
					.equalsIgnoreCase("clear")) {
				borderAlpha = 0x00;
			} else {
				borderAlpha = 0xff;
			}


			if ((IPConstants.getKeySafely("app_std_img_border_color"))
					.equalsIgnoreCase("clear") == false) {
				ColorParser.parseColor((IPConstants
						.getKeySafely("app_std_img_border_color")));
			}

			int containerColor = 0x00000000;

			if ((IPConstants.getKeySafely("app_std_box_bg_color"))
					.equalsIgnoreCase("clear") == false) {
				containerColor = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_box_bg_color"));
			}

			int labelColor = 0x00000000;

			if ((IPConstants.getKeySafely("app_std_label_color"))
					.equalsIgnoreCase("clear") == false) {
				labelColor = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_label_color"));
			}

			// The box alpha setting is a fraction from 0 to 1, scaled to 0–255 and rounded; 0.8
			// gives 204.
			final int bgAlpha = Math.round(Float.parseFloat(IPConstants
					.getKeySafely("app_std_box_bg_alpha")) * 255);

			BitmapDrawable svc_icon = null;
			svc_icon = (BitmapDrawable) BitmapLoader
					.getImage(
							(IPConstants
									.getKeySafely("app_marker_svc_ico")),
							this.getActivity());

			// Coordinates count as missing when either one is empty, or when both are zero written
			// as "0", "0.00" or "0.0". Missing coordinates hide the route button and the map
			// further down.
			boolean isLatLngEmpty = false;

			if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0")) ||
					(lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0"))) {
				isLatLngEmpty = true;
			}

			// Offline, the sync bar shows when the stored copy was saved, taken from "insertdate".
			// Without that value it shows the not-synced text and a warning icon in place of the
			// time.
			if (haveNet == false) {
				LinearLayout mLinearLayout = (LinearLayout) detailView
						.findViewById(R.id.sync);
				mLinearLayout.setVisibility(View.VISIBLE);
				mLinearLayout = (LinearLayout) CustomSyncLayoutView
						.setSyncBarLayoutBG(mLinearLayout, getActivity());

				TextView tvSync = (TextView) mLinearLayout
						.findViewById(R.id.tvSync);

				TextView tvSyncDate = (TextView) mLinearLayout
						.findViewById(R.id.tvSyncTime);

				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync,
						getActivity());

				tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(
						tvSyncDate, getActivity());

				String mInsertDate = detailMap.get("insertdate");

				if (Utils.isEmpty(mInsertDate)) {
					tvSync.setText(getString(R.string.last_synced_uncompleted));
					tvSyncDate.setVisibility(View.GONE);

					AwesomeTextView tvicon = (AwesomeTextView) mLinearLayout
							.findViewById(R.id.tvAlertIcon);

					tvicon.setVisibility(View.VISIBLE);
					tvicon.setIconByKey("icon_warning_sign");

				} else {
					tvSync.setText(getString(R.string.last_synced_completed));
					tvSyncDate.setText(mInsertDate);
				}
			}

			RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.detail_container);

			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mRelativeLayout.setLayoutParams(mLayoutParams);

			LinearLayout mLinearLayoutInfo = (LinearLayout) findViewById(R.id.text_container);

			mLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mLayoutParams.setMargins(detailContainerMargin,
					0,
					detailContainerMargin,
					5);

			mLinearLayoutInfo.setLayoutParams(mLayoutParams);

			// setPadding takes raw pixels, so this padding of 10 does not scale with screen
			// density.
			int detailViewEdgeSize = 10;

			mLinearLayoutInfo.setPadding(detailViewEdgeSize,
					detailViewEdgeSize, detailViewEdgeSize,
					detailViewEdgeSize);

			// The setting is a JSON-style list. Brackets are stripped and the rest is split on
			// commas without trimming, so each token keeps its quote marks: ["news","events"]
			// yields "news" and "events" with the quotes still on. That is why the checks below
			// compare against quoted names. A space after a comma stays part of the next token.
			String available_internal_links_string = IPConstants.getKeySafely("available_internal_links");
			available_internal_links_string = available_internal_links_string.replace("[","");
			available_internal_links_string = available_internal_links_string.replace("]","");
			Logger.onChannel(Channel.DEBUG, "# available_internal_links : " + available_internal_links_string);
			StringTokenizer available_internal_links_tokenizer = new StringTokenizer(available_internal_links_string, ",");
			ArrayList<String> available_internal_links = new ArrayList<>();

			while (available_internal_links_tokenizer.hasMoreTokens()) {
				available_internal_links.add(available_internal_links_tokenizer.nextToken());
				Logger.onChannel(Channel.DEBUG, "# available_internal_link : " + available_internal_links.get(available_internal_links.size() - 1));
			}

			// Each view gets its own drawable, built from the same parameters, rather than sharing
			// one instance.
			GradientDrawable backgroundDrawable = CustomGradientDrawable
					.getShapedDrawable(borderRadius,
							containerColor, borderColor, bgAlpha,
							borderAlpha, borderWidth, null);

			mRelativeLayout.setBackgroundDrawable(backgroundDrawable);

			backgroundDrawable = CustomGradientDrawable.getShapedDrawable(
					borderRadius, containerColor, borderColor, bgAlpha,
					borderAlpha, borderWidth, null);

			mLinearLayoutInfo.setBackgroundDrawable(backgroundDrawable);


			// Internal-link buttons appear only when the location's has_internal_links is "1" and
			// the app lists at least one section. Each section then needs its own quoted token to
			// get a button.
			if (has_internal_links != null && has_internal_links.toString().equalsIgnoreCase("1") && available_internal_links != null
					&& available_internal_links.size() > 0) {

				LinearLayout internalLinksButtonContainer = (LinearLayout) findViewById(R.id.internal_links_button);

				internalLinksButtonContainer.setVisibility(View.VISIBLE);

				boolean courseSelectionExist = available_internal_links.contains("\"courses\"");
				boolean scheduleExist = available_internal_links.contains("\"booking\"");
				boolean newsExist = available_internal_links.contains("\"news\"");
				boolean eventExist = available_internal_links.contains("\"events\"");
				boolean productExist = available_internal_links.contains("\"products\"");
				boolean servicesExist = available_internal_links.contains("\"services\"");
				boolean staffExist =  available_internal_links.contains("\"staff\"");

				if (SettingsManager.getInstance() == null) {
					SettingsManager.createInstance(mContext);
				}

				// Each title setting holds a resource name. After normalizeForLocalization it is
				// looked up as a string resource. When no such resource exists, getIdentifier
				// returns 0, getString throws Resources.NotFoundException, and the catch leaves
				// the raw setting text as the title.
				newsTitle = IPConstants.getKeySafely("app_std_news_view_title");
				try {
					newsTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(newsTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				coursesTitle = IPConstants.getKeySafely("app_std_courses_view_title");
				try {
					coursesTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(coursesTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				bookingTitle = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");
				try {
					bookingTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(bookingTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				eventsTitle = IPConstants.getKeySafely("app_std_events_view_title");
				try {
					eventsTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(eventsTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				productTitle = IPConstants.getKeySafely("app_std_product_view_title");
				try {
					productTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(productTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				servicesTitle = IPConstants.getKeySafely("app_std_services_view_title");
				try {
					servicesTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(servicesTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				staffTitle = IPConstants.getKeySafely("app_std_staff_view_title");
				try {
					staffTitle = getResources().getString(
							getResources().getIdentifier(
									StringUtils.normalizeForLocalization(staffTitle),"string",getPackageName()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (SettingsManager.getInstance() == null) {
					SettingsManager.createInstance(mContext);
				}


				// Each internal-link button opens a section screen marked as an internal link and
				// a child, and passes this location's id as location_id. The courses screen
				// receives its title under "title_key", while the other sections use
				// "title_internal".
				if (courseSelectionExist) {

					ClickableLayout button = new ClickableLayout(this.getActivity(), "courses");

					button.setTexts(IPConstants
							.getKeySafely("courses"), coursesTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										CoursesListActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_key",
										coursesTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}

				// The "booking" token produces a button labelled with the booking day selector
				// title, which opens BookingDaySelectionActivity.
				if (scheduleExist) {

					ClickableLayout button = new ClickableLayout(this.getActivity(), "schedule");

					button.setTexts(IPConstants
							.getKeySafely("schedule"), bookingTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										BookingDaySelectionActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_internal",
										bookingTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}

				if (newsExist) {

					ClickableLayout button = new ClickableLayout(this.getActivity(), "news");

					button.setTexts(IPConstants
							.getKeySafely("news"), newsTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										NewsListActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_internal",
										newsTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}

				if (eventExist) {

					ClickableLayout button = new ClickableLayout(this.getActivity(), "events");

					button.setTexts(IPConstants
							.getKeySafely("events"), eventsTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										EventsListActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_internal",
										eventsTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}

				if (productExist) {

					ClickableLayout button = new ClickableLayout(this.getActivity(), "products");

					button.setTexts(IPConstants
							.getKeySafely("products"), productTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										EComProductsGridViewActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_internal",
										productTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}

				if (servicesExist) {

					ClickableLayout button = new ClickableLayout(this.getActivity(), "services");

					button.setTexts(IPConstants
							.getKeySafely("services"), servicesTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										ServicesListActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_internal",
										servicesTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}

				if (staffExist){

					ClickableLayout button = new ClickableLayout(this.getActivity(), "staff");

					button.setTexts(IPConstants
							.getKeySafely("staff"), staffTitle);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {

								Intent intent = new Intent(
										LocationDetailActivity.this,
										StaffsListActivity.class);

								Utils.copyBundleValue("isInternalLink", true,
										intent);

								Utils.copyBundleValue("isChild", true,
										intent);
								Utils.copyBundleValue("title_internal",
										staffTitle,
										intent);
								Utils.copyBundleValue("location_id",
										location_uniqid,
										intent);
								startActivity(intent);

							} catch (final android.content.ActivityNotFoundException anfe) {
								anfe.printStackTrace();
							}
						}
					});

					internalLinksButtonContainer.addView(button);
				}
		}

		// The share content is built on tap. The URL is the first non-null of url, link_url_1,
		// link_url_2, website and app_link_android; the title is the first non-null of name,
		// title, link_name_1 and link_name_2. Only non-null values go into the map, while
		// sectionId and contentId are set on every tap. Each tap opens a new SharePanel.
		try {

			LinearLayout mLinearLayoutShareButton = (LinearLayout) findViewById(R.id.share_button);

			mLinearLayoutShareButton.setVisibility(View.VISIBLE);

			shareBtn = new ClickableLayout(this.getActivity(), "share");

			shareBtn.setTexts(IPConstants
					.getKeySafely("icon_share"), R.string.std_link_share);

			shareBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String urlValue;
					if (url != null) {
						urlValue = url;
					} else if (link_url_1 != null) {
						urlValue = link_url_1;
					} else if (link_url_2 != null) {
						urlValue = link_url_2;
					} else if (website != null) {
						urlValue = website;
					} else {
						urlValue = app_link_android;
					}

					String titleValue;
					if (name != null) {
						titleValue = name;
					} else if (title != null) {
						titleValue = title;
					} else if (link_name_1 != null) {
						titleValue = link_name_1;
					} else {
						titleValue = link_name_2;
					}

					HashMap<String, Object> contentMap = new HashMap<String, Object>();
					if (uniqueid != null) {
						contentMap.put("Id", uniqueid);
					}

					if (urlValue != null) {
						contentMap.put("Url", urlValue);
					}

					if (titleValue != null) {
						contentMap.put("Title", titleValue);
					}

					if (address != null) {
						contentMap.put("Description", address);
					}

					if (image != null) {
						contentMap.put("Image", image);
					}

					if (adMap != null) {
						contentMap.put("adMap", adMap);
					}

					contentMap.put("sectionId", "locations");
					contentMap.put("contentId", uniqueid);

					sharePanel = new SharePanel((LocationDetailActivity.this));
					sharePanel.updateContents(contentMap);
					sharePanel.open();
				}
			});

			// The container is cleared before the new button is added, so it ends up holding
			// exactly one share button.
			mLinearLayoutShareButton.removeAllViews();
			mLinearLayoutShareButton.addView(shareBtn);
		} catch (Exception e) {
			e.printStackTrace();
		}

			// Contact buttons are added in this order: a call button for phone1, a call button for
			// phone3, email, website, and a Skype button that uses phone2 as its target. Each
			// button is added only when its value is non-empty.
			LinearLayout mLinearLayoutContact = (LinearLayout) findViewById(R.id.contacts_button);

			if (Utils.isEmpty(phone1) == false) {
				phoneBtn = new ClickableLayout(this.getActivity(), "call");

				phoneBtn.setTexts(IPConstants
						.getKeySafely("icon_phone_call_square"), phone1);

				phoneBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.callPhone(LocationDetailActivity.this, phone1);
					}
				});

				mLinearLayoutContact.addView(phoneBtn);
			}

			if (Utils.isEmpty(phone3) == false) {
				phoneBtn3 = new ClickableLayout(this.getActivity(), "call");

				phoneBtn3.setTexts(IPConstants
						.getKeySafely("icon_phone_call_square"), phone3);

				phoneBtn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Utils.callPhone(LocationDetailActivity.this, phone3);
					}
				});

				mLinearLayoutContact.addView(phoneBtn3);
			}

			// The email button hands a mailto URI to the system. If no app can handle it, the
			// ActivityNotFoundException is caught and nothing else happens.
			if (Utils.isEmpty(email1) == false) {
				emailBtn = new ClickableLayout(this.getActivity(), "email");

				emailBtn.setTexts(IPConstants
						.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));

				emailBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(
									Intent.ACTION_SENDTO, Uri
									.parse("mailto:" + email1));
							startActivity(intent);
						} catch (final android.content.ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}
					}
				});

				mLinearLayoutContact.addView(emailBtn);
			}

			// The website opens inside the app, in the controller class registered as
			// ZenteTixWebViewActivity, with the URL passed as the "url" extra.
			if (Utils.isNotEmpty(website)) {
				webBtn = new ClickableLayout(this.getActivity(), "web");

				webBtn.setTexts(IPConstants
						.getKeySafely("icon_globe"), R.string.std_link_website);

				webBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {

							Intent intent = new Intent(
									LocationDetailActivity.this,
									Factory.of(Controller.class)
											.getControllerClass(
                                                    "ZenteTixWebViewActivity"));

							Utils.copyBundleValue("isChild", true,
									intent);

							Utils.copyBundleValue("url", website, intent);

							startActivity(intent);

						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				});

				mLinearLayoutContact.addView(webBtn);
			}

			if (Utils.isEmpty(phone2) == false) {
				final ClickableLayout skypeBtn = new ClickableLayout(this.getActivity(), "skype");

				skypeBtn.setTexts(IPConstants
						.getKeySafely("icon_skype"), R.string.std_link_skype);

				skypeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SkypeHelper.initiateSkypeUri(getActivity(), phone2);
					}
				});

				mLinearLayoutContact.addView(skypeBtn);
			}

			// One form button is made for each distinct trimmed button name, using the book_now
			// text when the name is empty. A later form whose name is already taken is skipped, so
			// two unnamed forms give a single button that opens the first of them.
			LinearLayout mFormsContainerLayout;
			ClickableLayout mFormsLayout;

			mFormsContainerLayout = (LinearLayout) detailView.findViewById(R.id.form_page_button);
			mFormsContainerLayout.removeAllViews();

			LinearLayout.LayoutParams mFormLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mFormLayoutParams.setMargins(detailContainerMargin,
					0,
					detailContainerMargin,
					5);

			final ArrayList<String> formName = new ArrayList<String>();

			for (final ConcurrentHashMap<String, String> formMap : mForms) {
				String fromButtonName;

				if (Utils.isEmpty(formMap.get("button_name"))) {
					fromButtonName = getString(R.string.book_now);
				} else {
					fromButtonName = formMap.get("button_name").trim();
				}

				if (formName.contains(fromButtonName) == false) {
					formName.add(fromButtonName);
					mFormsLayout = new ClickableLayout(this.getActivity(), "form");

					mFormsLayout.setTexts(IPConstants.getKeySafely("icon_list_ul"), fromButtonName);
					mFormsContainerLayout.addView(mFormsLayout);

					mFormsLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switchActivity(formMap);
						}
					});
				}
			}

			// The add button is hidden when this location is already a favorite or when the intent
			// has a "from_favorite" value. On tap, all intent bundle values are stored as JSON; a
			// false result from addFavorites shows the already-stored toast instead.
			LinearLayout mFavoritesContainerLayout = (LinearLayout) findViewById(R.id.add_to_favorites_button);

			if (!mDatabaseHelper.isFavoriteExist(uniqueid, "locations") && !Utils.hasBundleValue(this.getIntent(), "from_favorite")) {

				addFavouriteBtn = new ClickableLayout(this.getActivity(), "favorites");

				addFavouriteBtn.setTexts(IPConstants
						.getKeySafely("icon_star"), R.string.std_link_add_favorites);

				addFavouriteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (mDatabaseHelper.addFavorites(
									JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),
									"locations")) {
								addedToFavToast();
							} else {
								existedInFavToast();
							}
						} catch (Resources.NotFoundException no_res) {
							no_res.printStackTrace();
						}
					}
				});

				mFavoritesContainerLayout.addView(addFavouriteBtn);
			} else

			{
				mFavoritesContainerLayout.setVisibility(View.GONE);

			}

			// The route button is created whatever the coordinates are, but it is shown only when
			// they are usable. On tap the location becomes the destination, and the device
			// position from getGPS is added as the start only when known. A position of 0 and 0
			// prints as "0.0", which the check treats as unknown.
			ClickableLayout mRouteLayout = new ClickableLayout(this.getActivity(), "directions");

			mRouteLayout.setTexts(IPConstants
					.getKeySafely("icon_marker_location"), R.string.std_link_route);

			mRouteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						final double[] coords = getGPS();
						final String myLat = String.valueOf(coords[0]);
						final String myLng = String
								.valueOf(coords[1]);

						boolean isMyPositionEmpty = false;

						if (Utils.isEmpty(myLat) || Utils.isEmpty(myLng)
								|| (myLat.equals("0") && myLng.equals("0"))
								|| (myLat.equals("0.00") && myLng.equals("0.00"))
								|| (myLat.equals("0.0") && myLng.equals("0.0"))) {
							isMyPositionEmpty = true;
						}

						String url = "http://maps.google.com/maps?daddr="
								+ lat + "," + lng;

						if (!isMyPositionEmpty) {
							url+="&saddr="
									+ myLat + "," + myLng;
						}

						Intent mRoutesIntent = new Intent(
								android.content.Intent.ACTION_VIEW, Uri
								.parse(url));

						Utils.copyBundleValue("isChild", true,
								mRoutesIntent);

						startActivity(mRoutesIntent);

					} catch (Throwable t) {
						t.printStackTrace();
					}

				}
			});

			LinearLayout mRouteContainerLayout = (LinearLayout) findViewById(R.id.route_button);

			mRouteContainerLayout.addView(mRouteLayout);

			if (isLatLngEmpty == false) {
				mRouteContainerLayout.setVisibility(View.VISIBLE);
				mRouteLayout.setVisibility(View.VISIBLE);
			} else {
				mRouteContainerLayout.setVisibility(View.GONE);
				mRouteLayout.setVisibility(View.GONE);
			}

			tvAddressText = (TextView) findViewById(R.id.address);

			// The address header gets a white fill, a light gray border and an alpha value of 1.
			int headBackgroundColor = 0xFFFFFFFF;

			int headBorderColor = ColorParser
					.parseColor("e7e7e7");

			int headAlpha, headBorderAlpha = 0x01;

			headAlpha = headBorderAlpha;

			GradientDrawable headDrawable = CustomGradientDrawable
					.getShapedDrawable(0.0f, headBackgroundColor,
							headBorderColor, headAlpha, null);

			tvAddressText.setBackgroundDrawable(headDrawable);

			// The map box uses the same margins, border and fill as the info box, with no padding,
			// and is hidden when the coordinates are missing.
			LinearLayout mapLl = (LinearLayout) findViewById(R.id.map_container);

			mLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mLayoutParams.setMargins(detailContainerMargin,
					0,
					detailContainerMargin,
					0);

			mapLl.setLayoutParams(mLayoutParams);

			int mapPadding = 0;

			mapLl.setPadding(mapPadding, mapPadding, mapPadding, mapPadding);

			backgroundDrawable = CustomGradientDrawable.getShapedDrawable(
					borderRadius, containerColor, borderColor, bgAlpha,
					borderAlpha, borderWidth, null);

			mapLl.setBackgroundDrawable(backgroundDrawable);

			if (isLatLngEmpty == false) {

				try {

					// The map fragment's view is passed to the scroll container, which is a
					// MapScroller, whenever that container exists.
					SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.mapView);

					mapView = mapFrag.getView();

					if (findViewById(R.id.location_main_scroll_container) != null) {
						MapScroller mapScroller = (MapScroller) findViewById(R.id.location_main_scroll_container);
						mapScroller.setMapView(mapView);
					}

					// Without a usable Play services install, the map is hidden and the library's
					// error dialog is shown with request code 10. When the device is offline, the
					// map is simply hidden.
					int status = GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(getBaseContext());

					if (status != ConnectionResult.SUCCESS) {

						// Google Play Services are not available
						int requestCode = 10;

						try {
							if (mapView != null) {
								mapView.setVisibility(View.GONE);
							}

							Dialog dialog = GooglePlayServicesUtil
									.getErrorDialog(status, this.getActivity(),
											requestCode);
							dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {

						if (haveNet) {

							try {

								// The map is configured asynchronously. Its view is hidden while
								// the camera, marker and circle are set, and shown again at the
								// end. Taps on the map area go to a transparent overlay image,
								// which calls onMapClicked with the location's coordinates.
								mapFrag
										.getMapAsync(new OnMapReadyCallback() {
											@Override
											public void onMapReady(GoogleMap mGoogleMap) {
												googleMap = mGoogleMap;

												if (mapView != null && googleMap != null) {
													ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);

													transparentImageView.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															onMapClicked(lat, lng);
														}
													});


													adjustBanner(mainScrolId);

													mapView.setVisibility(View.GONE);

													googleMap.getUiSettings()
															.setZoomControlsEnabled(false);

													String[] resultLat = {lat, lng};

													double latValue = Double.parseDouble(resultLat[0]);
													double lngValue = Double.parseDouble(resultLat[1]);

													LatLng mLatLng = new LatLng(latValue, lngValue);

													googleMap.moveCamera(CameraUpdateFactory
															.newLatLng(mLatLng));


													// The pin drawable is scaled to 0.75 and tinted with
													// the app's primary color before it becomes the
													// marker icon.
													BitmapDrawable bd = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f,
															getActivity());


													Bitmap coloredMarkerBitmap = BitmapUtils.colorBitmap(
															BitmapUtils.bitmapDrawableToBitmap(bd),
															getResources().getColor(R.color.zentetix_color_primary));


													googleMap.addMarker(new MarkerOptions()
															.position(mLatLng)
															.icon(BitmapDescriptorFactory
																	.fromBitmap(coloredMarkerBitmap)));

													// Instantiates a new CircleOptions object +
													// center/radius
													CircleOptions circleOps = new CircleOptions()
															.center(mLatLng).radius(25);  // In meters

														googleMap.addCircle(circleOps
																.strokeColor(Color.LTGRAY));

													// Zoom level 15 is applied with an animation after
													// the camera has jumped to the location.
													googleMap.animateCamera(
															CameraUpdateFactory.zoomTo(15));

													// Because getInfoWindow returns null, the map calls
													// getInfoContents, and the view holding the city and
													// address fills the default window frame.
													googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

														@Override
														public View getInfoWindow(Marker marker) {
															return null;
														}

														@Override
														public View getInfoContents(Marker marker) {
															return (View) inflateMarkerView(
																	city,
																	address,
																	null, marker)[0];
														}
													});


													// Tapping the info window opens directions from the
													// GPS tracker's position to the location, provided
													// both location coordinates are non-empty.
													googleMap
															.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

																@Override
																public void onInfoWindowClick(
																		Marker marker) {

																	try {

																		if (Utils
																				.isNotEmpty(lat)
																				&& Utils
																				.isNotEmpty(lng)) {
																			Intent mIntent = new Intent(
																					android.content.Intent.ACTION_VIEW,
																					Uri.parse("http://maps.google.com/maps?saddr="
																							+ gps.getLatitude()
																							+ ","
																							+ gps.getLongitude()
																							+ "&daddr="
																							+ lat
																							+ ","
																							+ lng));

																			startActivity(mIntent);
																		}
																	} catch (final android.content.ActivityNotFoundException anfe) {
																		anfe.printStackTrace();
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															});
													mapView.setVisibility(View.VISIBLE);
												}
											}
										});

								} catch (NumberFormatException nfe) {
									nfe.printStackTrace();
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

				mapLl.setVisibility(View.GONE);

			}

			// The title and the address header use the title color, the subtitle uses the subtitle
			// color, and the city uses the label color.
			TextView tvTitle = (TextView) detailView.findViewById(R.id.name);

			tvTitle.setTextColor(titleColor);

			TextView tvSubTitle = (TextView) findViewById(R.id.subtitle);

			tvSubTitle.setTextColor(subTitleColor);

			TextView tvCity = (TextView) findViewById(R.id.city);

			tvCity.setTextColor(labelColor);

			ImageView detailIcon = (ImageView) detailView.findViewById(R.id.detail_icon_1);
			AwesomeTextView detailTvIcon = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);

			// With a label image, the service marker bitmap is shown next to the city; otherwise a
			// font icon is shown, at size 12 and in the label color.
			if (hasLabelImage) {

				detailIcon.setImageDrawable(svc_icon);
				detailIcon.setVisibility(View.VISIBLE);
				detailTvIcon.setVisibility(View.GONE);
			} else {
				detailIcon.setVisibility(View.GONE);
				detailTvIcon.setVisibility(View.VISIBLE);
				detailTvIcon.setIcon(IPConstants
						.getKeySafely("icon_marker_location"));
				detailTvIcon.setIconColor(detailViewLabelColor);
				detailTvIcon.setIconSize(12);
			}

			MIAWebView mText;

			mText = (MIAWebView) detailView.findViewById(R.id.text);

			// The HTML body is prefixed with style blocks. When configured, one block sets a
			// custom body font from the fonts directory and a size from the settings; the
			// FontAwesome asset font is declared in every case. The result loads as UTF-8 HTML
			// with no base URL.
			String htmlBody;

			if (detailMap.get("text") == null) {
				htmlBody = "";
			} else {
				htmlBody = detailMap.get("text");
			}

			String style = "";

			if (IPConstants.app_settings
					.containsKey("app_std_text_box_font_android")) {
				style = "<style type='text/css'>"
						+ "@font-face {font-family: MyFont;"
						+ "src: url('file:"
						+ PathManager.getInstance(mContext).getFontsDir()
						+ "/"
						+ IPConstants
						.getKeySafely("app_std_text_box_font_android")
						+ ".ttf')}"
						+ "body {font-family: MyFont;font-size:"
						+ Float.valueOf(IPConstants
						.getKeySafely("app_std_text_box_size"))
						+ "px;}"
						+ "</style>";
			}

			style+="<style type=\"text/css\">@font-face {font-family: FontAwesome;"
					+"src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

			String escapedHtmlBody = style + htmlBody;

			mText.loadDataWithBaseURL(null, escapedHtmlBody, "text/html", "UTF-8", null);

			tvAddressText = (TextView) findViewById(R.id.address);

			tvAddressText.setTextColor(titleColor);

			// The header joins the uppercased address and city with ", " and skips empty parts.
			// Address "x" and city "y" give "X, Y"; a missing address gives just "Y".
			String addressText = "";

			if (address != null) {
				if (Utils.isNotEmpty(address)) {
					addressText += address.toUpperCase();
				}
			}

			if (city != null) {
				if (Utils.isNotEmpty(city)) {
					if (addressText.length() > 0) {
						addressText += ", ";
					}
					addressText += city.toUpperCase();
				}
			}

			tvAddressText.setText(addressText);

			tvTitle.setText(name != null ? name : "");

			tvSubTitle.setText(address != null ? address.toUpperCase() : "");

			tvCity.setText(city != null ? city.toUpperCase() : "");

			// A city of zero or one characters hides the city line and both label icons.
			if (city == null || city.length() <= 1) {
				tvCity.setVisibility(View.GONE);
				detailTvIcon.setVisibility(View.GONE);
				detailIcon.setVisibility(View.GONE);
			}

			// When the uppercase option is set, it replaces the title text set just above with its
			// uppercase form.
			if (IPConstants.app_settings
					.containsKey("app_std_title_table_uppercase")
					&& IPConstants
					.getKeySafely("app_std_title_table_uppercase")
					.equalsIgnoreCase("yes")) {
				tvTitle.setText(name != null ? name.toUpperCase() : "");
			}

			Typeface face;

			FontManager fontManager = FontManager.getInstance(mContext);

			// A configured title font applies to both the title and the address header; subtitle
			// and label fonts each apply only to their own view.
			if (IPConstants.app_settings
					.containsKey("app_std_title_box_font_android")) {
				face = fontManager.getFont(IPConstants
						.getKeySafely("app_std_title_box_font_android"));
				tvTitle.setTypeface(face);
				tvAddressText.setTypeface(face);
			}

			if (IPConstants.app_settings
					.containsKey("app_std_title_box_size")) {
				tvTitle.setTextSize(Float.valueOf(IPConstants
						.getKeySafely("app_std_title_box_size")));
			}

			if (IPConstants.app_settings
					.containsKey("app_std_subtitle_box_font_android")) {
				String subTitleFont = IPConstants
						.getKeySafely("app_std_subtitle_box_font_android");
				face = fontManager.getFont(subTitleFont);
				tvSubTitle.setTypeface(face);
			}

			if (IPConstants.app_settings
					.containsKey("app_std_subtitle_box_size")) {
				tvSubTitle.setTextSize(Float.valueOf(IPConstants
						.getKeySafely("app_std_subtitle_box_size")));
			}

			if (IPConstants.app_settings
					.containsKey("app_std_label_box_font_android")) {
				face = fontManager.getFont(IPConstants
						.getKeySafely("app_std_label_box_font_android"));
				tvCity.setTypeface(face);
			}

			if (IPConstants.app_settings
					.containsKey("app_std_text_box_font_android")) {
				face = fontManager.getFont(IPConstants
						.getKeySafely("app_std_text_box_font_android"));
			}

			if (IPConstants.app_settings
					.containsKey("app_std_text_box_size")) {
				tvAddressText.setTextSize(Float.valueOf(IPConstants
						.getKeySafely("app_std_text_box_size")));
			}


			// Without description text, the info container is hidden.
			if (text == null || text.length() == 0) {
				mLinearLayoutInfo.setVisibility(View.GONE);
			}

			// The screen width in pixels is stored before the image gallery is loaded.
			DisplayMetrics d = this.getApplication().getResources()
					.getDisplayMetrics();
			widthDevice = d.widthPixels;



			loadImageGallery(this, image, "");

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
		}

		// The video gallery section is visible only when mVideoGallerys has entries. The pager
		// adapter is created the first time, and later calls only notify it that the data changed.
		try {

			if (mVideoGallerys != null) {

				if (mVideoGallerys.size() > 0) {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container)
								.setVisibility(View.VISIBLE);
					}

					if (findViewById(R.id.pic) != null) {
						findViewById(R.id.pic)
								.setVisibility(View.VISIBLE);
					}

					HackyViewPager mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);

					EmbededVideoGalleryPagerAdapter mAdapter = null;

					if (mPager != null && mPager.getAdapter() == null) {
						mAdapter = new EmbededVideoGalleryPagerAdapter(
								getSupportFragmentManager(), mVideoGallerys);
						mPager.setAdapter(mAdapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}

				} else {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container)
								.setVisibility(View.GONE);
					}
				}
			} else {
				if (findViewById(R.id.bottom_video_gallery_container) != null) {
					findViewById(R.id.bottom_video_gallery_container)
							.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // The progress dialog is hidden and the scroll view shown again only after the content
        // above has been built.
        this.hideProgressDialog();

        this.mScrollView.setVisibility(View.VISIBLE);

		// updateRatingView runs after the normalisation at the start of this method, so the
		// configuration maps it reads are non-null.
		updateRatingView();



		// The comments view is bound to this location under section "locations" and instance "0".
		// Its view listener and its comment listener both open UserCommentsActivity with the same
		// section, content id and thread title.
		UserCommentsView comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(LocationDetailActivity.this);
		comments_view.setContent_id(location_uniqid);
		comments_view.setSection_id("locations");
		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		comments_view.setOnViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);

				inte.putExtra(UserCommentsActivity.SECTION_ID, "locations");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, location_uniqid);
				inte.putExtra(UserCommentsActivity.THREAD_NAME,
						detailMap.get("title"));

				Utils.copyBundleValue("isChild", true, inte);

				startActivity(inte);
			}
		});
		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(mContext, UserCommentsActivity.class);

				inte.putExtra(UserCommentsActivity.SECTION_ID, "locations");
				inte.putExtra(UserCommentsActivity.CONTENT_ID, location_uniqid);
				inte.putExtra(UserCommentsActivity.THREAD_NAME,
						detailMap.get("title"));

				Utils.copyBundleValue("isChild", true, inte);

				startActivity(inte);
			}
		});
		comments_view.setComments(comments);
	}

	/**
	 * Draws the rating block from the rating JSON: a label with the average and count, a row of
	 * glyph symbols, and a panel with the review count and a call to action. It is called from
	 * onCreateContentView and again by RatingTask. Both child containers are cleared first, so
	 * repeated calls do not stack views.
	 */
	private void updateRatingView() {
		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);

		JSONParser parser = JSONParser.getInstance();

		LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) parser.parse(this.rating, LinkedTreeMap.class);

		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
		Logger.onChannel(Channel.DEBUG, "# rating_widget_styles : " + rating_widget_styles);

		LinearLayout ratingCommentsView = (LinearLayout)findViewById(R.id.rating_comments_view);

		// The block is shown only when the rating JSON parses to a non-empty map, the container
		// exists and the widget styles are non-empty; otherwise it is hidden.
		if (rating_map != null && rating_map.size() > 0 &&
				ratingCommentsView != null && this.rating_widget_styles != null && this.rating_widget_styles.size() > 0) {

            ratingCommentsView.setVisibility(View.VISIBLE);

			LinearLayout ratingView = (LinearLayout) ratingCommentsView.findViewById(R.id.rating_view);
			if (ratingView != null) {
				ratingView.removeAllViews();
			}

			LinearLayout commentsView = (LinearLayout) ratingCommentsView.findViewById(R.id.comments_view);
			if (commentsView != null) {
				commentsView.removeAllViews();
			}

			TextView ratingDescriptionLabel = new TextView(this);

			LinearLayout.LayoutParams ratingDescriptionLabel_Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ratingDescriptionLabel_Params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

			ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabel_Params);
			ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ratingDescriptionLabel.setSingleLine(true);
			ratingDescriptionLabel.setMaxLines(1);

			ratingDescriptionLabel.setTag("ratingDescriptionLabel");

			// Numbers parsed from JSON arrive as doubles, so count is parsed through Float and
			// truncated: 12.0 becomes 12.
			int count = 0;
			double average = 0;

			DecimalFormat df = new DecimalFormat("0.0");

			if (rating_map.containsKey("count") && rating_map.get("count") != null) {
				count = (int) Float.parseFloat(rating_map.get("count").toString());
			}

			if (rating_map.containsKey("average") && rating_map.get("average") != null) {
				average = Double.parseDouble(rating_map.get("average").toString());
			}

			// DecimalFormat uses the default locale. Where the decimal separator is a comma, 4.0
			// prints as "4,0" and the trailing ",0" is removed, so an average of 4 with 12 ratings
			// reads as the rating text followed by "4/12". 3.5 stays "3,5". With a dot separator,
			// "4.0" is kept as it is.
			String averageString = "" + df.format(average);

			if (averageString.endsWith(",0")) {
				averageString = averageString.replace(",0","");
			}

			String ratingLabelText = getResources().getString(R.string.rating) + " " + averageString + "/" + count;

			ratingDescriptionLabel.setText(ratingLabelText);

			// Defaults: five symbols with no spacing, each 20 by 20, with empty glyph strings and
			// the default typeface until build parameters say otherwise.
			Typeface font = null;
			String ratingSymbolFullGlyph = "";
			String ratingSymbolHalfGlyph = "";
			String ratingSymbolEmptyGlyph = "";
			int ratingSymbolsCount = 5;
			int ratingSymbolsSpacing = 0;
			float scale = getResources().getDisplayMetrics().density;
			int ratingSymbolWidth = 20;
			int ratingSymbolHeight = 20;

			// Each build parameter overrides its default only when it is present and non-null.
			// Numeric parameters are parsed through Float and truncated, so a symbols count of 5.0
			// gives 5 views.
			if (this.rating_control_build_params != null) {
				if (this.rating_control_build_params.containsKey("rating_symbol_font") && this.rating_control_build_params.get("rating_symbol_font") != null) {
					FontManager fontManager = FontManager.getInstance(this);
					font = fontManager.getFont(this.rating_control_build_params.get("rating_symbol_font").toString());
				}

				if (this.rating_control_build_params.containsKey("rating_symbol_full_glyph") && this.rating_control_build_params.get("rating_symbol_full_glyph") != null) {
					ratingSymbolFullGlyph = this.rating_control_build_params.get("rating_symbol_full_glyph").toString();
				}

				if (this.rating_control_build_params.containsKey("rating_symbol_half_glyph") && this.rating_control_build_params.get("rating_symbol_half_glyph") != null) {
					ratingSymbolHalfGlyph = this.rating_control_build_params.get("rating_symbol_half_glyph").toString();
				}

				if (this.rating_control_build_params.containsKey("rating_symbol_empty_glyph") && this.rating_control_build_params.get("rating_symbol_empty_glyph") != null) {
					ratingSymbolEmptyGlyph = this.rating_control_build_params.get("rating_symbol_empty_glyph").toString();
				}

				if (this.rating_control_build_params.containsKey("rating_symbols_count") && this.rating_control_build_params.get("rating_symbols_count") != null) {
					ratingSymbolsCount = (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbols_count").toString());
				}

				if (this.rating_control_build_params.containsKey("rating_symbol_spacing") && this.rating_control_build_params.get("rating_symbol_spacing") != null) {
					ratingSymbolsSpacing = (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbol_spacing").toString());
				}

				if (this.rating_control_build_params.containsKey("rating_symbol_width") && this.rating_control_build_params.get("rating_symbol_width") != null) {
					ratingSymbolWidth = (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbol_width").toString());
				}

				if (this.rating_control_build_params.containsKey("rating_symbol_height") && this.rating_control_build_params.get("rating_symbol_height") != null) {
					ratingSymbolHeight = (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbol_height").toString());
				}
			}

			LinearLayout ratingControlContainer = new LinearLayout(this);

			LinearLayout.LayoutParams ratingControlContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ratingControlContainerParams.gravity=Gravity.LEFT | Gravity.CENTER_VERTICAL;

			ratingControlContainer.setLayoutParams(ratingControlContainerParams);
			ratingControlContainer.setOrientation(LinearLayout.HORIZONTAL);

			ratingControlContainer.setTag("ratingControl");

			// The symbol views are created and styled first; their glyphs are set after the order
			// of label and row has been decided.
			TextView ratingControl[] = new TextView[ratingSymbolsCount];

			for (int i = 0; i < ratingSymbolsCount; i++) {
				ratingControl[i] = new TextView(this);

				// The symbol width and height are taken as density-independent and multiplied by
				// the density here. At density 2 the default of 20 gives a view 40 px wide.
				LinearLayout.LayoutParams ratingControlParams = new LinearLayout.LayoutParams((int) (ratingSymbolWidth * scale), (int) (ratingSymbolHeight * scale));
				ratingControlParams.gravity = Gravity.CENTER;
				ratingControlParams.rightMargin = (int)(ratingSymbolsSpacing*scale);

				ratingControl[i].setLayoutParams(ratingControlParams);
				ratingControl[i].setGravity(Gravity.CENTER);
				ratingControl[i].setSingleLine(true);
				ratingControl[i].setMaxLines(1);

				ratingControl[i].setTypeface(font);

				ratingControlContainer.addView(ratingControl[i]);
			}

			// A rating_message_view_on_top value above zero puts the text label before the symbol
			// row; otherwise the row comes first.
			if (this.rating_control_build_params.containsKey("rating_message_view_on_top") &&
					Float.parseFloat(this.rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
				ratingView.addView(ratingDescriptionLabel);
				ratingView.addView(ratingControlContainer);
			} else {
				ratingView.addView(ratingControlContainer);
				ratingView.addView(ratingDescriptionLabel);
			}

			// full counts whole units, and half is 1 when the remainder reaches 0.5. For an
			// average of 3.7: full is 3, 3.7/0.5 = 7.4 truncates to 7, and half is 7 - 6 = 1, so
			// five symbols show three full, one half and one empty. For 3.4, half is 6 - 6 = 0.
			int full = (int) (average / 1.0);

			int half = (int) (average / 0.5) - (full * 2);

			for (int i = 0; i < ratingSymbolsCount; i++) {
				if (i < full) {
					ratingControl[i].setText(ratingSymbolFullGlyph);
				} else if (i < full + half) {
					ratingControl[i].setText(ratingSymbolHalfGlyph);
				} else {
					ratingControl[i].setText(ratingSymbolEmptyGlyph);
				}
			}


			// Style maps are keyed by view tag. "#" styles the whole container, each named entry
			// styles the view carrying that tag, and the "ratingControl" map is bound to every
			// symbol.
			if (this.rating_widget_styles.containsKey("#") ) {
				MIAStyler.bindStyle(this, ratingCommentsView, JSONUtils.HashMapToJSONObject(
						Utils.parseLinkedTreeMapToHashMap
								((LinkedTreeMap<String, Object>)this.rating_widget_styles.get("#"))));
			}

			if (this.rating_widget_styles.containsKey("ratingDescriptionLabel") ) {
				MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject(
						Utils.parseLinkedTreeMapToHashMap
								((LinkedTreeMap<String, Object>)this.rating_widget_styles.get("ratingDescriptionLabel"))));
			}

			if (this.rating_widget_styles.containsKey("ratingControl") ) {
				LinkedTreeMap<String, Object> styles = (LinkedTreeMap<String, Object>)
						this.rating_widget_styles.get("ratingControl");

				for (int i = 0; i < ratingSymbolsCount; i++) {
					MIAStyler.bindStyle(this, ratingControl[i], JSONUtils.HashMapToJSONObject(
							Utils.parseLinkedTreeMapToHashMap(
									styles)));
				}
			}

			// leaveRatingContainer must supply background-color and border-radius. The panel then
			// gets a rounded background in that single color and 4 dp of padding on each side.
			if (this.rating_widget_styles.containsKey("leaveRatingContainer") ) {
				LinkedTreeMap<String, Object> styles = (LinkedTreeMap<String, Object>)
						this.rating_widget_styles.get("leaveRatingContainer");

				int backgroundColor = ColorParser.parseColor(
						styles.get("background-color").toString());

				float backgroundRadius = Float.parseFloat(
						styles.get("border-radius").toString());

				LayerDrawable buttonDrawable = Utils.getCustomDrawable(this, backgroundColor, backgroundColor, backgroundColor, 0.0f, backgroundRadius, 0.0f);

				commentsView.setBackgroundDrawable(buttonDrawable);

				commentsView.setPadding((int) (4 * scale), (int) (4 * scale), (int) (4 * scale), (int) (4 * scale));
			}

			// The panel holds the review count, such as "12" followed by the rating_count text,
			// and then the call-to-action text.
			TextView reviewsCountLabel = new TextView(this);

			LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			reviewsCountLabelParams.gravity = Gravity.CENTER;

			reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
			reviewsCountLabel.setGravity(Gravity.CENTER);
			reviewsCountLabel.setSingleLine(true);
			reviewsCountLabel.setMaxLines(1);

			reviewsCountLabel.setTag("reviewsCountLabel");

			reviewsCountLabel.setText(count + " " + getResources().getString(R.string.rating_count));

			TextView leaveRatingCTALabel = new TextView(this);

			LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			leaveRatingCTALabelParams.gravity = Gravity.CENTER;

			leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
			leaveRatingCTALabel.setGravity(Gravity.CENTER);
			leaveRatingCTALabel.setSingleLine(true);
			leaveRatingCTALabel.setMaxLines(1);

			leaveRatingCTALabel.setTag("leaveRatingCTALabel");

			leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

			commentsView.addView(reviewsCountLabel);
			commentsView.addView(leaveRatingCTALabel);

			if (this.rating_widget_styles.containsKey("reviewsCountLabel") ) {
				MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(
						Utils.parseLinkedTreeMapToHashMap
								((LinkedTreeMap<String, Object>)this.rating_widget_styles.get("reviewsCountLabel"))));
			}

			if (this.rating_widget_styles.containsKey("leaveRatingCTALabel") ) {
				MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(
						Utils.parseLinkedTreeMapToHashMap
								((LinkedTreeMap<String, Object>)this.rating_widget_styles.get("leaveRatingCTALabel"))));
			}

			// The listener below needs a final copy of the "has rated" flag. hasRated is false unless
			// "user_has_rated" parses to a positive number.
			final boolean hasRated;

			boolean userHasRated = false;

			if (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null) {
				boolean user_has_rated = Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0;
				userHasRated = user_has_rated;
				hasRated = user_has_rated;
			} else {
				hasRated = userHasRated;
			}

			// Tapping the rating row has three outcomes. A user who has already rated sees a
			// dialog saying so. With a non-empty session token, the rating_container_id instance
			// opens with the content id, section, content type and a form URL carrying the token
			// and language. Without a token, the login controller opens. The form URL reads
			// section and content_id directly, so a rating map without them throws, and the error
			// dialog is shown instead.
			ratingView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
						Logger.onChannel(Channel.DEBUG, "# user has rated ? " + hasRated);

						try {
							String sessionToken = SessionProvider.getSessionToken(LocationDetailActivity.this);

								if (hasRated) {
									AlertDialog.Builder deniedDialog=new AlertDialog.Builder(LocationDetailActivity.this);
									deniedDialog.setTitle(LocationDetailActivity.this.getResources().getString(R.string.rating_already_left));
									deniedDialog.setPositiveButton(LocationDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									deniedDialog.show();
								}
								else if (sessionToken != null && sessionToken.length() > 0) {
									NavigationFactory navigation_factory = NavigationFactory.getInstance();
									Intent intent = navigation_factory.getIntentByInstance(getContext(), rating_container_id);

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
									intent.putExtra("url", "https://ratings.example/html/ratings/form.php?userid=" +
											getResources().getString(R.string.user_id) + "&section=" +
											rating_map.get("section").toString() + "&contentid=" +
											rating_map.get("content_id").toString() + "&token=" +
											SessionProvider.getSessionToken(mContext) + "&ccode=" +
											LocaleUtils.getInstance().getLocale(LocationDetailActivity.this).getLanguage() + "&hide_review=" +
											IPConstants.getKeySafely("hide_review"));

									navigation_factory.startActivityAfterPermissionRequests(getActivity(), intent);
								} else {
									Intent intent = new Intent(LocationDetailActivity.this,
											Factory.of(Controller.class).getControllerClass("LoginViewController"));

									intent.putExtra("isChild", true);

									startActivity(intent);
								}
						} catch (Exception e) {
							e.printStackTrace();

							AlertDialog.Builder deniedDialog=new AlertDialog.Builder(LocationDetailActivity.this);
							deniedDialog.setTitle(LocationDetailActivity.this.getResources().getString(R.string.std_error_title));
							deniedDialog.setPositiveButton(LocationDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							deniedDialog.show();
						}
					}
				}
			);

			// Tapping the panel opens the rating_listings_container_id instance with a list URL.
			// Its extras are named "section", "contenttype" and "userid", unlike the form's
			// "section_id" and "content_type". A rating map missing section or content_id throws
			// while the URL is built, and the error dialog appears.
			commentsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);

					try {
						NavigationFactory navigation_factory = NavigationFactory.getInstance();
						Intent intent = navigation_factory.getIntentByInstance(getContext(), rating_listings_container_id);

						if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
							intent.putExtra("content_id", rating_map.get("content_id").toString());
						}

						if (rating_map.containsKey("section") && rating_map.get("section") != null) {
							intent.putExtra("section", rating_map.get("section").toString());
						}

						if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
							intent.putExtra("contenttype", rating_map.get("content_type").toString());
						}

						intent.putExtra("userid", getResources().getString(R.string.user_id));
						intent.putExtra("isChild", true);
						intent.putExtra("url", "http://ratings.example/html/ratings/list.php?userid=" +
								getResources().getString(R.string.user_id) + "&section=" +
								rating_map.get("section").toString() + "&userid=" +
								getResources().getString(R.string.user_id) + "&contentid=" +
								rating_map.get("content_id").toString() + "&ccode=" +
								LocaleUtils.getInstance().getLocale(LocationDetailActivity.this).getLanguage());

						navigation_factory.startActivityAfterPermissionRequests(getActivity(), intent);
					} catch (Exception e) {
						e.printStackTrace();

						AlertDialog.Builder deniedDialog=new AlertDialog.Builder(LocationDetailActivity.this);
						deniedDialog.setTitle(LocationDetailActivity.this.getResources().getString(R.string.std_error_title));
						deniedDialog.setPositiveButton(LocationDetailActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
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

		// A "fromFavorites" value of "YES", in any letter case, hides the rating block even after
		// it has been filled.
		if (Utils.hasBundleValue(this.getIntent(), "fromFavorites") && Utils.getBundleValue(this.getIntent(), "fromFavorites") != null) {
			if (Utils.getBundleValue(this.getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
				ratingCommentsView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts a form, going through login first when formRequiresLogin is set and the user has no
	 * login token. A session map with more than one entry counts as logged in and goes straight to
	 * the form. Otherwise the login controller receives the request type, section and item id,
	 * defaulting to "booking_basic" and "locations", plus the root_activity and fromParent
	 * markers.
	 */
	private void switchActivity(ConcurrentHashMap<String, String> formMap) {
		try {

			if (SettingsManager.getInstance() == null) {
				SettingsManager.createInstance(mContext);
			}

			if (formRequiresLogin && !SessionProvider.haveLoginToken(this)) {
				loginMap = SessionProvider.sessionManager(this);

				if ( loginMap.size() > 1) {
					startFormActivity(formMap);
				} else {
					try {
						final String requestType = formMap
								.get("request_type");
						final String requestSection = formMap
								.get("request_section");

						Intent intent = new Intent(LocationDetailActivity.this,
								Factory.of(Controller.class)
										.getControllerClass("LoginViewController"));

						// The "Id" and "isInternalLink" extras are forwarded only when both are
						// present.
						if (this.getIntent().hasExtra("Id") && this.getIntent().hasExtra("isInternalLink")) {
							intent.putExtra("Id", this.getIntent().getStringExtra("Id"));
							intent.putExtra("isInternalLink", this.getIntent().getBooleanExtra("isInternalLink",false));
						}

						intent.putExtra("fromParent", "NO");
						intent.putExtra("root_activity","LocationDetailActivity");
						intent.putExtra("request_type",
								Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
						intent.putExtra("request_section",
								Utils.isEmpty(requestSection) ? "locations" : requestSection.trim());
						intent.putExtra("request_item_id", location_uniqid);

						startActivity(intent);

					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			} else {

				startFormActivity(formMap);

			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens FormViewActivity only when the location id is non-empty, the form list is non-empty
	 * and the given form map has at least two entries; otherwise it does nothing. A blank request
	 * type or section defaults to "booking_basic" or "locations".
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
		try {

			Log("location_uniqid : " + location_uniqid);

			if (Utils.isNotEmpty(location_uniqid)) {

				try {

					Intent intent = new Intent(LocationDetailActivity.this,
							FormViewActivity.class);

					if (mForms != null && mForms.size() > 0) {
						if (formMap.size() >= 2) {

							String reqType = formMap.get("request_type");

							String reqSection = formMap.get("request_section");

							intent.putExtra("request_type",
									Utils.isEmpty(reqType) ? "booking_basic" : reqType.trim());

							intent.putExtra(
									"request_section",
									Utils.isEmpty(reqSection) ? "locations" : reqSection.trim());

							intent.putExtra("request_item_id", location_uniqid);

							startActivity(intent);
						}
					}

				} catch (final android.content.ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the detail request, if one was started, before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {

		if (mLocationDetailTask != null) {
			mLocationDetailTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * Ends the analytics session that onStart registers, so the two calls pair up around each
	 * visible period.
	 */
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
	 * Every resume drops the "ds_data" entry from the object store and starts RatingTask,
	 * including the first resume and each return from another screen such as the rating form.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			new ObjectStore(this).remove("ds_data");

			RatingTask ratingTask = new RatingTask();
			ratingTask.execute();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Refreshes only the rating. It repeats the detail request on a worker thread, then on the UI
	 * thread puts the first item's "rating" into the shared field and redraws it through
	 * updateRatingView. It does nothing when offline or when no detail task exists.
	 */
	class RatingTask extends android.os.AsyncTask<Void,Void,Void> {
		private MultiProductObject data;

		@Override
		protected Void doInBackground(Void... voids) {
			data = null;

			if (haveNetConnection() && mLocationDetailTask != null) {
				String url = mLocationDetailTask.setupRequest();

				String detailJSONString = query(url);

				data = parseJSONWithMultiProducts(detailJSONString);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (data != null) {

				try {
					// Any failure here, such as an empty data array, is caught and leaves the
					// current rating view unchanged.
					ConcurrentHashMap<String, String> detailMap1 = (ConcurrentHashMap<String, String>) data.getDataArray().get(0);

					rating =  detailMap1.get("rating");

					updateRatingView();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * Sends a plain GET with a 5000 ms connection timeout. Any failure, or a missing body,
		 * yields the empty string, which is then handed to the parser.
		 */
		private String query(String str) {
			String result = "";

			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpParams httpParams = httpclient.getParams();

			final int timeoutConnection = 5000;

			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

			HttpGet httpget = new HttpGet(str);
			HttpResponse response;
			HttpEntity entity;

			try {
				response = httpclient.execute(httpget);
				if (response != null) {
					entity = response.getEntity();
					if (entity != null) {
						try {
							result = EntityUtils.toString(entity, "UTF-8");
						} catch (final Exception e) {
						}
					}
				}
			} catch (final Exception e) {
			}

			return result;
		}
	}

	/**
	 * Loads the detail data for one location id and then builds the page. Online, it queries the
	 * REST URL, keeps the first data and product items in detailMap and productMap, parses
	 * comments, ratings and the social feed, and saves the data locally. Offline, it reads the
	 * stored row by unique id.
	 */
	private class LocationDetailRestAsyncTask extends AsyncTask

	{
		private String locationUniqueId = "";

		LocationDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
			super(LocationDetailActivity.this.getActivity(),false);

			this.locationUniqueId = uniqueID;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		protected Void doInBackground(String... url_string) {

			// the request URL carries the session token, so it is masked before logging
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + (url_string[0] != null
					? url_string[0].replaceAll("token=[^&]*", "token=***") : null));

			MultiProductObject data;

			try {

				// haveNet decides the data source for the whole request.
				if (haveNet) {
					String detailJSONString = queryRESTurl(getActivity(),url_string[0],offlineBody,loadingDialog);
					data = parseJSONWithMultiProducts(detailJSONString);

					// Both maps are replaced before parsing, so an empty response leaves them
					// empty, and the page is then built with no fields.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();

					if (data != null && data.getDataArray().size() > 0) {
						try {
							if (data.getDataArray().size() > 0) {
								// Only the first item of each array is used.
								detailMap.putAll((Map<String, String>) data.getDataArray().get(0));
							}

							if (data.getProductsArray().size() > 0) {
								productMap.putAll((Map<String, String>) data
										.getProductsArray().get(0));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						String comments_json = detailMap.get("comments");
						getComments(comments_json);
						String ratings_json = detailMap.get("rating");
						String social_feeds_json = detailMap.get("social_feed");
						LocationDetailActivity.this.ratings = LocationDetailActivity.this.getRatings(ratings_json);
						LocationDetailActivity.this.social_feeds = getFeeds(social_feeds_json);
						// The fetched data and gallery images are written to the "app_locations"
						// table, and the offline branch later reads the locations table through
						// getDetailByUniqueId.
						LocationDetailActivity.this.mDatabaseHelper.createOrUpdate(data.getDataArray(),
								LocationDetailActivity.this.mGalleryImages, "app_locations", "yes"
						);
					}

				} else {

					Cursor c = null;

					if (locationUniqueId != null
							&& locationUniqueId.trim().length() != 0) {

						c = mDatabaseHelper.getDetailByUniqueId(
								QueryFactory.TABLE_NAME_LOCATIONS,
								locationUniqueId);

						// Only the first matching row is converted; when no row matches, detailMap
						// is not replaced.
						if (c.getCount() > 0) {

							c.moveToFirst();

							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray = converter(c);

							detailMap = new ConcurrentHashMap<String, String>();
							productMap = new ConcurrentHashMap<String, String>();

							if (dataArray != null && dataArray.size() > 0) {
								detailMap = dataArray.get(0);
							}

						}
					}

					Utils.manageCursor(c);

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in either branch is passed to handleExceptions with the "nodata"
				// key.
				handleExceptions(offlineBody,loadingDialog,"nodata");
			}

			return (null);
		}

		/**
		 * Builds the page from the loaded detailMap and shows the scroll view that onCreate hid.
		 */
		@Override
		protected void onPostExecute(Void unusedresult) {

			super.onPostExecute(unusedresult);

			onCreateContentView();

            mScrollView.setVisibility(View.VISIBLE);
		}

		/**
		 * The URL is the getlocations base URL plus the location id, the default currency and
		 * app_version=2. A token parameter is appended only when the session token is non-empty;
		 * without a session the URL ends after app_version=2. onCreate and RatingTask both call
		 * this.
		 */
		@Override
		public String setupRequest() {

			return (getBaseUrl("getlocations")
					+ "&uniqid=" + this.locationUniqueId
					+ "&currency="
					+ getDefCurrency() + "&app_version=2"
					+ (((SessionProvider.getSessionToken(mContext) != null) && (SessionProvider.getSessionToken(mContext).length() > 0) ?
							"&token="+ SessionProvider.getSessionToken(mContext) : "")));
		}

	}

}

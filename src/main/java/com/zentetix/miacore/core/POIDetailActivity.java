/*
 * Displays the detail screen for one point of interest. onCreate finds the item's unique id in the
 * launch intent and its JSON arguments, then fetches the item through POIDetailTask or, without a
 * connection, rebuilds it from the intent values or the local database. Every displayed field
 * passes through the shared string map detailMap, which onCreateContentView reads to build the
 * action buttons, map, text, galleries, comments and rating widget. That render can run again
 * after a fetch or a photo upload, so each container is cleared before it is refilled. On each
 * resume, RatingTask fetches the item again and redraws only the rating widget.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.view.View.OnClickListener;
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
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as detailMap, productMap, mForms, photo, comments, mVideoGallerys, mScrollView and
 * the dialog helpers are not declared in this class, so they are inherited through
 * PayPalPaymentActivity. The screen reads and replaces them during onCreate, POIDetailTask and
 * onCreateContentView.
 */
public final class POIDetailActivity extends PayPalPaymentActivity {
    /**
     * Unique id of the item being shown. onCreate sets it to null when no source supplies one, and
     * then skips both the fetch and the render. Once set, it is the content id for comments, photo
     * uploads, forms and the feed and related-content URLs.
     */
    private String poi_uniqueid = "";
    /**
     * Parsed from detailMap's "social_feed" JSON on each render, and reset to an empty map when
     * parsing fails. The feed button is shown only when this map has entries, and its "feed_id"
     * value is handed to the feed screen.
     */
    HashMap<String, Object> feed_args = null;
    /**
     * Set once from the "legacy_args" intent extra, or from inside controller_args. After the
     * setup at the top of onCreateContentView it is never null, because every failure path
     * replaces it with an empty map.
     */
    LinkedTreeMap<String, Object> legacy_args = null;
    LinkedTreeMap<String, Object> controller_args = null;
    /**
     * Sub-map "detail_context" of legacy_args. It carries the rating styles, the rating and feed
     * build parameters, the container ids and an optional nested controller_args used for the
     * login requirement.
     */
    LinkedTreeMap<String, Object> detail_context = null;
    /**
     * Style rules keyed by view tag, with "#" for the rating container itself. When a launch
     * brings a non-empty set, it is saved in ObjectStore. A later launch that brings none reuses
     * the saved set.
     */
    LinkedTreeMap<String, Object> rating_widget_styles = null;
    /**
     * Optional rating widget settings: symbol font, glyphs, count, spacing, size, message position
     * and the two container ids. Like rating_widget_styles, it is stored in ObjectStore when
     * non-empty and restored from there otherwise.
     */
    LinkedTreeMap<String, Object> rating_control_build_params = null;
    /**
     * Feed, Instagram and related-content parameters come only from detail_context. Their
     * "android_segue_instance" or "segue_instance" value selects which screen NavigationFactory
     * opens.
     */
    LinkedTreeMap<String, Object> social_feed_build_params = null;
    LinkedTreeMap<String, Object> social_feed_instagram_build_params = null;
    LinkedTreeMap<String, Object> related_contents_params = null;
    /**
     * Instance ids handed to NavigationFactory when the rating area (form) or the review count
     * area (listing) is tapped. They are resolved from rating_control_build_params first, then
     * from detail_context, and default to the empty string.
     */
    String rating_container_id = "";
    String rating_listings_container_id = "";
    View mapView = null;
    /**
     * Whether a form button must pass a login check first. It is true when the configured
     * "form-requires-login" value parses to a number above zero.
     */
    boolean formRequiresLogin = false;
    /**
     * Kept as a field so the related-content click listener can hide it after the render has
     * finished.
     */
    private LinearLayout showMenuContainer;
    private MIAPhotoGallery userPhotoGallery;
    private HashMap<String, Object> social_feeds;
    /**
     * The most recent detail request. RatingTask reuses its URL, and onDestroy cancels it. It
     * stays null when onCreate took the offline path, which also disables RatingTask's refetch.
     */
    private POIDetailTask poiDetailTask;
    private HashMap<String, Object> ratings;
    /**
     * Both flags are true when the key appears either in the intent extras or in detail_context.
     * They decide whether the feed button and the related-content button are built at all.
     */
    private boolean has_social_feed_build_params;
    private boolean has_related_contents_params;
    /**
     * Raw JSON text of the item's rating block. It is set during each render and replaced by
     * RatingTask before it calls updateRatingView.
     */
    private String rating = "";
    /**
     * Screen name from the last entry in social_accounts whose channel is "instagram". Because it
     * is a field, a value found in an earlier render stays when a later render finds none.
     */
    String instagram_account = "";
    private LinearLayout feedContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as an empty map. It is merged into detailMap first, so context_args entries read
        // below override any matching keys from it.
        HashMap<String, Object> values = new HashMap<String, Object>();

        // If the "context_args" lookup or the JSON parse throws, the exception is caught and this
        // stays an empty map. That keeps the later updateDetailMap call and the id fallback free
        // of a null check.
        HashMap<String, Object> context_args = new HashMap<String, Object>();
        try {
            String context_args_string = values.get("context_args").toString();
            context_args = (HashMap<String, Object>) JSONParser.getInstance().parse(context_args_string, HashMap.class);
            HashMapUtils.printObjectMap(context_args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The id is taken from values first, then from the "uniqueid" intent extra, then from
        // context_args. If none has it, or any lookup throws, the id becomes null.
        try {
            if (values.containsKey("uniqueid"))
                poi_uniqueid = values.get("uniqueid").toString();
            else if (getIntent().hasExtra("uniqueid"))
                poi_uniqueid = getIntent().getStringExtra("uniqueid");
            else if (context_args != null && context_args.containsKey("uniqueid"))
                poi_uniqueid = context_args.get("uniqueid").toString();
            else poi_uniqueid = null;
        } catch (Exception e) {
            poi_uniqueid = null;
        }

        // A parseable "controller_args" extra with a "uniqueid" overrides whatever was chosen
        // above. If the extra is absent, unparseable or lacks the key, the exception is caught and
        // the earlier choice stands.
        try {
            Object controller_args_obj = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
            String controller_args = controller_args_obj.toString();
            LinkedTreeMap<String, Object> controller_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args, LinkedTreeMap.class);
            poi_uniqueid = controller_args_map.get("uniqueid").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.onChannel(Channel.DEBUG, "# POI_UNIQUEID : " + poi_uniqueid);
        // Resetting to null makes updateDetailMap allocate fresh maps, so no fields left from an
        // earlier screen survive. The two merges then run in order, and a key present in both
        // sources keeps the context_args value.
        detailMap = null;
        updateDetailMap(values);
        updateDetailMap(context_args);

        Logger.onChannel(Channel.DEBUG, "# SIZE OF DETAIL MAP : " + detailMap.size());

        if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
            bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);
        }

        // The layout must be inflated before setScrollView and before any findViewById below.
        // Otherwise mScrollView and the containers would not exist yet.
        detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);
        setScrollView();

        // Online path. The progress dialog is shown and the scroll view hidden until
        // POIDetailTask's onPostExecute calls onCreateContentView. The request URL is also saved
        // under "detail_view_url" in the app preferences.
        if (haveNetConnection() && poi_uniqueid != null) {
            Logger.onChannel(Channel.DEBUG, "# CONNECTED");

            showProgressDialog();
            mScrollView.setVisibility(View.GONE);

            poiDetailTask = new POIDetailTask(poi_uniqueid, true);
            String url = poiDetailTask.setupRequest();
            mAppPreference.putString("detail_view_url", url);
            poiDetailTask.run(url);

        } else {
            Logger.onChannel(Channel.DEBUG, "# NOT CONNECTED");

            // Offline path. It renders only when an id exists. Without an id, the screen keeps
            // just its background and layout.
            if (poi_uniqueid != null) {
                showProgressDialog();
                mScrollView.setVisibility(View.GONE);

                // A detailMap with more than four entries is taken as a complete item from the
                // launch data. Its "comments", "rating" and "social_feed" JSON strings are parsed
                // the same way POIDetailTask parses fetched data.
                if (detailMap != null && detailMap.size() > 4) {
                    String comments_json = detailMap.get("comments");
                    getComments(comments_json);
                    String ratings_json = detailMap.get("rating");
                    String social_feeds_json = detailMap.get("social_feed");
                    ratings = getRatings(ratings_json);
                    social_feeds = getFeeds(social_feeds_json);
                } else {
                    Logger.onChannel(Channel.DEBUG, "# I HAVE NOT A DETAIL MAP OBJECT");
                    // Otherwise the cached row for this id is read from the POI table. The first
                    // converted row replaces detailMap. If the cursor is empty, the merged launch
                    // values remain. The cursor is handed to Utils.manageCursor whether or not a
                    // row was found.
                    Cursor cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_POI, poi_uniqueid);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> staffData = converter(cursor);
                        // Fresh maps are assigned before the row is copied. If converter yields no
                        // rows, the screen renders from an empty detailMap, and every field lookup
                        // in onCreateContentView returns null.
                        detailMap = new ConcurrentHashMap<String, String>();
                        productMap = new ConcurrentHashMap<String, String>();
                        if (staffData != null && staffData.size() > 0) {
                            detailMap = staffData.get(0);
                        }
                    }
                    Utils.manageCursor(cursor);
                }

                mScrollView.setVisibility(View.VISIBLE);

                // Offline rendering happens synchronously here, whereas the online path renders
                // later from the task callback.
                onCreateContentView();
            }
        }

        // Applied after both paths, so the configured scroll background colour is set even when
        // nothing was rendered.
        if (findViewById(R.id.location_main_scroll_container) != null)
            findViewById(R.id.location_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
    }

    @Override
    public void onCreateContentView() {

        // Every value is a string or null when the key is absent. The URL-like fields go through
        // Utils.urlBuilder first. These locals are captured by the click listeners below, so a
        // later render builds new listeners with new values.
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
        String social_feed = detailMap.get("social_feed");
        String social_accounts = detailMap.get("social_accounts");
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

        // The display fields, and then every detailMap entry, are copied into the launch intent's
        // extras. The favorites button saves exactly these extras, and POIDetailTask falls back to
        // them when a fetch fails.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        for (Map.Entry<String, String> entry : detailMap.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
            Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
        }
        for (Map.Entry<String, Object> entry : Utils.getBundleValues(this).entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue());
        }

        // legacy_args is parsed only on the first render and reused after that. A parse failure
        // sets it to an empty map, which also keeps the next block from running.
        try {
            if (legacy_args == null)
                legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        // This runs only when the first step left legacy_args null without throwing. It reads the
        // nested "legacy_args" map out of the parsed "controller_args" extra.
        try {
            if (legacy_args == null) {
                controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                legacy_args = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        // A missing key yields null here rather than an exception; the null checks that follow
        // replace it. A wrong type throws, and the catch resets both maps to empty.
        try {
            detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
            rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
        } catch (Exception e) {
            e.printStackTrace();
            detail_context = new LinkedTreeMap<String, Object>();
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }

        if (detail_context == null)
            detail_context = new LinkedTreeMap<String, Object>();

        if (rating_widget_styles == null)
            rating_widget_styles = new LinkedTreeMap<String, Object>();

        // The presence flags also accept intent extras, but the parameter maps are read only from
        // detail_context. So a flag can be true while its map is still null.
        try {
            has_social_feed_build_params = (Utils.hasBundleValue(getIntent(), "social_feed_build_params") || detail_context.containsKey("social_feed_build_params")) ? true : false;
            has_related_contents_params = (Utils.hasBundleValue(getIntent(), "related_contents_params") || detail_context.containsKey("related_contents_params")) ? true : false;

            if (detail_context.containsKey("social_feed_build_params")) {
                social_feed_build_params = (LinkedTreeMap<String, Object>) detail_context.get("social_feed_build_params");
            }

            if (detail_context.containsKey("social_feed_instagram_build_params")) {
                social_feed_instagram_build_params = (LinkedTreeMap<String, Object>) detail_context.get("social_feed_instagram_build_params");
            }

            if (detail_context.containsKey("related_contents_params")) {
                related_contents_params = (LinkedTreeMap<String, Object>) detail_context.get("related_contents_params");
            }

            if (detail_context.containsKey("rating_control_build_params")) {
                rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
            }

            // Example: if rating_control_build_params holds "rating_container_id" as "12" and
            // detail_context holds "7", then "12" is used. The listings id is chosen with the same
            // order.
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id")) {
                rating_container_id = (String) rating_control_build_params.get("rating_container_id");
            } else if (detail_context.containsKey("rating_container_id")) {
                rating_container_id = (String) detail_context.get("rating_container_id");
            }

            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
            } else if (detail_context.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
            }
        } catch (Exception e) {
            // Any failure while reading these parameters resets the container ids and all four
            // parameter maps to empty values, so the widgets below fall back to their defaults.
            e.printStackTrace();
            rating_container_id = rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<String, Object>();
            social_feed_build_params = new LinkedTreeMap<String, Object>();
            social_feed_instagram_build_params = new LinkedTreeMap<String, Object>();
            related_contents_params = new LinkedTreeMap<String, Object>();
        }
        // These normalisations let the code below call containsKey and size on these maps, and
        // compare the ids, without a null check.
        if (controller_args == null) controller_args = new LinkedTreeMap<String, Object>();
        if (legacy_args == null) legacy_args = new LinkedTreeMap<String, Object>();
        if (detail_context == null) detail_context = new LinkedTreeMap<String, Object>();
        if (rating_container_id == null) rating_container_id = "";
        if (rating_listings_container_id == null) rating_listings_container_id = "";
        if (rating_control_build_params == null)
            rating_control_build_params = new LinkedTreeMap<String, Object>();


        // The value is parsed as a float after string conversion. For example, "1" or 1.0 gives
        // true and "0" gives false. A top-level controller_args key takes precedence over the copy
        // nested in detail_context.
        if (controller_args != null && controller_args.containsKey("form-requires-login")) {
            formRequiresLogin = Float.parseFloat("" + controller_args.get("form-requires-login")) > 0 ? true : false;
        } else if (detail_context != null && detail_context.containsKey("controller_args")) {
            // This local shadows the field, so the nested map is only read here and never replaces
            // controller_args.
            LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
            if (controller_args != null && controller_args.containsKey("form-requires-login"))
                formRequiresLogin = Float.parseFloat("" + controller_args.get("form-requires-login")) > 0 ? true : false;
        }

        // This gives the styles a memory across launches. A non-empty set from this launch is
        // stored. An empty set is replaced by the stored one, when one exists.
        ObjectStore objectStore = new ObjectStore(this);
        if (rating_widget_styles != null && rating_widget_styles.size() > 0)
            objectStore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
        else if (objectStore.getMap("rating_widget_styles", String.class, Object.class) != null)
            rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) objectStore.getMap("rating_widget_styles", String.class, Object.class));

        if (rating_control_build_params != null && rating_control_build_params.size() > 0)
            objectStore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
        else if (objectStore.getMap("rating_control_build_params", String.class, Object.class) != null)
            rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) objectStore.getMap("rating_control_build_params", String.class, Object.class));

        // The item name goes into the navigation bar only when the app does not use a logo there,
        // that is, when the setting is absent or equals "NO" ignoring case.
        int textColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo")
            || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
            ableNavText(name, textColor);

        // The pad id is assigned before the superclass render runs. Everything below sits in one
        // try block, whose failure hands control to handleExceptions with "nodata".
        scrollViewBottomPadResId = R.id.buy_now_view_pad;
        super.onCreateContentView();

        try {
            gps = new GPSTracker(getActivity());

            // Default box geometry. When app_std_box_full_width is "yes", margin, border width and
            // corner radius all become zero, which draws the boxes edge to edge without borders.
            int margin = 10;

            int border_width = 2;
            int border_radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                margin = 0;
                border_width = border_radius = 0;
            }

            // Each colour setting accepts the word "clear" for transparent; any other value goes
            // to ColorParser. The border alpha below follows the same switch: 0 for "clear", 255
            // otherwise.
            int boxTitleColor = (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));

            int boxSubTitleColor = (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));

            int boxTextColor = (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));

            int boxBorderColor = (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));

            int boxAlphaBorderop = (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) ? 0 : 255;

            int boxImgBorderColor = IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_img_border_color"));

            int boxBgColor = (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));

            int boxLabelColor = (IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
            // The background alpha setting is a fraction scaled to 0–255. For example, "0.8" gives
            // round(204.0) = 204.
            int maxAlphaBoxBg = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

            // This marker icon is shown beside the city label only when hasLabelImage is set.
            // Otherwise a font icon is used instead.
            BitmapDrawable markerIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_marker_svc_ico"), getActivity());
            // Zero coordinates in any notation count as missing.
            boolean hasCoordinates = !Utils.isEmpty(lat) && !Utils.isEmpty(lng)
                    && (!lat.equals("0") || !lng.equals("0"))
                    && (!lat.equals("0.00") || !lng.equals("0.00"))
                    && (!lat.equals("0.0") || !lng.equals("0.0"));

            // Both containers get match-parent width and wrap-content height. Each gets its own
            // identical GradientDrawable, because a Drawable reports to only one callback view at
            // a time.
            RelativeLayout detailContainer = (RelativeLayout) findViewById(R.id.detail_container);
            LinearLayout.LayoutParams detailViewLayout =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailContainer.setLayoutParams(detailViewLayout);

            LinearLayout textContainer = (LinearLayout) findViewById(R.id.text_container);
            LinearLayout.LayoutParams textViewLayout =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textContainer.setLayoutParams(textViewLayout);

            android.graphics.drawable.GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(border_radius, boxBgColor,
                    boxBorderColor, maxAlphaBoxBg, boxAlphaBorderop, border_width, null);

            android.graphics.drawable.GradientDrawable tcBg = CustomGradientDrawable.getShapedDrawable(border_radius, boxBgColor,
                    boxBorderColor, maxAlphaBoxBg, boxAlphaBorderop, border_width, null);

            detailContainer.setBackgroundDrawable(lvBg);
            textContainer.setBackgroundDrawable(tcBg);

            LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
            shareContainer.setVisibility(View.VISIBLE);

            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            shareBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: if url is null and link_url_1 is set, link_url_1 is shared. The
                    // title follows the same kind of chain, from name to title to the two link
                    // names. Null entries are left out of the contents map.
                    String urlToShare = url != null ? url : link_url_1 != null ? link_url_1 : link_url_2 != null ? link_url_2 :
                            website != null ? website : app_link_android;
                    String shareTitle = name != null ? name : title != null ? title : link_name_1 != null ? link_name_1 : link_name_2;
                    HashMap<String, Object> contents = new HashMap<String, Object>();
                    if (uniqueid != null)
                        contents.put("Id", uniqueid);
                    if (urlToShare != null)
                        contents.put("Url", urlToShare);
                    if (shareTitle != null)
                        contents.put("Title", shareTitle);
                    if (address != null)
                        contents.put("Description", address);
                    if (image != null)
                        contents.put("Image", image);
                    // A new SharePanel is built on every tap from values captured at render time.
                    // "sectionId" is always "poi", and "contentId" is the rendered item's
                    // uniqueid.
                    if (adMap != null)
                        contents.put("adMap", adMap);
                    contents.put("sectionId", "poi");
                    contents.put("contentId", uniqueid);
                    sharePanel = new SharePanel(POIDetailActivity.this);
                    sharePanel.updateContents(contents);
                    sharePanel.open();
                }
            });
            // Clearing the container first matters because onCreateContentView can run several
            // times. Without it, every re-render would stack another share button.
            shareContainer.removeAllViews();
            shareContainer.addView(shareBtn);

            // Each contact button is added only for a non-empty value. The order is phone1 call,
            // phone3 call, email, website, then phone2 through Skype.
            LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
            contactsContainer.removeAllViews();
            if (!Utils.isEmpty(phone1)) {
                phoneBtn = new ClickableLayout(getActivity(), "call");
                phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone1);
                phoneBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.callPhone(POIDetailActivity.this, phone1);
                    }
                });
                contactsContainer.addView(phoneBtn);
            }
            if (!Utils.isEmpty(phone3)) {
                phoneBtn3 = new ClickableLayout(getActivity(), "call");
                phoneBtn3.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone3);
                phoneBtn3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.callPhone(POIDetailActivity.this, phone3);
                    }
                });
                contactsContainer.addView(phoneBtn3);
            }
            if (!Utils.isEmpty(email1)) {
                emailBtn = new ClickableLayout(getActivity(), "email");
                emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));
                emailBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A mailto: SENDTO intent lets any installed mail app handle the
                            // message. If none is installed, ActivityNotFoundException is caught
                            // and the tap does nothing.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email1));
                            Utils.copyBundleValue("isChild", true, intent);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                contactsContainer.addView(emailBtn);
            }
            if (!Utils.isEmpty(website)) {
                webBtn = new ClickableLayout(getActivity(), "web");
                webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
                webBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The web view screen class is looked up by name through the
                            // Controller factory. Any failure in the lookup or launch is caught
                            // and only printed.
                            Intent intent = new Intent(POIDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                            Utils.copyBundleValue("isChild", true, intent);
                            Utils.copyBundleValue("url", website, intent);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                contactsContainer.addView(webBtn);
            }
            if (!Utils.isEmpty(phone2)) {
                // phone2 is not dialled. It is handed to SkypeHelper to start a Skype call URI.
                ClickableLayout skypeBtn = new ClickableLayout(getActivity(), "skype");
                skypeBtn.setTexts(IPConstants.getKeySafely("icon_skype"), R.string.std_link_skype);
                skypeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SkypeHelper.initiateSkypeUri(getActivity(), phone2);
                    }
                });
                contactsContainer.addView(skypeBtn);
            }

            ClickableLayout formButton = null;
            LinearLayout formContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
            formContainer.removeAllViews();
            LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            formLayoutParams.setMargins(margin, 0, margin, 5);

            // One button per distinct request_section / request_type pair.
            ArrayList<ConcurrentHashMap<String, String>> added = new ArrayList<ConcurrentHashMap<String, String>>();
            // Only one button is made for each distinct pair of request_section and request_type,
            // compared ignoring case. For example, forms with ("poi","booking") and
            // ("POI","Booking") produce one button, which opens the first of them.
            for (ConcurrentHashMap<String, String> formMap : mForms) {
                boolean jump = false;
                for (ConcurrentHashMap<String, String> addedFormMap : added) {
                    if (formMap.get("request_section").equalsIgnoreCase(addedFormMap.get("request_section"))
                            && formMap.get("request_type").equalsIgnoreCase(addedFormMap.get("request_type")))
                        jump = true;
                }
                if (jump) continue;
                // A missing or empty "button_name" falls back to the book_now string resource.
                // Otherwise the trimmed name is used.
                String buttonName = Utils.isEmpty(formMap.get("button_name")) ? getString(R.string.book_now) :
                        formMap.get("button_name").trim();

                formButton = new ClickableLayout(getActivity(), "form");
                formButton.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonName);
                formContainer.addView(formButton);
                formButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchActivity(formMap);
                    }
                });
                added.add(formMap);
            }
            // Visibility follows mForms' size. Only the container and the last button created are
            // toggled explicitly.
            if (mForms != null && mForms.size() > 0) {
                formContainer.setVisibility(View.VISIBLE);
                if (formButton != null) formButton.setVisibility(View.VISIBLE);
            } else {
                formContainer.setVisibility(View.GONE);
                if (formButton != null) formButton.setVisibility(View.GONE);
            }

            // Shown only when this item is not already stored as a "poi" favorite and the intent
            // lacks "from_favorite". A tap saves all intent extras as JSON; a true result shows
            // the added toast, a false one the already-exists toast.
            LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_to_favorites_button);
            addToFavoritesContainer.removeAllViews();
            if (!mDatabaseHelper.isFavoriteExist(uniqueid, "poi") && !Utils.hasBundleValue(getIntent(), "from_favorite")) {
                addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                addFavouriteBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(
                                    Utils.getBundleValues(POIDetailActivity.this.getIntent())), "poi"))
                                addedToFavToast();
                            else existedInFavToast();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                addToFavoritesContainer.addView(addFavouriteBtn);
            }

            //Loading button from link_name_1 | link_url_1
            if (link_name_1 != null && link_url_1 != null) {
                // This link button goes into the favorites container. It is added even when the
                // favorite button was not.
                ClickableLayout linkNameUrl1Button = new ClickableLayout(getActivity(), "favorites");

                String title_1;
                try {
                    // The link name is first tried as a string resource name after lowercasing and
                    // trimming; for example, "Menu" looks up the resource "menu". getIdentifier
                    // returns 0 when nothing matches, getString(0) then throws, and the catch
                    // falls back to the raw name.
                    title_1 = getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(link_name_1.toLowerCase().trim(), "string", getContext().getPackageName()));
                } catch (Exception e) {
                    title_1 = link_name_1;
                }

                linkNameUrl1Button.setTexts(IPConstants.getKeySafely("icon_globe"), title_1);
                linkNameUrl1Button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(POIDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("url", link_url_1, intent);
                        Utils.copyBundleValue("isChild", true, intent);
                        getContext().startActivity(intent);
                    }
                });
                addToFavoritesContainer.addView(linkNameUrl1Button);
            }

            ClickableLayout routeButton = new ClickableLayout(getActivity(), "directions");
            routeButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
            routeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // String.valueOf on a double 0 gives "0.0", so an unknown position of (0,0)
                    // matches the last pair of checks. The source address is then omitted, and the
                    // maps app picks the start point.
                    boolean myPositionEmpty = false;
                    try {
                        double[] coordinates = getGPS();

                        final String mLat = String.valueOf(coordinates[0]);
                        final String mLng = String.valueOf(coordinates[1]);

                        myPositionEmpty = Utils.isEmpty(mLat) || Utils.isEmpty(mLng)
                                || (mLat.equals("0") && mLng.equals("0"))
                                || (mLat.equals("0.00") && mLng.equals("0.00"))
                                || (mLat.equals("0.0") && mLng.equals("0.0"));

                        // The destination uses the item's lat and lng strings exactly as stored.
                        // The device position is appended as the source only when it is known.
                        String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                        if (!myPositionEmpty) url += "&saddr=" + mLat + "," + mLng;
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

            // hasCoordinates is true unless a value is empty or both values are zero in the same
            // notation. For example, "0" and "0" hide the route button and the map, while "0" and
            // "12.5" keep them.
            if (hasCoordinates) {
                routeContainer.setVisibility(View.VISIBLE);
                routeButton.setVisibility(View.VISIBLE);
            } else {
                routeContainer.setVisibility(View.GONE);
                routeButton.setVisibility(View.GONE);
            }

            feedContainer = (LinearLayout) findViewById(R.id.feed);
            feedContainer.removeAllViews();
            try {
                // feed_args is parsed fresh on each render. An unparseable or absent social_feed
                // leaves it empty, which hides the feed section below.
                feed_args = (HashMap<String, Object>) JSONParser.getInstance().parse(social_feed, HashMap.class);
            } catch (Exception e) {
                e.printStackTrace();
                feed_args = new HashMap<String, Object>();
            }

            try {
                // social_accounts is a JSON array of objects with "channel" and "screen_name".
                // Parse failures are caught, and any instagram_account found earlier is kept.
                if (social_accounts != null && Utils.isNotEmpty(social_accounts)) {
                    try {
                        JSONArray jsonArray = new JSONArray(social_accounts);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            String channel = jsonObject.optString("channel");
                            String screen_name = jsonObject.optString("screen_name");
                            if (channel.equalsIgnoreCase("instagram")) instagram_account = screen_name;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The feed section needs both the build-parameter flag and at least one feed argument.
            // Otherwise the whole container is hidden, Instagram button included.
            if (has_social_feed_build_params && feed_args != null && feed_args.size() > 0) {
                ClickableLayout feedButton = new ClickableLayout(getActivity(), "activities");
                feedButton.setTexts(IPConstants.getKeySafely("app_std_last_activities_ico"), R.string.std_link_social_feed);
                feedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String feedString = null, instance = null;

                        if (feed_args.containsKey("feed_id"))
                            feedString = feed_args.get("feed_id").toString();

                        // The segue instance goes through float parsing to drop a decimal part;
                        // for example, "3.0" becomes "3". A non-numeric value is kept as is. A
                        // missing key makes parseFloat(null) throw, which leaves instance null.
                        if (social_feed_build_params.size() > 0) {
                            String toParse = null;
                            if (social_feed_build_params.containsKey("android_segue_instance"))
                                toParse = social_feed_build_params.get("android_segue_instance").toString();
                            else if (social_feed_build_params.containsKey("segue_instance"))
                                toParse = social_feed_build_params.get("segue_instance").toString();
                            try {
                                float number = Float.parseFloat(toParse);
                                instance = "" + (int) number;
                            } catch (Exception e) {
                                e.printStackTrace();
                                instance = toParse;
                            }
                        }

                        // Without a feed id or an instance, the tap does not navigate. It hides
                        // the entire feed container instead.
                        if (feedString != null && instance != null) {
                            Intent show_feed_intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance);
                            Utils.copyBundleValue("feed_id", feedString, show_feed_intent);
                            show_feed_intent.
                                    putExtra("isChild", true);
                            // The feed page URL carries the app's user_id resource, section "poi",
                            // this item's id and the device language code.
                            show_feed_intent.
                                    putExtra("url", "http://portal.example/html/socialfeed/list.php?userid=" + getResources().getString(R.string.user_id) +
                                            "&section=poi" +
                                            "&contentid=" + POIDetailActivity.this.poi_uniqueid +
                                            "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() +
                                            "&platform=android" +
                                            "&client=web");
                            Utils.copyBundleValue("isChild", true, show_feed_intent);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), show_feed_intent);
                        } else
                            feedContainer.setVisibility(View.GONE);
                    }
                });
                feedContainer.addView(feedButton);

                // The Instagram button exists only inside the feed branch, so it also needs feed
                // arguments, plus a non-empty account name.
                if (instagram_account != null && Utils.isNotEmpty(instagram_account)) {
                    ClickableLayout instagramButton = new ClickableLayout(getActivity(), "activities_instagram");
                    instagramButton.setTexts(IPConstants.getKeySafely("app_std_instagram_ico"), R.string.std_link_instagram);
                    instagramButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String instance = null;
                            // If the Instagram parameters are empty, instance stays null and is
                            // passed to getIntentByInstance unchanged. The profile URL is built
                            // from the stored screen name.
                            if (social_feed_instagram_build_params.size() > 0) {
                                String toParse = null;
                                if (social_feed_instagram_build_params.containsKey("android_segue_instance"))
                                    toParse = social_feed_instagram_build_params.get("android_segue_instance").toString();
                                else if (social_feed_instagram_build_params.containsKey("segue_instance"))
                                    toParse = social_feed_instagram_build_params.get("segue_instance").toString();
                                try {
                                    float number = Float.parseFloat(toParse);
                                    instance = "" + (int) number;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    instance = toParse;
                                }
                            }

                            Intent show_instagram_intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance);
                            show_instagram_intent.
                                    putExtra("isChild", true);
                            show_instagram_intent.
                                    putExtra("url", "https://instagram.com/" + instagram_account);
                            Utils.copyBundleValue("isChild", true, show_instagram_intent);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), show_instagram_intent);
                        }
                    });
                    feedContainer.addView(instagramButton);
                }
            } else {
                feedContainer.setVisibility(View.GONE);
            }

            showMenuContainer = (LinearLayout) findViewById(R.id.showMenu);
            showMenuContainer.removeAllViews();

            if (has_related_contents_params) {
                ClickableLayout showMenu = new ClickableLayout(getActivity(), "related_contents");
                showMenu.setTexts(null, R.string.std_link_show_menu);
                showMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // instance starts as "". It becomes null only when the parameters are
                        // non-empty but have no segue key, because parseFloat(null) throws and
                        // toParse is null. With empty parameters it stays "" and navigation still
                        // proceeds.
                        String product_id = uniqueid, instance = "", relation_type = "", call_type = "";

                        if (related_contents_params.size() > 0) {
                            String toParse = null;
                            if (related_contents_params.containsKey("android_segue_instance"))
                                toParse = related_contents_params.get("android_segue_instance").toString();
                            else if (related_contents_params.containsKey("segue_instance"))
                                toParse = related_contents_params.get("segue_instance").toString();
                            try {
                                float number = Float.parseFloat(toParse);
                                instance = "" + (int) number;
                            } catch (Exception e) {
                                e.printStackTrace();
                                instance = toParse;
                            }
                        }

                        if (related_contents_params.size() > 0 && related_contents_params.containsKey("relation_type"))
                            relation_type = related_contents_params.get("relation_type").toString();

                        if (related_contents_params.size() > 0 && related_contents_params.containsKey("call_type"))
                            call_type = related_contents_params.get("call_type").toString();

                        if (product_id != null && instance != null) {
                            Intent show_menu_intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance);
                            Utils.copyBundleValue("relation_id", product_id, show_menu_intent);
                            Utils.copyBundleValue("relation_type", relation_type, show_menu_intent);
                            show_menu_intent.
                                    putExtra("isChild", true);
                            // The related-products page URL is attached unless call_type equals
                            // "controller", ignoring case. Relation id and type are always passed.
                            if (!call_type.equalsIgnoreCase("controller"))
                                show_menu_intent.
                                        putExtra("url", "http://portal.example/html/relatedproducts/list.php?userid=" + getResources().getString(R.string.user_id) +
                                                "&section=poi" +
                                                "&contentid=" + POIDetailActivity.this.poi_uniqueid +
                                                "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() +
                                                "&platform=android" +
                                                "&client=web");
                            Utils.copyBundleValue("isChild", true, show_menu_intent);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), show_menu_intent);
                        } else
                            showMenuContainer.setVisibility(View.GONE);
                    }
                });
                showMenuContainer.addView(showMenu);
            } else {
                showMenuContainer.setVisibility(View.GONE);
            }

            LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
            GradientDrawable mapBg = CustomGradientDrawable.getShapedDrawable(border_radius, boxBgColor,
                    boxBorderColor, maxAlphaBoxBg, boxAlphaBorderop, border_width, null);
            mapContainer.setBackgroundDrawable(mapBg);

            // The map is set up only when the coordinates are usable. Otherwise the whole map
            // container is hidden.
            if (hasCoordinates) {
                try {
                    SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.mapView);
                    // The map fragment's view is given to the MapScroller scroll container. The
                    // map's visibility is then driven by the Play services check and the async
                    // setup.
                    mapView = fm.getView();
                    if (findViewById(R.id.location_main_scroll_container) != null)
                        ((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                    // When Play services are unavailable, the map view is hidden and the library's
                    // error dialog is shown with request code 10. Failures while showing the
                    // dialog are caught.
                    if (status != ConnectionResult.SUCCESS) {
                        try {
                            if (mapView != null) mapView.setVisibility(View.GONE);
                            int requestCode = 10;
                            Dialog dialog = GooglePlayServicesUtil
                                    .getErrorDialog(status, getActivity(), requestCode);
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            fm.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap gm) {
                                    // googleMap is stored before the null check, so the field
                                    // reflects the latest callback even when setup is abandoned
                                    // because the map view is missing.
                                    googleMap = gm;

                                    if (mapView == null || googleMap == null) {
                                        return;
                                    }

                                    // A transparent image overlays the map. Its click handler
                                    // receives taps and forwards the item's coordinates to
                                    // onMapClicked.
                                    ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
                                    transparentImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onMapClicked(lat, lng);
                                        }
                                    });

                                    adjustBanner(mainScrolId);
                                    // The map stays hidden while the camera, marker and circle are
                                    // set up. It is shown again at the end of this callback.
                                    mapView.setVisibility(View.GONE);
                                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                                    String[] coordinates = new String[]{lat, lng};

                                    double lati = Double.parseDouble(coordinates[0]);
                                    double longi = Double.parseDouble(coordinates[1]);

                                    LatLng latLng = new LatLng(lati, longi);
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                                    // The pin drawable is scaled to 0.75 and tinted with the app's
                                    // primary colour. It becomes the marker icon at the item's
                                    // position.
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
                                    Bitmap bitmap = BitmapUtils.bitmapDrawableToBitmap(bitmapDrawable);
                                    bitmap = BitmapUtils.colorBitmap(bitmap, getResources().getColor(R.color.zentetix_color_primary));

                                    googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                                    // A light grey circle with a 25 metre radius surrounds the
                                    // marker. The camera first jumps to the point and then
                                    // animates to zoom level 15.
                                    CircleOptions circleOptions = new CircleOptions()
                                            .center(latLng)   //set center
                                            .radius(25);   //set radius in meters

                                    googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                                    // Returning null from getInfoWindow keeps the default window
                                    // frame. Only its contents come from the first element
                                    // returned by inflateMarkerView, built from address and city.
                                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                        @Override
                                        public View getInfoWindow(Marker arg0) {
                                            return null;
                                        }

                                        @Override
                                        public View getInfoContents(Marker marker) {
                                            return (View) inflateMarkerView(address, city, null, marker)[0];
                                        }
                                    });

                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker arg0) {
                                            // Tapping the info window starts the same directions
                                            // intent as the route button. Any exception here is
                                            // caught and only printed.
                                            boolean myPositionEmpty = false;
                                            try {
                                                double[] coordinates = getGPS();

                                                final String mLat = String.valueOf(coordinates[0]);
                                                final String mLng = String.valueOf(coordinates[1]);

                                                myPositionEmpty = Utils.isEmpty(mLat) || Utils.isEmpty(mLng)
                                                        || (mLat.equals("0") && mLng.equals("0"))
                                                        || (mLat.equals("0.00") && mLng.equals("0.00"))
                                                        || (mLat.equals("0.0") && mLng.equals("0.0"));

                                                String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                                                if (!myPositionEmpty) url += "&saddr=" + mLat + "," + mLng;
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                                                Utils.copyBundleValue("isChild", true, intent);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    mapView.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mapContainer.setVisibility(View.GONE);
            }

            // The title and address take the title colour, the subtitle takes the subtitle colour
            // and the city label takes the label colour, all resolved above.
            TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
            tvTitle.setTextColor(boxTitleColor);
            TextView tvSubTitle = (TextView) findViewById(R.id.subtitle);
            tvSubTitle.setTextColor(boxSubTitleColor);
            TextView tvCityLabel = (TextView) findViewById(R.id.city);
            tvCityLabel.setTextColor(boxLabelColor);
            ImageView icon_1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
            AwesomeTextView tvIcon1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);

            // The city row shows either the marker bitmap or the location font glyph at size 12 in
            // detailViewLabelColor. It never shows both.
            if (hasLabelImage) {
                icon_1.setImageDrawable(markerIco);
                icon_1.setVisibility(View.VISIBLE);
                tvIcon1.setVisibility(View.GONE);
            } else {
                icon_1.setVisibility(View.GONE);

                tvIcon1.setVisibility(View.VISIBLE);
                tvIcon1.setIcon(IPConstants.getKeySafely("icon_marker_location"));
                tvIcon1.setIconColor(detailViewLabelColor);
                tvIcon1.setIconSize(12);
            }

            MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
            // The body HTML comes from detailMap's "text" key, or an empty string when the key is
            // absent. Style blocks are prepended before loading.
            String html = detailMap.containsKey("text") ? detailMap.get("text") : "";
            String htmlFont = "";
            // When a custom text font is configured, an @font-face rule points at that file name
            // plus ".ttf" in the app's fonts directory. The body size, in pixels, comes from
            // app_std_text_box_size.
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                htmlFont = "<style type='text/css'>@font-face {font-family: MyFont;"
                        + "src: url('file:"
                        + PathManager.getInstance(mContext).getFontsDir() + "/"
                        + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}"
                        + "body {font-family: MyFont;font-size:"
                        + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
            }
            // Load the Font Awesome font file.
            htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;"
                    + "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
            // A null base URL is passed. The font files are referenced through absolute file: URLs
            // in the style blocks.
            mText.loadDataWithBaseURL(null, htmlFont + html, "text/html", "UTF-8", null);

            TextView tvAddressText = (TextView) findViewById(R.id.address);
            tvAddressText.setTextColor(boxTitleColor);

            // Address and city are upper-cased and joined with a comma only when both are present.
            // For example, "main st" and "rome" give "MAIN ST, ROME", while a missing address
            // gives just "ROME".
            String injectText = "";
            if (address != null && Utils.isNotEmpty(address))
                injectText += address.toUpperCase();

            if (city != null && Utils.isNotEmpty(city)) {
                if (injectText.length() > 0) injectText += ", ";
                injectText += city.toUpperCase();
            }

            tvAddressText.setText(injectText);

            tvTitle.setText(name);
            tvSubTitle.setText((address != null) ? address.toUpperCase() : "");
            tvCityLabel.setText((city != null) ? city.toUpperCase() : "");

            // A city that is null or at most one character long hides the city label and both of
            // its icons, overriding the choice made above.
            if (city == null || city.length() <= 1) {
                tvCityLabel.setVisibility(View.GONE);
                tvIcon1.setVisibility(View.GONE);
                icon_1.setVisibility(View.GONE);
            }

            // The title is upper-cased only when app_std_title_table_uppercase is "yes", ignoring
            // case. It replaces the text set just before.
            if ((IPConstants.app_settings.containsKey("app_std_title_table_uppercase"))
                    && (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes"))) {
                tvTitle.setText((name != null) ? name.toUpperCase() : "");
            }

            // The title font also applies to the address line. Sizes and fonts are applied only
            // for settings that exist.
            if ((IPConstants.app_settings.containsKey("app_std_title_box_font_android"))) {
                Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
                tvTitle.setTypeface(tvTitleTypeface);
                tvAddressText.setTypeface(tvTitleTypeface);
            }

            if ((IPConstants.app_settings.containsKey("app_std_title_box_size"))) {
                tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
            }

            if ((IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android"))) {
                String fontName = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
                Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
                tvSubTitle.setTypeface(tvSubtitleTypeface);
            }

            if ((IPConstants.app_settings.containsKey("app_std_subtitle_box_size"))) {
                tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
            }

            if ((IPConstants.app_settings.containsKey("app_std_label_box_font_android"))) {
                Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));
                tvCityLabel.setTypeface(tvLabelTypeface);
            }

            if ((IPConstants.app_settings.containsKey("app_std_text_box_font_android"))) {
                FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));
            }

            if ((IPConstants.app_settings.containsKey("app_std_text_box_size"))) {
                tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
            }

            // The text box is hidden only for an empty, non-null text. A null text leaves it
            // visible with whatever HTML was loaded.
            if (text != null && text.length() == 0) {
                textContainer.setVisibility(View.GONE);
            }

            // Load Image gallery.
            loadImageGallery(this, image, "");
        } catch (Exception e) {
            // Any failure in the render above goes to handleExceptions with "nodata". The code
            // after this block still runs, so progress is always dismissed and the scroll view
            // revealed.
            e.printStackTrace();
            handleExceptions(offlineBody, loadingDialog, "nodata");
        }
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);

        // Check if it is necessary to load VIDEO GALLERY.
        try {
            // The video adapter is created only once, on the first render. Later renders reuse the
            // existing adapter and notify it of changed data.
            if (mVideoGallerys != null) {
                // Check if video gallery files exists.
                if (mVideoGallerys.size() > 0) {
                    if (findViewById(R.id.bottom_video_gallery_container) != null)
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    if (findViewById(R.id.pic) != null)
                        findViewById(R.id.pic).setVisibility(View.VISIBLE);
                    HackyViewPager mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                    if (mPager != null && mPager.getAdapter() == null) {
                        EmbededVideoGalleryPagerAdapter mAdapter =
                                new EmbededVideoGalleryPagerAdapter(
                                        getSupportFragmentManager(), mVideoGallerys);
                        mPager.setAdapter(mAdapter);
                    } else
                        mPager.getAdapter().notifyDataSetChanged();
                } else
                if (findViewById(R.id.bottom_video_gallery_container) != null)
                    findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
            } else
                if (findViewById(R.id.bottom_video_gallery_container) != null)
                    findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if it is necessary to load USER PHOTO-GALLERY.
        try {
            // The user photo gallery is shown only when the photo array has entries. Any failure
            // is caught, so it cannot stop the rating and comments setup below.
            userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
            if (photo != null && photo.length != 0) {
                userPhotoGallery.setVisibility(View.VISIBLE);
                userPhotoGallery.loadPhotos(this, photo, true);
            } else {
                userPhotoGallery.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load RATING CONTROL WIDGET.
        updateRatingView();

        // Progress is dismissed again after the rating widget is built. updateRatingView sits
        // outside the guarded block, so an exception there would skip everything after it.
        hideProgressDialog();

        // Load LAST COMMENTS widget.
        UserCommentsView comments_view = (UserCommentsView) findViewById(R.id.comments);
        // The comments widget gets the content id, section "poi", instance "0" and the app's user
        // id before init. Both of its click listeners open the full comments screen, using the
        // item's title as the thread name.
        comments_view.setActivity(this);
        comments_view.setContent_id(poi_uniqueid);
        comments_view.setSection_id("poi");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        comments_view.setOnViewClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID,
                        "poi");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
                inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, inte);
                startActivity(inte);
            }
        });

        comments_view.setOnCommentClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID,
                        "poi");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
                inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, inte);
                startActivity(inte);
            }
        });

        comments_view.setComments(comments);

        try {
            // The take-photo button needs a session token. Without one, a tap opens the login
            // screen instead of the camera flow.
            LinearLayout take_photo_container = (LinearLayout) findViewById(R.id.take_photo_button);
            if (take_photo_container != null)
                take_photo_container.removeAllViews();
            final ClickableLayout takePhotoButton = new ClickableLayout(getActivity(), "photos");
            takePhotoButton.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);

            takePhotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String token = SessionProvider.getSessionToken(POIDetailActivity.this);
                    if (token != null && token.length() > 0) {
                        takePhoto(poi_uniqueid, "poi", new OnUploadListener() {
                            @Override
                            public void onUploadStarted() {

                            }

                            @Override
                            public void onUploadProgressed(int percent) {

                            }

                            // After a successful upload, a new POIDetailTask fetches the item
                            // again. Its completion re-runs onCreateContentView, which is why
                            // every container above is cleared before it is refilled.
                            @Override
                            public void onUploadSuccessful() {
                                hideProgressDialog();
                                poiDetailTask = new POIDetailTask(poi_uniqueid, true);
                                poiDetailTask.run(poiDetailTask.setupRequest());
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
                        Intent intent = new Intent(POIDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                        intent.putExtra("isChild", true);
                        startActivity(intent);
                    }
                }
            });
            // Visibility depends only on whether detailMap has a "ugc_images" key, not on that
            // key's value.
            take_photo_container.addView(takePhotoButton);
            take_photo_container.setVisibility(
                    detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending detail request keeps its completion callback from rendering into
        // a destroyed activity.
        if (poiDetailTask != null) poiDetailTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The analytics session registered in onStart is closed here, so sessions pair with the
        // visible lifetime of the screen.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Merges a map into detailMap, creating detailMap and productMap when they are null. Values
     * become strings, and null becomes "" because the ConcurrentHashMap created here rejects null
     * values. Later calls overwrite earlier keys; a null or empty source changes nothing.
     */
    private void updateDetailMap(HashMap<String, Object> from) {
        if (detailMap == null) detailMap = new ConcurrentHashMap<>();
        if (productMap == null) productMap = new ConcurrentHashMap<>();
        if (from != null && from.size() > 0) {
            for (Map.Entry<String, Object> entry : from.entrySet()) {
                if (detailMap.containsKey(entry.getKey())) detailMap.remove(entry.getKey());
                detailMap.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().toString() : "");
                Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + entry.getKey() + ", " + entry.getValue() + "}");
            }
        }
    }

    /**
     * Applies each rule to a view: the key "#" styles the given view itself, and any other key is
     * matched against a child's tag. Entries with a null key or value are skipped. Every value
     * must be a LinkedTreeMap, or the cast throws.
     */
    private void applyStylesFromLinkedTreeMap(LinkedTreeMap<String, Object> rules, String templateName, View view) {
        if (rules == null || rules.entrySet() == null || rules.entrySet().size() <= 0)
            return;
        for (Iterator<Map.Entry<String, Object>> iterator = rules.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            if (next.getKey() == null || next.getValue() == null)
                continue;
            LinkedTreeMap<String, Object> value = (LinkedTreeMap<String, Object>) next.getValue();
            // "#" styles the root view itself, other keys address children by tag.
            if (next.getKey() != null && next.getKey().compareToIgnoreCase("#") == 0) {
                MIAStyler.bindStyle(this, view, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap(value)));
                continue;
            }
            View view_child = view.findViewWithTag(next.getKey());

            MIAStyler.bindStyle(this, view_child, JSONUtils.HashMapToJSONObject(
                    Utils.parseLinkedTreeMapToHashMap(value)));
        }
    }

    /**
     * Opens the form directly when login is not required or a login token exists. A session map
     * with more than one entry also counts as logged in. Otherwise the login screen opens with the
     * form's request data, so it can continue to the form afterwards.
     */
    private void switchActivity(ConcurrentHashMap<String, String> formMap) {
        try {
            // The settings singleton is created on demand before any session lookup that may
            // depend on it.
            if (SettingsManager.getInstance() == null) SettingsManager.createInstance(mContext);
            if (!formRequiresLogin
                    || SessionProvider.haveLoginToken(this)) {
                startFormActivity(formMap);
            } else {
                loginMap = SessionProvider.sessionManager(this);
                if (loginMap.size() > 1) {
                    startFormActivity(formMap);
                } else {
                    try {
                        String requestType = formMap.get("request_type");
                        String requestSection = formMap.get("request_section");
                        Intent intent = new Intent(this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                        // Id and isInternalLink are passed through only when both extras are
                        // present. The request type defaults to "booking_basic" and the section to
                        // "poi".
                        if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
                            intent.putExtra("Id", getIntent().getStringExtra("Id"));
                            intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
                        }
                        intent.putExtra("fromParent", "NO");
                        intent.putExtra("root_activity", "POIDetailActivity");
                        intent.putExtra("request_type", (Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim()));
                        intent.putExtra("request_section", (Utils.isEmpty(requestSection) ? "poi" : requestSection.trim()));
                        intent.putExtra("request_item_id", poi_uniqueid);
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
     * Launches the form screen for this item. It does nothing when poi_uniqueid is empty, when
     * mForms is empty, or when formMap has fewer than two entries. Launch failures are caught.
     */
    private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
        try {
            Log("location_uniqid : " + poi_uniqueid);
            if (Utils.isNotEmpty(poi_uniqueid)) {
                try {
                    Intent intent = new Intent(this, FormViewActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    if (mForms != null && mForms.size() > 0 && formMap.size() >= 2) {
                        String requestType = formMap.get("request_type");
                        String requestSection = formMap.get("request_section");
                        intent.putExtra("request_type", (Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim()));
                        intent.putExtra("request_section", (Utils.isEmpty(requestSection) ? "poi" : requestSection.trim()));
                        intent.putExtra("request_item_id", poi_uniqueid);
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rating widget from the rating JSON, the build parameters and the tag-keyed
     * styles. It is called after every render and again by RatingTask, so both inner containers
     * are cleared first.
     */
    private void updateRatingView() {

        Logger.onChannel(Channel.DEBUG, "# rating : " + rating);

        LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);

        Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);

        LinearLayout ratingCommentsView = (LinearLayout) findViewById(R.id.rating_comments_view);
        // The widget needs a non-empty parsed rating, the container view and a non-empty style
        // set. Otherwise the container is hidden.
        if (rating_map != null && rating_map.size() > 0 && ratingCommentsView != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {

            ratingCommentsView.setVisibility(View.VISIBLE);

            LinearLayout ratingView = (LinearLayout) ratingCommentsView.findViewById(R.id.rating_view);
            if (ratingView != null) ratingView.removeAllViews();

            LinearLayout commentsView = (LinearLayout) ratingCommentsView.findViewById(R.id.comments_view);
            if (commentsView != null) commentsView.removeAllViews();

            TextView ratingDescriptionLabel = new TextView(this);
            LinearLayout.LayoutParams ratingDescriptionLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingDescriptionLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabelParams);
            ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ratingDescriptionLabel.setSingleLine(true);
            ratingDescriptionLabel.setMaxLines(1);
            ratingDescriptionLabel.setTag("ratingDescriptionLabel");

            int ratingCount = 0;
            double ratingAverage = 0;
            DecimalFormat df = new DecimalFormat("0.0");
            // count and average are parsed through floating point, so "12.0" becomes 12. Missing
            // values leave 0, which shows all empty symbols.
            if (rating_map.containsKey("count") && rating_map.get("count") != null)
                ratingCount = (int) Float.parseFloat(rating_map.get("count").toString());
            if (rating_map.containsKey("average") && rating_map.get("average") != null)
                ratingAverage = Double.parseDouble(rating_map.get("average").toString());
            String averageString = "" + df.format(ratingAverage);
            // DecimalFormat follows the device locale. With a comma separator, 4.0 formats as
            // "4,0" and becomes "4", giving a label such as the rating string followed by "4/12".
            // A dot-separated "4.0" is kept.
            if (averageString.endsWith(",0")) averageString = averageString.replace(",0", "");
            String ratingText = getResources().getString(R.string.rating) + " " + averageString + "/" + ratingCount;
            ratingDescriptionLabel.setText(ratingText);

            Typeface ratingControlFont = null;
            String ratingSymbolFullGlyph = "", ratingSymbolHalfGlyph = "", ratingSymbolEmptyGlyph = "";
            // Defaults: five symbols of 20×20 with no spacing and empty glyph strings. Each can be
            // overridden by rating_control_build_params.
            int ratingSymbolsCount = 5, ratingSymbolsSpacing = 0;
            float density = getResources().getDisplayMetrics().density;
            int ratingSymbolWidth = 20;
            int ratingSymbolHeight = 20;

            if (rating_control_build_params != null) {
                if (rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null)
                    ratingControlFont = FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString());
                if (rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null)
                    ratingSymbolFullGlyph = rating_control_build_params.get("rating_symbol_full_glyph").toString();
                if (rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null)
                    ratingSymbolHalfGlyph = rating_control_build_params.get("rating_symbol_half_glyph").toString();
                if (rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null)
                    ratingSymbolEmptyGlyph = rating_control_build_params.get("rating_symbol_empty_glyph").toString();
                if (rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null)
                    ratingSymbolsCount = (int) Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString());
                if (rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null)
                    ratingSymbolsSpacing = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString());
                if (rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null)
                    ratingSymbolWidth = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString());
                if (rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null)
                    ratingSymbolHeight = (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString());
            }

            LinearLayout ratingControlContainer = new LinearLayout(this);
            LinearLayout.LayoutParams ratingControlContainerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingControlContainerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingControlContainer.setLayoutParams(ratingControlContainerParams);
            ratingControlContainer.setOrientation(LinearLayout.HORIZONTAL);
            ratingControlContainer.setTag("ratingControl");

            TextView[] ratingControl = new TextView[ratingSymbolsCount];

            for (int i = 0; i < ratingSymbolsCount; i++) {
                ratingControl[i] = new TextView(this);
                LinearLayout.LayoutParams ratingControlParams = new LinearLayout.LayoutParams(
                        (int) (ratingSymbolWidth * density), (int) (ratingSymbolHeight * density));
                ratingControlParams.gravity = Gravity.CENTER;
                ratingControlParams.rightMargin = (int) (ratingSymbolsSpacing * density);
                ratingControl[i].setLayoutParams(ratingControlParams);
                ratingControl[i].setGravity(Gravity.CENTER);
                ratingControl[i].setSingleLine(true);
                ratingControl[i].setMaxLines(1);
                ratingControl[i].setTypeface(ratingControlFont);
                ratingControlContainer.addView(ratingControl[i]);
            }

            // The description label goes above the symbols only when "rating_message_view_on_top"
            // parses above zero. Otherwise it follows the symbols.
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_message_view_on_top") &&
                    Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
                ratingView.addView(ratingDescriptionLabel);
                ratingView.addView(ratingControlContainer);
            } else {
                ratingView.addView(ratingControlContainer);
                ratingView.addView(ratingDescriptionLabel);
            }

            // Example: an average of 3.7 gives 3 full symbols. 3.7/0.5 = 7.4 truncates to 7, and
            // 7−6 gives 1 half symbol, so the fifth is empty. An average of 3.2 gives 6−6 = 0 half
            // symbols.
            int fullStars = (int) (ratingAverage / 1.0);
            int halfStars = (int) (ratingAverage / 0.5) - (fullStars * 2);
            for (int i = 0; i < ratingSymbolsCount; i++) {
                if (i < fullStars)
                    ratingControl[i].setText(ratingSymbolFullGlyph);
                else if (i < fullStars + halfStars)
                    ratingControl[i].setText(ratingSymbolHalfGlyph);
                else
                    ratingControl[i].setText(ratingSymbolEmptyGlyph);
            }

            // Style keys match the tags set on the created views. "#" styles the whole rating and
            // comments container.
            if (rating_widget_styles.containsKey("#"))
                MIAStyler.bindStyle(this, ratingCommentsView, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))));
            if (rating_widget_styles.containsKey("ratingDescriptionLabel"))
                MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))));
            if (rating_widget_styles.containsKey("ratingControl")) {
                LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
                for (int i = 0; i < ratingSymbolsCount; i++) {
                    MIAStyler.bindStyle(this, ratingControl[i], JSONUtils.HashMapToJSONObject(
                            Utils.parseLinkedTreeMapToHashMap(map)));
                }
            }
            // A "leaveRatingContainer" style must provide both "background-color" and
            // "border-radius". That drawable replaces the comments view background, with 4 units
            // of padding on every side.
            if (rating_widget_styles.containsKey("leaveRatingContainer")) {
                LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
                int backgroundColor = ColorParser.parseColor(map.get("background-color").toString());
                float borderRadius = Float.parseFloat(map.get("border-radius").toString());
                LayerDrawable buttonDrawable = Utils.getCustomDrawable(this, backgroundColor, backgroundColor, backgroundColor, 0.0f, borderRadius, 0.0f);
                commentsView.setBackgroundDrawable(buttonDrawable);
                commentsView.setPadding((int) (4.0f * density), (int) (4.0f * density), (int) (4.0f * density), (int) (4.0f * density));

            }

            TextView reviewsCountLabel = new TextView(this);
            LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reviewsCountLabelParams.gravity = Gravity.CENTER;
            reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
            reviewsCountLabel.setGravity(Gravity.CENTER);
            reviewsCountLabel.setSingleLine(true);
            reviewsCountLabel.setMaxLines(1);
            reviewsCountLabel.setTag("reviewsCountLabel");
            reviewsCountLabel.setText(ratingCount + " " + getResources().getString(R.string.rating_count));

            TextView leaveRatingCTALabel = new TextView(this);
            LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leaveRatingCTALabelParams.gravity = Gravity.CENTER;
            leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
            leaveRatingCTALabel.setGravity(Gravity.CENTER);
            leaveRatingCTALabel.setSingleLine(true);
            leaveRatingCTALabel.setMaxLines(1);
            leaveRatingCTALabel.setTag("leaveRatingCTALabel");
            leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

            commentsView.addView(reviewsCountLabel);
            commentsView.addView(leaveRatingCTALabel);

            if (rating_widget_styles.containsKey("reviewsCountLabel"))
                MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))));
            if (rating_widget_styles.containsKey("leaveRatingCTALabel"))
                MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))));

            // user_has_rated counts as true only when it parses above zero. A final copy is taken
            // for the click listener.
            boolean userHasRatedNonFinal = (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null) ?
                    (Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0 ? true : false) : false;
            final boolean hasRatedFinal = userHasRatedNonFinal;

            ratingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
                    Logger.onChannel(Channel.DEBUG, "# user has rated ? " + hasRatedFinal);

                    try {
                        String token = SessionProvider.getSessionToken(POIDetailActivity.this);
                        // Users who have already rated get a dismiss-only dialog. Logged-in users
                        // open the rating form instance with content id, section and type.
                        // Everyone else goes to the login screen.
                        if (hasRatedFinal) {
                            AlertDialog.Builder deniedDialog = new AlertDialog.Builder(POIDetailActivity.this);
                            deniedDialog.setTitle(getResources().getString(R.string.rating_already_left));
                            deniedDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            deniedDialog.show();
                        } else if (token != null && token.length() > 0) {
                            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                            if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null)
                                intent.putExtra("content_id", rating_map.get("content_id").toString());
                            if (rating_map.containsKey("section") && rating_map.get("section") != null)
                                intent.putExtra("section_id", rating_map.get("section").toString());
                            if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null)
                                intent.putExtra("content_type", rating_map.get("content_type").toString());
                            intent.putExtra("isChild", true);
                            // The form URL carries the section, content id, current session token,
                            // language code and the hide_review setting. Any exception, including
                            // a missing section or content id, shows a generic error dialog.
                            intent.putExtra("url", "https://portal.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) +
                                    "&section=" + rating_map.get("section").toString() +
                                    "&contentid=" + rating_map.get("content_id").toString() +
                                    "&token=" + SessionProvider.getSessionToken(POIDetailActivity.this.mContext) +
                                    "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() +
                                    "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                        } else {
                            Intent intent = new Intent(POIDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                            intent.putExtra("isChild", true);
                            POIDetailActivity.this.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder deniedDialog = new AlertDialog.Builder(POIDetailActivity.this);
                        deniedDialog.setTitle(getResources().getString(R.string.std_error_title));
                        deniedDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deniedDialog.show();
                    }
                }
            });

            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);

                    try {
                        // The review listing opens through rating_listings_container_id. Its
                        // extras use the keys "section" and "contenttype", which differ from the
                        // form's keys, and the listing URL is built from the same rating fields.
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
                        if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null)
                            intent.putExtra("content_id", rating_map.get("content_id").toString());
                        if (rating_map.containsKey("section") && rating_map.get("section") != null)
                            intent.putExtra("section", rating_map.get("section").toString());
                        if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null)
                            intent.putExtra("contenttype", rating_map.get("content_type").toString());
                        intent.putExtra("userid", getResources().getString(R.string.user_id));
                        intent.putExtra("isChild", true);
                        intent.putExtra("url", "http://portal.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) +
                                "&section=" + rating_map.get("section").toString() +
                                "&userid=" + getResources().getString(R.string.user_id) +
                                "&contentid=" + rating_map.get("content_id").toString() +
                                "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() +
                                "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder deniedDialog = new AlertDialog.Builder(POIDetailActivity.this);
                        deniedDialog.setTitle(getResources().getString(R.string.std_error_title));
                        deniedDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deniedDialog.show();
                    }
                }
            });

        } else if (ratingCommentsView != null) {
            ratingCommentsView.setVisibility(View.GONE);
        }

        // Screens opened with fromFavorites set to "YES", ignoring case, always hide the rating
        // area, even after it was built above.
        if (
                Utils.hasBundleValue(getIntent(), "fromFavorites")
                        &&
                        (Utils.getBundleValue(getIntent(), "fromFavorites") != null && Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES"))
                ) {
            ratingCommentsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new RatingTask runs on every resume, including the first, so ratings left on another
        // screen appear on return.
        RatingTask ratingTask = new RatingTask();
        ratingTask.execute();
    }

    /**
     * Refreshes only the rating. doInBackground runs on a worker thread and stores the parsed
     * response. onPostExecute, on the UI thread, takes the first item's "rating" and redraws the
     * widget.
     */
    class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

        private MultiProductObject data;

        @Override
        protected Void doInBackground(Void... voids) {
            data = null;
            // The refetch requires a connection and an earlier POIDetailTask, since that task
            // supplies the request URL. Without one, data stays null and nothing is redrawn.
            if (haveNetConnection() && poiDetailTask != null) {
                String url = poiDetailTask.setupRequest();
                data = parseJSONWithMultiProducts(query(url));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (data != null) {
                try {
                    // Only the "rating" string is taken from the first data entry. detailMap and
                    // the rest of the screen are left untouched.
                    ConcurrentHashMap<String, String> map = (ConcurrentHashMap<String, String>) data.getDataArray().get(0);
                    rating = map.get("rating");
                    updateRatingView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A blocking GET with a 5000 millisecond connection timeout. Any failure returns an empty
         * string, and the caller passes that to the JSON parser.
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
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    /**
     * Fetches the item's details, refills detailMap and productMap, parses comments, ratings and
     * feeds, and caches the row locally. When it completes, the whole screen is rendered again.
     */
    private class POIDetailTask extends AsyncTask {

        private String locationUniqueId = "";

        POIDetailTask(String poi_uniqueid, boolean showProgressBar) {
            super(POIDetailActivity.this.getActivity(), false);
            this.locationUniqueId = poi_uniqueid;
        }

        @Override
        protected Void doInBackground(String... urls) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);
            MultiProductObject locationData = null;
            try {
                // Fresh maps replace the old ones before copying, so a response without data items
                // leaves both maps empty. A failure copying the first entries is caught on its
                // own.
                locationData = parseJSONWithMultiProducts(queryRESTurl(POIDetailActivity.this.getActivity(), urls[0], offlineBody, loadingDialog));
                detailMap = new ConcurrentHashMap<String, String>();
                productMap = new ConcurrentHashMap<String, String>();
                if (locationData != null) {
                    if (locationData.getDataArray().size() > 0) {
                        try {
                            detailMap.putAll((Map) locationData.getDataArray().get(0));
                            productMap.putAll((Map) locationData.getProductsArray().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If fetching or parsing throws, detailMap is rebuilt from the intent extras,
                // which hold the fields copied there by the previous render.
                try {
                    detailMap = null;
                    updateDetailMap(Utils.getBundleValues(POIDetailActivity.this.getIntent()));
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }

            // Comments, ratings and feeds are parsed from detailMap's JSON strings. Fetched data
            // is written to the "app_points_of_interest" table with the gallery images, which is
            // the cache the offline path reads.
            try {
                String comments_json = detailMap.get("comments");
                getComments(comments_json);

                String ratings_json = detailMap.get("rating");
                String social_feeds_json = detailMap.get("social_feed");

                ratings = getRatings(ratings_json);
                social_feeds = getFeeds(social_feeds_json);

                if (locationData != null) {
                    mDatabaseHelper.createOrUpdate(locationData.getDataArray(),
                            mGalleryImages, "app_points_of_interest", "yes");
                }
            } catch (Exception g) {
                g.printStackTrace();
                handleExceptions(offlineBody, loadingDialog, "nodata");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            // The render runs first. The scroll view is then made visible even if the render hit
            // an error.
            POIDetailActivity.this.onCreateContentView();

            mScrollView.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the detail URL from the "getpoi" base, the item id, the default currency and an
         * app_version parameter. The session token is appended only when it is non-empty.
         */
        @Override
        public String setupRequest() {
            return getBaseUrl("getpoi")
                    + "&uniqid=" + locationUniqueId
                    + "&currency=" + getDefCurrency()
                    + "&app_version=2"
                    + ((SessionProvider.getSessionToken(mContext) != null
                    && SessionProvider.getSessionToken(mContext).length() > 0)
                    ? "&token=" + SessionProvider.getSessionToken(mContext) : "");
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }
    }
}

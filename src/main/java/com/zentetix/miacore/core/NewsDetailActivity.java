/*
 * Shows one news item. onCreate reads the item id from the extras and starts
 * NewsDetailRestAsyncTask, which fills the inherited detailMap either from the REST service (when
 * haveNet) or from the local news table. It then posts onCreateContentView to the UI thread. That
 * method styles the screen from IPConstants settings and builds the buttons for forms, website,
 * share, favorites and the linked location. It also builds the map, the comments block and,
 * through updateRatingView, the rating widget, whose settings come from the legacy_args or
 * controller_args extras and are kept across sessions in an ObjectStore. Each onResume runs
 * RatingTask, which refetches the same news URL and redraws only the rating widget, and the
 * location button runs LocationDetailRestAsyncTask, which opens the location detail screen.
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
import java.util.ArrayList;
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

/**
 * Fields used here but not declared here (detailMap, productMap, mForms, mVideoGallerys, photo,
 * comments, haveNet, googleMap, mDatabaseHelper and the view fields) are inherited. The background
 * tasks fill them, and onCreateContentView reads them on the UI thread.
 */
public final class NewsDetailActivity extends PayPalPaymentActivity {
    /**
     * Assigned only inside onCreateContentView, so it is still null when onResume runs before the
     * first load has finished. onResume checks for that before calling update.
     */
    private UserCommentsView comments_view;

    private DownloadImagesTask downloadImageTask;
    /**
     * At most one location lookup is kept. linkOpenListener cancels and drops the previous task
     * before it creates a new one.
     */
    private LocationDetailRestAsyncTask mLocationDetailTask;
    /**
     * Bound in onCreateContentView. The adapter is created the first time only, and any later
     * rebuild of the content just calls notifyDataSetChanged on the existing adapter.
     */
    private HackyViewPager mPager;
    /**
     * Created in onCreate only when an id was received. RatingTask reuses its setupRequest URL, so
     * without an id the rating refresh in onResume fetches nothing.
     */
    private NewsDetailRestAsyncTask newsDetailTask;

    /**
     * Filled from the "id" or "uniqueid" extra. It is also the content id for the comments view
     * and the request_item_id sent to forms and login.
     */
    private String news_uniqueid = "";

    /**
     * Derived in onCreateContentView from the "form-requires-login" entry. When true,
     * switchActivity sends the user through login before a form opens, unless a login token or
     * session data already exists.
     */
    private boolean formRequiresLogin = false;

    /**
     * Set from detailMap "location_id" only when that value is non-empty. While it stays "",
     * linkOpenListener starts no location lookup.
     */
    private String locationUniqueID = "";
    /**
     * Blocks repeated taps on the location button. linkOpenListener sets it to true, and
     * LocationDetailRestAsyncTask.onPostExecute sets it back to false.
     */
    private boolean btnIsClicked = false;

    boolean isEmbededGalleryExisted = false;
    /**
     * Raw JSON text of the item's "rating" field. It is set from detailMap in onCreateContentView
     * and from RatingTask's fresh data, and updateRatingView parses it each time it runs.
     */
    private String rating = "";

    //Rating
    LinkedTreeMap<String, Object> legacy_args = null;
    /**
     * Parsed from the "controller_args" extra only when no usable "legacy_args" extra exists. It
     * is also the first place searched for "form-requires-login".
     */
    LinkedTreeMap<String, Object> controller_args = null;
    /**
     * The "detail_context" entry of legacy_args. It supplies the rating styles, the build params,
     * the container ids and a nested controller_args.
     */
    LinkedTreeMap<String, Object> detail_context = null;
    /**
     * Style maps keyed by view tag: "#" for the whole rating block, plus "ratingDescriptionLabel",
     * "ratingControl", "leaveRatingContainer", "reviewsCountLabel" and "leaveRatingCTALabel". An
     * empty map hides the rating block.
     */
    LinkedTreeMap<String, Object> rating_widget_styles = null;
    /**
     * Glyphs, font, symbol count and sizes for the rating stars, plus optional container ids that
     * take priority over the ones in detail_context.
     */
    LinkedTreeMap<String, Object> rating_control_build_params = null;
    /**
     * Navigation instance id opened when the user taps the stars to leave a rating.
     * rating_listings_container_id below is the instance opened when the review count area is
     * tapped.
     */
    String rating_container_id = "";
    String rating_listings_container_id = "";

    /**
     * Root view of the SupportMapFragment. It is hidden while the map is being configured in
     * onMapReady and shown again at the end of that callback.
     */
    View mapView=null;

    /**
     * Sets the layout, then starts loading the item. The content views are built later by
     * onCreateContentView, once the task has data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two-argument setContentView returns the inflated detail view, which is kept in
        // detailView. Every findViewById in onCreateContentView that must target the detail layout
        // goes through it.
        detailView = setContentView(R.layout.news_details_view_layout2, R.id.news_main_scroll_container);
        setScrollView();

        // When both extras are present, "uniqueid" (the one list screens send) is read second and
        // wins over "id".
        if (getIntent().hasExtra("id")) {
            news_uniqueid = getIntent().getStringExtra("id");
        }

        /*
            FROM LIST FOR LISTVIEW INTENT INCLUDES UNIQUE IDS
        */
        if (getIntent().hasExtra("uniqueid")) {
            news_uniqueid = getIntent().getStringExtra("uniqueid");
        }

        Log("news_uniqueid = " + news_uniqueid);

        // With an empty id nothing is loaded: no progress dialog, no task and no content build, so
        // the layout stays in its inflated state.
        if (Utils.isNotEmpty(news_uniqueid)) {
            // The scroll view stays hidden until onCreateContentView hides the progress dialog and
            // makes it visible again. A load that ends with no data leaves the screen in this
            // state.
            showProgressDialog();
            mScrollView.setVisibility(View.GONE);
            newsDetailTask = new NewsDetailRestAsyncTask(news_uniqueid, true);
            String url = newsDetailTask.setupRequest();
            Logger.onChannel(Channel.DEBUG, "# NewsListActivity LOADING url : " + url);
            // The request URL is saved under "detail_view_url" in app preferences before the
            // request starts.
            mAppPreference.putString("detail_view_url", url);
            // The URL reaches the task's doInBackground as urls[0]. The same task object's
            // setupRequest is called again later by RatingTask.
            newsDetailTask.run(url);
        }

        Log("Got indexesID: " + 0 + " Unique ID: " + news_uniqueid);


        /*Default Detail View Background*/
        if (findViewById(R.id.news_main_scroll_container) != null) {
            // The scroll container background comes from "app_std_detail_scrollview_bg_color". The
            // view is null-checked because the lookup runs on the activity content rather than on
            // detailView.
            findViewById(R.id.news_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }


    /**
     * Runs on the UI thread after NewsDetailRestAsyncTask has filled detailMap. Steps in order:
     * copy detailMap into the intent extras, resolve the rating configuration, apply theme
     * settings, build the buttons, the galleries, the map and the comments, and finally show the
     * scroll view. Rating setup comes before updateRatingView because that method reads the fields
     * resolved here.
     */
    @Override
    public void onCreateContentView() {

        String address=detailMap.get("address");
        String alias=detailMap.get("alias");
        String category=detailMap.get("category");
        String category_id=detailMap.get("category_id");
        String category_info=detailMap.get("category_info");
        String city=detailMap.get("city");
        String color=detailMap.get("color");
        String cover_gallery=detailMap.get("cover_gallery");
        String default_location=detailMap.get("default_location");
        String galleryPreview=detailMap.get("gallerypreview");
        String icon=detailMap.get("icon");
        String email1=detailMap.get("email1");
        String email2=detailMap.get("email2");
        String image=detailMap.get("image");
        String image_height=detailMap.get("image_height");
        String image_width=detailMap.get("image_width");
        String last_update=detailMap.get("last_update");
        String lat=detailMap.get("lat");
        String lng=detailMap.get("lng");
        String name=detailMap.get("name");
        String title=detailMap.get("title");
        String phone1=detailMap.get("phone1");
        String phone2=detailMap.get("phone2");
        String phone3=detailMap.get("phone3");
        rating=detailMap.get("rating");
        String social_feed=detailMap.get("social_feed");
        String suggestions=detailMap.get("suggestions");
        String text=detailMap.get("text");
        String uniqueid=detailMap.get("uniqueid");
        String zip=detailMap.get("zip");
        String link_name_1=detailMap.get("link_name_1");
        String link_name_2=detailMap.get("link_name_2");
        // The link fields go through Utils.urlBuilder. The results are captured by the website
        // button and the share listener further down, which is why they are locals read once here.
        String link_url_1=Utils.urlBuilder(detailMap.get("link_url_1"));
        String link_url_2=Utils.urlBuilder(detailMap.get("link_url_2"));
        String app_link_android=detailMap.get("app_link_android");
        String url=Utils.urlBuilder(detailMap.get("url"));
        String website=Utils.urlBuilder(detailMap.get("website"));


        /*
         * IMPORTANT : pass necessary attributes from controller of extended section
         */
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        // REPLICATE SOME REQUIRED FIELDS
        for (Map.Entry<String, String> entry : detailMap.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
            // Every detailMap entry becomes an intent extra, which also covers the six explicit
            // copies above. The favorites button later saves Utils.getBundleValues of this intent,
            // so the stored favorite carries all of these fields.
            Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
        }

        // LOG INTENT VALUES FOR CHECK

        for(Map.Entry<String, Object> entry : Utils.getBundleValues(this).entrySet()) {

                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " +  entry.getValue());

        }
        try {
            // let's try to pass intent extras legacy_args if received from service as is
            if (legacy_args == null) {
                // Parsed only on the first build, while the field is still null. If parsing
                // throws, legacy_args becomes an empty map rather than null, and the
                // controller_args fallback below is then skipped.
                legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse( getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
            }
        } catch(Exception e) {
            e.printStackTrace();
            legacy_args = new LinkedTreeMap<String, Object>();
        }
        // LEGACY ARGS OBTAINED OTHERWISE FROM INTENT EXTRAS
        try {
            // Fallback used only when legacy_args is still null: parse the "controller_args" extra
            // and take its "legacy_args" entry. Any failure leaves both maps empty.
            if (legacy_args == null) {
                // let's try to pass intent extras controller_args
                this.controller_args = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                legacy_args = (LinkedTreeMap<String, Object>)this.controller_args.get("legacy_args");
            }

        } catch(Exception e) {
            e.printStackTrace();
            this.controller_args = new LinkedTreeMap<String, Object>();
            legacy_args = new LinkedTreeMap<String, Object>();
        }



        try {
            // If legacy_args has no "detail_context" entry, detail_context is null, and the next
            // get throws a NullPointerException. That exception lands in the catch below, which
            // gives both maps empty defaults.
            detail_context = (LinkedTreeMap<String, Object>)legacy_args.get("detail_context");


            rating_widget_styles = (LinkedTreeMap<String, Object>)detail_context.get("rating_widget_styles");



        } catch(Exception e) {
            e.printStackTrace();
            detail_context = new LinkedTreeMap<String, Object>();
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }


        try {

            // look for special build params
            if (detail_context.containsKey("rating_control_build_params")) {
                // Optional per-feature build params. When present, they also take priority in the
                // container id lookups below.
                rating_control_build_params = (LinkedTreeMap<String, Object>)detail_context.get("rating_control_build_params");
            }

            // if a custom container for rating review from server then use it
            // look for IDS
            if((rating_control_build_params != null) && rating_control_build_params.containsKey("rating_container_id")) {

                // The id comes from the build params first and from detail_context second. For
                // example, with {"rating_container_id":"r1"} in the build params and "r2" in
                // detail_context, the result is "r1". With neither, the field keeps its ""
                // default.
                rating_container_id = (String) rating_control_build_params.get("rating_container_id");


            } // or from standard place
            else if(detail_context.containsKey("rating_container_id")) {


                rating_container_id =  (String)detail_context.get("rating_container_id");

            }

            // if a custom container for rating review from server then use it
            // look for IDS
            if((rating_control_build_params != null) && rating_control_build_params.containsKey("rating_listings_container_id")) {

                rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");


            } else if(detail_context.containsKey("rating_listings_container_id")) {

                rating_listings_container_id =  (String)detail_context.get("rating_listings_container_id");

            }

        } catch(Exception e) {
            // A ClassCastException (for example a non-string id) or any other failure resets both
            // ids to "" and drops the build params.
            e.printStackTrace();
            rating_container_id = "";
            rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }


        // These null checks let later code call containsKey, get and size on the rating fields
        // without further checks, including values that parsed as JSON null.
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
            rating_widget_styles =  new LinkedTreeMap<String, Object>();;
        }

        if(rating_container_id == null) {
            rating_container_id = "";
        }

        if(rating_listings_container_id == null) {
            rating_listings_container_id = "";
        }

        if(rating_control_build_params == null) {
            rating_control_build_params =  new LinkedTreeMap<String, Object>();;
        }

        if (this.controller_args != null && this.controller_args.containsKey("form-requires-login")) {
            // The value is turned into a string before parsing, so it works whether it arrived as
            // a string or as a Gson number. For example, 1.0 gives "1.0" and true, while "0" gives
            // false. The top-level controller_args is checked first, and the nested one in
            // detail_context only when that key is absent.
            formRequiresLogin = Float.parseFloat("" + this.controller_args.get("form-requires-login"))>0;
        } else if (detail_context != null && detail_context.containsKey("controller_args")) { // OR LOCAL TO FEATURE CONTEXT AS PART OF ITEM DETAIL
            // This local shadows the controller_args field. It holds the map nested inside
            // detail_context.
            LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
            // default controller_args container
            if (controller_args != null) {

                if (controller_args.containsKey("form-requires-login")) {
                    formRequiresLogin = Float.parseFloat("" + controller_args.get("form-requires-login")) > 0;
                }
            }
        }


        /* STORE ALL PROPERTIES ACROSS SESSIONS */

        ObjectStore objectStore = new ObjectStore ( this );

        // STORE IF SOME ARE PROVIDED, OTHERWISE RESTORE STORED ONES

        if ( ( rating_widget_styles != null ) && ( rating_widget_styles.size() > 0 ) ) {

            // Non-empty styles from this item are saved under "rating_widget_styles". When this
            // item brought none, the else branch restores the last saved set, so an item opened
            // without rating config reuses the styles of an earlier one.
            objectStore.storeMap( "rating_widget_styles",  HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles) );

        } else if(  (Map)objectStore.getMap( "rating_widget_styles", String.class, Object.class ) != null ) {

            rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap( (HashMap)objectStore.getMap( "rating_widget_styles", String.class, Object.class ) );

        }

        if ( ( rating_control_build_params != null ) && ( rating_control_build_params.size() > 0 ) ) {

            // Same store-or-restore rule for the star build params, saved under
            // "rating_control_build_params".
            objectStore.storeMap( "rating_control_build_params",  HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params) );

        } else if(  (Map)objectStore.getMap( "rating_control_build_params", String.class, Object.class ) != null ) {

            rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap( (HashMap)objectStore.getMap( "rating_control_build_params", String.class, Object.class ) );

        }



        String navTitle = detailMap.get("title");

        int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        // The title goes into the nav bar only when "app_navbar_uses_logo" is missing or equals
        // "NO", ignoring case. Any other value leaves the nav bar to the logo.
        if( ( !IPConstants.app_settings.containsKey("app_navbar_uses_logo") ) || ( IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0 ) ) {
            ableNavText(navTitle, navTitleColor);
        }



        // Assigned right before the superclass call, so the view id is already in place when that
        // version runs.
        scrollViewBottomPadResId=R.id.buy_now_view_pad;
        super.onCreateContentView();

        // "app_custom_news_bg" replaces the background image only when the key exists.
        if(IPConstants.app_settings.containsKey("app_custom_news_bg")) {
            bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);

        }

        // Box defaults are 10 padding, width 2 border and 0 radius. The radius is parsed as a
        // float and truncated, so "8.6" gives 8, and an unparsable value keeps 0. When
        // "app_std_box_full_width" is "YES", all three become 0 and the box runs edge to edge.
        int padding = 10;

        int borderWidth = 2;

        int borderRadiusT = 0;
        try {
            borderRadiusT = (int) Float.parseFloat(IPConstants.getKeySafely("app_std_border_radius"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("YES")) {
            padding = 0;
            borderWidth = 0;
            borderRadiusT = 0;
        }

        // These starting values are overwritten by both branches below. "clear" maps to
        // Color.TRANSPARENT, and any other value goes through ColorParser.
        int titleColor = 0x000000;
        int subtitleColor = 0x000000;
        int textColor = 0x000000;    // Negro por default

        if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {        // Para resolver el asunto de los colores transparentes
            titleColor = Color.TRANSPARENT;                                    // titleColor = 0 es lo mismo que Transparent
        } else {
            titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
        }

        if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) {
            subtitleColor = Color.TRANSPARENT;
        } else {
            subtitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
        }

        if (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
            textColor = Color.TRANSPARENT;
        } else {
            textColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
        }

        int borderColor;

        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            borderColor = Color.TRANSPARENT;
        } else {
            borderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
        }

        int borderAlpha = 255; // full

        // A "clear" border sets both the color and the alpha passed to the shaped drawable to
        // transparent.
        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            borderAlpha = 0x00;
        }

        int bgColorBox;

        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            bgColorBox = Color.TRANSPARENT;
        } else {
            bgColorBox = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        }

        int labelTxtColor;

        if (IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear")) {
            labelTxtColor = Color.TRANSPARENT;
        } else {
            labelTxtColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
        }

        /*
         * Box background alpha setting (0..1) scaled to 0..255
         */
        int alphaBox = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

        // CONFIGURE ICONS FOR DATE AND CATEGORY

        BitmapDrawable dateIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico"),getActivity());

        BitmapDrawable catIco = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"),getActivity());

        GradientDrawable lvBg;

        // Offline only: the sync bar shows. An empty "insertdate" means the item never finished
        // syncing, so the bar shows a warning icon and hides the time. Otherwise it shows the
        // stored insert date.
        if (!haveNet) {

            LinearLayout syncLay = (LinearLayout) detailView.findViewById(R.id.sync);

            syncLay.setVisibility(View.VISIBLE);
            syncLay=CustomSyncLayoutView.setSyncBarLayoutBG(syncLay,getActivity());
            TextView tvSync = (TextView) syncLay.findViewById(R.id.tvSync);
            TextView tvSyncDate = (TextView) syncLay.findViewById(R.id.tvSyncTime);

            tvSync=CustomSyncLayoutView.setCustomSyncBarText(tvSync,getActivity());
            tvSyncDate=CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate,getActivity());

            String mInsertDate=detailMap.get("insertdate");
            if(Utils.isEmpty(mInsertDate)){
                tvSync.setText(getString(R.string.last_synced_uncompleted));
                tvSyncDate.setVisibility(View.GONE);
                AwesomeTextView tvIcon=(AwesomeTextView) syncLay.findViewById(R.id.tvAlertIcon);
                tvIcon.setVisibility(View.VISIBLE);
                tvIcon.setIconByKey("icon_warning_sign");
            }else{
                tvSync.setText(getString(R.string.last_synced_completed));
                tvSyncDate.setText(mInsertDate);
            }

        }

        // begins main container
        LinearLayout vLayout = (LinearLayout) detailView.findViewById(R.id.detail_container);

        // One shaped drawable combines the radius, box color, border color, box alpha (0..255),
        // border alpha and border width from above for the main container.
        lvBg = CustomGradientDrawable.getShapedDrawable(borderRadiusT, bgColorBox, borderColor, alphaBox, borderAlpha, borderWidth, null);
        vLayout.setBackgroundDrawable(lvBg);

        // CONFIGURE LABELS

        TextView tvTitle = (TextView) detailView.findViewById(R.id.name);
        tvTitle.setTextColor(titleColor);
        // When the overlay setting is "YES", it replaces the title colors set just above with the
        // overlay background and font colors. "clear" again means transparent.
        if( ( IPConstants.app_settings.containsKey("app_detail_title_overlay")) && ( IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("YES") ) ){

            int overlay_color;
            if(IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear")){
                overlay_color = Color.TRANSPARENT;
            }else{
                overlay_color=ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_color"));
            }
            int over_font_color;
            if(IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear")){
                over_font_color = Color.TRANSPARENT;
            }else{
                over_font_color=ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_font_color"));
            }
            tvTitle.setBackgroundColor(overlay_color);
            tvTitle.setTextColor(over_font_color);

        }

        TextView tvSubTitle= (TextView) detailView.findViewById(R.id.subtitle);
        tvSubTitle.setTextColor(subtitleColor);

        String sDate = detailMap.get("date");
        TextView tvDate = (TextView) detailView.findViewById(R.id.date);
        tvDate.setTextColor(labelTxtColor);

        String sCategory = detailMap.get("category");
        TextView tvCategory = (TextView) detailView.findViewById(R.id.category);
        tvCategory.setTextColor(labelTxtColor);

        // Date and Category icons
        ImageView icon1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
        ImageView icon2 = (ImageView) detailView.findViewById(R.id.detail_icon_2);


        AwesomeTextView tvIcon1=(AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
        AwesomeTextView tvIcon2=(AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);

        // hasLabelImage chooses between bitmap icons from the settings and font icons drawn at
        // size 12 in detailViewLabelColor. The other pair is hidden.
        if (hasLabelImage) {
            icon1.setImageDrawable(dateIco);
            icon2.setImageDrawable(catIco);
            icon1.setVisibility(View.VISIBLE);
            icon2.setVisibility(View.VISIBLE);
            tvIcon1.setVisibility(View.GONE);
            tvIcon2.setVisibility(View.GONE);
        } else {
            icon1.setVisibility(View.GONE);
            icon2.setVisibility(View.GONE);
            tvIcon1.setVisibility(View.VISIBLE);
            tvIcon2.setVisibility(View.VISIBLE);

            //Add Font-Awesome
            tvIcon1.setIcon(IPConstants.getKeySafely("icon_date_calendar"));
            tvIcon2.setIcon(IPConstants.getKeySafely("icon_category"));
            tvIcon1.setIconColor(detailViewLabelColor);
            tvIcon2.setIconColor(detailViewLabelColor);
            tvIcon1.setIconSize(12);
            tvIcon2.setIconSize(12);
        }
        // An empty date hides the date text and both icon kinds in its row. The category check
        // below does the same for the category row.
        if (Utils.isEmpty(sDate)) {
            tvDate.setVisibility(View.GONE);
            icon1.setVisibility(View.GONE);
            tvIcon1.setVisibility(View.GONE);
        } else {
            tvDate.setText(TimeDateUtils.formatDate(sDate));
        }
        if (Utils.isEmpty(sCategory)) {
            tvCategory.setVisibility(View.GONE);
            icon2.setVisibility(View.GONE);
            tvIcon2.setVisibility(View.GONE);
        } else {
           tvCategory.setText(Utils.capitalizeFirstLetters(sCategory));
        }

        MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);


        // Title
        tvTitle.setText(detailMap.get("title"));
        tvSubTitle.setText(Utils.capitalizeFirstLetter(detailMap.get("subtitle")));
        String mDetailText = "";
        // Null text becomes "", so the HTML passed to the web view never contains the word "null".
        if (detailMap.get("text") == null) {
            mDetailText = "";
        } else {
            mDetailText = detailMap.get("text");
        }

        // The HTML prefix declares a custom @font-face, from the app fonts directory, only when a
        // text font is configured. The size is printed through Float.valueOf, so a setting of "14"
        // becomes "font-size:14.0px". The FontAwesome face from assets is appended in every case.
        String script_set = "";
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            String baseDir = PathManager.getInstance(mContext).getFontsDir();
            script_set = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + baseDir + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf'" + ")}body {font-family: MyFont;font-size:"
                    + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size"))+"px;}</style>";
        }

        //Add Icon html script set

        String fa_script = "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
        script_set += fa_script;

         // The CSS prefix and the item's HTML text load together with no base URL. The fonts are
         // reached through the absolute file: URLs built above.
         mText.loadDataWithBaseURL(null, script_set + mDetailText, "text/html", "UTF-8", null);

        // This uppercase pass runs after setText and overwrites the title. A null title is left
        // as it is.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES") && detailMap.get("title") != null) {
            tvTitle.setText(detailMap.get("title").toUpperCase());
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
            tvTitle.setTypeface(tvTitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
            tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android"));
            tvSubTitle.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
            tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
        }

        if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
            Typeface tvLabelTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_box_font_android"));
            tvDate.setTypeface(tvLabelTypeface);
            tvCategory.setTypeface(tvLabelTypeface);
        }

        LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // The main detail container is set to fill its parent in both directions.
        vLayout.setLayoutParams(detailViewLayout);

        // Add form buttons
        final LinearLayout formsLayout = (LinearLayout) detailView.findViewById(R.id.form_page_button);

        ClickableLayout formBtn = null;

        LinearLayout.LayoutParams formLayoutParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        formLayoutParameters.setMargins(padding, 0, padding, 5);

            // Each entry in mForms gets its own button, labelled with its trimmed "button_name" or
            // with R.string.book_now when that is empty. Each listener captures its own formMap
            // for switchActivity.
            for (final ConcurrentHashMap<String, String> formMap : mForms) {
                String button_name = (Utils.isEmpty(formMap.get("button_name"))) ? getString(R.string.book_now) : formMap.get("button_name").trim();

                formBtn = new ClickableLayout(getActivity(), "form");
                formBtn.setTexts(IPConstants.getKeySafely("icon_list_ul"), button_name);
                formsLayout.addView(formBtn);
                formBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switchActivity(formMap);

                    }
                });
            }

        //  EMBEDDED VIDEO GALLERY PAGER
        try {
            // The video gallery container is shown only for a non-empty list. Any exception here,
            // such as a view of another type, is printed and skipped, so the rest of the screen
            // still builds.
            if (mVideoGallerys!=null){
                if(mVideoGallerys.size() > 0){

                    if (findViewById(R.id.bottom_video_gallery_container) != null) {
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    }

                    if (findViewById(R.id.pic) != null) {
                        findViewById(R.id.pic).setVisibility(View.VISIBLE);
                    }

                    mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);

                    if (mPager != null) {
                        if (mPager.getAdapter() == null) {
                            EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
                            mPager.setAdapter(mAdapter);
                        } else {
                            mPager.getAdapter().notifyDataSetChanged();
                        }
                    }
                }else {
                    if (findViewById(R.id.bottom_video_gallery_container) != null) {
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                    }
                }
            } else {
                if (findViewById(R.id.bottom_video_gallery_container) != null) {
                    findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                }
        }}catch(Exception e){e.printStackTrace();}

        try {
            // Hides the inline progress bar. If the view is missing, the resulting exception falls
            // into the generic catch.
            LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
            pLayout.setVisibility(View.GONE);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout websiteContainer=(LinearLayout) detailView.findViewById(R.id.website_button);

        // The website button exists only for a non-empty url. It opens the web view controller
        // class resolved through Factory, passing the url and the isChild flag.
        if(Utils.isNotEmpty(url)){
            webBtn = new ClickableLayout(getActivity(),"web");
            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"),R.string.std_link_website);

            webBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, intent);
                        Utils.copyBundleValue("url", url, intent);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            websiteContainer.addView(webBtn);

        }

        String mId = detailMap.get("uniqueid");
        String mTitle = detailMap.get("title");
        String mSubtitle = detailMap.get("subtitle");
        final String mImage = detailMap.get("image");
        Log("mImage DETAIL : " + mImage);





        LinearLayout shareContainer = (LinearLayout) detailView.findViewById(R.id.share_button);

        // Add share button
        shareBtn = new ClickableLayout(getActivity(),"share");
        shareBtn.setTexts(IPConstants.getKeySafely("icon_share"),R.string.std_link_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Candidates are tried in order: url, link_url_1, link_url_2, website, then
                // app_link_android. Only null is skipped, so an empty url still wins over a filled
                // link_url_1.
                String sharedLink; // Se establece un conjunto de candidatos.
                if(url!=null){
                    sharedLink=url;
                }else if(link_url_1!=null){
                    sharedLink=link_url_1;
                }else if(link_url_2!=null){
                    sharedLink=link_url_2;
                }else if(website!=null){
                    sharedLink=website;
                }
                else{
                    sharedLink=app_link_android;
                }

                // The share title falls back from name to title, then link_name_1, then
                // link_name_2.
                String mainTitle;
                if(name!=null){
                    mainTitle=name;
                }else if(title!=null){
                    mainTitle=title;
                }else if(link_name_1!=null){
                    mainTitle=link_name_1;
                }else{
                    mainTitle=link_name_2;
                }

                // Optional keys are added only when non-null. "sectionId" is always "news", and
                // "contentId" is always put, even when uniqueid is null. The address serves as the
                // description.
                HashMap<String, Object> contents = new HashMap<String, Object>();

                if (uniqueid != null) {
                    contents.put("Id", uniqueid);
                }
                if (sharedLink != null) {
                    contents.put("Url", sharedLink);
                }
                if (mainTitle != null) {
                    contents.put("Title", mainTitle);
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

                contents.put( "sectionId", "news");
                contents.put( "contentId", uniqueid);

                // A new SharePanel is created on every tap, so each share shows the current
                // contents map.
                sharePanel = new SharePanel(NewsDetailActivity.this);
                sharePanel.updateContents(contents);
                sharePanel.open();

            }
        });
        // The share container is cleared first, so another onCreateContentView run replaces the
        // share button rather than adding a second one.
        shareContainer.removeAllViews();
        shareContainer.addView(shareBtn);



        /* FAVORITES BUTTON */
        LinearLayout favoritesContainer = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);
        // No favorites button when this id is already a "news" favorite, or when the screen was
        // opened with a "from_favorite" extra.
        if (mDatabaseHelper.isFavoriteExist(mId, "news") || Utils.hasBundleValue(getIntent(),"from_favorite") ) {

           favoritesContainer.setVisibility(View.GONE);

        } else {
            addFavouriteBtn = new ClickableLayout(getActivity(),"favorites");
            addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"),R.string.std_link_add_favorites);
            addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the intent extras, which were filled from detailMap at the top of this
                    // method, as a JSON object. addFavorites returning false shows the "already in
                    // favorites" toast.
                    if (NewsDetailActivity.this.mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(NewsDetailActivity.this.getIntent())), "news")) {
                        addedToFavToast();
                    } else {
                        existedInFavToast();
                    }
                }
            });
            favoritesContainer.addView(addFavouriteBtn);
        }


        /* LOCATION VALIDATION  */
        if (detailMap.containsKey("location_id")) {
            String locationid = detailMap.get("location_id");
            if (Utils.isNotEmpty(locationid)) {
                this.locationUniqueID = locationid;
            }
        }

        LinearLayout internalLinksContainer = (LinearLayout) findViewById(R.id.internal_links_button);
        internalLinksContainer.setVisibility(View.GONE);

        // Shows a button for the linked location, labelled with "location_name". The whole links
        // row stays hidden without a location id.
        if (Utils.isNotEmpty(detailMap.get("location_id"))) {
            ClickableLayout productsButton = new ClickableLayout(getActivity(),"marker");
            productsButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), detailMap.get("location_name"));
            productsButton.setBackgroundDrawablesLocation();
            productsButton.setOnClickListener(linkOpenListener);
            internalLinksContainer.addView(productsButton);
            internalLinksContainer.setVisibility(View.VISIBLE);
        }

        // A null or empty subtitle is hidden. An empty category hides its text and its bitmap
        // icon.
        if ((detailMap.get("subtitle") == null) || (detailMap.get("subtitle").length() == 0)) {
            tvSubTitle.setVisibility(View.GONE);
        }

        if ((detailMap.get("category") == null) || (detailMap.get("category").length() == 0)) {
            tvCategory.setVisibility(View.GONE);
            detailView.findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
        }

        /* VALIDATE AND LOAD THUMBNAIL OF MEDIA GALLERY IF PRESENT (IMAGE GALLERY on SERVER)*/
        try {
            // Starts the media gallery from the item's main image. Errors here are printed and do
            // not stop the remaining setup.
            LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
            pLayout.setVisibility(View.GONE);

            // PHOTO GALLERY CONTAINER FROM DATA
            loadImageGallery(this, mImage, "");



        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* USER PHOTO GALLERY */
        try {
            MIAPhotoGallery userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
            // The user photo gallery is shown only when the inherited photo array is non-empty.
            if (photo != null && photo.length > 0) {
                userPhotoGallery.setVisibility(View.VISIBLE);
                userPhotoGallery.loadPhotos(this, photo, true);
            } else {
                userPhotoGallery.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        /* RATING */
        updateRatingView();

        // Undoes what onCreate did before loading: the dialog closes and the scroll view becomes
        // visible.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);

        /* User Comments */
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        // The comments widget is bound to section "news", instance "0", this item's id and the
        // user id resource, and it must be configured before init runs. Both click listeners open
        // the same full comments screen with the item title as the thread name.
        comments_view.setActivity(this);
        comments_view.setContent_id(news_uniqueid);
        comments_view.setSection_id("news");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        comments_view.setOnViewClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });
        // comments is the inherited list that NewsDetailRestAsyncTask filled through getComments,
        // from the "comments" field of the online response.
        comments_view.setComments(comments);

        /* Google Map */

        final LinearLayout mapContainer=(LinearLayout) findViewById(R.id.map_container);
        // Only matching zero spellings count as empty. For example, lat "0.0" with lng "0.0" hides
        // the map, but lat "0" with lng "0.0" does not.
        boolean isLatLngEmpty = Utils.isEmpty(lat) || Utils.isEmpty(lng)
                || (lat.equals("0") && lng.equals("0"))
                || (lat.equals("0.00") && lng.equals("0.00"))
                || (lat.equals("0.0") && lng.equals("0.0"));
        if (isLatLngEmpty) {
            mapContainer.setVisibility(View.GONE);
        }else{

            try {
                final String finalyLatitude=lat;
                final String finalyLongitude=lng;
                SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
                // The fragment's view is handed to the MapScroller scroll container, which is
                // found by a cast, when that container is in the layout.
                mapView = fm.getView();

                if (findViewById(R.id.location_main_scroll_container) != null) {
                    ((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
                }

                // Check Google Play Services availability
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                // When Google Play Services is unavailable, the map view is hidden and the
                // library's error dialog is shown with request code 10. No map callback is
                // registered.
                if (status != ConnectionResult.SUCCESS) {
                    int requestCode = 10;
                    try {
                        if (mapView != null) {
                            mapView.setVisibility(View.GONE);
                        }
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    try {
                        // Everything below runs later, inside the map-ready callback. googleMap is
                        // stored on the activity, and the map view stays hidden while the camera,
                        // marker and listeners are set up, becoming visible only at the end.
                        fm.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap gm) {
                                googleMap=gm;
                                if (mapView != null && googleMap != null) {

                                    ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);

                                    // A transparent image over the map takes the taps and passes
                                    // the item coordinates to onMapClicked.
                                    transparentImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            NewsDetailActivity.this.onMapClicked(finalyLatitude,finalyLongitude);
                                        }
                                    });

                                    adjustBanner(mainScrolId);
                                    mapView.setVisibility(View.GONE); // Temporally invisible.

                                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                                    String[] coords = {finalyLatitude, finalyLongitude};
                                    double lat = Double.parseDouble(coords[0]);
                                    double lng = Double.parseDouble(coords[1]);

                                    LatLng position = new LatLng(lat, lng);
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));

                                    // The marker is the map_pin drawable scaled to 0.75 and tinted
                                    // with the app's primary color. A 25 metre circle with a light
                                    // gray outline marks the spot, and the camera then zooms to
                                    // level 15.
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
                                    Bitmap newBitmap = BitmapUtils.bitmapDrawableToBitmap(bitmapDrawable);
                                    Bitmap colored = BitmapUtils.colorBitmap(newBitmap, getResources().getColor(R.color.zentetix_color_primary));

                                    googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(colored)));
                                    CircleOptions circleOptions = new CircleOptions().center(position).radius(25);
                                    googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                                    // Returning null from getInfoWindow keeps the default window
                                    // frame. Only the inner contents come from inflateMarkerView,
                                    // which is built from the address and city.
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

                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            try {

                                                boolean emptyMyPosition = false;

                                                // String.valueOf on a double 0 gives "0.0", which
                                                // the last pair of checks catches, so an unknown
                                                // device position adds no origin.
                                                double[] myGPS = getGPS();
                                                String sLatM = String.valueOf(myGPS[0]);
                                                String sLongM = String.valueOf(myGPS[1]);

                                                if (Utils.isEmpty(sLatM) || Utils.isEmpty(sLongM) ||
                                                        (sLatM.equals("0") && sLongM.equals("0")) ||
                                                        (sLatM.equals("0.00") && sLongM.equals("0.00")) ||
                                                        (sLatM.equals("0.0") && sLongM.equals("0.0"))) {
                                                    emptyMyPosition = true;
                                                }

                                                // Builds a directions request with the item as the
                                                // destination (daddr). The device position is
                                                // appended as the origin (saddr) only when known,
                                                // and the intent is handed to whatever app handles
                                                // ACTION_VIEW.
                                                String uri = "http://maps.google.com/maps?daddr=" + finalyLatitude + "," + finalyLongitude;

                                                // add own position as origin if known
                                                if (!emptyMyPosition) {
                                                    uri += "&saddr=" + sLatM + "," + sLongM;
                                                }

                                                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                                                Utils.copyBundleValue("isChild", true, i);
                                                startActivity(i);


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



        TextView tvAddress = (TextView) findViewById(R.id.address);
            tvAddress.setTextColor(titleColor);

        // The address line is the upper-cased address and city joined by ", ". For example, "main
        // st" and "springfield" give "MAIN ST, SPRINGFIELD", and a city alone appears without the
        // comma.
        String displayed_address = "";
        if ((address != null) && Utils.isNotEmpty(address)) {

            displayed_address+=address.toUpperCase();
        }

        if ((city != null) && Utils.isNotEmpty(city)) {

            if(displayed_address.length() > 0){
                displayed_address+=", ";
            }
            displayed_address+=city.toUpperCase();
        }

        tvAddress.setText(displayed_address);

        if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
            tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
        }

    }

    /**
     * Decides between opening the form and sending the user to login. When login is required and
     * no token exists, a session map with more than one entry still counts as logged in. Otherwise
     * the login controller starts with the request type, section and item id, so login can lead
     * back to this request. Defaults are "booking_basic" and "news".
     */
    private void switchActivity(ConcurrentHashMap<String, String> formMap) {
        try {
            if (SettingsManager.getInstance() == null) {
                SettingsManager.createInstance(mContext);
            }

            if (formRequiresLogin && !SessionProvider.haveLoginToken(NewsDetailActivity.this)) {
                loginMap = SessionProvider.sessionManager(NewsDetailActivity.this);

                if (loginMap.size() > 1) {
                    startFormActivity(formMap);
                } else {
                    try {
                        String request_type = formMap.get("request_type");
                        String request_section = formMap.get("request_section");

                        Intent i = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));

                        // The internal-link pair is forwarded only when both "Id" and
                        // "isInternalLink" extras are present.
                        if(getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
                            i.putExtra("Id",getIntent().getStringExtra("Id"));
                            i.putExtra("isInternalLink",getIntent().getBooleanExtra("isInternalLink",false));
                        }

                        i.putExtra("fromParent", "NO");
                        i.putExtra("root_activity", "NewsDetailActivity");
                        i.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                        i.putExtra("request_section", Utils.isEmpty(request_section) ? "news" : request_section.trim());
                        i.putExtra("request_item_id", news_uniqueid);
                        Utils.copyBundleValue("isChild", true, i);
                        startActivity(i);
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
     * Opens FormViewActivity only when all three hold: the item id is non-empty, mForms is
     * non-empty and the tapped form map has at least two entries. In any other case the tap does
     * nothing.
     */
    private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
        try {

            if (Utils.isNotEmpty(news_uniqueid)) {
                try {
                    Intent intent = new Intent(NewsDetailActivity.this, FormViewActivity.class);

                    if ((mForms != null) && (mForms.size() > 0)) {
                        if (formMap.size() >= 2) {

                            String request_type = formMap.get("request_type");
                            String request_section = formMap.get("request_section");

                            intent.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                            intent.putExtra("request_section", Utils.isEmpty(request_section) ? "news" : request_section.trim());
                            intent.putExtra("request_item_id", news_uniqueid);
                            Utils.copyBundleValue("isChild", true, intent);
                            startActivity(intent);


                        }
                    }

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
        e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the running background tasks so they stop before the activity goes away.
        if (newsDetailTask != null) {
            newsDetailTask.cancel(true);
        }
        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The analytics session ends in onStop and is registered again in onStart, so each visible
        // period counts as one session.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Rebuilds the rating block from the JSON in rating. It shows only when the parsed map and the
     * style map are both non-empty and the container exists; otherwise the block is hidden.
     * onCreateContentView and RatingTask both call it, which is why the old child views are
     * cleared first.
     */
    private void updateRatingView() {
             Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
        LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>)JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
           Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
        LinearLayout rating_comments_view = (LinearLayout)findViewById(R.id.rating_comments_view);
        if( (rating_map != null) && (rating_map.size() > 0) && (rating_comments_view != null) && (rating_widget_styles != null) && (rating_widget_styles.size() > 0) ) {

            rating_comments_view.setVisibility(View.VISIBLE);

            // reset prev instances
            LinearLayout ratingView = (LinearLayout) rating_comments_view.findViewById(R.id.rating_view);
            if (ratingView != null) {
                ratingView.removeAllViews();
            }
            LinearLayout commentsView = (LinearLayout) rating_comments_view.findViewById(R.id.comments_view);
            if (commentsView != null) {
                commentsView.removeAllViews();
            }


            TextView ratingDescriptionLabel = new TextView(this);
            LinearLayout.LayoutParams ratingDescriptionLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ratingDescriptionLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabelParams);
            ratingDescriptionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ratingDescriptionLabel.setSingleLine(true);
            ratingDescriptionLabel.setMaxLines(1);
            ratingDescriptionLabel.setTag("ratingDescriptionLabel");

            // Fill Rating Legend
            int count = 0;
            double average = 0;
            DecimalFormat df = new DecimalFormat("0.0");
            if( rating_map.containsKey("count") && (rating_map.get("count") != null) ) {
                // count is parsed as a float and truncated, so "12.0" gives 12. A missing key
                // keeps count 0 and average 0.
                count = (int)Float.parseFloat( rating_map.get("count").toString() );
            }
            if( rating_map.containsKey("average") && (rating_map.get("average") != null) ) {
                average = Double.parseDouble( rating_map.get("average").toString() );
            }

            // DecimalFormat uses the default locale's decimal separator, so the ",0" strip applies
            // only where that separator is a comma. For example, 4.0 becomes "4,0" and then "4",
            // giving "4/12" after the rating label, while 3.5 stays "3,5".
            String averageString = "" + df.format(average);
            if(averageString.endsWith(",0")) {
                averageString = averageString.replace(",0", "");
            }

            String ratingText = getResources().getString(R.string.rating) + " " + averageString + "/" + count;
            ratingDescriptionLabel.setText(ratingText);


            // Fill Rating Control Defaults
            Typeface ratingControlFont = null;
            String ratingSymbolFullGlyph = "";
            String ratingSymbolHalfGlyph = "";
            String ratingSymbolEmptyGlyph = "";
            // Defaults are 5 symbols of 20 by 20 dp with no spacing and empty glyphs. Each value
            // present in the build params replaces its default.
            int ratingSymbolsCount = 5;
            int ratingSymbolsSpacing = 0;
            float scale = getResources().getDisplayMetrics().density;
            int ratingSymbolWidth = 20;
            int ratingSymbolHeight = 20;



            if( rating_control_build_params.containsKey("rating_symbol_font") && (rating_control_build_params.get("rating_symbol_font") != null) ) {
                ratingControlFont = FontManager.getInstance(this).getFont( rating_control_build_params.get("rating_symbol_font").toString() );
            }
            if( rating_control_build_params.containsKey("rating_symbol_full_glyph") && (rating_control_build_params.get("rating_symbol_full_glyph") != null) ) {
                ratingSymbolFullGlyph = rating_control_build_params.get("rating_symbol_full_glyph").toString();
            }
            if( rating_control_build_params.containsKey("rating_symbol_half_glyph") && (rating_control_build_params.get("rating_symbol_half_glyph") != null) ) {
                ratingSymbolHalfGlyph = rating_control_build_params.get("rating_symbol_half_glyph").toString();
            }
            if( rating_control_build_params.containsKey("rating_symbol_empty_glyph") && (rating_control_build_params.get("rating_symbol_empty_glyph") != null) ) {
                ratingSymbolEmptyGlyph = rating_control_build_params.get("rating_symbol_empty_glyph").toString();
            }
            if( rating_control_build_params.containsKey("rating_symbols_count") && (rating_control_build_params.get("rating_symbols_count") != null) ) {
                // Numeric params are parsed as floats and truncated, so "5.0" gives 5 and "4.9"
                // gives 4.
                ratingSymbolsCount = (int)Float.parseFloat( rating_control_build_params.get("rating_symbols_count").toString() );
            }
            if( rating_control_build_params.containsKey("rating_symbol_spacing") && (rating_control_build_params.get("rating_symbol_spacing") != null) ) {
                ratingSymbolsSpacing =  (int)Float.parseFloat( rating_control_build_params.get("rating_symbol_spacing").toString() );
            }
            if( rating_control_build_params.containsKey("rating_symbol_width") && (rating_control_build_params.get("rating_symbol_width") != null) ) {
                ratingSymbolWidth =  (int)Float.parseFloat( rating_control_build_params.get("rating_symbol_width").toString() );
            }
            if( rating_control_build_params.containsKey("rating_symbol_height") && (rating_control_build_params.get("rating_symbol_height") != null) ) {
                ratingSymbolHeight =  (int)Float.parseFloat( rating_control_build_params.get("rating_symbol_height").toString() );
            }

            // Build Rating Control
            LinearLayout ratingControlContainer = new LinearLayout(this);
            LinearLayout.LayoutParams ratingControlContainerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ratingControlContainerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingControlContainer.setLayoutParams(ratingControlContainerParams);
            ratingControlContainer.setOrientation(LinearLayout.HORIZONTAL);
            ratingControlContainer.setTag("ratingControl");

            // Create Symbols
            TextView[] ratingControl = new TextView[ratingSymbolsCount];
            for(int i = 0; i < ratingSymbolsCount; i++) {
                ratingControl[i] = new TextView(this);

                // ratingSymbolWidth and ratingSymbolHeight are in dp and scaled by density here.
                LinearLayout.LayoutParams ratingControlParams = new LinearLayout.LayoutParams( (int)(ratingSymbolWidth * scale), (int)(ratingSymbolHeight * scale));
                ratingControlParams.gravity = Gravity.CENTER;
                // Spacing is also in dp. For example, 4 at density 1.5 gives a right margin of 6
                // px, and a symbol width of 20 at density 2.0 gives 40 px.
                ratingControlParams.rightMargin = (int)(ratingSymbolsSpacing * scale);
                ratingControl[i].setLayoutParams(ratingControlParams);
                ratingControl[i].setGravity(Gravity.CENTER );
                ratingControl[i].setSingleLine(true);
                ratingControl[i].setMaxLines(1);
                ratingControl[i].setTypeface(ratingControlFont);

                ratingControlContainer.addView(ratingControl[i]);
            }



            // organize build order depending of message build params
            if( rating_control_build_params.containsKey("rating_message_view_on_top") && (Float.parseFloat( rating_control_build_params.get("rating_message_view_on_top").toString() ) > 0) ) {

                // A "rating_message_view_on_top" value above 0 puts the text label before the
                // stars. Otherwise the stars come first.
                ratingView.addView(ratingDescriptionLabel);
                ratingView.addView(ratingControlContainer);
            } else {

                ratingView.addView(ratingControlContainer);
                ratingView.addView(ratingDescriptionLabel);
            }

            // Fill with data if avail
            int full_star_count = (int)(average / 1);
            // Worked example: average 3.7 gives full_star_count 3 and numerator 7 (3.7 / 0.5 =
            // 7.4, truncated), so base is 6 and half_star_count is 1. Symbols 0 to 2 are full,
            // symbol 3 is half and the rest are empty. With average 4.0, numerator is 8 and base
            // is 8, so there is no half symbol.
            int numerator = (int)(average / 0.5);
            int base = full_star_count * 2;
            int half_star_count = numerator - base;

            // Symbols below full_star_count get the full glyph, the next half_star_count get the
            // half glyph and the rest get the empty glyph. An average of 6 with 5 symbols shows
            // five full glyphs.
            for(int i = 0; i < ratingSymbolsCount; i++) {

                if(i < full_star_count) {

                    ratingControl[i].setText(ratingSymbolFullGlyph);
                } else if(i < full_star_count + half_star_count) {

                    ratingControl[i].setText(ratingSymbolHalfGlyph);
                } else {
                    ratingControl[i].setText(ratingSymbolEmptyGlyph);
                }
            }




            // Organize styles
            if( rating_widget_styles.containsKey("#") ) {

                // "#" styles the whole rating container. The other keys match the tags set on the
                // generated views.
                MIAStyler.bindStyle( this, rating_comments_view, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap<String, Object>)rating_widget_styles.get("#") ) ) );


            }

            if( rating_widget_styles.containsKey("ratingDescriptionLabel") ) {

                MIAStyler.bindStyle( this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap<String, Object>)rating_widget_styles.get("ratingDescriptionLabel") ) ) );
            }

            if( rating_widget_styles.containsKey("ratingControl") ) {

                LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>)rating_widget_styles.get("ratingControl");

                for(int i = 0; i < ratingSymbolsCount; i++) {

                    // The same "ratingControl" style map is converted again and applied to each
                    // star.
                    MIAStyler.bindStyle( this, ratingControl[i], JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap(map) )  );
                }

            }

            if( rating_widget_styles.containsKey("leaveRatingContainer") ) {

                LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>)rating_widget_styles.get("leaveRatingContainer");

                // The leave-rating box uses "background-color" for the fill, border and both
                // gradient colors, and "border-radius" for the corners. It also gets 4 dp of
                // padding on each side.
                int backgroundColor = ColorParser.parseColor( map.get("background-color").toString() );
                float radius = Float.parseFloat( map.get("border-radius").toString() );
                LayerDrawable shape = Utils.getCustomDrawable (this, backgroundColor, backgroundColor, backgroundColor, 0, radius, 0);
                commentsView.setBackgroundDrawable(shape);
                commentsView.setPadding((int)(4 * scale), (int)(4 * scale), (int)(4 * scale), (int)(4 * scale));
            }


            //    reviewsCountLabelParams
            TextView reviewsCountLabel = new TextView(this);
            LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            reviewsCountLabelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
            reviewsCountLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            reviewsCountLabel.setSingleLine(true);
            reviewsCountLabel.setMaxLines(1);
            reviewsCountLabel.setTag("reviewsCountLabel");
            // For example, count 12 gives "12 " followed by the rating_count string.
            reviewsCountLabel.setText("" + count + " " + getResources().getString(R.string.rating_count));

            TextView leaveRatingCTALabel = new TextView(this);
            LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            leaveRatingCTALabelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
            leaveRatingCTALabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            leaveRatingCTALabel.setSingleLine(true);
            leaveRatingCTALabel.setMaxLines(1);
            leaveRatingCTALabel.setTag("leaveRatingCTALabel");
            leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

            // Both labels are added before their styles are bound below.
            commentsView.addView(reviewsCountLabel);
            commentsView.addView(leaveRatingCTALabel);

            if( rating_widget_styles.containsKey("reviewsCountLabel") ) {

                MIAStyler.bindStyle( this, reviewsCountLabel, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap<String, Object>)rating_widget_styles.get("reviewsCountLabel") ) ) );
            }


            if( rating_widget_styles.containsKey("leaveRatingCTALabel") ) {

                MIAStyler.bindStyle( this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap<String, Object>)rating_widget_styles.get("leaveRatingCTALabel") ) ) );
            }



            // Trigger Actions
            boolean userHasRated = false;

            if( rating_map.containsKey("user_has_rated") && (rating_map.get("user_has_rated") != null) ) {

                // "user_has_rated" counts as true for any value above 0 after float parsing.
                userHasRated = (Float.parseFloat( rating_map.get("user_has_rated").toString() ) > 0) ? true : false;
            }

            final boolean userHasRatedFinal = userHasRated;

            // Tapping the stars shows an "already rated" dialog when the user has rated.
            // Otherwise, with a session token, it opens the rating_container_id instance; without
            // one it opens login. Any exception shows a generic error dialog instead.
            ratingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {


                        Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
                        Logger.onChannel(Channel.DEBUG, "# user has rated ? " + userHasRatedFinal);
                        // Check if user is logged in, if so navigate to rating form otherwise move to login
                        String token = SessionProvider.getSessionToken(NewsDetailActivity.this);

                        if(userHasRatedFinal) {

                            AlertDialog.Builder deniedDialog = new AlertDialog.Builder(NewsDetailActivity.this);
                            deniedDialog.setTitle( getResources().getString(R.string.rating_already_left) );
                            deniedDialog.setPositiveButton( getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }
                            });
                            deniedDialog.show();
                        }
                        else {
                            // include parameters from detail context
                            if (token != null && token.length() > 0) {

                                // The rating form intent comes from the navigation instance named
                                // by rating_container_id. It receives content_id, section_id and
                                // content_type when those rating fields are present.
                                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                                // include rating params if avail
                                if ( rating_map.containsKey("content_id") && (rating_map.get("content_id") != null) ) {
                                    intent.putExtra("content_id", rating_map.get("content_id").toString() );
                                }
                                if ( rating_map.containsKey("section") && (rating_map.get("section") != null) ) {
                                    intent.putExtra("section_id", rating_map.get("section").toString() );
                                }
                                if ( rating_map.containsKey("content_type") && (rating_map.get("content_type") != null) ) {
                                    intent.putExtra("content_type", rating_map.get("content_type").toString() );
                                }

                                intent.putExtra("isChild" , true);
                                // The form URL query carries the user id resource, section,
                                // content id, session token, UI language code and the
                                // "hide_review" setting.
                                intent.putExtra("url", "https://portal.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() + "&token=" + SessionProvider.getSessionToken(mContext) + "&ccode=" + LocaleUtils.getInstance().getLocale(NewsDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));

                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);

                            } else {

                                Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                                intent.putExtra("isChild" , true);
                                startActivity(intent);
                            }
                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();

                        AlertDialog.Builder deniedDialog = new AlertDialog.Builder(NewsDetailActivity.this);
                        deniedDialog.setTitle( getResources().getString(R.string.std_error_title) );
                        deniedDialog.setPositiveButton( getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });
                        deniedDialog.show();
                    }
                }
            });

            // Tapping the review count opens the rating_listings_container_id instance. This
            // intent uses the extra names "section" and "contenttype", unlike the "section_id" and
            // "content_type" names used by the rating form.
            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);

                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);

                        // include rating params if avail
                        if ( rating_map.containsKey("content_id") && (rating_map.get("content_id") != null) ) {

                            intent.putExtra("content_id", rating_map.get("content_id").toString() );
                        }
                        if ( rating_map.containsKey("section") && (rating_map.get("section") != null) ) {

                            intent.putExtra("section", rating_map.get("section").toString() );
                        }
                        if ( rating_map.containsKey("content_type") && (rating_map.get("content_type") != null) ) {

                            intent.putExtra("contenttype", rating_map.get("content_type").toString() );
                        }

                        intent.putExtra("userid", getResources().getString(R.string.user_id));
                        intent.putExtra("isChild" , true);
                        intent.putExtra("url", "http://portal.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) + "&contentid=" + rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(NewsDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review") );

                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                    }
                    catch (Exception e) {

                        e.printStackTrace();

                        AlertDialog.Builder deniedDialog = new AlertDialog.Builder(NewsDetailActivity.this);
                        deniedDialog.setTitle( getResources().getString(R.string.std_error_title) );
                        deniedDialog.setPositiveButton( getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        });
                        deniedDialog.show();
                    }
                }
            });


        } else {

            if(rating_comments_view != null) {

                rating_comments_view.setVisibility(View.GONE);
            }
        }

        // A "fromFavorites" extra equal to "YES", ignoring case, hides the rating block even after
        // it was built above.
        if(Utils.hasBundleValue(getIntent(),"fromFavorites")&&
                Utils.getBundleValue(getIntent(),"fromFavorites")!=null&&
                Utils.getBundleValue(getIntent(),"fromFavorites").toString().equalsIgnoreCase("YES")){
            rating_comments_view.setVisibility(View.GONE);
        }
    }


    /**
     * Every resume, including the first one, starts a RatingTask, so a rating left on another
     * screen shows on return. The comments list is refreshed only once onCreateContentView has
     * created its view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        RatingTask ratingTask = new RatingTask();
        ratingTask.execute();

        /* REFRESH COMMENTS LIST */
        if (comments_view != null) {

            comments_view.update();
        }

    }



    // Opens the linked location detail
    private View.OnClickListener linkOpenListener  = new  View.OnClickListener() {


        @Override
        public void onClick(View v) {
            // Network state is checked on each tap and stored in haveNet, which
            // LocationDetailRestAsyncTask reads to choose online or offline loading. Offline, only
            // a toast is shown.
            if (haveNetConnection()) {
                haveNet = true;
                if (!btnIsClicked){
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
     * Refreshes only the rating. It refetches the news detail URL on its own HTTP client, takes
     * the first data row's "rating" and rebuilds the rating block on the UI thread.
     */
    class RatingTask extends android.os.AsyncTask<Void, Void, Void> {

        private MultiProductObject data;

        @Override
        protected Void doInBackground(Void... params) {
            data = null;

            if (haveNetConnection()) {
                if (newsDetailTask != null){
                    // Nothing is fetched offline or when onCreate started no detail task. data
                    // then stays null and onPostExecute does nothing.
                    data = parseJSONWithMultiProducts(query(newsDetailTask.setupRequest()));
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (data != null) {

                try {
                    // An empty data array makes get(0) throw. The catch keeps the current rating
                    // view unchanged.
                    ConcurrentHashMap<String, String> detail = data.getDataArray().get(0);
                    rating = detail.get("rating");
                    updateRatingView();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Performs a GET with a 5000 ms connection timeout and reads the body as UTF-8. Any
         * failure, or a missing response or entity, returns "".
         */
        private String query (String url) {
            String str = "";

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();

            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);

            HttpGet httpget = new HttpGet(url);

            try {
                // Execute HTTP Get Request
                HttpResponse response = httpclient.execute(httpget);

                if (response != null) {

                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        try {
                            str = EntityUtils.toString(entity, "UTF-8");
                        } catch (Exception ex) {
                        }
                    }
                }

            } catch (Exception e) {


            }

            return str;
        }
    }


    // ----------------------------------------------------------------------------------------------------------------------------------------
    private class NewsDetailRestAsyncTask extends AsyncTask {

        /**
         * The item id used for the request URL and, when offline, for the database lookup.
         */
        private String newsUniqueId = "";

        NewsDetailRestAsyncTask(String news_uniqueid, boolean showProgressBar) {
            super(NewsDetailActivity.this.getActivity(), false);
            this.newsUniqueId = news_uniqueid;
        }

        @Override
        protected Void doInBackground(String... urls) {
            Logger.onChannel(Channel.DEBUG, "# urls[0] = " + urls[0]);
            Logger.onChannel(Channel.DEBUG, "# offlineBody = " + offlineBody);
            Logger.onChannel(Channel.DEBUG, "# loadingDialog = " + loadingDialog);

            // DATA CONTAINER
            if (haveNet) {
                try {
                    // Online path: fetch and parse the response, then replace detailMap and
                    // productMap with fresh maps, so the UI never sees a mix of old and new
                    // fields.
                    String result = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);

                    MultiProductObject newsData = parseJSONWithMultiProducts(result);
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();

                    if (newsData != null) {
                        if (newsData.getDataArray().size() > 0) {
                            try {
                                detailMap.putAll(newsData.getDataArray().get(0));
                                // The first product's "product_id" is duplicated under "productid"
                                // before the copy. An empty products array throws here, but
                                // detailMap has already been filled and stays.
                                if (newsData.getProductsArray().get(0).containsKey("product_id")) {
                                    newsData.getProductsArray().get(0).put("productid", newsData.getProductsArray().get(0).get("product_id"));
                                }
                                productMap.putAll(newsData.getProductsArray().get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The JSON in the item's "comments" field is parsed into the inherited
                            // comments list before the views are rebuilt.
                            String comments_json = detailMap.get("comments");
                            getComments(comments_json);

                            // update Views
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Views can only be touched on the UI thread, so the rebuild
                                    // is posted there. The database write that follows runs on
                                    // this background thread, without waiting for the rebuild.
                                    onCreateContentView();
                                }
                            });

                            // STORE VALUES
                            mDatabaseHelper.createOrUpdate(newsData.getDataArray(), mGalleryImages, "app_news ","yes");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // no network: load from database
                Cursor c = null;
                // Offline path: the first row stored for this id becomes detailMap. Comments and
                // products are not restored here, so productMap stays empty.
                if ((newsUniqueId != null) && (newsUniqueId.trim().length() != 0)) {
                    c= mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_NEWS, newsUniqueId);
                    if(c.getCount()>0){
                        c.moveToFirst();
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newsData=converter(c);
                        detailMap = new ConcurrentHashMap<String, String>();
                        productMap = new ConcurrentHashMap<String, String>();

                        if (newsData != null) {
                            if (newsData.size() > 0) {
                                    detailMap=newsData.get(0);
                                //update Views
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }
                    }
                }
                // The cursor is passed to Utils.manageCursor whether or not a row was found.
                Utils.manageCursor(c);
            }
            return null ;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);


        }

        @Override
        public String setupRequest() {
            // For example, id "abc" gives the "getnews" base URL plus "&uniqid=abc", the default
            // currency and "&app_version=2".
            return getBaseUrl("getnews") + "&uniqid=" + newsUniqueId + "&currency=" + getDefCurrency() + "&app_version=2";
        }
    }


    private class LocationDetailRestAsyncTask extends AsyncTask {

        private String locationUniqueId = "";

        /**
         * Looks up the linked location and opens its detail screen. The showProgressBar argument
         * is not passed on; the superclass always receives false.
         */
        LocationDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
            super(NewsDetailActivity.this.getActivity(), false);
            this.locationUniqueId = uniqueID;
        }

        @Override
        protected Void doInBackground(String... urls) {
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);


            // DATA CONTAINER
            if (haveNet) {

                // Online: the location screen opens only when the response parses to at least one
                // row. That data is then written to the locations table.
                String result = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData = parseDetailJSON(result);

                // CONFIGURE IMAGE GALLERY
                if (photo != null && photo.length > 0) {
                    ArrayList<String> p_urls = new ArrayList <> ();
                    for( int i = 0; i < photo.length; i++ ) {

                        UserPhotoModel photo_i = photo[i];
                        String url = photo_i.getImage();

                        p_urls.add( url );
                    }


                }

                if (locationData != null && locationData.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                    Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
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

            }else{
                // Offline: the location screen opens only when the locations table has a row for
                // this id. With no row, nothing happens.
                if(Utils.isNotEmpty(locationUniqueId)){
                    Cursor c=mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS,locationUniqueId);
                    if(c!=null){
                        if(c.getCount()>0){
                            c.moveToFirst();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{

                                        Intent intent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                                        intent.putExtra("uniqueid", locationUniqueId);
                                        Utils.copyBundleValue("isChild", true, intent);
                                        startActivity(intent);

                                    }catch(Exception e){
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
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            // Clearing the flag after the task ends lets the location button start a new lookup.
            btnIsClicked = false;
        }

        @Override
        public String setupRequest() {
            // The session token is appended only when it is non-null and non-empty.
            return getBaseUrl("getlocations") + "&uniqid=" + this.locationUniqueId+(SessionProvider.getSessionToken(mContext)!=null && SessionProvider.getSessionToken(mContext).length()>0?"&token="+SessionProvider.getSessionToken(mContext):"");
        }
    }
}

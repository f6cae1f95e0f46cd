/*
 * Shows one scheduled course slot. It covers the description, staff, booking counts, weekly
 * schedule, gallery, and share, favorites and calendar actions, and lets the user book, join the
 * queue, cancel or check in. Each onResume starts a load: if an InForYou login is configured,
 * AuthInForYouTask first refreshes the stored token, then BookingDetailLoadTask fetches and parses
 * the course JSON (or reads the local database when offline), fills detailMap and calls
 * onCreateContentView on the UI thread. Booking actions run BookingRelatedTask, which posts to the
 * booking provider and stores the reply in responseMap. It then triggers onRefreshContentView and
 * a fresh detail load; the next render reads responseMap once and clears it. The isButtonClicked
 * flag blocks repeated taps while an action is pending.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingDetailActivity extends ZenteTixActivity implements ExpandableListView.OnChildClickListener {
    /**
     * Static handle to the latest created instance. onCreate sets it and getDetailActivity returns
     * it; nothing in this class ever resets it.
     */
    private static BookingDetailActivity detailActivity;

    /**
     * The views of the booking-availability block stay null until resolveLayoutElements binds
     * them. onCreateContentView does that only when the network is up and detailMap contains
     * is_bookable, so they may only be used inside that branch.
     */
    private LinearLayout statusLayout;
    private View bar0;
    private View bar100;
    private View bar6;
    private View bar7;
    private LinearLayout bookingLayout;

    /**
     * One action button serves every booking state. The UserStatusPolicy switch swaps its text,
     * colours, click listener and, for the cancel states, the task_name tag that negativeListener
     * later reads.
     */
    private CustomButton actionBtn;

    private TextView tv_booked_number;
    private TextView tv_booked_status;
    private TextView tv_queue_number;
    private TextView tv_queue_status;
    private TextView tv_available_number;
    private TextView tv_available_status;

    private TextView tv_user_status;
    private TextView subtv_user_status;
    private TextView tv_other_user;

    /**
     * Started by executeSessionChecking. Once its reply parses without a JSONException, parseJson
     * chains straight into executeBookingDetailLoadTask.
     */
    private AuthInForYouTask taskAuthInforYou;

    // DOWNLOAD IMAGES
    private DownloadImagesTask downloadImageTask;

    /**
     * Epoch milliseconds of the next occurrence of this course's weekday plus the hour and
     * hour_stop times. They are computed near the end of onCreateContentView and read at click
     * time by the calendar and book-now buttons.
     */
    long eventStart;
    long eventEnd;

    /**
     * The course id. It comes from the "id" extra, or else from "uniqueid", and goes into every
     * request URL, task and forwarded intent.
     */
    private String course_uniqueId = "";
    /**
     * dayOfWeek is only shown to the user, selectedDay is sent as week_day and default_location as
     * location_id in the planner URL.
     */
    private String dayOfWeek = "";
    private String selectedDay = "";
    private String default_location = "";
    /**
     * The login token set by updateTokenString. The session token wins over the intent extra
     * whenever the user is logged in.
     */
    private String tokenId;

    /**
     * Becomes "yes" once a booking response has been rendered; onBackPressed then rebuilds the
     * booking pager so it shows the new state.
     */
    private String actionDone = "";
    private BookingDetailLoadTask mBookDetailTask;
    private BookingRelatedTask mBookingRelatedTask;

    // CHECK unique continuos clicks
    private boolean isButtonClicked = false;

    private HashMap<String, String> loginMap = new HashMap<>(5);
    /**
     * One map per entry of the "activities" JSON array, each with weekday, hour, hour_stop, area
     * and uniqueid. They are grouped by weekday into the expandable schedule list.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules;
    /**
     * Staff entries from the "trainers" JSON array. Before display and before storage in
     * app_relatedstaffs, they are deduplicated by staffid.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers;
    /**
     * Stays empty until getStringForStatusView fills it through getGender, which falls back to
     * "m".
     */
    private String gender = "";

    // DATA TOKENS
    private int booked_number = -1;
    /**
     * Parsed numeric copies of the count strings, with -1 meaning not parsed yet. They feed
     * getSystemStatus, the status texts and the Italian singular/plural choice.
     */
    private int queued_number = -1;
    private int available_number = -1;
    /**
     * Raw count strings as received, shown as they are in the number views. Blank values are
     * replaced by "0" before parsing so Integer.valueOf does not throw on them.
     */
    private String booked_ietm = "";
    private String enqueued_ietm = "";
    private String available_ietm = "";
    /**
     * isBookAble counts as bookable when it is "yes" or "1"; isClosed marks the slot closed only
     * when it is "1" (blank is treated as "0").
     */
    private String isBookAble = "";
    private String isClosed = "";
    /**
     * Starts as the server value ("booked", "enqueued", "available" …) and may be rewritten here
     * to "checkable_user", "checked_user" or "undefined". getStatus maps it to a UserStatusPolicy.
     */
    private String user_status = "";
    /**
     * One of the keys returned by getSystemStatus, or empty. When empty, "other_system" or
     * "free_system", the whole booking block is hidden.
     */
    private String system_status = "";
    private String checked_in = "";
    private String canUserCheckIn = "";
    private String show_booking_list = "";
    /**
     * Raw queue_position string; it becomes q_position for the status subtitle.
     */
    private String position_on_q = "";
    /**
     * Message and result code of the last booking response. Code "200" means success, and any
     * other code with a message shows the error alert.
     */
    private String message = "";
    private String code = "";

    private String dateString = "";

    /**
     * Rows of staff name labels. The wrapping loop in onCreateContentView appends a new row
     * whenever the current one runs out of width, and index pos picks the row being filled.
     */
    private ArrayList<LinearLayout> staffLayoutArray = new ArrayList<>();
    /**
     * Screen position of the selected day. It is forwarded to the login, book-now and detail
     * intents and to the pager opened on back.
     */
    private int dayPosition;
    /**
     * Written on the background thread by BookingRelatedTask and read by onRefreshContentView and
     * then onCreateContentView. The latter sets it to null after one use, so later renders fall
     * back to detailMap values.
     */
    private ConcurrentHashMap<String, String> responseMap;

    /**
     * Only prepares the screen: it hides the content behind a progress dialog and reads the
     * extras. The network or database load starts from onResume, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG,"# onCreate() " + getClass().getSimpleName());

        // The inflated root is kept in detailView, the view every later findViewById in
        // onCreateContentView searches.
        detailView = setContentView(R.layout.booking_detail_view_layout2, R.id.bookings_main_scroll_container);
        setScrollView();

        // Makes this instance reachable through getDetailActivity.
        detailActivity = this;

        showProgressDialog();
        // The content stays hidden until onCreateContentView finishes and makes the scroll view
        // visible again.
        mScrollView.setVisibility(View.GONE);

        mAppPreference.putString("skip_login", "");
        // Clearing skipped_from_detail makes isSkippedInForYouLogin false, so the first onResume
        // goes through the normal session check.
        mAppPreference.putString("skipped_from_detail", "");

        // INIT GPS TRACKER
        gps = new GPSTracker(getActivity());

        HashMap<String, Object> values = Utils.getBundleValues(this);
        HashMapUtils.printObjectHashMap(values);

        // Callers passing "id" only provide the course id; the day, location and position extras
        // are read in the "uniqueid" branch below.
        if (getIntent().hasExtra("id")) {
            course_uniqueId = getIntent().getStringExtra("id");
        }
        // This branch serves callers that pass "uniqueid" together with the day, location and
        // scroll position extras, such as the schedule rows of this same screen.
        if (course_uniqueId == null || course_uniqueId.length() == 0 && getIntent().hasExtra("uniqueid")) {
            course_uniqueId = getIntent().getStringExtra("uniqueid");

            // GET THE VALUES DETAILS
            default_location = getIntent().getStringExtra("defaultLocation");
            // SELECTED DAY FOR QUERY PARAM
            selectedDay = getIntent().getStringExtra("selectedDay");
            // SELECTED POSITION FOR SCROLLING
            dayPosition = getIntent().getIntExtra("dayPosition", 0);
            // WEEKDAY FOR DISPLAY PURPOSES
            dayOfWeek = getIntent().getStringExtra("dayOfWeek");
            // RESOLVE DAY OF WEEK FROM WEEKDAY INDEX IF MISSING
            if (dayOfWeek == null || dayOfWeek.equalsIgnoreCase("") ||
                    dayOfWeek.length() == 0) {
                try {
                    // The weekday extra may arrive as a number or as text, so it is read through
                    // Float; for example "3" and "3.0" both give 3. A missing extra becomes -1,
                    // which skips the lookup.
                    Object weekday_obj = Utils.getBundleValue(getIntent(), "weekday");
                    int weekday = (int) Float.parseFloat(weekday_obj != null ?
                            weekday_obj.toString() : "-1");
                    if (weekday >= 0) {
                        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
                        String[] weekdays = dateFormatSymbols.getWeekdays();
                        // DateFormatSymbols.getWeekdays() is indexed by Calendar constants, where
                        // index 1 is Sunday, so the 0-based weekday is shifted by one. For
                        // example, weekday 0 reads weekdays[1] (Sunday) and weekday 6 reads
                        // weekdays[7] (Saturday).
                        dayOfWeek = Utils.capitalizeFirstLetters(weekdays[weekday + 1]);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // GET ACTION TYPE
        if (getIntent().hasExtra("actionDone"))
            actionDone = getIntent().getStringExtra("actionDone");

        // SET TOKEN IF ANY
        updateTokenString();

        // COLOR VIEW
        if (findViewById(R.id.bookings_main_scroll_container) != null) {
            // The colour comes from the app settings key, parsed by ColorParser.
            findViewById(R.id.bookings_main_scroll_container).setBackgroundColor(
                    ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }

    /**
     * Starts loading the booking detail of the current course.
     */
    private void executeBookingDetailLoadTask() {
        if (Utils.isNotEmpty(course_uniqueId)) {
            mBookDetailTask  = new BookingDetailLoadTask(course_uniqueId, true);
        	mBookDetailTask.run(mBookDetailTask.setupRequest());
        }
    }

    /**
     * Calendar fields filled near the end of onCreateContentView and read by the calendar button's
     * permission callback.
     */
    String mTitle   = null;
    String mLocation = null;
    String mDescription = null;
    String mImage = null;
    String mDateStart = null;
    String mDateStop = null;
    String mHourStart = null;
    String mHourStop = null;
    String locationAdress = null;
    String fullAddress = null;

    /**
     * Create content view.
     *
     * (non-Javadoc)
     * @see com.zentetix.miacore.core.ZenteTixActivity#onCreateContentView()
     */
    @Override
    public void onCreateContentView() {
        // These values are final because the share and calendar listeners below capture them and
        // read them only when clicked.
        final String address = detailMap.get("address");
        final String alias = detailMap.get("alias");
        final String category = detailMap.get("category");
        final String categoryId = detailMap.get("category_id");
        final String categoryInfo = detailMap.get("category_info");
        final String city = detailMap.get("city");
        final String color = detailMap.get("color");
        final String coverGallery = detailMap.get("cover_gallery");
        final String defaultLocation = detailMap.get("default_location");
        final String gallerypreview = detailMap.get("gallerypreview");
        final String icon = detailMap.get("icon");
        final String email1 = detailMap.get("email1");
        final String email2 = detailMap.get("email2");
        final String image = detailMap.get("image");
        final String imageHeight = detailMap.get("image_height");
        final String imageWidth = detailMap.get("image_width");
        final String lastUpdate = detailMap.get("last_update");
        final String lat = detailMap.get("lat");
        final String lng = detailMap.get("lng");
        final String name = detailMap.get("name");
        final String title = detailMap.get("title");
        final String phone1 = detailMap.get("phone1");
        final String phone2 = detailMap.get("phone2");
        final String phone3 = detailMap.get("phone3");
        final String rating = detailMap.get("rating");
        final String socialFeed = detailMap.get("social_feed");
        final String suggestions = detailMap.get("suggestions");
        final String text = detailMap.get("text");
        final String uniqueid = detailMap.get("uniqueid");
        final String zip = detailMap.get("zip");
        final String link_name_1 = detailMap.get("link_name_1");
        final String link_name_2 = detailMap.get("link_name_2");
        final String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        final String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        final String app_link_android = detailMap.get("app_link_android");
        final String url = Utils.urlBuilder(detailMap.get("url"));
        final String website = Utils.urlBuilder(detailMap.get("website"));
        // Copied into the intent extras because the favorites button saves
        // Utils.getBundleValues(getIntent()) as JSON; without these copies a favorite would lack
        // coordinates, name and image.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        int navTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        // The name is drawn as the navigation title only when app_navbar_uses_logo is missing or
        // equals "NO" (case ignored).
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")==false || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
        	ableNavText(name, navTitleColor);
        }

        /**
         * SET REF VIEW
         */
        try {
        	if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
            	bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }
        	// Center-crop applies whether or not a custom background image was loaded above.
        	bgContainer.setScaleType(SCALE_CENTER_CROP);
        	int borderWidth = 2;
            Integer.parseInt(IPConstants.getKeySafely("app_std_booking_border_radius"));
            int shapeRadius = 10;
            
            // The value "clear" (case ignored) maps to a transparent colour; anything else goes
            // through ColorParser. The same rule is used for the header text, text and box colours
            // below.
            int backgroundHeaderColor = IPConstants.getKeySafely("app_std_booking_header_bg_color").equalsIgnoreCase("clear") ?
    				Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color"));
    		int booking_header_text_color = IPConstants.getKeySafely("app_std_booking_section_header_text_color").equalsIgnoreCase("clear") ?
    				Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_text_color"));
            int  textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ?
    				Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
    		int borderColor = Color.GRAY;
    		int borderAlpha = 255;
            int boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ?
    				Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
            // The alpha setting is a fraction from 0 to 1 scaled to 0..255; for example "0.8"
            // gives round(204.0) = 204. A non-numeric value throws NumberFormatException, which
            // jumps to the catch at the end of this block and skips every section up to there.
            int boxBgAlpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))*255);
    		
            ScrollView bookingScrollView = ((ScrollView) detailView.findViewById(R.id.bookings_main_scroll_container));
            // A radius of 0 gives the outer scroll view square corners, while the inner boxes
            // below use shapeRadius.
            GradientDrawable lvBg = 
					CustomGradientDrawable.getShapedDrawable(0, boxBgColor,  borderColor, boxBgAlpha, borderAlpha, borderWidth, null);
            bookingScrollView.setBackgroundDrawable(lvBg);
			
			
            // Offline, a sync bar shows when the stored record was saved, read from its insertdate
            // column.
            if (!haveNet)
    		{
    			LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
    			syncLayout.setVisibility(View.VISIBLE);
    			
    			syncLayout =  CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());
    			
    			TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
    			TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);
    			
    			tvSync =  CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
    			tvSyncDate =  CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());
    			
    			// GET UPDATE DATE 
				String mInsertDate = detailMap.get("insertdate");
				// An empty insertdate means the local copy was never fully synced, so the bar
				// shows the "uncompleted" text and a warning icon instead of a time.
				if (Utils.isEmpty(mInsertDate))
				{
					tvSync.setText(getString(R.string.last_synced_uncompleted));
					tvSyncDate.setVisibility(View.GONE);

					AwesomeTextView tvIcon = (AwesomeTextView) syncLayout.findViewById(R.id.tvAlertIcon);
					tvIcon.setVisibility(View.VISIBLE);
					tvIcon.setIconByKey("icon_warning_sign");
				}
				else
				{
					tvSync.setText(getString(R.string.last_synced_completed));
					tvSyncDate.setText(mInsertDate);
				}
    		}
            
            // NAME
            TextView titleTv = ((TextView) detailView.findViewById(R.id.name));
            titleTv.setBackgroundColor(backgroundHeaderColor);
            int bg_header_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_bg_color"));
            titleTv.setBackgroundColor(bg_header_color);
            titleTv.setTextColor(booking_header_text_color);
            titleTv.setText(detailMap.get("name"));
            
            // DETAIL BOX
            MIAWebView mText = ((MIAWebView) detailView.findViewById(R.id.text));
            // Null text becomes an empty body, so the web view still gets the font style blocks.
            String html;
            if (detailMap.get("text") == null) {
                html = "";
            } else {
                html = detailMap.get("text");
            }

            String htmlFont = "";
            // With a custom font configured, a @font-face rule points at that font's .ttf in the
            // app's fonts directory and sets the body size in px from app_std_text_box_size.
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
            {
            	htmlFont = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:"+PathManager.getInstance(mContext).getFontsDir()+"/" +   IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}" +
        		"body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
            }
            
            // The FontAwesome face is always appended so icon glyphs in the HTML render, whether
            // or not a custom font was added.
            htmlFont += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
            mText.loadDataWithBaseURL(null,htmlFont  + html, "text/html", "UTF-8", null);
            
           // DETAIL HEADER
            LinearLayout  courseDetail = (LinearLayout) detailView.findViewById(R.id.course_detail);
            // full_detail defaults to true, so the header box is built unless a caller passes
            // false explicitly.
            if (getIntent().getBooleanExtra("full_detail", true) ) {
            	
            	GradientDrawable cdBg = 
    					CustomGradientDrawable.getShapedDrawable(shapeRadius, boxBgColor,  borderColor, boxBgAlpha, borderAlpha, borderWidth, null);
            	courseDetail.setBackgroundDrawable(cdBg);
            	
            	TableRow courseDetailHeader = (TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout);            
            	
            	GradientDrawable chBg = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, 
            			borderWidth, "round_top");    		
            	courseDetailHeader.setBackgroundDrawable(chBg);
            	
            	// SET ICONS COLOR/ICONS FOR DIFFERENT LABELS 
    			ImageView cdHeaderIcon = (ImageView) detailView.findViewById(R.id.course_detail_header_icon);
    			AwesomeTextView cdHeaderTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_header_tvicon);
    			// hasBookingLabelImage chooses between a bitmap icon from settings and a font icon
    			// from AwesomeTextView. Each icon pair on this screen shows exactly one of the
    			// two.
    			if (hasBookingLabelImage)    			
    			{
    				cdHeaderIcon.setVisibility(View.VISIBLE);
    				cdHeaderTvIcon.setVisibility(View.GONE);
    				
    				cdHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),getActivity()));
    			}
    			else
				{
    				cdHeaderIcon.setVisibility(View.GONE);
    				cdHeaderTvIcon.setVisibility(View.VISIBLE);
    				
    				// TEXT ICON
    				cdHeaderTvIcon.setIconByKey("icon_headline");
    				cdHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
    				cdHeaderTvIcon.setIconSize(22);
				}
            	
            	TextView cdHeaderTv = (TextView) detailView.findViewById(R.id.course_detail_header_text);
            	cdHeaderTv.setTextColor(booking_header_text_color);	
            	
            	// SET DATE AND PLACE
            	ImageView cdDataIcon = (ImageView) detailView.findViewById(R.id.course_detail_data_icon);
            	AwesomeTextView cdDataTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);
            	if (hasBookingLabelImage)
            	{
            		cdHeaderIcon.setVisibility(View.VISIBLE);
            		cdDataTvIcon.setVisibility(View.GONE);
            		cdDataIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_date_ico"),getActivity()));
            	}
            	else
            	{
            		cdHeaderIcon.setVisibility(View.GONE);
    				cdDataTvIcon.setVisibility(View.VISIBLE);
    				
            		// TEXT ICON
            		cdDataTvIcon.setIconByKey("icon_date_calendar");
            		cdDataTvIcon.setIconColorByKey("app_booking_label_color");
            		cdDataTvIcon.setIconSize(22);
            	}
            	
            	TextView cdDataTv = (TextView) detailView.findViewById(R.id.course_detail_data_text);
            	cdDataTv.setTextColor(textColor);	
            	
            	try 
            	{
	            	// Shows the weekday name followed by the formatted date when detailMap has a
	            	// non-empty "date"; otherwise only the weekday name. Any exception while
	            	// formatting is caught here, so the rest of the header still builds.
	            	if( detailMap.containsKey("date") == true) {
	            		dateString = detailMap.get("date");
		            	if ( Utils.isNotEmpty(dateString)) {
		            		// get date from map attribute
		            		cdDataTv.setText(dayOfWeek.concat(" ").concat(TimeDateUtils.formatDate(detailMap.get("date"))));
		            	} else {
		            		// get actual day of the week
		                	cdDataTv.setText(dayOfWeek);
		            	}
	            	} else {
	            		// get actual day of the week
	                	cdDataTv.setText(dayOfWeek);
	            	}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	
            	// SET HOURS
    			ImageView cdHourIcon = (ImageView) detailView.findViewById(R.id.course_detail_hour_icon);
    			AwesomeTextView cdHourTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_hour_tvicon);
            	if (hasBookingLabelImage)
            	{
            		cdHourIcon.setVisibility(View.VISIBLE);
            		cdHourTvIcon.setVisibility(View.GONE);
            		cdHourIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"),getActivity()));
            	}
            	else
            	{
            		cdHourIcon.setVisibility(View.GONE);
    				cdHourTvIcon.setVisibility(View.VISIBLE);
    				
            		// TEXT ICON
            		cdHourTvIcon.setIconByKey("icon_timetable");
            		cdHourTvIcon.setIconColorByKey("app_booking_label_color");
            		cdHourTvIcon.setIconSize(22);
            	}
            	
            	TextView cdHourTv = (TextView) detailView.findViewById(R.id.course_detail_hour_text);
            	cdHourTv.setTextColor(textColor);
            	// The time range is built from the start and stop strings, for example "18:00" and
            	// "19:00" give "18:00 - 19:00".
            	cdHourTv.setText((String) detailMap.get("hour") + " - " + (String) detailMap.get("hour_stop"));
            	
            	// SET AREA IF NEEEDED
            	ImageView cdAreaIcon = (ImageView) detailView.findViewById(R.id.course_detail_area_icon);
            	AwesomeTextView cdAreaTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_area_tvicon);
            	TextView cdAreaTv = (TextView) detailView.findViewById(R.id.course_detail_area_text);
            	if ( getIntent().getBooleanExtra("full_detail", true) ) 
            	{
            		String area = (String) detailMap.get("area");
                	// The room line is hidden completely (both icons and text) when detailMap has
                	// no area.
                	if (Utils.isEmpty(area))
                	{
                		cdAreaIcon.setVisibility(View.GONE);
                		cdAreaTv.setVisibility(View.GONE); 
                		cdAreaTvIcon.setVisibility(View.GONE);
                	}
                	else
                	{
                		if (hasBookingLabelImage)
                    	{
                			cdAreaIcon.setVisibility(View.VISIBLE);
                			cdAreaTvIcon.setVisibility(View.GONE);
                			cdAreaIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"),getActivity()));
                    	}
                    	else
                    	{
                    		cdAreaIcon.setVisibility(View.GONE);
                    		cdAreaTvIcon.setVisibility(View.VISIBLE);
                    		
                			// TEXT ICON
                    		cdAreaTvIcon.setIconByKey("icon_home");
                    		cdAreaTvIcon.setIconColorByKey("app_booking_label_color");
                    		cdAreaTvIcon.setIconSize(22);
                    	}
                		
                		cdAreaTv.setTextColor(textColor);
                		cdAreaTv.setText(Utils.capitalizeFirstLetters((String) detailMap.get("area")));
                	}
            	}
            	
            	
            	// Guarantees a list for the size check below; offline loads can reach here before
            	// any trainers were parsed.
            	if (mTrainers == null )
            	{
            		mTrainers = new CopyOnWriteArrayList<>();
            	}
            	
            	/**
            	 *  FILL ALL STAFF MEMBERS IN THE DEDICATED AREA
            	 */
            	ImageView cdStaffIcon = (ImageView) detailView.findViewById(R.id.course_detail_staff_icon);
            	AwesomeTextView cdStaffTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_staff_tvicon);
            	
            	// SET ICON IMAGE FOR FURTHER USE
            	BitmapDrawable staffIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_staff_ico"),
            			getActivity());
        		cdStaffIcon.setImageDrawable(staffIcon);
        		
            	// IF THERE'S AT LEAST ONE STAFF MEMBER
            	if (mTrainers != null && mTrainers.size() > 0)
            	{
            		if (hasBookingLabelImage)
                	{
            			cdStaffIcon.setVisibility(View.VISIBLE);
            			cdStaffTvIcon.setVisibility(View.INVISIBLE);    			
                	}
                	else
                	{
                		cdStaffIcon.setVisibility(View.INVISIBLE);
                		cdStaffTvIcon.setVisibility(View.VISIBLE);

                		// TEXT ICON
                		cdStaffTvIcon.setIconByKey("icon_staffs");
                		cdStaffTvIcon.setIconColorByKey("app_booking_label_color");
                		cdStaffTvIcon.setIconSize(22);
                	}
                	
            		// The first row is created up front so staffLayoutArray.get(0) exists before
            		// the first label is added.
            		LinearLayout staffName = (LinearLayout) detailView.findViewById(R.id.course_detail_staff_names);
            		LinearLayout layout = new LinearLayout(getActivity());
            		layout.setOrientation(LinearLayout.HORIZONTAL);
            		staffLayoutArray.add(layout);
            		staffName.addView(layout);
            		
            		// DEVICE WIDTH 
            		int width = -1;
            		try
            		{
            			width = getDeviceWidth() - staffIcon.getIntrinsicWidth() - 20;
        			} 
            		catch (Exception e) {
        				e.printStackTrace();
        			}
        			finally {
        				width = getDeviceWidth() - 20;
        			}
            		
            		// NOW CREATE BUTTONS FOR EVERY STAFF MEMBER AND WRAP WHERE HAVE TO
        			String last_staff_name = "";
            		// ELIMINATE THE DUPLICATES
            		CopyOnWriteArrayList<ConcurrentHashMap<String,String>> filteredTrainers = ManipulateDataSets.eliminateDuplicates(mTrainers, "staffid");
            		if (filteredTrainers != null && filteredTrainers.size() > 0) 
            		{
            			int pos = 0;
            			int clearedPos = -1;
            			for (final ConcurrentHashMap<String, String> staff : filteredTrainers)
            			{
            				// CREATE THE TEXTVIEW
            				TextView instructorButton = new TextView(getActivity());
        					instructorButton.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_tomorrow_button_bg_color")));
        					String staff_name = staff.get("name"); 
        					if (staff_name.compareTo(last_staff_name) != 0)
        					{
        						last_staff_name = staff_name;
        					} else continue;
        					
        					instructorButton.setText(getResources().getString(R.string.dot) + staff_name);
        					String staffId = staff.get("staffid");
        					
        					instructorButton.setTag(staffId); 
        					// GET ITEM WITHD
        					TextPaint paint = instructorButton.getPaint();
        					// The label's text width in pixels, measured with its own paint,
        					// decides whether it still fits on the current row.
        					int itemWidth = (int) paint.measureText(instructorButton.getText().toString());
        					
            				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    						buttonParams.rightMargin = 15;
    						buttonParams.bottomMargin = 10;
    						
    						// Each label uses its width plus 20 px of the remaining budget. For
    						// example, a remaining 700 and a label of 200 leave 480 on the same
    						// row. When the result would not be positive, a new row starts with
    						// the budget device width minus icon width minus 20, minus this label
    						// and 20 more.
    						if ((width - itemWidth - 20) > 0)
    						{
    							width = width - itemWidth - 20;
    						}
    						else
    						{
    							// CREATE A NEW LAYOUT AND SET NEW WIDTH TO WORK WITH
    							layout = new LinearLayout(getActivity());
    		            		layout.setOrientation(LinearLayout.HORIZONTAL);
    		            		staffLayoutArray.add(layout);
    		            		staffName.addView(layout);

    							width = getDeviceWidth() - 
    								     staffIcon.getIntrinsicWidth() - 20 - itemWidth - 20;
    							
    							// pos always points at the last row in staffLayoutArray, the one
    							// receiving labels.
    							pos++;
    						}
    						
    						instructorButton.setLayoutParams(buttonParams);
    						
    						try 
    						{
    							// Each row is emptied once, just before its first label goes in;
    							// clearedPos records the highest row index already cleared, so
    							// later labels do not wipe earlier ones.
    							if (pos > clearedPos) {
    								staffLayoutArray.get(pos).removeAllViews();
    								clearedPos = pos;
    							}
    						}
    						catch (Exception e) {}
    						
            				// ADD TO LAYOUT
            				staffLayoutArray.get(pos).addView(instructorButton);
            				
	            			// SET CLICKLISTENER TO READ STAFF DETAIL SCREEN
            				instructorButton.setOnClickListener(new View.OnClickListener() {
            					@Override
            					public void onClick(View v) {
	        						String staffId = (String) v.getTag();
	        						
	        		            	// The target screen is looked up by controller name through
	        		            	// the factory rather than named directly.
	        		            	final Intent intent = new Intent(BookingDetailActivity.this, Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
	        		            		
	        						intent.putExtra("uniqueid", staffId);
	        						Utils.copyBundleValue("isChild", true, intent);
	        		                NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
            					}
            				});
            			}
            		}
            		else
            		{
            			cdStaffIcon.setVisibility(View.GONE);
            			cdStaffTvIcon.setVisibility(View.GONE);
            		}
            	}
            	else
            	{
            		cdStaffIcon.setVisibility(View.GONE);
            		cdStaffTvIcon.setVisibility(View.GONE);
            	}
            }
            
            /**
             * BOOKING / RESERVATION AVAILABILITY BLOCK
             */

            // BOOK NOW BUTTON
            LinearLayout  buttonBookNow = (LinearLayout) detailView.findViewById(R.id.button_book_now); 
            
            // FOR NON BOOKABLE ITEM
            if (!detailMap.containsKey("is_bookable") && haveNet)   {
            	buttonBookNow.setVisibility(View.VISIBLE);
				TextView textviewBookNow = (TextView) findViewById(R.id.textview_book_now); 
				
				// NON EMPTY MEANS CAN BOOK
				
					if ( (!detailMap.get("phone").equals(""))  || ( (!detailMap.get("sms").equals("")) ||
							(!detailMap.get("email").equals(""))) ) {
							
						 	int buttonBookNowColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));
					   
						 	GradientDrawable bookBg = 
						 					CustomGradientDrawable.getShapedDrawable(shapeRadius, buttonBookNowColor,  buttonBookNowColor, boxBgAlpha, borderAlpha, borderWidth, null);
							buttonBookNow.setBackgroundDrawable(bookBg);
							textviewBookNow.setTextColor(booking_header_text_color);	
				
							buttonBookNow.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								 if (v != null) {
										
										// eventStart and eventEnd are read when the button is
										// clicked, by which time the calendar step at the end of
										// onCreateContentView has set them.
										Intent intent = new Intent(BookingDetailActivity.this, BookNowActivityOld.class);
										intent.putExtra("uniqueid", course_uniqueId);
										intent.putExtra("dayOfWeek", dayOfWeek);
										Utils.copyBundleValue("timestart", eventStart, intent);
										Utils.copyBundleValue("timeend", eventEnd, intent);
										
										Utils.copyBundleValue("isChild", true, intent);
										NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);		
							 	
									} 
					        }
					});
				    }
				  else buttonBookNow.setVisibility(View.GONE);
            }
            else  buttonBookNow.setVisibility(View.GONE);

	    	 
            LinearLayout  courseBookingAvailability = (LinearLayout) detailView.findViewById(R.id.booking_availability);
			// The availability block is built only online and only when detailMap carries
			// is_bookable; otherwise it is hidden in the else branch below.
			if (haveNet && detailMap.containsKey("is_bookable") ) {
				try {
				// RESOLVE LAYOUT BOOKING AVAILABILITY ELEMENTS
				detailView = resolveLayoutElements(detailView);
				
				GradientDrawable cdBg = 
						CustomGradientDrawable.getShapedDrawable(shapeRadius, boxBgColor,  borderColor, boxBgAlpha, borderAlpha, borderWidth, null);
				courseBookingAvailability.setBackgroundDrawable(cdBg);					    			
			
				TableRow courseDetailHeader = (TableRow) detailView.findViewById(R.id.booking_availability_title_tablerow_layout);            
				
				GradientDrawable chBg = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, 
				borderWidth, "round_top");    		
				courseDetailHeader.setBackgroundDrawable(chBg);
				
				// SET ICONS COLOR/ICONS FOR DIFFERENT LABELS 
				ImageView cdHeaderIcon = (ImageView) detailView.findViewById(R.id.booking_availability_header_icon);
				AwesomeTextView cdHeaderTvIcon = (AwesomeTextView) detailView.findViewById(R.id.booking_availability_header_tvicon);
				if (hasBookingLabelImage)    			
				{
					cdHeaderIcon.setVisibility(View.VISIBLE);
					cdHeaderTvIcon.setVisibility(View.GONE);
					
					cdHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),
							getActivity()));
				}
				else
				{
					cdHeaderIcon.setVisibility(View.GONE);
					cdHeaderTvIcon.setVisibility(View.VISIBLE);
					
					// TEXT ICON
					cdHeaderTvIcon.setIconByKey("icon_headline");
					cdHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
					cdHeaderTvIcon.setIconSize(22);
				}
				
				//TITLE
				TextView cdHeaderTv = (TextView) detailView.findViewById(R.id.booking_availability_header_text);
				cdHeaderTv.setTextColor(booking_header_text_color);
				
				Logger.onChannel(Channel.DEBUG, "# PRINTING RESPONSEMAP : ");
				HashMapUtils.printStringMap(responseMap);

                // VALUES FROM THE LAST BOOKING RELATED RESPONSE
                if (responseMap != null && responseMap.size() > 0) {
                    booked_ietm = responseMap.get("reservation_count");
                    enqueued_ietm = responseMap.get("queue_count");
                    available_ietm = responseMap.get("available_units");
                    isBookAble = responseMap.get("is_bookable");
                    message = responseMap.get("message");
                    // A missing code becomes "" so the equals checks below never see null.
                    code = responseMap.get("code") != null ? responseMap.get("code") : "";
                    isClosed = "0";
                    user_status = "available";
                    if (Utils.isNotEmpty(responseMap.get("published"))) {
                        if (responseMap.get("published").equals("1")) {
                            if (responseMap.get("published").equals("1"))
                                Log("is_published");
                        }
                    }
                    // Cleared so the reply is shown only once; the follow-up network load then
                    // renders from fresh detailMap values.
                    responseMap = null;
                    // Marks that an action happened, so back navigation rebuilds the pager.
                    actionDone = "yes";

                    boolean isFailureCase = false;
                    // A non-empty message with any code other than "200" shows the error alert.
                    // Code "200" shows the success alert and marks the user checked in. An empty
                    // message with a non-200 code shows no alert and keeps user_status
                    // "available".
                    if (Utils.isNotEmpty(message) && !code.equals("200")) {
                        onBookingAlert(R.string.checkin, message, "-ve");
                        isFailureCase = true;
                    } else if (code.equals("200")) {
                        onBookingAlert(R.string.checkin, message, "+ve");
                        user_status = "checked_user";
                    }

                    // On failure the method returns here after showing the content. The schedule,
                    // gallery, share, favorites and calendar sections are not built, and
                    // eventStart and eventEnd are not recomputed.
                    if (isFailureCase) {
                        hideProgressDialog();
                        mScrollView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                else {
                    // Without a reply, counts and user state come from the merged detail data.
                    booked_ietm = detailMap.get("booked");
                    enqueued_ietm = detailMap.get("queue");
                    available_ietm = detailMap.get("available");
                    isBookAble = detailMap.get("is_bookable");
                    isClosed = detailMap.get("closed");
                    user_status = detailMap.get("user_status");
                    checked_in = detailMap.get("checked_in");
                    canUserCheckIn = detailMap.get("user_can_checkin");
                    show_booking_list = detailMap.get("show_booking_list");

                    // HANDLE CHECKABLE USER
                    if (Utils.isNotEmpty(user_status)
                            && user_status.equalsIgnoreCase("booked")) {
                        if (Utils.isNotEmpty(checked_in)
                                && Utils.isNotEmpty(canUserCheckIn)) {
                            if (checked_in.equals("0")
                                    && canUserCheckIn.equals("1")) {
                                user_status = "checkable_user";
                            }
                        }
                    }
                }
				
				try{
					// Blanks become "0" so the Integer.valueOf calls below only throw on
					// non-numeric text. In that case system_status keeps whatever value it already
					// had.
					if (TextUtils.isEmpty(isClosed)) { isClosed = "0" ;}
					if (TextUtils.isEmpty(isBookAble)) { isBookAble = "0" ;}
					if (TextUtils.isEmpty(booked_ietm)) { booked_ietm = "0" ;}
					if (TextUtils.isEmpty(enqueued_ietm)) { enqueued_ietm = "0" ;}
					if (TextUtils.isEmpty(available_ietm)) { available_ietm = "0" ;}
					
					booked_number = Integer.valueOf(booked_ietm);
					queued_number = Integer.valueOf(enqueued_ietm);
					available_number = Integer.valueOf(available_ietm);
					
					if (isBookAble != null && isClosed != null) {
						// The sum is at least 0 whenever both counts are non-negative; for example
						// 0 available and 0 queued gives 0, which still resolves a status.
						int check_data = available_number + queued_number;
						if (check_data > - 1) {
							// GET THE STATUS ACCORDAING TO THE VALUES
							system_status = getSystemStatus(isBookAble, isClosed, available_number, queued_number);
						}} } catch(NumberFormatException nex) { nex.printStackTrace(); }

				Log("USER STATUS: " + user_status + " SYSTEM STATUS: " + system_status);
				
				// An empty status, "other_system" and "free_system" all hide both the counts
				// layout and the availability box.
				if (Utils.isEmpty(system_status)) {
					bookingLayout.setVisibility(View.GONE);
					courseBookingAvailability.setVisibility(View.GONE);
				} else if (system_status.equalsIgnoreCase("other_system") || system_status.equalsIgnoreCase("free_system")) {
					bookingLayout.setVisibility(View.GONE);
					courseBookingAvailability.setVisibility(View.GONE);
				} else {
					bookingLayout.setVisibility(View.VISIBLE);
					// READ POSITION IN QUEUE
                    int q_position = -1;
                    if (detailMap.containsKey("queue_position")) {
                        position_on_q = detailMap.get("queue_position");
                        if (Utils.isNotEmpty(position_on_q)) {
                            try {
                                q_position = Integer.valueOf(position_on_q);
                            } catch (Exception q_ex) {
                                q_ex.printStackTrace();
                                q_position = 0;
                            }
                        }
                    }

                    // CHECK FOR IN4U ISSUES
                    if (actionBtn != null) {
                        // With an InForYou login configured, a user lacking any of token, username
                        // or password is treated as "undefined", which leads to the login button.
                        if (hasInForYouLogin()) {
                            // NO INFORYOU SESSION: TREAT USER AS NOT LOGGED IN
                            if (!hasInforYouSession()) {
                                user_status = "undefined";
                            }
                        }

                        // GET THE STATUS ACCORDING TO USER AND SYSTEM
                        // STATUS AND PRODUCE ID
                        UserStatusPolicy mStatusPolicy = this
                                .getStatus(user_status, system_status);
                        // Computed for every state, but only the states that call setStatusTexts
                        // make them visible.
                        String[] tvTexts = this.getStringForStatusView(
                                booked_number, queued_number, q_position);

                        switch (mStatusPolicy) {
                            // Already checked in: the texts stay, but the counts layout and the
                            // action button are hidden.
                            case CHECKEDIN: {
                                this.setStatusTexts(tvTexts);
                                statusLayout.setVisibility(View.GONE);
                                actionBtn.setVisibility(View.GONE);
                                break;
                            }
                            // A checkable user gets a check-in button that sends a "checkin" task
                            // through checkInListener.
                            case CHECKABLE: {
                                this.setStatusTexts(tvTexts);
                                statusLayout.setVisibility(View.GONE);

                                // SET CHECKIN OPTIONS
                                actionBtn.setText(getString(R.string.checkin));
                                actionBtn.setTextColor(Color.BLACK);
                                actionBtn.setOnClickListener(checkInListener);
                                actionBtn.setBackgroundStateColors("reserve", true, false);
                                break;
                            }
                            // For a queued user, the tag tells negativeListener to send
                            // "canceluserfromqueue" after confirmation.
                            case ENQUEUED: {
                                this.setStatusTexts(tvTexts);
                                statusLayout.setVisibility(View.GONE);
                                // SET DEQUEUE OPTIONS
                                actionBtn.setText(getString(R.string.btn_cancel_from_queue));
                                actionBtn.setTextColor(Color.WHITE);
                                actionBtn.setOnClickListener(negativeListener);
                                actionBtn.setTag(R.id.task_name, "canceluserfromqueue");
                                actionBtn.setBackgroundStateColors("dequeue", true, false);
                                break;
                            }
                            // positiveListener decides at click time between the login screen and
                            // the book-now screen.
                            case BOOKABLE: {
                                // SET BOOKABLE OPTIONS
                                actionBtn.setText(getString(R.string.btn_book_now));
                                actionBtn.setTextColor(Color.BLACK);
                                actionBtn.setOnClickListener(positiveListener);
                                actionBtn.setBackgroundStateColors("enqueue", true, false);
                                break;
                            }
                            // Same listener as BOOKABLE; only the label changes to joining the
                            // queue, and the counts stay visible.
                            case QABLE: {
                                statusLayout.setVisibility(View.VISIBLE);

                                // SET ENQUEUEABLE OPTIONS
                                actionBtn.setText(getString(R.string.btn_join_in_queue));
                                actionBtn.setTextColor(Color.BLACK);
                                actionBtn.setOnClickListener(positiveListener);
                                actionBtn.setBackgroundStateColors("enqueue", true, false);
                                break;
                            }
                            // For a booked user, the tag makes negativeListener send
                            // "canceluserreservation" after confirmation.
                            case BOOKED: {
                                this.setStatusTexts(tvTexts);
                                statusLayout.setVisibility(View.GONE);
                                // SET REMOVE FROM BOOKING OPTIONS
                                actionBtn.setText(getString(R.string.btn_cancel_booking));
                                actionBtn.setTextColor(Color.WHITE);
                                actionBtn.setOnClickListener(negativeListener);
                                actionBtn.setTag(R.id.task_name, "canceluserreservation");
                                actionBtn.setBackgroundStateColors("cancelbooking", true, false);
                                break;
                            }
                            // Not logged in: the button opens a login screen. The InForYou style
                            // is white text, the normal style black text.
                            case UNDEFINED: {
                                statusLayout.setVisibility(View.VISIBLE);

                                // SET LOGIN / LOGIN IN4U OPTIONS
                                actionBtn.setText(getString(R.string.login_btn_text));
                                actionBtn.setOnClickListener(positiveListener);

                                if (hasInForYouLogin() == true) {
                                    actionBtn.setTextColor(Color.WHITE);
                                    actionBtn.setBackgroundStateColors("inforyou_login", true, false);
                                } else {
                                    actionBtn.setTextColor(Color.BLACK);
                                    actionBtn.setBackgroundStateColors("login", true, false);
                                }
                                break;
                            }
                            // Closed slot: counts remain visible, but the top and bottom bars and
                            // the action button are hidden.
                            case EXPIRED: {
                                statusLayout.setVisibility(View.VISIBLE);
                                bar0.setVisibility(View.GONE);
                                bar100.setVisibility(View.GONE);
                                // HIDE ACTION BUTTON
                                actionBtn.setVisibility(View.GONE);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // SET TEXTS
                    tv_booked_number.setText(booked_ietm);
                    tv_queue_number.setText(enqueued_ietm);
                    tv_available_number.setText(available_ietm);

                    tv_booked_status.setText(getString(R.string.text_booked_items_number));
                    tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
                    tv_available_status.setText(getString(R.string.text_available_items_number));

                    tv_other_user.setText(getString(R.string.other_booked_users_text));
                    tv_other_user.setOnClickListener(showOthesListenter);

                    // HANDLE USERS THROUG SHOW BOOKING LIST ID
                    if (Utils.isNotEmpty(show_booking_list)) {
                        if (show_booking_list.equals("1")) {
                            bar100.setVisibility(View.VISIBLE);
                            tv_other_user.setVisibility(View.VISIBLE);
                        } else if (show_booking_list.equals("0")) {
                            bar100.setVisibility(View.GONE);
                            tv_other_user.setVisibility(View.GONE);
                        }
                    } else {
                        bar100.setVisibility(View.GONE);
                        tv_other_user.setVisibility(View.GONE);
                    }

                    try {
                        if (Utils.isNotEmpty(booked_ietm)) {
                            booked_number = Integer
                                    .valueOf(booked_ietm);
                        }
                        if (Utils.isNotEmpty(available_ietm)) {
                            available_number = Integer
                                    .valueOf(available_ietm);
                        }
                    } catch (NumberFormatException nex) {
                        nex.printStackTrace();
                    } finally {
                        if (Utils.isNotEmpty(booked_ietm)) {
                            booked_number = Integer
                                    .valueOf(booked_ietm);
                        }
                        if (Utils.isNotEmpty(available_ietm)) {
                            available_number = Integer
                                    .valueOf(available_ietm);
                        }

                        // Italian uses the singular label for counts of 0 and 1. For example, a
                        // count of 1 shows the singular "booked" label, while 2 keeps the plural
                        // set above.
                        if (booked_number > -1
                                && booked_number < 2
                                && (LocaleUtils
                                .getInstance()
                                .getLocale(mContext)
                                .equals(Locale.ITALY) || LocaleUtils
                                .getInstance().getLocale(mContext)
                                .equals(Locale.ITALIAN))) {
                            tv_booked_status
                                    .setText(getString(R.string.text_booked_items_number_singular));
                        }

                        if (available_number > -1
                                && available_number < 2
                                && (LocaleUtils
                                .getInstance()
                                .getLocale(mContext)
                                .equals(Locale.ITALY) || LocaleUtils
                                .getInstance().getLocale(mContext)
                                .equals(Locale.ITALIAN))) {
                            tv_available_status
                                    .setText(getString(R.string.booking_status_available_singular));
                        }
                    }
                    // APPLY FONT TO THE TEXTVIEW
                    if (IPConstants.app_settings.containsKey(
                            "app_std_booking_texts_font_normal")) {
                        // The same configured font goes to the numbers, labels, subtitle and link;
                        // the status title gets it in the next block.
                        Typeface tvTitleTypeface = FontManager
                                .getInstance(mContext)
                                .getFont(
                                        IPConstants
                                                .getKeySafely("app_std_booking_texts_font_normal"));
                        subtv_user_status.setTypeface(tvTitleTypeface);
                        tv_booked_number.setTypeface(tvTitleTypeface);
                        tv_queue_number.setTypeface(tvTitleTypeface);
                        tv_available_number.setTypeface(tvTitleTypeface);
                        tv_booked_status.setTypeface(tvTitleTypeface);
                        tv_queue_status.setTypeface(tvTitleTypeface);
                        tv_available_status.setTypeface(tvTitleTypeface);
                        tv_other_user.setTypeface(tvTitleTypeface);

                    }

                    if (IPConstants.app_settings.containsKey(
                            "app_std_booking_texts_font_normal")) {
                        Typeface tvTitleTypeface = FontManager
                                .getInstance(mContext)
                                .getFont(
                                        IPConstants
                                                .getKeySafely("app_std_booking_texts_font_normal"));
                        tv_user_status.setTypeface(tvTitleTypeface);
                    }
                    // APPLY THE COLORS TO VIEWS
                    // SET THE VIEW BG COLOR
                    if (IPConstants.app_settings
                            .containsKey(
                                    "app_std_booking_layout_booknow_bg_color")
                            && IPConstants
                            .getKeySafely("app_std_booking_layout_booknow_bg_color") != null) {
                        // Optional colours: each is applied only when its settings key exists and
                        // has a value.
                        int bg_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_layout_booknow_bg_color"));
                        bookingLayout.setBackgroundColor(bg_color);
                    }
                    // SET THE BARS COLOR
                    if (IPConstants.app_settings.containsKey(
                            "app_std_booking_layout_line_color")
                            && IPConstants
                            .getKeySafely("app_std_booking_layout_line_color") != null) {
                        int bar_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_layout_line_color"));
                        bar0.setBackgroundColor(bar_color);
                        bar6.setBackgroundColor(bar_color);
                        bar7.setBackgroundColor(bar_color);
                        bar100.setBackgroundColor(bar_color);
                    }
                    // APPLY FONT COLORS AND ROUNDED PATH
                    // BOOKED ITEMS
                    int booked_color = Color.GRAY;
                    if (IPConstants.app_settings.containsKey(
                            "app_std_booking_booked_item_color")
                            && IPConstants
                            .getKeySafely("app_std_booking_booked_item_color") != null) {
                        booked_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_booked_item_color"));
                    }
                    tv_booked_number.setTextColor(booked_color);
                    Utils.drawRoundedView(tv_booked_status, 16,
                            booked_color, booked_color, 2);

                    // QUEUED ITEMS
                    int queue_color = Color.YELLOW;
                    if (IPConstants.app_settings.containsKey(
                            "app_std_booking_queue_item_color")
                            && IPConstants
                            .getKeySafely("app_std_booking_queue_item_color") != null) {
                        queue_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_queue_item_color"));
                    }
                    tv_queue_number.setTextColor(queue_color);
                    Utils.drawRoundedView(tv_queue_status, 16,
                            queue_color, queue_color, 2);

                    // AVAILABLE ITEMS
                    int available_color = Color.GREEN;
                    if (IPConstants.app_settings.containsKey(
                            "app_std_booking_available_item_color")
                            && IPConstants
                            .getKeySafely("app_std_booking_available_item_color") != null) {
                        available_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_booking_available_item_color"));
                    }
                    tv_available_number.setTextColor(available_color);
                    // The user-status title shares the "available" colour.
                    tv_user_status.setTextColor(available_color);
                    Utils.drawRoundedView(tv_available_status,
                            16, available_color, available_color,
                            2);
                }

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		 }
			else 
			{
            	courseBookingAvailability.setVisibility(View.GONE);
            }
			
            /**
             * SCHEDULES OF THE COURSE GROUPED BY WEEKDAY
             */
            
            if (mSchedules == null)
            {
            	mSchedules = new CopyOnWriteArrayList<>();
            }
            
            LinearLayout  courseAvailability = (LinearLayout) detailView.findViewById(R.id.course_availability);
			// The schedule box appears only online and when the load produced at least one entry
			// in mSchedules.
			if (haveNet && mSchedules.size() > 0) {
				GradientDrawable caBg = 
						CustomGradientDrawable.getShapedDrawable(shapeRadius, boxBgColor,  borderColor, boxBgAlpha, borderAlpha, borderWidth, null);
				courseAvailability.setBackgroundDrawable(caBg);					    			
			
				TableRow courseAvailabilitylHeader = (TableRow) detailView.findViewById(R.id.course_availability_title_tablerow_layout);            
				
				GradientDrawable cahBg = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, 
						borderWidth, "round_top");    		
				courseAvailabilitylHeader.setBackgroundDrawable(cahBg);
				
				// HEADER ICON
				ImageView caHeaderIcon = (ImageView) detailView.findViewById(R.id.course_availability_title_icon);
				AwesomeTextView caHeaderTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_availability_title_tvicon);
            	if (hasBookingLabelImage)
            	{
            		caHeaderIcon.setVisibility(View.VISIBLE);
            		caHeaderTvIcon.setVisibility(View.GONE);
            		
            		caHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),
            				getActivity()));	
            	}
            	else
            	{
            		caHeaderIcon.setVisibility(View.GONE);
            		caHeaderTvIcon.setVisibility(View.VISIBLE);
            		
            		// TEXT ICON
            		caHeaderTvIcon.setIconByKey("icon_headline");
            		caHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
            		caHeaderTvIcon.setIconSize(22);
            	}
            	
            	
            	
            	// TITLE
				TextView caHeaderTv = (TextView) detailView.findViewById(R.id.course_availability_title_text);
				caHeaderTv.setTextColor(booking_header_text_color);	
			
				final ExpandableListView expandbleList = (ExpandableListView) detailView.findViewById(R.id.daysExpandableListView); 
    			expandbleList.setGroupIndicator(null);
    			expandbleList.setClickable(true);
    			expandbleList.setVisibility(View.VISIBLE);
    			
    			expandbleList.setDivider(new ColorDrawable(Color.TRANSPARENT));
    			
    			GradientDrawable ldBg = 
    					CustomGradientDrawable.getShapedDrawable(shapeRadius, boxBgColor,  borderColor, boxBgAlpha, borderAlpha, 1, null);
    			expandbleList.setBackgroundDrawable(ldBg);

				// Keyed by weekday number as a string, so several entries on the same day collapse
				// into one group.
				HashMap<String,String> groupItemMap = new HashMap<>();
				final ArrayList<Object> childItem = new ArrayList<>();
				ArrayList<String> groupItem = new ArrayList<>();
				
				DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
				String[] weekdays = dateFormatSymbols.getWeekdays();
				
				for (ConcurrentHashMap<String,String> schedule : mSchedules)
				{
					int weekday = Integer.parseInt(schedule.get("weekday"));
					String capitalizeString = Utils.capitalizeFirstLetters(weekdays[weekday + 1]);
					// Example: entries with weekday 1 and 1 and 3 give two groups, keys "1" and
					// "3", with localized day names as values.
					groupItemMap.put(weekday + "", capitalizeString);
				}
				
				 // USE TREEMAP TO SORT THEM
				 Map<String,String> sortedMap = new TreeMap<>(groupItemMap);
				 Iterator<String> iterator = sortedMap.keySet().iterator();
				 // For each day group, every schedule entry whose weekday name matches is
				 // collected as a child with title "hour - hour_stop", the area as subtitle, and
				 // its uniqueid and weekday for the click handler.
				 while(iterator.hasNext()){  
				  
					 String key = iterator.next();
				  	 String value = sortedMap.get(key);
				  	groupItem.add(value);
				  	ArrayList<HashMap<String,String>> child = new ArrayList<>();
				  	for (ConcurrentHashMap<String,String> item : mSchedules)
					{
						// GET WEEKDAY FOR COMPARISON
						String capitalizeString = Utils.capitalizeFirstLetters(
								weekdays[Integer.parseInt(item.get("weekday")) + 1]);

						if (value.equals(capitalizeString))
						{	
							 HashMap<String,String> childMap = new HashMap<>();
							 childMap.put("uniqueid", item.get("uniqueid"));
							 childMap.put("weekday", item.get("weekday"));
							 childMap.put("title", (String)item.get("hour") + " - " + (String) item.get("hour_stop"));
							 childMap.put("subtitle", item.get("area"));
							 child.add(childMap);
						}
					}
				  	
				    // childItem stays index-aligned with groupItem, which the adapter relies on
				    // when it looks up children by group position.
				    childItem.add(child);	  
				  } 
				 				
				final BookingExpandableListAdapter expandableAdapter = 
						new BookingExpandableListAdapter(groupItem,childItem);
				 
				expandableAdapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				expandbleList.setAdapter(expandableAdapter);
				
				// SET HEIGHT AUTOADJUST
				ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
				// The collapsed height is the padding plus 48 dp per group, converted with
				// density. For example, density 2 and 3 groups give 288 px plus padding; the list
				// must size itself because it sits inside a scroll view.
				params.height = (int) (   expandbleList.getPaddingTop()
				   + (48 * density) * expandbleList .getExpandableListAdapter().getGroupCount()
				   + expandbleList.getPaddingBottom());
				expandbleList.setLayoutParams(   params     );
				
				// LET AUTODJUST LIST HEIGHT
	    		expandbleList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() 
	    		{
	    		    @Override
	    		    public void onGroupExpand(int groupPosition) 
	    		    {	            	
	            	    // Expanding adds 44 dp per child of that group to the current height; for
	            	    // example, 2 children at density 2 add 176 px.
	            	    int totalHeight =  expandbleList.getHeight();
	            	    totalHeight+= (int) (44 * density * expandableAdapter.getChildrenCount(groupPosition));
	            	    
	             	    ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
	             	    params.height = totalHeight;
	             	    expandbleList.setLayoutParams(params);
	             	    expandbleList.requestLayout();
	            	}
	    		});
	    		
	            expandbleList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() 
	    		{
	    		    @Override
	    		    public void onGroupCollapse(int groupPosition) 
	    		    {
	             	    // Collapsing lowers the current height by a fixed dp amount per child of
	             	    // the collapsed group.
	             	    int totalHeight =  expandbleList.getHeight();
	             	    totalHeight-= (int) (40 * density * expandableAdapter.getChildrenCount(groupPosition));
	             	    
	             	    ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
	                    params.height = totalHeight;
	                    expandbleList.setLayoutParams(params);
	                    expandbleList.requestLayout();
	    		    }
	    		});
			}
            else 
			{
				courseAvailability.setVisibility(View.GONE);
			}            
          
            // ADD TO FAVORITES CONTAINER
            if (mDatabaseHelper.isFavoriteExist(detailMap.get("uniqueid"),"booking") || Utils.hasBundleValue(getIntent(), "from_favorite") ) {
            	findViewById(R.id.add_favorites_button).setVisibility(View.GONE);
            }
            
            //  GALLERY
            LinearLayout gallery_container = (LinearLayout) detailView.findViewById(R.id.gallery_container);
            GradientDrawable cgBg = 
					CustomGradientDrawable.getShapedDrawable(shapeRadius, boxBgColor,  borderColor, boxBgAlpha, borderAlpha, borderWidth, null);
            gallery_container.setBackgroundDrawable(cgBg);
            
            // BACKGROUND FOR HEADER
            LinearLayout gallery_header = (LinearLayout) detailView.findViewById(R.id.gallery_header);
            GradientDrawable cghBg = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, 
            			borderWidth, "round_top");    		
            gallery_header.setBackgroundDrawable(cghBg);
            
            //  GALLERY HEADER
            TextView cgHeaderTv = (TextView) detailView.findViewById(R.id.gallery_header_title);
            cgHeaderTv.setTextColor(booking_header_text_color);	
            
            // Used as each thumbnail's view id, so a click knows which image to open the slideshow
            // at.
            int idx = 0;
            if (mGalleryImages!=null) {
            	if (mGalleryImages.size()>0) {
	        	    LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
	        	    // Thumbnails are rebuilt from scratch on every render.
	        	    gallery_thumbs.removeAllViews();
	        	    for (String imageName : mGalleryImages) {
	                    final ImageView imageView = new ImageView(getActivity());
	
	                    LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
	                            (int) (50 * density), (int) (50 * density));
	
	                    imageViewLayoutParams.rightMargin = 5;
	                    imageView.setLayoutParams(imageViewLayoutParams);
	                    imageView.setId(idx);
	
	                    gallery_thumbs.addView(imageView);
	
	                    // The preview URL has the form base_cdn + user_id + "/" + row image width
	                    // + "x" + row image height + "c/" + file name. For example, sizes 120 and
	                    // 90 give ".../120x90c/photo.jpg".
	                    String previewImageUrl = IPConstants.getKeySafely("base_cdn")+getResources().getString(R.string.user_id) + "/"
	            				+ IPConstants.getKeySafely("app_std_table_row_image_width")
	            				+ "x" + IPConstants.getKeySafely("app_std_table_row_image_height") +  "c/" + imageName;
	                    Drawable appIcon = ImageUtils.getAppIcon(mContext);
	                    // Glide loads the thumbnail asynchronously with the app icon as
	                    // placeholder.
	                    Glide.with(getContext()).load(previewImageUrl).placeholder(appIcon).into(imageView);
	
	                    imageView.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick( View v) {
	                            // OPEN SLIDESHOW
	                            final Intent intent = new Intent(BookingDetailActivity.this, PhotoGalleryViewPagerActivity.class);
	                            // The whole image list goes along with the clicked index, so the
	                            // slideshow can page through all images.
	                            intent.putExtra("imageList", mGalleryImages);
	                            intent.putExtra("imageNumber", imageView.getId());
	                            Utils.copyBundleValue("isChild", true, intent);
	                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
	                        }
	                    });
	                    idx++;
	        	    }
            	} 
            	else gallery_container.setVisibility(View.GONE);
            } else gallery_container.setVisibility(View.GONE);
            
            // IMAGE SIDE
            LinearLayout pLayout = (LinearLayout)detailView.findViewById(R.id.id_progressBar);
            mPic = (ImageView) detailView.findViewById(R.id.pic);
            
            // SET VISIBILITY WHEN NO IMAGE
            if (haveNet) pLayout.setVisibility(View.VISIBLE);
			else 
			{
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}
            
            if (pLayout.getVisibility() == View.VISIBLE) {
            	 mPic.setVisibility(View.GONE);
            }
            
			widthDevice = getDeviceWidth();
			
			if (detailMap.get("image")!=null && detailMap.get("image").length()>0 && haveNet) {
				
				// The main image URL uses the device width and "x0" in its size part.
				String imageUrl = IPConstants.getKeySafely("base_cdn")+ 
							getResources().getString(R.string.user_id) + "/" + widthDevice + "x0/" + 
								detailMap.get("image");
				mPic.setTag(imageUrl);
				// A download left from an earlier render is cancelled, so only the latest task
				// fills mPic.
				if (downloadImageTask != null) {
					downloadImageTask.cancel(true);
				}
				
				downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
				downloadImageTask.execute(mPic);
			} else 
			{
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}
        } catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (Resources.NotFoundException ex) {
			ex.printStackTrace();
		}
        
        // SHARE
        try {
	        // Rebuilt on every render; removeAllViews keeps repeated calls from stacking share
	        // buttons.
	        LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
			shareContainer.setVisibility(View.VISIBLE);
			shareContainer.removeAllViews();
			shareBtn = new ClickableLayout(getActivity(),"share");
			shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
			shareBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The shared link is the first non-null of url, link_url_1, link_url_2 and
					// website, with app_link_android as the last fallback.
					String urlToShare = null;
					if (url!=null) {
						urlToShare = url;
					} else if (link_url_1!=null) {
						urlToShare = link_url_1;
					} else if (link_url_2!=null) {
						urlToShare = link_url_2;
					} else if (website!=null) {
						urlToShare = website;
					} else {
						urlToShare = app_link_android;
					}
					// The shared title is the first non-null of name, title and link_name_1, else
					// link_name_2.
					String shareTitle  = null;
					if (name != null) {
						shareTitle = name;
					} else if (title!=null) {
						shareTitle = title;
					} else if (link_name_1!=null) {
						shareTitle = link_name_1;
					} else {
						shareTitle = link_name_2;
					}
					// SHARE ASSEMBLE
					HashMap<String, Object> contents = new HashMap<>();
					if (uniqueid!=null) {
						contents.put("Id", uniqueid);
					}
					
					if (urlToShare!=null) {
						contents.put("Url", urlToShare);
					}
					if (shareTitle!=null) {
						contents.put("Title", shareTitle);
					}
					
					if (address!=null) {
						contents.put("Description", address);
					}
					
					if (image!=null) {
						contents.put("Image", image);
					}
					if ((adMap != null)) {
						contents.put("adMap", adMap);
					}
					contents.put("sectionId", "booking");
					contents.put("contentId", uniqueid);
					sharePanel = new SharePanel(BookingDetailActivity.this);
					sharePanel.updateContents(contents);
					sharePanel.open();
				}
			});
			shareContainer.addView(shareBtn);
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        // FAVORITES
        LinearLayout favoritesContainer = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);
        favoritesContainer.setVisibility(View.VISIBLE);
        favoritesContainer.removeAllViews();
        
        // ADD TO FAVORITES ONLY IF CURRENT ITEM COME NOT FROM FAVORITES SET
	    if (!mDatabaseHelper.isFavoriteExist(uniqueid, "booking") && !Utils.hasBundleValue(getIntent(), "from_favorite")) {
	    	addFavouriteBtn = new ClickableLayout(getActivity(),"favorites");
	    	addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
	    	addFavouriteBtn.setOnClickListener(new View.OnClickListener(){
	    		@Override
	    		public void onClick(View v) {
	    			// Stores all intent extras as JSON, which is why name, image, coordinates and
	    			// address were copied into the intent earlier. A false return shows the
	    			// "already exists" toast.
	    			if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),"booking")) {
	    				addedToFavToast(); // CONFIRMATION MESSAGE
	    			} else {
	    				existedInFavToast(); // CONFIRMATION MESSAGE
	    			}
	    		}
	    	});
	    	favoritesContainer.addView(addFavouriteBtn);
	    } else favoritesContainer.setVisibility(View.GONE);
    	
	    // CALENDAR
    	try { 
	    	mTitle   = detailMap.get("title");
	    	mLocation = detailMap.get("location_name") + " - " + locationAdress;
	    	mDescription = detailMap.get("subtitle");
	    	mImage = detailMap.get("image");
	
	    	mHourStart = detailMap.get("hour");
	    	mHourStop = detailMap.get("hour_stop");
	    	// The address is capitalized word by word and becomes the calendar event location.
	    	locationAdress = Utils.capitalizeFirstLetters(detailMap.get("address"));
	    	if (fullAddress != null && Utils.isNotEmpty(locationAdress))  {
	    		fullAddress = fullAddress.concat(locationAdress); 
	    	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
    	// The next date of the course's weekday, with Sunday as 0. Calendar gives Sunday as 1, so
    	// one is subtracted. For example, Wednesday (3) and a Monday event (1) give (7 - 3 + 1) %
    	// 7 = 5 days ahead; the same weekday gives 0, meaning today.
    	int eventDay = Integer.parseInt(detailMap.get("weekday"));
    	int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    	currentDay--;
    	int difference = (7-currentDay+eventDay)%7;
    	
		long currentMilliSeconds = System.currentTimeMillis();
		// Subtracting the current hour, minute, second and millisecond from now leaves the start
		// of today in local time.
		currentMilliSeconds -= (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000);
		currentMilliSeconds -= (Calendar.getInstance().get(Calendar.MINUTE) * 60 * 1000);
		currentMilliSeconds -= (Calendar.getInstance().get(Calendar.SECOND) * 1000);
		currentMilliSeconds -= (Calendar.getInstance().get(Calendar.MILLISECOND));
	
		// At most 6 × 86,400,000 = 518,400,000 ms, which fits in an int before it is widened to
		// long.
		long milliSecondsToAdd = difference *  (24 * 60 * 60 * 1000) ;
		long eventMilliSeconds = currentMilliSeconds + milliSecondsToAdd;
	
		// Only times of exactly two colon-separated parts are counted; anything else leaves an
		// offset of 0. For example, "18:30" adds 18 × 3,600,000 + 30 × 60,000 = 66,600,000 ms.
		StringTokenizer time_start = new StringTokenizer(detailMap.get("hour"),":");
		StringTokenizer time_stop = new StringTokenizer(detailMap.get("hour_stop"),":");
	
		long timeStart = 0;
		long timeEnd = 0;
		if (time_start.countTokens() == 2) {
			timeStart += Integer.parseInt(time_start.nextToken()) * 60 * 60 * 1000;
			timeStart += Integer.parseInt(time_start.nextToken()) * 60 * 1000;
		}
		if (time_stop.countTokens() ==2) {
			timeEnd += Integer.parseInt(time_stop.nextToken()) * 60 * 60 * 1000;
			timeEnd += Integer.parseInt(time_stop.nextToken()) * 60 * 1000;
		}
	
		eventStart = eventMilliSeconds + timeStart;
		eventEnd = eventMilliSeconds + timeEnd;
	
		try {
			LinearLayout calendarContainer = (LinearLayout) findViewById(R.id.add_calendar_button);
			calendarContainer.setVisibility(View.VISIBLE);
			calendarContainer.removeAllViews();
			addCalendarBtn = new ClickableLayout(getActivity(),"calendar");
			addCalendarBtn.setTexts(IPConstants.getKeySafely("icon_add"), R.string.std_link_add_calendar);
			// The calendar permission group is requested first. The event is added only if at
			// least one permission in it is granted.
			addCalendarBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// CHECK PERMISSION FOR CALENDAR
						String permissionGroup = "android.permission-group.CALENDAR";
						PermissionManager permissionManager = PermissionManager.getInstance();
						permissionManager.buildRequest(BaseAppActivity.activity, new String[]{permissionGroup}, new ResponseCallback() 
						{
							@Override
							public void onResponseReady(ArrayList<String> groupsRequested,
									ArrayList<Permission> granted, ArrayList<Permission> deniend) {
								if (granted.size() > 0) {
									if (((mDateStop == null) || (mDateStop.length()<=1)) && ((mDateStart != null) && (mDateStart.length()>1)))
									{
										mDateStop = mDateStart;
									}
									
									// Skips adding when an event with the same title already
									// exists on the same date.
									if (!eventExists(eventStart,eventEnd,mTitle))
									{

										ContentValues event = new ContentValues();
										// These ContentValues are used only for the direct
										// provider insert when no calendar app handles the insert
										// intent.
										event.put(CalendarContract.Events.CALENDAR_ID, 1);
										if (title!=null) {
											event.put(CalendarContract.Events.TITLE, title);
										} else if (name!=null) {
											event.put(CalendarContract.Events.TITLE, name);													
										}
										
										if (text!=null) {
											event.put(CalendarContract.Events.DESCRIPTION, text);
										}
										if (locationAdress!=null) {
											event.put(CalendarContract.Events.EVENT_LOCATION, locationAdress);
										} else if (fullAddress!=null) {
											event.put(CalendarContract.Events.EVENT_LOCATION, fullAddress);
										}
										
										event.put(CalendarContract.Events.DTSTART, eventStart);
										event.put(CalendarContract.Events.DTEND, eventEnd);
										event.put(CalendarContract.Events.ALL_DAY, 0);
										event.put(CalendarContract.Events.HAS_ALARM, 1);
		
										Uri eventsUri = CalendarContract.Events.CONTENT_URI;
										try {
											// The insert intent carries the same title,
											// description, location and times, so a calendar app
											// can let the user confirm the event.
											Intent intent = new Intent(Intent.ACTION_INSERT)
			        						.setType("vnd.android.cursor.item/event")
			        						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart)
			        		    			.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd)
			        		    			.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
			        		    			.putExtra(CalendarContract.Events.TITLE, (title!=null)?title:(name!=null)?name:"")
			        		    			.putExtra(CalendarContract.Events.DESCRIPTION, (text!=null)?text:"")
			        		    			.putExtra(CalendarContract.Events.EVENT_LOCATION, (locationAdress!=null)?locationAdress:(fullAddress!=null)?fullAddress:"")
			        		    			.putExtra(CalendarContract.Events.ALL_DAY, 0)
			        		    			.putExtra(CalendarContract.Events.HAS_ALARM, 1);
											
			    			// INSERT DIRECTLY WHEN NO CALENDAR APP HANDLES THE INTENT
			    			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
										
						    // With no activity able to handle the intent, the event is written
						    // straight into the calendar provider; otherwise the calendar app is
						    // opened.
						    if(list.size()==0) {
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
									} else  existsInCalendarToast();						
								}
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
			calendarContainer.addView(addCalendarBtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
          
    	// Reached on every path except the early return for a failed booking reply, which shows
    	// the content itself.
    	hideProgressDialog();

        if (mScrollView != null) {
            mScrollView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reads every event row without a filter and returns true at the first row whose title equals
     * the given title and whose start falls on the same date as start, per TimeDateUtils.getDate.
     * end is not compared.
     */
    private boolean eventExists(long start, long end, String title)
    {   
    	try{
	    Cursor cursorCal =
	    	getActivity().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
	    		    new String[] { "calendar_id", "title", "description","dtstart", "dtend", "eventLocation" }, 
	    		    null, 
	    		    null, 
	    		    null);
	    
	    if ( cursorCal!=null ) 
	    {
		    cursorCal.moveToFirst();
		    // The array only supplies the row count for the loop bound.
		    String CNames[] = new String[cursorCal.getCount()];
	
		    for(int i = 0; i < CNames.length; i++)
		    {
		    	if (TextUtils.equals(cursorCal.getString(1), title) && 
		    			TimeDateUtils.getDate(Long.parseLong(cursorCal.getString(3))).equals(TimeDateUtils.getDate(start)))
		        {
		            return true;
		        }
		        cursorCal.moveToNext();
		    }
	    }
    	}catch(NumberFormatException ex)
    	{
    		ex.printStackTrace();
    	}
	
	    return false;
    }
    
    /**
     * Returns the instance set in onCreate, or null before any instance was created.
     */
    public static BookingDetailActivity getDetailActivity(){	
    	return detailActivity;
    }
    
    public BookingDetailActivity getDetailsActivity(){	
    	return this;
    }
    
    /**
     * Merges data.
     *
     * @param dataset1 - the dataset whose values win on equal keys.
     * @param dataset2 - the dataset driving the merge.
     * @return the merged data.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergeData( final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset1, 
    											final CopyOnWriteArrayList<ConcurrentHashMap<String, String>>  dataset2) {
    	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newDataSet = new CopyOnWriteArrayList<>();
    	
    	for(int i=0; i<dataset2.size(); i++) {
    		ConcurrentHashMap<String, String>  mergedMap = new ConcurrentHashMap<>();
    		ConcurrentHashMap<String, String>  map1 = dataset1.get(i);
    		ConcurrentHashMap<String, String>  map2 = dataset2.get(i);
    		
    		for (Map.Entry<String, String> entry : map2.entrySet()) {
    		    mergedMap.put(entry.getKey(), entry.getValue());
    		}
    		for (Map.Entry<String, String> entry : map1.entrySet()) {
    		    mergedMap.put(entry.getKey(), entry.getValue());
    		}
    		
    		newDataSet.add(mergedMap);
    	}

    	return newDataSet;
    }
    
    /**
	 * This method parse the booking JSON.
	 * 
	 * @param json
	 *            BookingData json.
	 * 
	 * @return the map holding the DBDATA and BOOKINGDATA sets, or null on failure.
	 */
    public HashMap<String, Object> parseBookingDetailJSON(String json)
    {
    	HashMap<String, Object> bigMap = new HashMap<>();
    	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<>();
    	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJsonBookingDataSet = new CopyOnWriteArrayList<>();
		try
		{
			JSONObject jObject = new JSONObject(json);

			String currentKey = null;

			Iterator<String> keys = jObject.keys();
			ConcurrentHashMap<String, String> curDBDataValueMap = new ConcurrentHashMap<>();
			ConcurrentHashMap<String, String> curValueMap  = new ConcurrentHashMap<>();
			JSONObject innerJObject = null;
			JSONArray mJSONTrainers = null;
			JSONArray mJSONSchedules= null;
			JSONArray mJSONGalleryImages= null;

			while (keys.hasNext()) {
				currentKey = keys.next();
				if (currentKey.equalsIgnoreCase("booking_options")) {
					final JSONObject bookObj = jObject.getJSONObject(currentKey);
					final Iterator<String> bookKeys = bookObj.keys();
					while (bookKeys.hasNext()) {
						final String curBookKey = bookKeys.next();
						// Every booking_options value is copied as text via optString, and the
						// course is marked booking_active.
						curValueMap.put(curBookKey, bookObj.optString(curBookKey));
						curDBDataValueMap.put("booking_active", "yes");
					}
				} else if (currentKey.equalsIgnoreCase("trainers")) {
					mTrainers = new CopyOnWriteArrayList<>();
					mJSONTrainers = jObject.getJSONArray(currentKey);
					for (int i=0; i<mJSONTrainers.length(); i++)  {
						innerJObject = mJSONTrainers.getJSONObject(i);
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> trainerMap = new ConcurrentHashMap<>();
						while (innerKeys.hasNext()) {
							final String currentInnerKey = innerKeys.next();
							trainerMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							// Each trainer is tagged with the course's uniqueid as read from the
							// detail map at that point of the key iteration.
							trainerMap.put("course_uniqueid", curDBDataValueMap.get("uniqueid"));
						}
						mTrainers.add(trainerMap);
					}
				} else if (currentKey.equalsIgnoreCase("activities")) {
					mSchedules = new CopyOnWriteArrayList<>();
					mJSONSchedules = jObject.getJSONArray(currentKey);
					for (int i=0; i<mJSONSchedules.length(); i++)  {
						innerJObject = mJSONSchedules.getJSONObject(i);
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> scheduleMap = new ConcurrentHashMap<>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = innerKeys.next();
							scheduleMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
						}
						mSchedules.add(scheduleMap);
					}
				} else if (currentKey.equalsIgnoreCase("gallerypreview")) {
					// The gallery list is cleared before refilling, so repeated loads do not
					// duplicate thumbnails.
					mGalleryImages.clear();
					mJSONGalleryImages = jObject.getJSONArray(currentKey);
					for (int i=0; i<mJSONGalleryImages.length(); i++)  {
						String innerItem = mJSONGalleryImages.optString(i);
						mGalleryImages.add(innerItem);
					}
				} else if (currentKey.equalsIgnoreCase("is_bookable") == false) {
					// Every other key except is_bookable goes into the detail map, so the detail
					// map never carries is_bookable.
					curDBDataValueMap.put(currentKey, jObject.optString(currentKey));
				} else if (currentKey.equalsIgnoreCase("is_bookable") == true) {
					// "0" blanks all booking fields and sets is_bookable to "no"; "1" sets "yes".
					// Any other value adds no is_bookable entry, so the screen then shows the
					// contact-based book-now button instead of the availability block.
					if ( jObject.optString(currentKey).equals("0") )
						{
							// NOT bookable
						    curValueMap.put("is_bookable","no");
						    curValueMap.put("available", "");
					        curValueMap.put("booked", "");
					        curValueMap.put("queue", "");
					        curValueMap.put("booking_id","");
					        curValueMap.put("closed", "");
					        curValueMap.put("user_status", "");
					        curValueMap.put("checked_in", "");
					        curValueMap.put("user_can_checkin", "");
					        curDBDataValueMap.put("booking_active", "yes");
					    } else if ( jObject.optString(currentKey).equals("1") ) {
					        curValueMap.put("is_bookable","yes");
					    }
				}
			}
			mDetailData.add(curDBDataValueMap);
			mJsonBookingDataSet.add(curValueMap);

			bigMap.put("DBDATA", mDetailData);
			bigMap.put("BOOKINGDATA", mJsonBookingDataSet);

		} catch (Exception ex) {
			ex.printStackTrace();
			bigMap = null;
		}

		return bigMap;
	}
    
    /**
	 * This method gets the Token for In For You login.
	 * 
	 * @return the stored In For You token.
	 */
	private String getIn4UToken() {
		return mAppPreference.getString("auth_success");
	}
    
	/**
	 * This method parse the RESPONSE JSON.
	 * 
	 * @param json
	 *            RESPONSE json.
	 * 
	 * @return a list with one map of the error and data key and value pairs,
	 *         or null on failure.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>>  parseResponseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = new CopyOnWriteArrayList<>();
		try {
			JSONObject jObject = new JSONObject(json);

			String currentKey = null;

			Iterator<String> keys = jObject.keys();
			ConcurrentHashMap<String, String> curDataValueMap = new ConcurrentHashMap<>();

			while (keys.hasNext()) {
				currentKey = keys.next();
				if (currentKey.equalsIgnoreCase("error")) {
					if (jObject.isNull(currentKey)) {
					} else {
						final JSONObject dataObj = jObject.getJSONObject(currentKey);
						final Iterator<String> errorKey = dataObj.keys();
						while (errorKey.hasNext()) {
							final String curDataKey = errorKey.next();
							curDataValueMap.put(curDataKey, dataObj.optString(curDataKey));
						}
					}
			    } else if (currentKey.equalsIgnoreCase("data")) {
			    	if (jObject.isNull(currentKey)) {
			    	} else {
			    		if ( jObject.get(currentKey) instanceof JSONObject) {
			    			JSONObject dataObj = jObject.getJSONObject(currentKey);
			    			final Iterator<String> bookKeys = dataObj.keys();
			    			while (bookKeys.hasNext()) {
			    				final String curDataKey = bookKeys.next();
			    				curDataValueMap.put(curDataKey, dataObj.optString(curDataKey));
			    			}
			    		}
			    	}
			    }
			  }

			  mDetailData.add(curDataValueMap);
			} catch (Exception ex) {
			  ex.printStackTrace();
			  mDetailData = null;
			}
			return mDetailData;
	}
    
	// REFRESH VIEWCONTENTS
	private void onRefreshContentView(final String courseUniqueId)
	{
		showProgressDialog();
    	mScrollView.setVisibility(View.GONE);
    	
		Cursor c = null;
    	
		// The staff list is emptied, so this quick render shows no staff until the network load
		// refills it.
		mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		if (Utils.isNotEmpty(courseUniqueId))
		{
			c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
			c.moveToFirst();

			if (c.getCount() > 0) 
			{    
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(c);
				detailMap = new ConcurrentHashMap<>();
				productMap = new ConcurrentHashMap<>();

				if (bookingData != null && bookingData.size() > 0) 
				{
					detailMap = bookingData.get(0);
					// The reply's is_bookable wins; without it "1" is assumed, so the availability
					// block is built and can show the reply.
					if (Utils.isNotEmpty(responseMap.get("is_bookable")))
					{
						detailMap.put("is_bookable", responseMap.get("is_bookable"));
					}
					else
					{
						detailMap.put("is_bookable", "1");
					}
					onCreateContentView();
				}
			}
		}
		
		Utils.manageCursor(c);
	}
	
	/**
	 * Index 0 is the status title and index 1 the subtitle. An empty string hides its view, so a
	 * state with no subtitle shows only the title.
	 */
	private void setStatusTexts(String tvTexts[])    
	{
		// GET ARRAY OF TEXTS
		String tvText = tvTexts[0];
		String subTvText = tvTexts[1];
		
		if (Utils.isNotEmpty(tvText))
		{
			tv_user_status.setText(tvText);
			tv_user_status.setVisibility(View.VISIBLE);
		}
		else tv_user_status.setVisibility(View.GONE);
		
		if (Utils.isNotEmpty(subTvText))
		{
			subtv_user_status.setText(subTvText);
			subtv_user_status.setVisibility(View.VISIBLE);
		}
		else subtv_user_status.setVisibility(View.GONE);
	}
		
	/**
	 * Returns the stored gender, or "m" when it is empty.
	 */
	private String getGender() 
	{
		String genderString = gender;
		if (Utils.isNotEmpty(gender) == false) genderString = "m";
		return genderString;
	}
	
	/**
	 * Checks in order: a closed system gives EXPIRED whatever the user status. "available" with an
	 * available or queued system gives BOOKABLE or QABLE. Then booked, checkable, checked-in and
	 * enqueued users map to their own states. A null or unmatched user status gives UNDEFINED. For
	 * example, user "booked" with "queued_system" gives BOOKED.
	 */
	private UserStatusPolicy getStatus(String userStatus, String systemStatus) {
		if (userStatus != null) {
		try {
				    if (systemStatus!=null && systemStatus.equalsIgnoreCase("closed_system")) {
					return UserStatusPolicy.EXPIRED;
				} else if (systemStatus!=null && systemStatus.equalsIgnoreCase("available_system") && userStatus.equalsIgnoreCase("available")) {
					return UserStatusPolicy.BOOKABLE;
				} else if (systemStatus!=null && systemStatus.equalsIgnoreCase("queued_system") && userStatus.equalsIgnoreCase("available")) {
					return UserStatusPolicy.QABLE;
				} else if (userStatus.equalsIgnoreCase("booked") ) {
						return UserStatusPolicy.BOOKED;
				} else if (userStatus.equalsIgnoreCase("checkable_user")) {
					return UserStatusPolicy.CHECKABLE;
				} else if (userStatus.equalsIgnoreCase("checked_user")) {
					return UserStatusPolicy.CHECKEDIN;
				} else if (userStatus.equalsIgnoreCase("enqueued") ) {
						return UserStatusPolicy.ENQUEUED;
				} 
		} catch (Exception exc) { exc.printStackTrace();}
		}
		return UserStatusPolicy.UNDEFINED;
	}

	/**
	 * Picks the queue texts when the queue count is above 0 and the user is not booked, otherwise
	 * the booking texts. i is the number of other booked people; for example, 4 bookings give i =
	 * 3 and the "multiple users" string formatted with 3. A result of 0 or less uses the "first
	 * user" string.
	 */
	private String[] getStringForStatusView(int bookedItem, int qed_item, int q_position)
	{
		String defualtText = getString(R.string.text_message_of_booking_status1); 
		String component = "";
		
		if (qed_item > 0 && !user_status.equalsIgnoreCase("booked"))  {
			if (qed_item > 0) {
				component = "enqueueitem";
			}
		} else 	component = "bookitem";
		
		gender = getGender();
		
		// NOTIFY ABOUT ALL CASES
		int i = bookedItem - 1;
		
		String subtvText = "";
		String tvText = "";
		
		// The female strings apply when the stored gender is "f"; any other value falls to the
		// session-based branch.
		if (gender.equalsIgnoreCase("f"))
		{
			if (component.equalsIgnoreCase("bookitem")) {
				tvText = getString(R.string.booked_item_title_female);
				if ( i <= 0 ) {
					subtvText = getString(R.string.booked_item_subtitle_first_user_female);
				} else if (i == 1) {
					subtvText = getString(R.string.booked_item_subtitle_single_user_female);
				} else if (i > 1) {
					subtvText = mContext.getString(R.string.booked_item_subtitle_multiple_users_female, i);			            			
				} 
		    
				return new String[]{tvText, subtvText};
			} 
			
			if (component.equalsIgnoreCase("enqueueitem")) {
				tvText = getString(R.string.enqueued_item_title_female);
				// In this branch the queue position is used as given: 1 gives the singular string,
				// above 1 the numbered string, and 0 or -1 the "first position" string.
				if (q_position == 1) {
					subtvText = getString(R.string.enqueued_item_subtitle_position_female_singular);
				} else if (q_position > 1) {
					subtvText = mContext.getString(R.string.enqueued_item_subtitle_position_female, q_position);
				} else {
					subtvText = getString(R.string.enqueued_item_subtitle_first_position_female);
				}
					 
				return new String[]{tvText, subtvText};
			}
		}
		else
		{
			// This local gender comes from the session, not the field. Null counts as "M", and any
			// value other than "M" (case ignored) selects the female strings.
			String gender = SessionProvider.sessionManager(this).get("gender");
			if (gender == null) gender = "M";
			
			if (component.equalsIgnoreCase("bookitem")) {
				if (gender.equalsIgnoreCase("M")) tvText = getString(R.string.booked_item_title_male);
				else tvText = getString(R.string.booked_item_title_female);
				
				if ( i <= 0 ) {
					if (gender.equalsIgnoreCase("M"))
						subtvText = getString(R.string.booked_item_subtitle_first_user_male);
					else
						subtvText=  getString(R.string.booked_item_subtitle_first_user_female);
				} else if (i == 1) {
					if (gender.equalsIgnoreCase("M"))
						subtvText = getString(R.string.booked_item_subtitle_single_user_male);
					else
						subtvText = getString(R.string.booked_item_subtitle_single_user_female);
				} else if (i > 1) {
					if (gender.equalsIgnoreCase("M"))
						subtvText = mContext.getString(R.string.booked_item_subtitle_multiple_users_male, i);
					else
						subtvText = mContext.getString(R.string.booked_item_subtitle_multiple_users_female, i);
				}
					 
				return new String[]{tvText, subtvText};
			} 
			
			if (component.equalsIgnoreCase("enqueueitem")) {
				if (gender.equalsIgnoreCase("M")) tvText = getString(R.string.enqueued_item_title_male);
				else tvText = getString(R.string.enqueued_item_title_female);
				
				// Here the position is shifted by one. Position 1 gives the "first" string, 2 the
				// singular one, and above 2 the numbered string with position - 1 (for example 4
				// shows 3). Anything else gives no subtitle.
				if (q_position == 1) {
					if (gender.equalsIgnoreCase("M"))
						subtvText = getString(R.string.enqueued_item_subtitle_first_position_male);
					else
						subtvText = getString(R.string.enqueued_item_subtitle_first_position_female);
				} else if (q_position == 2) {
					if (gender.equalsIgnoreCase("M"))
						subtvText = getString(R.string.enqueued_item_subtitle_position_male_singular);
					else
						subtvText = getString(R.string.enqueued_item_subtitle_position_female_singular);
				} else if (q_position > 2) {
					if (gender.equalsIgnoreCase("M"))
						subtvText = mContext.getString(R.string.enqueued_item_subtitle_position_male, (q_position - 1));
					else 
						subtvText = mContext.getString(R.string.enqueued_item_subtitle_position_female,(q_position - 1));
				} else {
					subtvText = "";
				}
					 
				return new String[]{tvText, subtvText};
			}
		}
	
		return new String[]{defualtText, "TEST DEFAULT"};
	}
    
	// START LOGIN FOR IN4U CUSTOMERS
	private void startInforYouLoginViewActivity() {
		Intent intent = new Intent(mContext, new LoginRouter().getLoginClass());
		intent.putExtra("fromBookingDetail", true);
		intent.putExtra("needOnlyToken", true);
		intent.putExtra("uniqueid", course_uniqueId);
		intent.putExtra("defaultLocation", default_location);
		intent.putExtra("selectedDay", selectedDay);
		intent.putExtra("dayOfWeek", dayOfWeek);
		intent.putExtra("dayPosition", dayPosition);
		intent.putExtra("image", detailMap.get("image"));
		intent.putExtra(UserData.KEY_TOKEN, tokenId);
		Utils.copyBundleValue("isChild", true, intent);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
	}
	// START LOGIN FOR NORMAL CUSTOMERS
	private void startLoginViewActivity() {
		// START LOGIN VIEW
		final Intent intent = new Intent(BookingDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
		// Internal-link extras are forwarded only when both Id and isInternalLink are present.
		if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
			intent.putExtra("Id", getIntent().getStringExtra("Id"));
			intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
		}

		intent.putExtra("root_activity", "BookingDetailActivity");
		intent.putExtra("fromParent", "NO");
		intent.putExtra("uniqueid", course_uniqueId);
		intent.putExtra("defaultLocation", default_location);
		intent.putExtra("selectedDay", selectedDay);
		intent.putExtra("dayOfWeek", dayOfWeek);
		intent.putExtra("dayPosition", dayPosition);
		intent.putExtra("image", detailMap.get("image"));
		intent.putExtra(UserData.KEY_TOKEN, tokenId);
		// Reset before leaving, so the buttons work again when the user returns.
		isButtonClicked = false;
		Utils.copyBundleValue("isChild", true, intent);
        NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
	}
	
	/**
	 * Opens the booking form for this course with the same day, location and token extras. Any
	 * exception resets the tap guard.
	 */
	private void startBookNowViewActivity() {
    	try {
	    	 // START BOOKING VIEW
			final Intent intent = new Intent(this, BookNowActivityNew.class);
			intent.putExtra("uniqueid", course_uniqueId);
			intent.putExtra("defaultLocation", default_location);
			intent.putExtra("selectedDay", selectedDay);
			intent.putExtra("dayOfWeek", dayOfWeek);
			intent.putExtra("dayPosition", dayPosition);
			intent.putExtra("image", detailMap.get("image"));
			intent.putExtra(UserData.KEY_TOKEN, tokenId);  
			
			isButtonClicked = false;
			Utils.copyBundleValue("isChild", true, intent);
	        NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
		} catch(Exception ex){
			isButtonClicked = false;
			ex.printStackTrace();
		}
	}
	
	/**
	 * 			RESOLVES THE SYSTEM STATUS FROM THE BOOKABLE/CLOSED FLAGS AND THE COUNTS
	 * 
	 * @return the system status key
	 */
	private String getSystemStatus(String isBookAble, String isClosed, int available, int queue)
	{
		if (Utils.isNotEmpty(isBookAble) && (isBookAble.equalsIgnoreCase("yes") || isBookAble.equals("1")) )
		{
			if (TextUtils.isEmpty(isClosed)) isClosed = "0";
			if (isClosed.equals("1"))
			{
				return "closed_system";
			} 
			else
			{
				if (available == 0 && queue >= 0) 
				{   								
					return "queued_system";	// CHECK FOR QBABILITY					
				}
				else if (available > 0) 
				{	
					return "available_system"; // CHECK FOR BOOKING ABILITY	
				}
				else
				{
    				return "other_system"; // NO CHOICE FOR USER			
				}
			}
		}
		else
		{
			return "free_system";
		}
	}
	
	/**
	 * 		TRACKING AND RESOLVING VIEW ELEMENTS OF LAYOUT IF NEEDED
	 * @return the given view
	 */
	private View resolveLayoutElements(View detailView)
	{
		// FIND THE ELEMENTS
		if (detailView != null)
		{
			try
			{
				bookingLayout = (LinearLayout) detailView.findViewById(R.id.layout_book_now);
				actionBtn = (CustomButton) detailView.findViewById(R.id.booking_action_btn);
				tv_booked_number = (TextView) detailView.findViewById(R.id.booked_number);
				tv_booked_status = (TextView) detailView.findViewById(R.id.booked_status);
				tv_queue_number = (TextView) detailView.findViewById(R.id.queue_number);
				tv_queue_status = (TextView) detailView.findViewById(R.id.queue_status);
				
				tv_available_number = (TextView) detailView.findViewById(R.id.available_number);
				tv_available_status = (TextView) detailView.findViewById(R.id.available_status);

				tv_other_user = ((TextView) detailView.findViewById(R.id.other_users_text));
				statusLayout = (LinearLayout) detailView.findViewById(R.id.status_numbers_layout);
				tv_user_status = ((TextView) detailView.findViewById(R.id.tv_booking_status));
				subtv_user_status = ((TextView) detailView.findViewById(R.id.tv_booking_substatus));

				// BARS
				bar0 = detailView.findViewById(R.id.bar0);
				bar6 = detailView.findViewById(R.id.bar6);
				bar7 = detailView.findViewById(R.id.bar7);
				bar100 = detailView.findViewById(R.id.bar100);

				tv_user_status.setVisibility(View.GONE);
				subtv_user_status.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
			}
			catch (Exception ex) {ex.printStackTrace();}
		}
		
		return detailView;
	}
	
	/**
	 *  LISTENERS FOR UI VIEW COMPONANTS
	 */
	
	private View.OnClickListener positiveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// HANDLE THE BUTTON OPTION FOR LOGIN/BOOKING/PREBOOKING 
	        Utils.getBundleValues(BookingDetailActivity.this);
			
	        if (v != null)
	        {
	    		if (haveNetConnection()) 
		    	{
	    			haveNet = true;    			
	    			
					try {
						// GET LOGIN DATA
						HashMap<String, String> loginMap = SessionProvider.sessionManager(getActivity());
						
						// For InForYou, only the stored "auth_success" token is checked: with it
						// the booking form opens, without it the InForYou login.
						if (hasInForYouLogin())
			        	{
			        		// INFORYOU: BOOK IF A TOKEN IS STORED, OTHERWISE LOGIN
							if ((!TextUtils.isEmpty(mAppPreference.getString("auth_success")))) {
			    	    		startBookNowViewActivity();
			    	    	} else {
			    	    		// START INF4YOU LOGIN
			    	    		startInforYouLoginViewActivity();	
			    	    	}        		
			        	}
			        	else
			        	{		        			
			        		// START NORMAL BOOKING PROCESS
								if (loginMap == null || loginMap.size()<=1 || SessionProvider.haveLoginToken(BookingDetailActivity.this) == false)   {
									// START LOGIN VIEW
									startLoginViewActivity();
								} else { 
									startBookNowViewActivity();
								}	        			
			        	} } catch (Exception ex) { ex.printStackTrace(); }
		    	}
		    	else
		    	{
		    		haveNet = false;
		        	showOfflineToast3();
		    	}
	        }
		}
	};
	
	/**
	 * Handles cancel-booking and leave-queue taps. The tap guard stays set until the user answers
	 * No or the started BookingRelatedTask reaches onPrePostExecute.
	 */
	private View.OnClickListener negativeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// HANDLE THE BUTTON OPTION FOR CANCEL BOOKING/PREBOOKING
			if (v != null )
	        {
				if ( !isButtonClicked ) {
					isButtonClicked = true;
					
					if (haveNetConnection()) 
			    	{
						haveNet = true; 
						
		    			// The task name was stored in the tag by the BOOKED or ENQUEUED case of
		    			// onCreateContentView; without a tag no dialog opens.
		    			String taskname = (String) v.getTag(R.id.task_name);
						if (TextUtils.isEmpty(taskname)==false) {
							// START NEEDED ACTION WITH POP UP
		    				onCancelAlert("custom", R.string.text_cancel_alert_title1, R.string.text_cancel_alert_message1, taskname);
						}
					} else {
		    			haveNet = false;
		    			isButtonClicked = false;
		    			showOfflineToast3();
		    		}
				}
	        }
		}
	};
	
    /**
     * Checkin button handler.
     */
	private View.OnClickListener checkInListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (!isButtonClicked)
			{
				isButtonClicked = true;
				if (haveNetConnection()) 
				{
					haveNet = true;	
					
						try {
							if (mBookDetailTask != null) {
								mBookDetailTask.cancel(true);
							}
								
							mBookingRelatedTask = new BookingRelatedTask(getResources().getString(R.string.user_id),
									course_uniqueId, "checkin", true);
							mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
						} catch (Exception ex) {
							ex.printStackTrace();
							isButtonClicked = false;
						} } 
				  else  {
				    haveNet = false;
					isButtonClicked = false;
					showOfflineToast3();	
				  }
				}
		}
	};
	
	/**
	 *  SHOW OTHERS BOOKED ITEMS
	 */
	private View.OnClickListener showOthesListenter = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (v!=null)
			{
				if (haveNetConnection()) 
		    	{
					haveNet = true;
					
					final Intent intent = new Intent(BookingDetailActivity.this, BookedUsersListActivity.class);
	        		
	        		intent.putExtra("instance_id", course_uniqueId); 
	        		Utils.copyBundleValue("isChild", true, intent);
	                NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
		    	}
				else
				{
					haveNet = false;
					showOfflineToast3();
				}
			}
		}
	};
			
	// USER SESSION HANDLING
	private String username = "";
	private String password = "";
	private String inforYouToken = "";
	
    /**
     * Cancels every task this screen may have started before the activity is torn down.
     */
    @Override
   	protected void onDestroy() {
   		if ( mBookDetailTask != null ) {
   			mBookDetailTask.cancel(true);
   		}
   		
   		if ( mBookingRelatedTask != null ) {
            mBookingRelatedTask.cancel(true);
        }
   		
   		if ( taskAuthInforYou != null ) {
   			taskAuthInforYou.cancel(true);
        }

		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
   		
   		super.onDestroy();
   	}

       @Override
       protected void onStop() {
       	//Stop the analytics tracking
   	FlurryAgent.onEndSession(this);
           super.onStop();
       }

       @Override
       protected void onStart() {
           super.onStart();
          Utils.registerFlurryAgent(this);
      }

	/**
	 * Refreshes the InForYou token before the detail load; its result is only parsed inside
	 * doInBackground.
	 */
	private class AuthInForYouTask extends AsyncTask {


		public AuthInForYouTask(Context context, boolean isGauthNeeded) {
			super(context, isGauthNeeded);
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		protected Void doInBackground(String... ulrs) {
			parseJson(queryRESTurl(BaseAppActivity.activity, ulrs[0], BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog));
			return null;
		}

		@Override
		public String setupRequest() {
			String auth4UrlString = getBaseUrl("authin4u");
			String tokenString = "";

			if (SessionProvider.getSessionToken(BookingDetailActivity.this.mContext) != null && SessionProvider.getSessionToken(BookingDetailActivity.this.mContext).length() > 0) {
				tokenString = "&token=" + SessionProvider.getSessionToken(BookingDetailActivity.this.mContext);
			}

			return auth4UrlString + tokenString;
		}

		/**
		 * A 404 code clears the stored InForYou session, but only when the stored username or
		 * password is missing. A non-empty "token" is saved as "auth_success". The URL of the load
		 * started afterwards uses the inforYouToken field that setParams read in onResume.
		 */
		private void parseJson(String json) {
			try {
				JSONObject jObject = new JSONObject(json);

				String currentKey;

				Iterator<String> keys = jObject.keys();
				while (keys.hasNext()) {
					currentKey = keys.next();
					if (currentKey.equalsIgnoreCase("code")) {
						if (jObject.optInt(currentKey) == 404) {
							String username = mAppPreference.getString("inforu_username");
							String password = mAppPreference.getString("inforu_passwrod");

							Log("USERNAME: " + username);
							if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
								resetSession();
							}
						}
					} else if (currentKey.equalsIgnoreCase("token")) {
						String token = jObject.optString(currentKey);
						if (Utils.isNotEmpty(token)) {
							// SAVE INFORYOU TOKEN FOR LATER USE
							mAppPreference.putString("auth_success", token);
						}
					}
				}

				executeBookingDetailLoadTask();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Removes the InForYou token, credentials, login status and customer id from preferences,
	 * logging whether each key was removed.
	 */
	private void resetSession() {
		if (mAppPreference != null) {
			boolean tokenremoved = mAppPreference.removeString("auth_success");
			boolean usernameremoved = mAppPreference.removeString("inforu_username");
			boolean passwordremoved = mAppPreference.removeString("inforu_passwrod");
			boolean loginstatusremoved = mAppPreference.removeString("in4u_login_status");
			boolean customeridremoved = mAppPreference.removeString("customerid");

			Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenremoved);
			Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameremoved);
			Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordremoved);
			Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusremoved);
			Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridremoved);
		}
	}

	/**
	 * True when "skipped_from_detail" holds a value; onCreate empties it, so it starts false for a
	 * new screen.
	 */
	boolean isSkippedInForYouLogin()
	{
		return Utils.isNotEmpty(mAppPreference.getString("skipped_from_detail"));
	}
	
	/**
	 * An InForYou session needs all three of token, username and password to be non-empty.
	 */
	private boolean hasInforYouSession() 
	{
		return (Utils.isNotEmpty(inforYouToken) && Utils.isNotEmpty(username) && Utils.isNotEmpty(password)) ? true : false;
	}
	
	/**
	 * Online, any earlier auth task is cancelled and a new one runs, which then starts the detail
	 * load. Offline, the detail load starts at once.
	 */
	private void executeSessionChecking()
	{
		if (haveNetConnection())
		{
			if (taskAuthInforYou != null)
			{
				taskAuthInforYou.cancel(true);
			}
			taskAuthInforYou = new AuthInForYouTask(mContext, false);
            taskAuthInforYou.run(taskAuthInforYou.setupRequest());
		}
		else
		{
			executeBookingDetailLoadTask();
		}
	}

	private void setParams()
	{
		username = mAppPreference.getString("inforu_username");
		password = mAppPreference.getString("inforu_passwrod");
		inforYouToken = mAppPreference.getString("auth_success");
	}

	/**
	 * The intent token is used by default and replaced by the session token whenever a login token
	 * exists.
	 */
	private void updateTokenString()
	{
		tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
		if (SessionProvider.haveLoginToken(this))
		{
			tokenId = SessionProvider.getSessionToken(this);
		}
	}

	/**
	 * Every resume reloads the course, so returning from the login or booking screens shows the
	 * updated state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateTokenString();
		Logger.onChannel(Channel.DEBUG, "# ON RESUME BOOKING.");

		if (!isSkippedInForYouLogin())
		{
			Logger.onChannel(Channel.DEBUG, "# WE DONT SKIP INFORYOU LOGIN");
			setParams();
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);

			if (hasInForYouLogin())
			{
				Logger.onChannel(Channel.DEBUG, "# WE HAVE INFORYOU LOGIN : EXECUTING SESSION CHECKING.");
				executeSessionChecking();
			}
			else
			{
				Logger.onChannel(Channel.DEBUG, "# WE DON'T HAVE INFORYOU LOGIN : EXECUTING BOOKING DETAIL LOAD TASK");
				executeBookingDetailLoadTask();
			}
		}
		else
		{
			Logger.onChannel(Channel.DEBUG, "# WE SKIP INFORYOU LOGIN");
			executeBookingDetailLoadTask();
		}
	}
	
	private class BookingDetailLoadTask extends AsyncTask {
		private String courseUniqueId = "";

		BookingDetailLoadTask(String uniqueId, boolean showDialog) {
			super(BookingDetailActivity.this.getActivity(), false);
			courseUniqueId = uniqueId;
		}

		@Override
        protected void onPreExecute() {
           super.onPreExecute();
           BookingDetailActivity.this.showProgressDialog();
        }

		@Override
		protected Void doInBackground(String... urls) {
			try {
				Logger.onChannel(Channel.DEBUG,"# DETAIL URL: " + urls[0]);

				// Online, fetches and parses the JSON, renders it and stores it. Offline, the
				// course is read from the local activities-planning table instead.
				if (haveNet) {
					HashMap<String, Object> bigMap = parseBookingDetailJSON(
							queryRESTurl(BookingDetailActivity.this.getActivity(), urls[0], BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog));

					CopyOnWriteArrayList<ConcurrentHashMap<String, String>>  mDBDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) bigMap.get("DBDATA");
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>>  mBookingDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) bigMap.get("BOOKINGDATA");
					// The booking map is passed first, so its values override the detail map's on
					// shared keys.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>>  mViewDataSet = mergeData(mBookingDataSet, mDBDataSet);						                   

					detailMap = new ConcurrentHashMap<>();
					productMap = new ConcurrentHashMap<>();

					if (mViewDataSet != null && mViewDataSet.size() > 0) {
						detailMap = mViewDataSet.get(0);
						   
						// Rendering is posted to the UI thread, since this method runs in the
						// background.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
							}
						});

						// The database writes follow the posted render, so the screen does not
						// wait for them. The staff list is stored deduplicated by staffid.
						mDatabaseHelper.createOrUpdate(mDBDataSet, mGalleryImages, "app_planner", "yes");
						mDatabaseHelper.createOrUpdate(ManipulateDataSets.eliminateDuplicates(mTrainers, "staffid"), null, "app_relatedstaffs", "");
					}
				} else {
					Cursor c = null;
					mTrainers = new CopyOnWriteArrayList<>();

					if (courseUniqueId != null && courseUniqueId.trim().length() != 0) {
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
						// The cursor is only read when it has rows; it is closed through
						// manageCursor either way.
						if (c.getCount() > 0) {
							c.moveToFirst();
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(c);
							detailMap = new ConcurrentHashMap<>();
							productMap = new ConcurrentHashMap<>();

							if (bookingData != null && bookingData.size() > 0) {
								detailMap = bookingData.get(0);
								runOnUiThread(new Runnable() {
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
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, including a null parse result, goes to the shared "nodata"
				// handling.
				BookingDetailActivity.this.handleExceptions(BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog, "nodata");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			BookingDetailActivity.this.hideProgressDialog();
		}

		@Override
        public void onPrePostExecute( CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        }

		// GET REST CONFIGURATION
        @Override
        public String setupRequest() {
        	String bookingUrl;
        	if ( hasInForYouLogin() )
        	{
				final String customerid = mAppPreference.getString("customerid");
				
				if (Utils.isNotEmpty(username) && Utils.isNotEmpty(password)
						&& Utils.isNotEmpty(inforYouToken))
        		{
        			// SEND USERNAME AND PASSWORD
					bookingUrl = getBaseUrl("getplanner") +
        					"&location_id=" + default_location + ((selectedDay != null && selectedDay.length() > 0) ? "&week_day=" + selectedDay : "") + "&uniqid=" + course_uniqueId +
        					"&" + "in4u_token=" + inforYouToken +
        					"&" + "usr=" + Uri.encode(username) +
        					"&" + "pwd=" + Uri.encode(password) +
        					"&app_version=2";
        			Logger.onChannel(Channel.DEBUG,"# GET URL CASE 1 : HAVE INFORYOU LOGIN AND SESSION");
        		}
        		else
        		{				
        			// ANONYMOUS REQUEST
        			bookingUrl = getBaseUrl("getplanner") +
        					"&location_id=" + default_location + ((selectedDay != null && selectedDay.length() > 0) ? "&week_day=" + selectedDay : "") + "&uniqid=" + course_uniqueId +
        					"&app_version=2" +
        					"&anonymous=1";
        			Logger.onChannel(Channel.DEBUG,"# GET URL CASE 2 : HAVE INFORYOU LOGIN BUT NOT SESSION : " + bookingUrl);
        		}

        		if (customerid != null) {
					// An "&" separator is added unless the URL already ends with "?", and then
					// customerid follows.
					if (!bookingUrl.endsWith("?")) {
						bookingUrl += "&";
					}
					bookingUrl += "customerid=" + customerid;
				}
        	}
			else
			{
				bookingUrl = getBaseUrl("getplanner") +
					"&location_id=" + default_location + ((selectedDay != null && selectedDay.length() > 0) ? "&week_day=" + selectedDay : "") + "&uniqid=" + course_uniqueId +
                    "&token=" + tokenId +
                    "&app_version=2";	
				Logger.onChannel(Channel.DEBUG,"# GET URL CASE 3 : HAVE NOT INFORYOU LOGIN : " + bookingUrl);
			}
        	
        	return bookingUrl;
        }    
    }
    
	/**
	 * Group i is a localized day name, and childItem i is the list of that day's schedule maps.
	 * IDs are all 0 and getGroup/getChild return null, so the class relies on positions only.
	 */
	private class BookingExpandableListAdapter extends BaseExpandableListAdapter {
		   private ArrayList<String> groupItem;
		   private ArrayList<HashMap<String, String>> groupChildren;
		   private ArrayList<Object> childItem = new ArrayList<>();
		   private LayoutInflater mInflater;
		   
		   BookingExpandableListAdapter(ArrayList<String> grList, ArrayList<Object> childItem ) {
		      groupItem = grList;
		      this.childItem = childItem;
		   }
		   
		   public void setInflater(LayoutInflater mInflater) {
		      this.mInflater = mInflater;
		   }
		 
		   @Override
		   public int getGroupCount() {
		      return groupItem.size();
		   }
		 
		   @Override
		   public long getChildId(int groupPosition, int childPosition) {
		      return 0;
		   }
		 
		   @Override
		   public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		      // The children of the requested group are looked up on every call; rowChild keeps
		      // them for this row's click handler.
		      groupChildren = (ArrayList<HashMap<String, String>>) childItem.get(groupPosition);
		      final ArrayList<HashMap<String, String>> rowChild = groupChildren;
		      if (convertView == null) {
		         convertView = mInflater.inflate(R.layout.childrow, null);
		      }
		      
		      TextView title = ((TextView) convertView.findViewById(R.id.titleCell));
		      title.setText(groupChildren.get(childPosition).get("title"));
		      
		      // ICON
		      ImageView hrIcon = (ImageView) convertView.findViewById(R.id.title_icon);
		      AwesomeTextView hrTvIcon = (AwesomeTextView) convertView.findViewById(R.id.title_tvicon);
		      if (hasBookingLabelImage)    			
		      {
		    	  hrIcon.setVisibility(View.VISIBLE);
		    	  hrTvIcon.setVisibility(View.GONE);
		    	  
		    	  hrIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"),
		    			  getActivity()));
		      }
		      else
		      {
		    	  hrIcon.setVisibility(View.GONE);
		    	  hrTvIcon.setVisibility(View.VISIBLE);
		        
		    	  // TEXT ICON
		    	  hrTvIcon.setIconByKey("icon_timetable");
		    	  hrTvIcon.setIconColorByKey("app_booking_label_color");
		    	  hrTvIcon.setIconSize(16);
		      }
		      
		      TextView subtitle = ((TextView) convertView.findViewById(R.id.subtitleCell));
		      String subTitleString = groupChildren.get(childPosition).get("subtitle");
		      
		      // ICON
		      ImageView areaIcon = (ImageView) convertView.findViewById(R.id.subtitle_icon);
		      AwesomeTextView areaTvIcon = (AwesomeTextView) convertView.findViewById(R.id.subtitle_tvicon);
		      if (Utils.isEmpty(subTitleString))
		      {
		    	  areaIcon.setVisibility(View.GONE);
		    	  subtitle.setVisibility(View.GONE);
		    	  areaTvIcon.setVisibility(View.GONE);
		      }
		      else
		      {
		    	  if (hasBookingLabelImage)    			
			      {
		    		  areaIcon.setVisibility(View.VISIBLE);
		    		  areaTvIcon.setVisibility(View.GONE);
		    		  
		    		  areaIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"),
		    				  getActivity()));
			      }
			      else
			      {
			    	  areaIcon.setVisibility(View.GONE);
			    	  areaTvIcon.setVisibility(View.VISIBLE);
			        
			    	  // TEXT ICON
			    	  areaTvIcon.setIconByKey("icon_home");
			    	  areaTvIcon.setIconColorByKey("app_booking_label_color");
			    	  areaTvIcon.setIconSize(16);
			      }
			      
		    	  subtitle.setVisibility(View.VISIBLE);
		    	  subtitle.setText(Utils.capitalizeFirstLetters(subTitleString));
		      }
		      
		      // DISCLOSURE ARROW
		      ImageView disclosureIcon = (ImageView) convertView.findViewById(R.id.disclosure_icon);
		      disclosureIcon.setVisibility(View.VISIBLE);
		      disclosureIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"),
	    			  getActivity()));
		      
		      // TO ENABLE DIVIDERS AMONG CHILD ITEMS
		      View divider = convertView.findViewById(R.id.dividerCell);
		      // The last child of a group gets a transparent divider, so no line shows under the
		      // group's final row.
		      if (isLastChild) divider.setBackgroundColor(Color.TRANSPARENT);
		      else divider.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
		      
		      // SET LISTENER OPTION TO CHILD ITEM FOR GROUP ITEM
		      convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Tapping a row opens a new detail screen for that schedule's uniqueid
						// with its weekday, and then finishes this one, so only one detail screen
						// stays on the stack.
						selectedDay = "" + ((HashMap<String,String>) 
								rowChild.get(childPosition)).get("weekday");
						DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
						String[] weekdays = dateFormatSymbols.getWeekdays();
						// The same weekday rule as in onCreate: the 0-based value plus one indexes
						// getWeekdays(), starting from Sunday.
						String weekDay = Utils.capitalizeFirstLetters(weekdays[Integer.valueOf(selectedDay) + 1]);
						
						// START DETAIL ACTIVITY
			    		Intent intent = new Intent(BookingDetailActivity.this, BookingDetailActivity.class);
						intent.putExtra("uniqueid",((HashMap<String,String>) 
								rowChild.get(childPosition)).get("uniqueid"));
						intent.putExtra("full_detail", true);
						intent.putExtra("dayOfWeek", weekDay);
						intent.putExtra("selectedDay", selectedDay);
						intent.putExtra("defaultLocation", default_location);
						intent.putExtra("dayPosition", dayPosition);
						intent.putExtra(UserData.KEY_TOKEN, tokenId);

						Utils.copyBundleValue("isChild", true, intent);
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this, intent);
			    		
						finish();
					}
				});
		      
		      return convertView;
		   }
		 
		 
		   @Override
		   public int getChildrenCount(int groupPosition) {
		      return ((ArrayList<?>) childItem.get(groupPosition)).size();
		   }
		 
		   @Override
		   public Object getGroup(int groupPosition) {
		      return null;
		   }
		 
		   @Override
		   public Object getChild(int groupPosition, int childPosition) {
		      return null;
		   }
		 
		   @Override
		   public void onGroupCollapsed(int groupPosition) {
		      super.onGroupCollapsed(groupPosition);
		   }
		 
		   @Override
		   public void onGroupExpanded(int groupPosition) {
		      super.onGroupExpanded(groupPosition);
		   }
		 
		   @Override
		   public long getGroupId(int groupPosition) {
		      return 0;
		   }
		 
		   @Override
		   public boolean isChildSelectable(int groupPosition, int childPosition) {
		      // Children are not selectable; taps reach the click listener set on each row view.
		      return false;
		   }
		 
		   @Override
		   public boolean hasStableIds() {
		      return false;
		   }
		 
		   @Override
		   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		 
		      // Colours are set only when a row is first inflated; recycled views keep them.
		      if (convertView == null) {
		         convertView = mInflater.inflate(R.layout.grouprow, null);
		         convertView.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_bg_color"))));
		         ((CheckedTextView)convertView).setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
		      }
		      
		      String groupName = (String) groupItem.get(groupPosition);
		      if (Utils.isNotEmpty(groupName))
		      {
		    	  ((CheckedTextView)convertView).setText(Utils.capitalizeFirstLetter(groupName));
		      }
		      
		      ((CheckedTextView)convertView).setChecked(isExpanded);
		      return convertView;
		   }
		}
	
	@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			return true;
	}
		
    /**
     * Posts a booking action (check-in or a cancel task) to the booking provider. The reply is
     * stored in responseMap for a quick re-render, and a full detail load follows.
     */
    private class BookingRelatedTask extends AsyncTask
	{
    	private String courseUniqueId = "";
    	private String mTaskName;
    	
		BookingRelatedTask(String userid, String uniqueID, String task, boolean showDialog)
		{			
			super(BookingDetailActivity.this.getActivity(), showDialog, R.string.data_sending_text);
			courseUniqueId = uniqueID;    			
			mTaskName = task;
		}

		@Override
		protected Void doInBackground(String... urls)
		{
			// The form carries the app user id, task name, course id and, for check-in, the GPS
			// coordinates.
			HashMap<String, String> dataMap = new HashMap<String, String>(4);
			
			dataMap.put("userid", getResources()
					.getString(R.string.user_id));
			dataMap.put("task", mTaskName);
			dataMap.put("booking_id", course_uniqueId);
			if (mTaskName.equalsIgnoreCase("checkin"))
			{
				// SEND GPS COORDINATE IF WE ARE CHECKING IN
				dataMap.put("lat", gps.getLatitude() + "");
				dataMap.put("lng", gps.getLongitude() + "");
			}
			
			// ACCORDING TO LOGIN TOKEN SEND RIGHT PARAM
			if (hasInForYouLogin())
			{
				// SEND INFORYOU LOGIN TOKEN PARAM
				dataMap.put("in4u_token", getIn4UToken());
			}
			else
			{
				// SEND MIA LOGIN TOKEN
				dataMap.put("token", tokenId);	
			}

			String customerid = null;
			try {
				customerid = mAppPreference.getString("customerid");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (customerid != null) {
				dataMap.put("customerid", customerid);
			}

		    for(Map.Entry<String, String> entry : dataMap.entrySet()) {
		        Logger.onChannel(Channel.DEBUG,"# BOOK NOW ACTIVITY CONFIRM CALL PARAM {" 
		        		+ entry.getKey() + ", " + entry.getValue() 		+ "}");
		    }
        	
			if (BookingDetailActivity.this.haveNetConnection()) 
			{
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = parseResponseJSON(queryRESTurlPost(BookingDetailActivity.this.getActivity(),urls[0], dataMap,
						BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog));

				// responseMap is reset to an empty map first, so a failed parse leaves it empty
				// and the next render treats that as "no reply". The quick refresh runs only when
				// parsing produced a map.
				responseMap = new ConcurrentHashMap<>();
				
				if (data != null && data.size() > 0) 
				{
					responseMap = data.get(0);	
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onRefreshContentView(courseUniqueId);
						}
					});
				}			
			}

			// Releases the tap guard whether or not the request succeeded.
			onPrePostExecute(null);		
			
			return null;
		}

		
		@Override
        protected void onPreExecute() {
           super.onPreExecute();
           BookingDetailActivity.this.showProgressDialog();
        }

		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> unusedresult)
		{
			isButtonClicked = false;
		}
		
		/**
		 * After every action a full detail load runs, so the counts on screen come from the server
		 * even after the quick database render.
		 */
		@Override
        protected void onPostExecute(Void aVoid) {
           super.onPostExecute(aVoid);
           // START ON POST EXECUTE LOADING DETAIL
           executeBookingDetailLoadTask();
		}

		@Override
		public String setupRequest() 
		{	
			// The base is the booking provider endpoint; customerid is appended when stored, with
			// an "&" only when the URL does not end with "?".
			String url = getBaseUrl("bookingprovider.php?");

			// CUSTOMERID FOR ALL REQUEST TYES
			final String customerid = mAppPreference.getString("customerid");

			if (customerid != null) {
				if (!url.endsWith("?")) {
					url += "&";
				}
				url += "customerid=" + customerid;
			}
			
			return url;
		}  
	}
	
	/**
	 * Asks for confirmation before a cancel task. Yes cancels any detail load and posts taskname.
	 * No releases the tap guard.
	 */
	private void onCancelAlert(String dialogtype, int title, int message, final String taskname)
	{
		if (mContext != null)
		{
	    	AlertDialog.Builder customdialog = new AlertDialog.Builder(mContext);
	    	customdialog.setTitle(title);
	    	customdialog.setMessage(message);
	    	// SHOW ALERT WITH TWO OPTIONS YES OR NO 
		    customdialog.setPositiveButton(R.string.yes,
		        new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, int id) {
		            	if (mBookDetailTask != null)
			    		{
			    			mBookDetailTask.cancel(true);
			    		}
		            	
		            	// START BOOKING RELATED TASK
		        		mBookingRelatedTask = new BookingRelatedTask(getResources()
								.getString(R.string.user_id), course_uniqueId, taskname, true);
		            	mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
		                }
		            });
		    
		    customdialog.setNegativeButton(R.string.cancel,
		        new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, int id) {
		            	isButtonClicked = false;
		                dialog.cancel();
		                }
		            });
		    
		    customdialog.show();
		}
	}
	    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
    	// After a booking action, any open pager is finished and a new one opens at the saved day
    	// position, so the list reflects the change.
    	if (actionDone.equalsIgnoreCase("yes"))
    	{
    		if (BookingViewPagerActivity.getPagerActivity() != null) {
				BookingViewPagerActivity.getPagerActivity().finish();
			}
	    	
	    	try 
	    	{
	    		// REOPEN THE BOOKING PAGER
				Intent intent = new Intent(this, BookingViewPagerActivity.class);
				intent.putExtra("default_location", default_location);
				intent.putStringArrayListExtra("days", DateUtil.getDayList(mContext));
				intent.putExtra("selectedDay", dayPosition);
				intent.putExtra(UserData.KEY_TOKEN, tokenId);
				intent.putExtra("back", "back");
				Utils.copyBundleValue("isChild", true, intent);
	            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
    	}
    }

	/**
	 * "+ve" shows the success icon and substitutes a default confirmation text when the message is
	 * empty. "-ve" shows the alert icon with the server message.
	 */
	private void onBookingAlert(final int title,final String message,final String response) {
			AlertDialog.Builder customdialog = new AlertDialog.Builder(this);
			customdialog.setTitle(title);
			customdialog.setMessage(message);
			if (response.equalsIgnoreCase("+ve")){
				customdialog.setIcon(R.drawable.icon_success);
				if (Utils.isEmpty(message)) customdialog.setMessage(R.string.text_message_of_confirmation4);
			}
			else if (response.equalsIgnoreCase("-ve")){
				customdialog.setIcon(R.drawable.icon_alert);
			}

			customdialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

	    customdialog.show();
	}
}

/*
 * Shows a home screen for one chosen location: its name, address and city, a header image, a short
 * news list, up to two events and a strip of thumbnails for every stored location. Loading runs as
 * a chain: the locations request ends in onPrePostExecute, which starts the news request, whose
 * onPostExecute starts the events request, whose onPostExecute builds the thumbnail strip, reveals
 * the pull-to-refresh container and hides the progress dialog. default_location is the shared key:
 * it comes from preferences or an internal-link extra, selects cached rows and localizes request
 * URLs, and is rewritten when a default row is found or another location is picked. Without a
 * network the same views are filled from the local database through offlineListView. Closing the
 * location popup on a known location also starts a remote logout, clears session preferences and
 * restarts two other screens.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshScrollView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationsHomeActivity extends ZenteTixListActivity {

    /**
     * Holds the most recently created instance, set in onCreate and handed out by
     * getLocationsHomeActivity, so it outlives nothing but is replaced by each new creation.
     */
    private static LocationsHomeActivity locationHomeActivity;
    private LocationsRestAsyncTask locationsTask;
    private EventsRestAsyncTask eventAsyncTask;
    private NewsRestAsyncTask newsTask;
    private NewsArrayAdapter mNewsArrayAdapter;
    private EventsArrayAdapter mEventsArrayAdapter;
    private ListView mListViewNews;
    private ListView mListViewEvent;
    private PullToRefreshScrollView mPullRefreshScrollView;
    private ImageView headerBackground;
    private LinearLayout mainTableHeader;
    /**
     * Set to true before every locations request; onPrePostExecute reads it to hide the offline
     * body after a successful online load and to suppress the offline toast.
     */
    private boolean genericLoadStatus = false;
    private TextView tvCity;
    private LinearLayout tvHolder;
    private String default_location;
    private AwesomeTextView cityIcon;
    private LinearLayout changeClubLayout;
    private LinearLayout locationDetailLayout;
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);
    private String token;
    private TextView tvTitle, tvSubtitle;
    /**
     * Last non-empty location list from the server, kept by keepLocationDataSet; the events task
     * builds the thumbnail strip from it when online, so an empty response leaves the previous
     * list in place.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mLocationDataSet = new CopyOnWriteArrayList<>();
    /**
     * Non-null only while the location chooser is open; changeClubListener refuses to open a
     * second one, and the dismiss handler resets it to null.
     */
    private ChangeLocationPopup popup;
    /**
     * True when the screen was opened for one specific location; then the location list request is
     * skipped, only the detail labels are refreshed and the change-location controls are never
     * built.
     */
    private boolean isInternalLink;
    /**
     * Only one header image download runs at a time: setMainTableHeaderTitle cancels this before
     * starting a new one, and onDestroy cancels it.
     */
    private DownloadLocationImageTask loadHeaderImage;
    /**
     * Sent as request_type in both forms of the events URL built by
     * EventsRestAsyncTask.setupRequest.
     */
    private String request_type = "future_events";
    private LogoutTask taskLogout;
    protected Button logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this instance for getLocationsHomeActivity before any view setup, so callers
        // can reach it as soon as onCreate starts.
        locationHomeActivity = this;
        setContentView(R.layout.location_home_layout2, R.id.lne_main_scroll_container);

        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.lne_main_scroll_container);
        // The stored preference is the default; an internal link overrides it just below with the
        // "Id" extra, even when that extra is absent and yields null.
        default_location = mAppPreference.getString("default_location_id");

        //check if the activity was opened through an internal link
        isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);

        //the location id is stored into Intent extras and passed to a variable
        if (isInternalLink) {
            default_location = getIntent().getStringExtra("Id");
        }

        // The intent token wins; the session map is consulted only when it is empty, and only a
        // map with more than one entry is trusted, so a one-entry map leaves the token empty.
        token = getIntent().getStringExtra(UserData.KEY_TOKEN);

        if (Utils.isEmpty(token)) {
            loginMap = SessionProvider.sessionManager(this);

            if (loginMap.size() > 1) {
                token = loginMap.get(UserData.KEY_TOKEN);
            }
        }

        // The GPS tracker is created here because the news URL and both list adapters read it; it
        // must exist before onCreateContentView starts the first load.
        gps = new GPSTracker(getActivity());
        Utils.hideSoftKeyboard(getActivity());

        if (loadingDialog != null) {
            showProgressDialog();
        }

        // All view wiring and the first data load happen here, after default_location,
        // isInternalLink and token have been resolved above.
        onCreateContentView();
    }

    /**
     * Sets up the views and starts the initial load
     */
    @Override
    public void onCreateContentView() {

        try {

            // Pull-to-refresh restarts the whole chain from the locations request; every later
            // step depends on that request's completion.
            mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    if (haveNetConnection()) {
                        // Formats the current moment with date, time and abbreviated names for the
                        // "last updated" label of the pull-to-refresh header.
                        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                        // ptrTriggered and genericLoadStatus mark this as a user refresh; haveNet
                        // is set here because the news task reads this field instead of checking
                        // the network itself.
                        haveNet = true;
                        ptrTriggered = true;
                        genericLoadStatus = true;

                        // Cancelling the running locations task before creating a new one keeps
                        // only one chain of requests alive and stops a stale result from
                        // overwriting the new one.
                        if (locationsTask != null) {
                            locationsTask.cancel(true);
                        }

                        // The content stays hidden until EventsRestAsyncTask.onPostExecute makes
                        // it visible at the end of the chain.
                        mPullRefreshScrollView.setVisibility(View.GONE);
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }
                        // isDataLoading blocks the change-location listener until the locations
                        // task's onPrePostExecute, or the events task, clears it.
                        isDataLoading = true;
                        locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                        locationsTask.run(locationsTask.setupRequest());
                    } else {
                        // With no network the refresh falls back to cached rows;
                        // offlineEventListView ends the refresh spinner and progress dialog for
                        // this path.
                        haveNet = false;
                        offlineListView();
                    }
                }
            });

            // mScrollView is the inner ScrollView wrapped by the pull-to-refresh container;
            // padding is applied to it below, not to the wrapper.
            mScrollView = mPullRefreshScrollView.getRefreshableView();

            // Hidden from the start so partial content is not shown while the request chain runs.
            mPullRefreshScrollView.setVisibility(View.GONE);

            if (loadingDialog != null) {
                showProgressDialog();
            }

            if (mappa != null) {
                mappa.setVisibility(View.GONE);
            }

            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }

            // The background image is loaded only when the setting exists; the center-crop scale
            // type is applied in every case.
            if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }

            bgContainer.setScaleType(SCALE_CENTER_CROP);

            LinearLayout table_header_layout = (LinearLayout) findViewById(R.id.table_header_layout);
            // The generated header is added to a container that is then hidden, but the same
            // header object is still used by setMainTableHeaderTitle to trigger the location image
            // download.
            mainTableHeader = (LinearLayout) getMainTableHeaderView(component);
            table_header_layout.addView(mainTableHeader);

            // An empty image string takes the branch that only styles or hides the header; the
            // real image arrives later from setLocationGallery when the default location's row is
            // seen.
            setMainTableHeaderTitle(mainTableHeader, "locations_home", "");

            // The header's own background image is hidden and the field is then pointed at the
            // screen-level image view, which is where Glide later loads the location picture.
            headerBackground = (ImageView) mainTableHeader.findViewById(R.id.backgroundImage);
            headerBackground.setVisibility(View.GONE);

            headerBackground = (ImageView) findViewById(R.id.headerImageBackground);
            headerBackground.setVisibility(View.VISIBLE);

            table_header_layout.setVisibility(View.GONE);

            // Retry mirrors pull-to-refresh, but for an internal link it only refreshes the detail
            // labels from the database instead of re-requesting locations.
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (haveNetConnection()) {
                        haveNet = true;
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }

                        genericLoadStatus = true;

                        if (isInternalLink) {
                            displayLocationDetail();
                        } else {
                            if (locationsTask != null) {
                                locationsTask.cancel(true);
                            }
                            isDataLoading = true;
                            locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                            locationsTask.run(locationsTask.setupRequest());
                        }
                    } else {
                        haveNet = false;
                        offlineListView();
                    }
                }
            });

            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
            // which lands in the catch at the end and stops the rest of the setup.
            int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_location_home_border_radius"));
            float title_font_size;
            // Each font size falls back to a fixed value when its setting is absent: 16 for
            // titles, 14 for subtitles and 9 for the city label.
            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                title_font_size = Float.parseFloat(IPConstants.getKeySafely("app_std_title_box_size"));
            } else {
                title_font_size = 16.0f;
            }

            float subtitle_font_size;
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                subtitle_font_size = Float.parseFloat(IPConstants.getKeySafely("app_std_subtitle_box_size"));
            } else {
                subtitle_font_size = 14.0f;
            }

            float label_font_size;
            if (IPConstants.app_settings.containsKey("app_std_label_box_size")) {
                label_font_size = Float.parseFloat(IPConstants.getKeySafely("app_std_label_box_size"));
            } else {
                label_font_size = 9.0f;
            }

            // Boxes get 10 px side padding unless the full-width setting is "yes", in which case
            // the padding is 0; the bottom padding stays 20 either way.
            int margin = 10;
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                margin = 0;
            }

            // The scroll container is placed between the header container and the ad area by
            // relative-layout rules added to its existing parameters.
            RelativeLayout.LayoutParams mainContainerParams = (RelativeLayout.LayoutParams) mPullRefreshScrollView.getLayoutParams();
            mScrollView.setPadding(margin, 0, margin, 20);

            mainContainerParams.addRule(RelativeLayout.BELOW, R.id.header_container);
            mainContainerParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
            mPullRefreshScrollView.setLayoutParams(mainContainerParams);

            LinearLayout locationInfo = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.location_info);
            locationDetailLayout = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.display_location_detail);

            // ColorParser turns configured color strings into ints; the title and subtitle colors
            // below also accept the word "clear" for transparent.
            int locationDetailBgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_info_location_home_view_bg"));
            int locationDetailOnPressBgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_info_location_home_view_bg_pressed"));
            int locationDetailTitleColor, locationDetailSubTitleColor;

            if (IPConstants.getKeySafely("app_std_location_home_choose_location_title_color").equalsIgnoreCase("clear")) {
                locationDetailTitleColor = Color.TRANSPARENT;
            } else {
                locationDetailTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_home_choose_location_title_color"));
            }

            if (IPConstants.getKeySafely("app_std_location_home_choose_location_subtitle_color").equalsIgnoreCase("clear")) {
                locationDetailSubTitleColor = Color.TRANSPARENT;
            } else {
                locationDetailSubTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_home_choose_location_subtitle_color"));
            }

            GradientDrawable locationDetailBg, locationDetailBgPressed;
            locationDetailBg = CustomGradientDrawable.getShapedDrawable(borderRadius, locationDetailBgColor, Color.GRAY, 0, null);
            locationDetailBgPressed = CustomGradientDrawable.getShapedDrawable(borderRadius, locationDetailBgColor, Color.GRAY, 0, null);

            // The pressed state must be added before the empty state: a StateListDrawable picks
            // the first matching entry, and the empty set matches every state.
            StateListDrawable stateListLocationInfo = new StateListDrawable();
            stateListLocationInfo.addState(new int[]{android.R.attr.state_pressed}, locationDetailBgPressed);
            stateListLocationInfo.addState(new int[]{}, locationDetailBg);

            // The detail row uses the state list so it reacts to presses, while the surrounding
            // info block gets only the plain rounded background.
            locationDetailLayout.setBackgroundDrawable(stateListLocationInfo);
            locationDetailLayout.setPadding(10, 10, 0, 10);
            locationInfo.setBackgroundDrawable(locationDetailBg);

            tvTitle = (TextView) findViewById(R.id.tvPlaceName);
            tvTitle.setTextSize(title_font_size);
            tvTitle.setTextColor(locationDetailTitleColor);
            tvSubtitle = (TextView) findViewById(R.id.tvAddress);
            tvSubtitle.setTextSize(subtitle_font_size);
            tvSubtitle.setTextColor(locationDetailSubTitleColor);
            cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(locationDetailSubTitleColor);
            tvCity = (TextView) findViewById(R.id.tvCityName);
            tvCity.setTextSize(label_font_size);
            tvCity.setTextColor(locationDetailSubTitleColor);

            // Custom fonts are read from the assets "fonts/" folder by configured file name; the
            // subtitle font is shared by the address and city labels.
            if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                Typeface tvTitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_table_font_android"));
                tvTitle.setTypeface(tvTitleTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                Typeface tvSubtitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
                tvSubtitle.setTypeface(tvSubtitleTypeface);
                tvCity.setTypeface(tvSubtitleTypeface);
            }

            // The chooser controls exist only for the normal entry; for internal links
            // changeClubLayout stays null, which is why later code checks it before use.
            if (!isInternalLink) {

                changeClubLayout = (LinearLayout) findViewById(R.id.changePlace);
                View bar = findViewById(R.id.bar);
                bar.setBackgroundColor(locationDetailTitleColor);
                AwesomeTextView iconClub = (AwesomeTextView) findViewById(R.id.tvIconMarker);
                iconClub.setIconByKey("icon_marker_location");
                iconClub.setIconColor(locationDetailTitleColor);
                iconClub.setIconSize(16);
                iconClub.setOnClickListener(changeClubListener);

                TextView tvChangeClub = (TextView) findViewById(R.id.tvChangeClub);
                // The two string resources are joined with a newline so the label shows on two
                // lines.
                String choosetext = getString(R.string.choose) + "\n" + getString(R.string.club);
                tvChangeClub.setText(choosetext);
                tvChangeClub.setTextSize(subtitle_font_size);
                tvChangeClub.setTextColor(locationDetailTitleColor);
                tvChangeClub.setOnClickListener(changeClubListener);

                GradientDrawable gdPressed;
                gdPressed = CustomGradientDrawable.getShapedDrawable(
                        borderRadius, locationDetailOnPressBgColor, Color.GRAY,
                        0, null);

                // The chooser shows the pressed color only while touched and is transparent
                // otherwise.
                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
                stateList.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

                changeClubLayout.setBackgroundDrawable(stateList);
                changeClubLayout.setOnClickListener(changeClubListener);
            }

            // The white rounded box with a 1 px grey border is the prompt shown when no location
            // is selected; setLocationGallery hides it once a default exists.
            tvHolder = (LinearLayout) findViewById(R.id.tvHolder);
            GradientDrawable tvHolderBg = CustomGradientDrawable.getShapedDrawable(16.0f, Color.WHITE, Color.GRAY, 1, null);
            tvHolder.setBackgroundDrawable(tvHolderBg);
            TextView tvSelectLocation = (TextView) findViewById(R.id.tvSelectLocation);
            tvSelectLocation.setVisibility(View.VISIBLE);
            // The prompt text is a string resource containing HTML markup, rendered as styled
            // text.
            Spanned sp = Html.fromHtml(getString(R.string.choose_location_location_home));
            tvSelectLocation.setText(sp);
            tvSelectLocation.setTypeface(webFont);
            tvSelectLocation.setTextColor(locationDetailBgColor);

            // Making the prompt focusable and clickable lets a tap open the location chooser
            // through the same listener as the other chooser controls.
            tvHolder.setFocusable(true);
            tvHolder.setFocusableInTouchMode(true);
            tvHolder.setOnClickListener(changeClubListener);

            mListViewNews = (ListView) findViewById(R.id.newsList);
            // Asks the enclosing scroll view not to intercept touches that start on the news list.
            mListViewNews.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // Adds the non-selectable header row and the list styling; the header title is then
            // set on the header found inside the list.
            mListViewNews = setListViewAppearance(mListViewNews, "news");
            setListHeaderTitle(mListViewNews, "news");

            // Rows carry their item id as a view tag under R.id.uniqueid; rows without one are
            // ignored.
            mListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        String uniqueID = (String) view.getTag(R.id.uniqueid);

                        if (StringUtils.isNotEmpty(uniqueID)) {
                            // The detail screen class is resolved by controller name through
                            // Factory, and the ad map and origin travel as extras.
                            Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
                            intent.putExtra("uniqueid", uniqueID);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("from", "locations_home");
                            intent.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);

                            // adBools[2] is filled by parseJSONs from the news response's ad
                            // settings; an ad is requested only when that flag is set and an ad
                            // manager exists.
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same styling as the news list, with an events header and the same tag-driven click
            // handling.
            mListViewEvent = (ListView) findViewById(R.id.eventList);
            mListViewEvent = setListViewAppearance(mListViewEvent, "events");
            setListHeaderTitle(mListViewEvent, "events");

            mListViewEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        String uniqueID = (String) view.getTag(R.id.uniqueid);
                        if (StringUtils.isNotEmpty(uniqueID)) {
                            Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
                            intent.putExtra("uniqueid", uniqueID);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // A view keeps only one touch listener, so this replaces the one set earlier on the
            // news list; returning false leaves handling to the list itself.
            mListViewNews.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            mListViewEvent.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // First load: an internal link needs only the detail labels from the database,
            // otherwise the full chain starts with the locations request.
            if (isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;

                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }
                isDataLoading = true;
                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }

            // The optional screen color is applied to the pull-to-refresh container after loading
            // has been started.
            if (IPConstants.app_settings.containsKey("app_std_home_sample_bg_color")) {
                mPullRefreshScrollView.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_home_sample_bg_color")));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts Selection Popup Dialog
     */
    private void showPopup(LocationsHomeActivity activityCtx) {

        // Opens the chooser only when given an instance; the popup is built from every stored
        // location converted to maps.
        if (activityCtx != null) {
            try {

                Cursor location_cursor = mDatabaseHelper.getLocations();

                popup = new ChangeLocationPopup(activityCtx, converter(location_cursor));

                // The cursor is passed on to Utils.manageCursor as soon as its rows have been
                // copied into the popup's list.
                Utils.manageCursor(location_cursor);

                // On dismiss the chosen id is re-read from preferences, the labels are updated
                // from the matching row, and the screen reloads for the new location.
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        Cursor location_cursor = mDatabaseHelper.getLocations();
                        location_cursor.moveToFirst();

                        while (!location_cursor.isAfterLast()) {
                            {
                                // Re-reading the preference on every row is what picks up the id
                                // the popup stored; the comparison ignores case.
                                default_location = mAppPreference.getString("default_location_id");
                                if (location_cursor.getString(location_cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                                    //update the new location names and address
                                    tvTitle.setText(location_cursor.getString(location_cursor.getColumnIndex("name")));
                                    tvSubtitle.setText(Utils.capitalizeFirstLetters(location_cursor.getString(location_cursor.getColumnIndex("address"))));
                                    tvCity.setText(location_cursor.getString(location_cursor.getColumnIndex("city")));

                                    // Runs the remote logout and restarts the two other screens
                                    // whenever a row matches, then stops scanning.
                                    new Logout().onLogout();

                                    break;
                                }
                                location_cursor.moveToNext();
                            }
                        }

                        Utils.manageCursor(location_cursor);

                        // Reloading uses the same path as pull-to-refresh; offline it falls back
                        // to cached news, events and locations.
                        if (haveNetConnection()) {
                            if (isInternalLink) {
                                displayLocationDetail();
                            } else {
                                genericLoadStatus = true;

                                if (locationsTask != null) {
                                    locationsTask.cancel(true);
                                }

                                mPullRefreshScrollView.setVisibility(View.GONE);
                                if (loadingDialog != null) {
                                    showProgressDialog();
                                }
                                isDataLoading = true;
                                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                                locationsTask.run(locationsTask.setupRequest());
                            }
                        } else {
                            offlineListView();
                        }

                        // Clearing the field lets changeClubListener open the chooser again.
                        popup = null;
                    }
                });

                popup.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setLocationGallery(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationdata) {

        // The find-location header and thumbnail strip are rebuilt from scratch on every call, so
        // repeated loads do not stack duplicate views.
        LinearLayout header_layout = (LinearLayout) findViewById(R.id.header_layout);
        if (header_layout.getChildCount() > 0) {
            header_layout.removeAllViews();
        }

        header_layout.addView(getListHeaderView(""));
        setListHeaderTitle(header_layout, "find_location");

        // Each thumbnail gets a rounded box with a 1 px light border, white normally and light
        // grey while pressed.
        int stroke = ColorParser.parseColor("cccccc");
        int radius = 5, defColor = Color.WHITE, pressColor = Color.LTGRAY;

        GradientDrawable gdDef, gdPressed;

        gdDef = CustomGradientDrawable.getShapedDrawable(radius, defColor, stroke, 1, null);
        gdPressed = CustomGradientDrawable.getShapedDrawable(radius, pressColor, stroke, 1, null);
        LinearLayout gallery_thumbs = (LinearLayout) findViewById(R.id.gallery_thumbs);

        if (gallery_thumbs.getChildCount() > 0) {
            gallery_thumbs.removeAllViews();
        }

        LinearLayout.LayoutParams livParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int loopLen = locationdata.size();

        for (int i = 0; i < loopLen; i++) {

            ConcurrentHashMap<String, String> currentItem = locationdata.get(i);
            LocationImageView liv = new LocationImageView(mContext);
            String imgSmall = currentItem.get("image");

            // When the thumbnail belongs to the default location, its image is handed to the main
            // header, which starts the full-width header download.
            if (currentItem.get("uniqueid").equalsIgnoreCase(default_location)) {
                setMainTableHeaderTitle(mainTableHeader, "locations_home", imgSmall);
            }

            // Thumbnails are requested as 70x70 crops from the CDN path built from base_cdn and
            // the user id resource.
            String imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/70x70c/" + imgSmall;
            Logger.onChannel(Channel.DEBUG, "# IMAGE URL 1 : " + imageUrl);
            liv.loadImage(imageUrl, true, null, true);
            liv.setLocationName(currentItem.get("name"));
            // The uniqueid tag is what detailListener reads to open the location detail screen.
            liv.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
            liv.setOnClickListener(detailListener);
            gallery_thumbs.addView(liv);
            StateListDrawable listDrawable = new StateListDrawable();
            listDrawable.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
            listDrawable.addState(new int[]{}, gdDef);
            liv.setBackgroundDrawable(listDrawable);

            if (i == 0) {
                livParams.setMargins(15, 0, 5, 0);
            } else if (i == (loopLen - 1)) {
                livParams.setMargins(5, 0, 10, 0);
            } else {
                livParams.setMargins(5, 0, 5, 0);
            }

            liv.setLayoutParams(livParams);
        }


        // Runs only while the prompt is still visible; any non-empty default_location ends the
        // loop on the first item, hiding the prompt and showing the detail row.
        if (tvHolder.getVisibility() == View.VISIBLE) {
            for (ConcurrentHashMap<String, String> concurrentHashMap : locationdata) {
                if (concurrentHashMap.get("default_location").equals("1") || Utils.isNotEmpty(default_location)) {
                    tvHolder.setVisibility(View.GONE);
                    locationDetailLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    tvHolder.setVisibility(View.VISIBLE);
                    locationDetailLayout.setVisibility(View.GONE);
                    continue;
                }
            }
        }

        // the change club layout is only created when not opened through an internal link
        if (loopLen < 2 && changeClubLayout != null) changeClubLayout.setVisibility(View.GONE);

    }

    private void displayLocationDetail() {
        // Scans every stored location without stopping early and fills the labels from the row
        // whose id equals default_location, compared case-sensitively.
        Cursor location_cursor = mDatabaseHelper.getLocations();
        location_cursor.moveToFirst();

        if (location_cursor.getCount() > 0) {
            while (!location_cursor.isAfterLast()) {
                if (location_cursor.getString(location_cursor.getColumnIndex("uniqueid")).equals(default_location)) {
                    tvTitle.setText(location_cursor.getString(location_cursor.getColumnIndex("name")));
                    tvSubtitle.setText(Utils.capitalizeFirstLetters(location_cursor.getString(location_cursor.getColumnIndex("address"))));
                    String cityName = location_cursor.getString(location_cursor.getColumnIndex("city"));
                    // With no city the icon and label become INVISIBLE rather than GONE, so the
                    // row keeps its layout space.
                    if (StringUtils.isNotEmpty(cityName)) {
                        cityIcon.setIconByKey("icon_marker_location");
                        tvCity.setText(WordUtils.capitalize(cityName));
                        cityIcon.setVisibility(View.VISIBLE);
                        tvCity.setVisibility(View.VISIBLE);
                    } else {
                        cityIcon.setVisibility(View.INVISIBLE);
                        tvCity.setVisibility(View.INVISIBLE);
                    }
                }
                location_cursor.moveToNext();
            }

        } else {
            // An empty location table means nothing can be shown for the default location, so the
            // offline toast is shown instead.
            showOfflineToastForDefaultLocation();
        }
        Utils.manageCursor(location_cursor);
    }

    @Override
    public Activity getActivity() {
        // When the intent carries fromParent "yes" the parent TabGroupActivity is used as the
        // context for intents and adapters; otherwise the inherited activity field is returned.
        return getIntent() != null && getIntent().hasExtra("fromParent")
                && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes") ? (TabGroupActivity) getParent() : activity;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // The analytics session opened in onStart is closed here, so the two calls stay paired
        // across the visible lifetime.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    //> DATA.MANAGERS
    @Override
    public void setVariablesForDataSets() {

    }

    /**
     * Turns a JSON response into a list of string maps, one per element of its "data" array, with
     * every value read through optString.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONs(String json, String component) {

        // Hashmap for ListView
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<>();
        try {
            /* Parsing the response into a JSONObject */
            JSONObject jObject = new JSONObject(json);

            Iterator<?> keys = jObject.keys();
            // nextDataUrl is cleared on every parse, so no paging URL survives from an earlier
            // response.
            nextDataUrl = "";
            while (keys.hasNext()) {

                String currentKey = (String) keys.next();

                if (currentKey.equals("data")) {
                    JSONArray mJSONData = jObject.getJSONArray(currentKey);

                    // Looping through all items
                    for (int i = 0; i < mJSONData.length(); i++) {

                        JSONObject innerJObject = mJSONData.getJSONObject(i);
                        Iterator<?> innerKeys = innerJObject.keys();
                        ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<>();

                        while (innerKeys.hasNext()) {

                            String currentInnerKey = (String) innerKeys.next();
                            dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
                        }

                        // adding HashList to ArrayList
                        mDataSetJSON.add(dataMap);

                        // Events stop after the second item and news after the first; other
                        // components, such as "locations_home", keep every item.
                        if ((component.equalsIgnoreCase("events")
                                && i == 1) ||
                                (component.equalsIgnoreCase("news")
                                        && i == 0)) {
                            break;
                        }
                    }
                } else if (currentKey.equals("adv_settings") && component.equalsIgnoreCase("news")) {

                    /* Looping through all item in ads */
                    JSONObject adJsonObj = jObject.getJSONObject(currentKey);
                    Iterator<?> adKeys = adJsonObj.keys();

                    while (adKeys.hasNext()) {

                        String currentInnerKey = (String) adKeys.next();
                        String optedString = adJsonObj.optString(currentInnerKey);

                        if (Utils.isEmpty(optedString)) {
                            adMap.put(currentInnerKey, "");
                        } else {
                            adMap.put(currentInnerKey, optedString);
                        }
                    }
                    setAd();
                }
            }

            // The ad flags are recomputed after every news parse, even when the response had no ad
            // settings, from whatever adMap then holds.
            if (component.equalsIgnoreCase("news")) {
                adBools = getAdBooleans(adMap);
            }

        } catch (Exception ex) {
            // Any parse failure reports the no-network state and returns null, which callers treat
            // as "no data".
            ex.printStackTrace();
            handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            mDataSetJSON = null;
        }

        return mDataSetJSON;
    }

    /**
     * Fills the news list from rows cached for default_location; the rows are copied into a fresh
     * list before the adapter is built.
     */
    private void offlineNewsListView() {
        haveNet = false;
        Cursor c = null;
        try {
            c = mDatabaseHelper.getLocationHomeNews(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: " + c.getCount());
            // offlineBody is hidden only when cached rows exist, so the offline message stays up
            // when there is nothing to show.
            if (c.getCount() > 0) {

                offlineBody.setVisibility(View.GONE);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdata = new CopyOnWriteArrayList<>();
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdataTemp = converter(c);
                if (offdataTemp != null && offdataTemp.size() > 0) {
                    for (ConcurrentHashMap<String, String> concurrentHashMap : offdataTemp) {
                        offdata.add(concurrentHashMap);
                    }
                }

                if (offdata.size() > 0) {
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), R.layout.news_list_row, offdata, false, haveNet, gps);
                    mListViewNews.setAdapter(mNewsArrayAdapter);
                    setListViewHeight(mListViewNews, mNewsArrayAdapter);
                    mListViewNews.setVisibility(View.GONE);
                } else {
                    mListViewNews.setVisibility(View.GONE);
                }

            } else {
                mListViewNews.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.manageCursor(c);
    }

    /**
     * Event counterpart of offlineNewsListView; it also closes the loading state, which is why
     * offlineListView calls it after the news one.
     */
    private void offlineEventListView() {
        Cursor c = null;
        try {
            haveNet = false;
            c = mDatabaseHelper.getLocationHomeEvents(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: " + c.getCount());
            if (c.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdata = new CopyOnWriteArrayList<>();
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdataTemp = converter(c);
                if (offdataTemp != null && offdataTemp.size() > 0) {
                    for (ConcurrentHashMap<String, String> concurrentHashMap : offdataTemp) {
                        offdata.add(concurrentHashMap);
                    }
                }

                if (offdata.size() > 0) {

                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, offdata, false, haveNet, gps, "");
                    mListViewEvent.setAdapter(mEventsArrayAdapter);
                    setListViewHeight(mListViewEvent, mEventsArrayAdapter);
                    // Cached events are shown only when at least one row converts; otherwise the
                    // list stays hidden.
                    mListViewEvent.setVisibility(View.VISIBLE);

                } else {
                    mListViewEvent.setVisibility(View.GONE);
                    if ((mListViewNews.getVisibility() == View.GONE)
                            && (mListViewEvent.getVisibility() == View.GONE)) {
                    }
                }
            } else {
                mListViewEvent.setVisibility(View.GONE);
                if ((mListViewNews.getVisibility() == View.GONE)) {
                    if (mListViewEvent.getVisibility() == View.GONE) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.manageCursor(c);
        // Ending the progress dialog and refresh spinner here closes every offline path, including
        // pull-to-refresh without a network.
        hideProgressDialog();
        mPullRefreshScrollView.onRefreshComplete();
    }

    //! Methods And OnClickListeners
    @Override
    public int getRowLayout() {
        return 0;
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

    }

    @Override
    public void resetParams() {

    }

    @Override
    public void offlineListView() {
        // Offline order: cached news, cached events (which also ends the loading state), then the
        // thumbnail strip from stored locations if any exist.
        offlineNewsListView();
        offlineEventListView();

        Cursor locationCursor = mDatabaseHelper.getLocations();
        if (locationCursor.getCount() > 0) {
            locationCursor.moveToFirst();
            setLocationGallery(converter(locationCursor));
        }
        Utils.manageCursor(locationCursor);

    }

    private void setMainTableHeaderTitle(LinearLayout headerView, String titleComponent, String image) {

        // An empty image only styles the header from settings or hides it; a non-empty image
        // switches the header to show the downloaded location picture.
        if (headerView != null) {
            if (Utils.isEmpty(image)) {
                if (Utils.isNotEmpty(titleComponent)) {

                    // Headers are on only when app_has_header is "yes"; a custom header
                    // additionally uses the component name for its styling.
                    if (IPConstants.app_settings.containsKey("app_has_header")
                            && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes"))

                    {
                        if (IPConstants.app_settings.containsKey("app_has_custom_header")
                                && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("YES"))
                        {
                            CustomTableHeader.setBackGroundOfTableHeader(getActivity(), headerView, titleComponent);
                        }
                        else
                        {
                            CustomTableHeader.setBackGroundOfTableHeader(getActivity(), headerView, null);
                        }

                    } else {
                        // With headers off the view is hidden and removed from the list; the
                        // removal is attempted in a try because it may fail when the view was
                        // never attached there.
                        headerView.setVisibility(View.GONE);
                        try {
                            mListView.removeHeaderView(headerView);
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }
            } else {
                // A light grey backdrop and a visible progress layout stand in while the header
                // image downloads.
                int whiten = ColorParser.parseColor("e7e7e7");
                headerView.setBackgroundColor(whiten);
                LinearLayout pLayout = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.id_progressBar);
                pLayout.setBackgroundColor(whiten);
                pLayout.setVisibility(View.VISIBLE);

                headerView.setVisibility(View.GONE);
                widthDevice = (getResources().getDisplayMetrics()).widthPixels;

                // The image is requested at the device width with a height of 180, e.g. base_cdn +
                // user id + "/1080x180c/" + image on a 1080-pixel-wide screen.
                String imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + (widthDevice) + "x180c/" + image;
                Logger.onChannel(Channel.DEBUG, "# IMAGE URL 2 : " + imageUrl);
                // The URL is stored as a tag on both header views; the download task is given the
                // header view as its argument.
                headerView.setTag(imageUrl);
                header.setTag(imageUrl);

                // downloads location image in an async task
                if (loadHeaderImage != null) {
                    loadHeaderImage.cancel(true);
                }

                loadHeaderImage = new DownloadLocationImageTask(widthDevice, getActivity(), pLayout);
                loadHeaderImage.execute(headerView);
                // Glide loads the same URL into the screen-level background view found during
                // setup.
                Glide.with(this).load(imageUrl).into(headerBackground);

                // Tagging the header with default_location lets a tap open that location through
                // detailListener.
                headerView.setTag(R.id.uniqueid, default_location);
                headerView.setClickable(true);
                headerView.setOnClickListener(detailListener);
            }
        }
    }

    private View getMainTableHeaderView(String component) {

        // The left padding defaults to 0 and comes from a setting when present; a non-numeric
        // value throws NumberFormatException.
        int headerTextLeftMargin = 0;

        if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin_location_home")) {
            headerTextLeftMargin = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin_location_home"));
        }

        LinearLayout tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);

        MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);

        LinearLayout.LayoutParams paramMobile = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramTablet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!Utils.isTablet(getActivity())) {
            tvHeaderTitle.setLayoutParams(paramMobile);
        } else {
            tvHeaderTitle.setLayoutParams(paramTablet);
        }

        tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_main_header_color_location_home")));

        if (IPConstants.app_settings.containsKey("app_std_title_main_header_font_android_location_home")) {
            Typeface tvHeaderTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_main_header_font_android_location_home"));
            tvHeaderTitle.setTypeface(tvHeaderTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_main_header_size_location_home")) {
            // The configured header text size is parsed as a float and applied in scaled pixels,
            // the TextView default unit.
            tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_main_header_size_location_home")).floatValue());
        }
        tableHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tableHeader.setPadding(headerTextLeftMargin, 5, 0, 5);
        return tableHeader;
    }

    private void setListHeaderTitle(View listView, String titleComponent) {
        if (Utils.isNotEmpty(titleComponent)) {

            // Expects a child with id tableHeader inside the given view; its height is fixed at 40
            // dp, e.g. 120 px at a density of 3.
            LinearLayout tableHeader = (LinearLayout) listView.findViewById(R.id.tableHeader);
            ViewGroup.LayoutParams layoutParams = tableHeader.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                tableHeader.setLayoutParams(layoutParams);
            } else {
                AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                tableHeader.setLayoutParams(layoutParam);
            }
            tableHeader.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_bg_color_location_home")));
            MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);

            // The header text is chosen by component and upper-cased; an unknown component leaves
            // the text unchanged.
            if (titleComponent.equalsIgnoreCase("news")) {
                tvHeaderTitle.setText(getString(R.string.last_news).toUpperCase());
            } else if (titleComponent.equalsIgnoreCase("events")) {
                tvHeaderTitle.setText(getString(R.string.news).toUpperCase());
            } else if (titleComponent.equalsIgnoreCase("find_location")) {
                tvHeaderTitle.setText(getString(R.string.find_location).toUpperCase());
            }
        }


    }

    private View getListHeaderView(String component) {
        int headerTextLeftMargin = 0;

        if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin_location_home")) {
            headerTextLeftMargin = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin_location_home"));
        }

        LinearLayout tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);
        MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);

        String headerParam = "";

        // The alignment setting is read whenever this condition holds; with headerParam still ""
        // or "left", the title gets 13 extra pixels of left padding.
        if (Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment"))
                || IPConstants.getKeySafely("app_std_title_header_alignment") != null) {
            headerParam = IPConstants.getKeySafely("app_std_title_header_alignment");
        }

        tvHeaderTitle.setPadding(headerTextLeftMargin, 5, 0, 5);

        if (headerParam.trim().equalsIgnoreCase("left") || headerParam.trim().equalsIgnoreCase("")) {
            // For example, a configured margin of 8 gives a left padding of 21 for left or unset
            // alignment.
            tvHeaderTitle.setPadding(headerTextLeftMargin + 13, 5, 0, 5);
        }

        LinearLayout.LayoutParams paramMobile = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramTablet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (!Utils.isTablet(getActivity())) {
            tvHeaderTitle.setLayoutParams(paramMobile);
        } else {
            tvHeaderTitle.setLayoutParams(paramTablet);
        }

        // CustomTableHeader may return a different layout, so the rest of the styling works on the
        // returned one.
        tableHeader = CustomTableHeader.alignLocationHomeTableHeader(tableHeader, tvHeaderTitle);

        tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color_location_home")));

        if (IPConstants.app_settings.containsKey("app_std_title_header_font_android_location_home")) {
            Typeface tvHeaderTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_header_font_android_location_home"));
            tvHeaderTitle.setTypeface(tvHeaderTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_header_size_location_home")) {
            tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size_location_home")).floatValue());
        }

        //! setting listheader row height
        ViewGroup.LayoutParams layoutParams = tableHeader.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            tableHeader.setLayoutParams(layoutParams);
        }

        return tableHeader;

    }

    private ListView setListViewAppearance(ListView mListView, String component) {

        try {
            if (mListView != null) {
                mListView.setHeaderDividersEnabled(false);

                registerForContextMenu(mListView);

                // The header is added as a non-selectable row, so it does not react to item taps;
                // adding it after an adapter is set can fail on older platforms, so this runs
                // before any adapter.
                mListView.addHeaderView(getListHeaderView(component), null, false);
                mListView.setDividerHeight(0);
                mListView.setScrollingCacheEnabled(false);
                mListView.setCacheColorHint(0);
                mListView.setSelector(R.drawable.list_selector);

                // Boxed lists get a rounded background with a 2 px border, rounded only on top;
                // full-width lists get a transparent background instead.
                if (!IPConstants.getKeySafely("app_std_table_full_width_location_home").equalsIgnoreCase("yes")) {
                    int box_border_color, bg_table_color;
                    if (IPConstants.getKeySafely("app_std_box_border_color_location_home").equalsIgnoreCase("clear")) {
                        box_border_color = Color.TRANSPARENT;
                    } else {
                        box_border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color_location_home"));
                    }

                    if (IPConstants.getKeySafely("app_std_bg_table_color_location_home").equalsIgnoreCase("clear")) {
                        bg_table_color = Color.TRANSPARENT;
                    } else {
                        bg_table_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color_location_home"));
                    }

                    String border_radius_s = IPConstants.getKeySafely("app_std_border_radius");

                    float radius_val = 0.0f;

                    // An unparsable radius leaves 0, giving square corners rather than failing the
                    // setup.
                    try {
                        radius_val = Float.parseFloat(border_radius_s);
                    } catch (Exception e) {
                    }

                    GradientDrawable lvBg;

                    lvBg = CustomGradientDrawable.getShapedDrawable(radius_val, bg_table_color, box_border_color, 2, "round_top");

                    mListView.setBackgroundDrawable(lvBg);
                    mListView.setFadingEdgeLength(0);
                } else {
                    mListView.setBackgroundColor(0);
                }
                mListView.setFadingEdgeLength(0);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return mListView;
    }

    //! Other Class Listeners
    private View.OnClickListener detailListener = new View.OnClickListener() {
        // Shared by the thumbnails and the main header: the view's uniqueid tag names the location
        // to open, and untagged views are ignored.
        @Override
        public void onClick(View v) {
            if (v != null) {
                try {
                    String uniqueID = (String) v.getTag(R.id.uniqueid);

                    if (Utils.isNotEmpty(uniqueID)) {

                        Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                        intent.putExtra("uniqueid", uniqueID);
                        intent.putExtra("adMap", adMap);
                        Utils.copyBundleValue("isChild", true, intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener changeClubListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chooser opens only when no load is running, no popup is open, a context exists
            // and more than one location is stored.
            if (!isDataLoading && popup == null && getActivity() != null) {

                if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                    showPopup(LocationsHomeActivity.this);
                }
            }
        }
    };

    /**
     * Re-syncs with the stored default location and reloads, mirroring onCreate's load without
     * recreating the views.
     */
    public void onFakeRestart() {

        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }

        // genericLoad, not genericLoadStatus, is the flag the news and events tasks read to decide
        // whether to hide the offline body.
        genericLoad = true;
        ptrTriggered = false;

        if (offlineBody != null) {
            offlineBody.setVisibility(View.GONE);
        }

        if (loadingDialog != null) {
            showProgressDialog();
        }

        Cursor location_cursor = mDatabaseHelper.getLocations();
        location_cursor.moveToFirst();

        while (!location_cursor.isAfterLast()) {
            {
                // The preference is re-read because another screen may have changed the default
                // location; matching ignores case.
                default_location = mAppPreference.getString("default_location_id");
                if (location_cursor.getString(location_cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                    //update the new location names and address
                    tvTitle.setText(location_cursor.getString(location_cursor.getColumnIndex("name")));
                    tvSubtitle.setText(Utils.capitalizeFirstLetters(location_cursor.getString(location_cursor.getColumnIndex("address"))));
                    tvCity.setText(location_cursor.getString(location_cursor.getColumnIndex("city")));
                }
                location_cursor.moveToNext();
            }
        }
        Utils.manageCursor(location_cursor);

        // Uses the network result just computed: online repeats the normal load path, offline
        // falls back to cached data.
        if (haveNet) {
            if (isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;

                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }

                mPullRefreshScrollView.setVisibility(View.GONE);
                if (loadingDialog != null) {
                    showProgressDialog();
                }
                isDataLoading = true;
                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }
        } else {
            offlineListView();
        }
    }

    /**
     * May return an instance that has already been destroyed, since the field is only ever
     * overwritten, never cleared.
     */
    public static LocationsHomeActivity getLocationsHomeActivity() {
        return locationHomeActivity;
    }

    //< Tasks
    // Async Task for loading locations from REST API
    private class LocationsRestAsyncTask extends AsyncTask {

        protected LocationsRestAsyncTask(boolean loadStatus) {
            // The boolean argument is not stored; every task is built with the activity from
            // getActivity.
            super(getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... urls) {

            Log("URL CALLED: " + urls[0]);
            try {

                if (haveNetConnection()) {
                    // queryRESTurl fetches the response text and parseJSONs keeps every location;
                    // a failed parse yields null.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog), "locations_home");

                    if (mDataSet != null && mDataSet.size() > 0) {
                        // The UI update is posted to the main thread; the database writes below
                        // run on this background thread without waiting for it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPrePostExecute(mDataSet);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty or unparsable response still continues the chain with
                                // the stored locations, so the screen is shown and loading ends.
                                onPrePostExecute(mDataSet);
                            }
                        });
                    }

                    //! Inserting Dataset into the local DB
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "no");
                    // Rows listed in mDeleteSet are removed from the location table after the new
                    // list is written.
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            // Without a network the chain stops here: neither news nor events are
                            // requested and the offline state is shown.
                            handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                // This handler reports the failure from the background thread, unlike the other
                // paths, which post to the UI thread.
                handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            }

            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            // Keeps the list only when non-empty, so an empty result does not erase the thumbnails
            // built from an earlier load.
            keepLocationDataSet(result);
            try {
                // Without a chosen location, the row flagged default_location "1" becomes the
                // default: it is stored in preferences and its labels are shown.
                if (Utils.isEmpty(default_location)) {
                    Cursor location_cursor = mDatabaseHelper.getLocations();
                    location_cursor.moveToFirst();
                    while (!location_cursor.isAfterLast()) {
                        if (location_cursor.getString(location_cursor.getColumnIndex("default_location")).equals("1")) {

                            mAppPreference.putString("default_location_id", location_cursor.getString(location_cursor.getColumnIndex("uniqueid")));
                            default_location = location_cursor.getString(location_cursor.getColumnIndex("uniqueid"));

                            String placeName = location_cursor.getString(location_cursor.getColumnIndex("name"));
                            String placeAddress = Utils.capitalizeFirstLetters(location_cursor.getString(location_cursor.getColumnIndex("address")));
                            String cityName = location_cursor.getString(location_cursor.getColumnIndex("city"));
                            tvTitle.setText(placeName);
                            tvSubtitle.setText(placeAddress);

                            if (StringUtils.isNotEmpty(cityName)) {
                                cityIcon.setIconByKey("icon_marker_location");
                                tvCity.setText(WordUtils.capitalize(cityName));
                                cityIcon.setVisibility(View.VISIBLE);
                                tvCity.setVisibility(View.VISIBLE);
                            } else {
                                cityIcon.setVisibility(View.INVISIBLE);
                                tvCity.setVisibility(View.INVISIBLE);
                            }
                        }
                        location_cursor.moveToNext();
                    }
                    // The offline toast appears only for an offline, non-refresh run with a null
                    // result and stored locations.
                    if (result == null && !haveNet && !genericLoadStatus && location_cursor.getCount() > 0) {
                        showOfflineToast();

                    }
                    if (genericLoadStatus && haveNet) {
                        offlineBody.setVisibility(View.GONE);
                    }

                    location_cursor.close();
                } else {
                    displayLocationDetail();
                }

                // The chooser row is shown only when more than one location is stored; the null
                // checks cover internal links, where it was never created.
                if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                    if (changeClubLayout != null) changeClubLayout.setVisibility(View.VISIBLE);
                } else {
                    if (changeClubLayout != null) changeClubLayout.setVisibility(View.GONE);
                }

                if (Utils.isEmpty(default_location) && result == null && !haveNetConnection()) {
                    showOfflineToastForDefaultLocation();
                }
                // Starting the news task here is the second link of the chain; its onPostExecute
                // starts the events task.
                if (newsTask != null) {
                    newsTask.cancel(true);
                }
                newsTask = new NewsRestAsyncTask(LocationsHomeActivity.this.genericLoad);
                newsTask.run(newsTask.setupRequest());
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            }
            // Clearing the flag re-enables the chooser even if the steps above failed.
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {
            // The request URL comes from getBaseUrl with the "getlocations" action.
            return getBaseUrl("getlocations");
        }

        private void keepLocationDataSet(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            if (result != null && result.size() > 0) {
                try {
                    mLocationDataSet.clear();
                    mLocationDataSet.addAll(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Async Task for loading news from REST API
    private class NewsRestAsyncTask extends AsyncTask {

        protected NewsRestAsyncTask(boolean loadStatus) {
            super(getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... urls) {

            Log("URL CALLED: " + urls[0]);

            // Decides online or offline from the haveNet field set by earlier steps, not from a
            // fresh connection check.
            if (haveNet) {
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog), "news");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newDataSet = new CopyOnWriteArrayList<>();
                        if (mDataSet != null && mDataSet.size() > 0) {
                            mListViewNews.setVisibility(View.GONE);
                            // Only the first news item is passed on, matching the single item
                            // parseJSONs keeps for news.
                            newDataSet.add(mDataSet.get(0));
                            onPrePostExecute(newDataSet);
                        } else {
                            mListViewNews.setVisibility(View.GONE);
                        }
                    }
                });

                //! Inserting Dataset into the local DB
                mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news ", "no");
                mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineNewsListView();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);

            // Runs after the background work, online or offline, so the events request always
            // follows the news one.
            if (eventAsyncTask != null) {
                eventAsyncTask.cancel(true);
            }

            eventAsyncTask = new EventsRestAsyncTask(LocationsHomeActivity.this.genericLoad);
            eventAsyncTask.run(eventAsyncTask.setupRequest());
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                if (result != null) {
                    // The adapter receives haveNet and the GPS tracker together with the rows; the
                    // list height is then fixed from the row count.
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), R.layout.news_list_row, result, false, haveNet, gps);

                    if (LocationsHomeActivity.this.genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    mListViewNews.setAdapter(mNewsArrayAdapter);
                    setListViewHeight(mListViewNews, mNewsArrayAdapter);
                }
                mListViewNews.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String setupRequest() {

            String url;
            // Localized URLs need both a default location and the setting "yes"; otherwise the
            // plain getnews URL is used.
            String localization = IPConstants.getKeySafely("app_std_home_sample_news_data_localized");

            if (Utils.isNotEmpty(default_location) && Utils.isNotEmpty(localization) && localization.equalsIgnoreCase("yes")) {
                String URL_EXT;
                double lat = 0.0;
                double lng = 0.0;
                try {

                    // Coordinates are sent only when the intent's has_distance extra is "yes";
                    // otherwise both stay 0.0, URL-encoded as "0.0".
                    if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
                            && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                        lat = gps.getLatitude();
                        lng = gps.getLongitude();

                    }

                    Date now = new Date();
                    // The "hh" pattern gives a 12-hour clock, so 14:05 is sent as hour=02:05.
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.getDefault());
                    URL_EXT = "&lat=" + URLEncoder.encode("" + lat, "UTF-8") + "&lng=" + URLEncoder.encode("" + lng, "UTF-8");
                    url = getBaseUrl("getnews") + URL_EXT + "&location_id=" + default_location;
                    url += "&hour=" + sdf.format(now);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    url = getBaseUrl("getnews");
                }

            } else {
                url = getBaseUrl("getnews");
            }
            return url;
        }
    }

    // Async Task for loading events from REST API
    private class EventsRestAsyncTask extends AsyncTask {

        protected EventsRestAsyncTask(boolean loadStatus) {
            super(getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... urls) {

            Log("URL CALLED: " + urls[0]);

            try {

                if (haveNetConnection()) {
                    // Events are parsed with at most two items kept; the UI update is posted while
                    // the database writes continue here.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog), "events");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventDataSet = new CopyOnWriteArrayList<>();
                            if (mDataSet != null && mDataSet.size() > 0) {
                                mListViewEvent.setVisibility(View.VISIBLE);
                                // Copies the first one or two items into a new list so the adapter
                                // gets only what the screen shows.
                                eventDataSet.add(mDataSet.get(0));

                                if (mDataSet.size() > 1) {
                                    eventDataSet.add(mDataSet.get(1));
                                }

                                onPrePostExecute(eventDataSet);
                            } else {
                                mListViewEvent.setVisibility(View.GONE);
                            }
                        }
                    });

                    //! Inserting Dataset into the local DB
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "no");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_events");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Offline, cached events are shown, and that method also ends the
                            // progress dialog and refresh spinner.
                            offlineEventListView();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                if (result != null) {

                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, result, false, haveNet, gps, "");

                    if (LocationsHomeActivity.this.genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    mListViewEvent.setAdapter(mEventsArrayAdapter);
                    setListViewHeight(mListViewEvent, mEventsArrayAdapter);
                }
                mListViewEvent.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the flag here as well covers chains that reach the events step after the
            // locations step already cleared it.
            isDataLoading = false;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);

            // Online, the strip uses the list kept from the last locations response; offline, it
            // is rebuilt from the stored table when it has rows.
            if (haveNet) {
                setLocationGallery(mLocationDataSet);
            } else {
                Cursor locationCursor = mDatabaseHelper.getLocations();
                if (locationCursor.getCount() > 0) {
                    locationCursor.moveToFirst();
                    setLocationGallery(converter(locationCursor));
                }
                Utils.manageCursor(locationCursor);
            }

            // This is the end of the chain: the content becomes visible, the pull-to-refresh
            // spinner stops and the progress dialog closes.
            mPullRefreshScrollView.setVisibility(View.VISIBLE);
            mPullRefreshScrollView.onRefreshComplete();

            hideProgressDialog();

        }

        @Override
        public String setupRequest() {

            String url;
            String localization = IPConstants.getKeySafely("app_std_home_sample_events_data_localized");

            if (Utils.isNotEmpty(default_location) && Utils.isNotEmpty(localization) && localization.equalsIgnoreCase("yes")) {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.getDefault());
                // The localized form adds today's date and the location id; both forms send
                // request_type and the 12-hour "hh:mm" time.
                url = getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type + "&location_id=" + default_location;
                url += "&hour=" + sdf.format(now);
            } else {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.getDefault());
                url = getBaseUrl("getevents") + "&request_type=" + request_type + "&hour=" + sdf.format(now);
            }
            return url;
        }
    }

    @Override
    protected void onDestroy() {

        // Every task this screen can start is cancelled before the activity is torn down, so none
        // of them is left running against destroyed views.
        if (locationsTask != null) {
            locationsTask.cancel(true);
        }

        if (eventAsyncTask != null) {
            eventAsyncTask.cancel(true);
        }

        if (newsTask != null) {
            newsTask.cancel(true);
        }

        if (loadHeaderImage != null) {
            loadHeaderImage.cancel(true);
        }

        if (taskLogout != null) {
            taskLogout.cancel(true);
        }

        super.onDestroy();
    }

    // logout

    private class LogoutTask extends AsyncTask {
        public LogoutTask(Context context, boolean genericLoad) {
            // The second argument differs from the data tasks, which pass false; the genericLoad
            // parameter is not stored.
            super(context, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog with the login and sending texts is shown only when a context is
            // available.
            if (LocationsHomeActivity.this.mContext != null) {
                showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.data_sending_text));
            }
        }

        @Override
        protected Void doInBackground(String... ulrs) {
            // The response is fetched with the base activity as context, logged on the debug
            // channel and parsed here on the background thread.
            String response = queryRESTurl(BaseAppActivity.activity, ulrs[0], offlineBody, loadingDialog);
            Logger.onChannel(Channel.DEBUG, "# LOGOUT RESPONSE : " + response);
            parseJson(response);
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }

        @Override
        public String setupRequest() {
            // setupRequest is not what executeInforyouLogout uses; that method passes its own URL
            // to run.
            return getBaseUrl("authin4u");
        }

        private void parseJson(String json) {
            try {
                JSONObject jObject = new JSONObject(json);

                Iterator<?> keys = jObject.keys();
                // The code defaults to 0, so a response without "code" never counts as success.
                int code = 0;
                while (keys.hasNext()) {
                    String currentKey = (String) keys.next();
                    if (currentKey.equalsIgnoreCase("code")) {
                        code = jObject.optInt(currentKey);
                    } else if (currentKey.equalsIgnoreCase("message")) {
                        jObject.optString(currentKey);
                    }
                }

                Logger.onChannel(Channel.DEBUG, "# CODE: " + code);

                // Only a 200 code clears the stored credentials and session keys.
                if (code == 200) {
                    logoutFromInforYou();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    private void executeInforyouLogout() {

        Logger.onChannel(Channel.DEBUG, "# EXECUTING INFORYOU LOGOUT.");
        if (haveNetConnection()) {
            // A previous logout task is cancelled so at most one logout request runs; offline, the
            // network alert is shown instead.
            if (taskLogout != null)
                taskLogout.cancel(true);
            taskLogout = new LogoutTask(mContext, true);
            taskLogout.run("http://api.vendor.example/auth/doin4ulogout.php?");
        } else {
            showAlertBoxForWIFI();
        }
    }


    private void logoutFromInforYou() {
        // The two credential keys are first blanked, then removed together with the other session
        // keys by resetSession.
        if (mAppPreference != null) {
            mAppPreference.putString("inforu_username", "");
            mAppPreference.putString("inforu_passwrod", "");
            resetSession();

        }
    }


    private interface LogoutListener {
        void onLogout();
    }


    private class Logout implements LogoutListener {

        @Override
        public void onLogout() {
            // The logout request starts, and then each of the two other screens is restarted only
            // if its static accessor returns an instance.
            executeInforyouLogout();
            if (CoursesListActivity.getCoursesListActivity() != null) {
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
            }
            if (BookingDaySelectionActivity.getBookingDaySelectionActivity() != null) {
                BookingDaySelectionActivity.getBookingDaySelectionActivity().onFakeRestart();
            }
        }
    }

    private void resetSession() {
        if (mAppPreference != null) {
            // removeString returns whether each key was removed; the results are only logged on
            // the debug channel.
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

    private void addViewsToLayout(LinearLayout linearLayout, CustomArrayAdapter customArrayAdapter) {
        // Nothing is changed when the layout, adapter or its data set is missing or empty, so
        // existing rows are kept in that case.
        if (linearLayout == null || customArrayAdapter == null || customArrayAdapter.getmDataSet() == null || customArrayAdapter.getmDataSet().size() == 0) {
            return;
        }
        linearLayout.removeAllViews();
        for (int i = 0; i < customArrayAdapter.getmDataSet().size(); i++) {
            // Each row is inflated from the events row layout, bound by the adapter's getView and
            // attached without a parent list view.
            View view = customArrayAdapter.getView(i, LayoutInflater.from(this).inflate(R.layout.events_list_row2, linearLayout, false), linearLayout);
            assignClickEventToView(view);
            linearLayout.addView(view);
        }
    }

    private void assignClickEventToView(View view) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tap reads the row's uniqueid tag and opens the news detail screen
                        // with the same extras as the news list click.
                        String uniqueID = (String) v.getTag(R.id.uniqueid);

                        if (StringUtils.isNotEmpty(uniqueID)) {
                            Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
                            intent.putExtra("uniqueid", uniqueID);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("from", "locations_home");
                            intent.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);

                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void setListViewHeight(ListView listView, CustomArrayAdapter arrayAdapter) {
        if (listView != null && arrayAdapter != null && arrayAdapter.getmDataSet() != null) {
            // The height is the row count times 70 dp plus a 40 dp header; at a density of 2 with
            // two rows that is 2 × 140 + 80 = 360 px.
            int pieceHeight = (int) (70 * getResources().getDisplayMetrics().density);
            int sizeOfAdapter = pieceHeight * arrayAdapter.getmDataSet().size();
            int heightOfHeader = (int) (40 * getResources().getDisplayMetrics().density);
            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeOfAdapter + heightOfHeader));
        }
    }
}

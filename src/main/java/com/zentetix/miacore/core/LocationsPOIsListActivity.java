/*
 * Shows points of interest as a list paired with a map, fed from a remote endpoint, with a local
 * database as the fallback. Creation reads the device position, builds the split map/list layout
 * and its buttons, then starts a POITask. The task's background run fetches and parses JSON, posts
 * the rows to the UI thread and then stores them in the database. The same rows drive both the
 * list adapter and the map markers; markersList lines markers up with rows, which is how a tapped
 * marker is traced back to its row. Paging follows the server's next value while the user scrolls,
 * and a category popup refilters from the database. Shared flags such as genericLoad, loadMore,
 * ptrTriggered and isDataLoading tell each path whether to rebuild the adapter or append to it.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationsPOIsListActivity extends ZenteTixListActivity implements IPoi {

    /**
     * task runs the first load, a retry or a pull-to-refresh; loadMoreTask is created only by the
     * scroll listener for page requests, so each can be cancelled without touching the other.
     */
    private POITask task;
    private POITask loadMoreTask;
    /**
     * Holds the uniqueid of the row whose info-window contents were built last; tapping an info
     * window opens the detail screen for this value.
     */
    private String uniqueID = "";
    private String lati;
    private String lngi;
    private String curAddress;
    private SupportMapFragment mapFragment;
    private View mapView;
    private int osStatus = 0;
    /**
     * Index 0 holds the current-location marker and each later index the marker of the row one
     * before it, or null where that row had a zero latitude or longitude. A row whose color fails
     * to parse adds no entry. The list is emptied together with the map in clearMap.
     */
    private ArrayList<Marker> markersList = new ArrayList<>();
    private LatLng curLatLng;
    private Marker curMarker;
    private Marker marker;
    private ReverseGeoCoder reverseGeoCoder;
    /**
     * Last size passed to setMapScreen, half_screen or full_screen; the center-on-map button reads
     * it to frame the bounds for the current layout.
     */
    private String lastMapScreen = "half_screen";
    private LocationsPOIArrayAdapter poiadapter;
    private TextView tvTitle;
    private TextView tvSubtitle;
    /**
     * Row indexes whose info-window image has finished loading; created on first use in
     * bindInfoMarkerView.
     */
    private ArrayList<Integer> loaded;
    private MIAImageView imgSmallpic;
    private TextView disclosure;
    /**
     * Box around all plotted rows and the device position, or null when nothing could be included;
     * both camera framings need it.
     */
    private LatLngBounds bounds;
    private LinearLayout mapListHolder, mapHolder;
    private LinearLayout zoomBtnsHolder, listHolder, controlBtnsHolder;
    private AwesomeTextView btnLeft, btnRight;

    private Animation topToBottom;
    private Animation bottomToTop;
    private Animation bottomToHalf;
    private Animation topToHalf;
    private Animation halfToTop;
    private GradientDrawable gdDefault;
    private GradientDrawable gdPressed;
    private GradientDrawable gdDefaultRoundedLeft;
    private GradientDrawable gdPressedRoundedLeft;
    private GradientDrawable gdDefaultRoundedRight;
    private GradientDrawable gdPressedRoundedRight;
    /**
     * Last framing built by setMapScreen or the center button; animateTo replays it to return from
     * a zoom-button or my-location view.
     */
    private CameraUpdate cameraUpdate;
    /**
     * While true, a framing animates in 1 ms instead of 2000 ms; the first framing clears it.
     */
    private boolean firstTimeAnimating = true;
    /**
     * True after a half_screen framing. A zoom button then first moves the layout to full_map, and
     * a reload of the map keeps the half framing.
     */
    private boolean isHalfScreenMap;
    /**
     * Set when a zoom button is pressed so that setMapScreen keeps that button's pressed
     * background; the layout buttons and animateTo clear it.
     */
    private boolean zoomBtnClicked;
    /**
     * Set by any exception in onCreateContentView, after which the no-data view is shown instead
     * of just closing the progress dialog.
     */
    private boolean exception;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tracker is created before the content view so that onCreateContentView can read the
        // position from it.
        super.onCreate(savedInstanceState);
        firstTimeAnimating = true;
        gps = new GPSTracker(this);
        lati = gps.getLatitudeString();
        lngi = gps.getLongitudeString();
        onCreateContentView();
    }

    /**
     * Wires the screen in order: position and reverse geocoder, background, navbar buttons, list
     * listeners, map and list holders, layout and zoom buttons, then the first load. Any exception
     * on the way sets exception and ends in the no-data view. The center-on-map button is wired
     * afterwards in both cases.
     */
    @Override
    public void onCreateContentView() {
        try {
            row = getRowLayout();
            loadAnims();
            loadDrawables();
            // Covers a call that arrives without onCreate having created the tracker.
            if (gps == null) {
                gps = new GPSTracker(getActivity());
            }
            //GET USER POSITION
            currentLat = gps.getLatitude();
            currentLng = gps.getLongitude();
            curLatLng = new LatLng(currentLat, currentLng);

            if (currentLat != 0 && currentLat != 0) {
                // The reverse geocoder is built only when the network is up; curMarkerSettings
                // later asks it for the address shown in the current-location window.
                String API = "https://maps.googleapis.com/maps/api/geocode/json?&sensor=true&latlng=" + currentLat + "," + currentLng;
                if (haveNetConnection()) {
                    haveNet = true;
                    reverseGeoCoder = new ReverseGeoCoder(API);
                } else {
                    haveNet = false;
                }
            }
            // An optional background image named in the app settings replaces the default one.
            if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);
            }

            if (mappa != null) {
                mappa.setVisibility(View.GONE);
            }

            //ICONS NAVBAR
            AwesomeTextView tvbtn_zoominout = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
            // The navbar map button is hidden but prepared as a toggle: shrinkListener zooms onto
            // the user and swaps itself for spanListener, which restores the saved framing.
            if (tvbtn_zoominout != null) {
                tvbtn_zoominout.setVisibility(View.GONE);
                tvbtn_zoominout.setIconByKey("icon_shrink");
                tvbtn_zoominout.setIconColorByKey("app_navbar_icons_color", true);
                tvbtn_zoominout.setIconSize(22);
                tvbtn_zoominout.setOnClickListener(shrinkListener);
            }
            // The category picker appears only on screens that are not already tied to one
            // category.
            if (spinner != null && !isCategorised) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            } else if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }

            // Retry forces a full reload: genericLoad makes the result replace the adapter, the
            // map is cleared, and any running first-load task is cancelled before a new one starts
            // with a freshly built request URL.
            tvRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        genericLoad = true;
                        ptrTriggered = false;
                        retryBtnClicked = true;
                        // The network state is read again so that haveNet matches the moment of
                        // the retry.
                        if (haveNetConnection()) {
                            haveNet = true;
                        } else {
                            haveNet = false;
                        }
                        clearMap();
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }
                        if (task != null) {
                            task.cancel(true);
                        }
                        task = new POITask(category_id, genericLoad);
                        task.run(task.setupRequest());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            if (IPConstants.app_settings.containsKey("app_poi_has_header")) {
                if (IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase("yes")) {
                    setTableHeaderTitle("locations");
                }
            }

            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The refresh label is stamped with the current date and time, abbreviated.
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // ptrTriggered makes onPrePostExecute drop the old adapter and keeps the list
                    // header in place; resetParams also turns paging off and empties nextDataUrl
                    // before the new task starts.
                    ptrTriggered = true;
                    resetParams();
                    if (task != null) {
                        task.cancel(true);
                    }
                    task = new POITask(category_id, genericLoad);
                    task.run(task.setupRequest());
                }
            });

            // POI CLICKED
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // The row id, narrowed to int, is the position passed to getUniqueId; an
                        // empty uniqueid opens nothing.
                        int pos = NumberUtils.safeLongToInt(id);
                        String uid = getUniqueId(pos);
                        if (StringUtils.isNotEmpty(uid)) {
                            Intent intent = new Intent(getActivity(), (Factory.of(Controller.class).getControllerClass("POIDetailViewController")));
                            intent.putExtra("uniqueid", uid);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("isChild", true);
                            // Three argument values are forwarded to the detail screen. They come
                            // from the launching intent first; when controller_args is present,
                            // its parsed context_args and legacy_args entries replace the
                            // intent's, and an entry missing from the map yields null. Any value
                            // still null is read from AppPreference, and each non-null value is
                            // copied into the intent and written back to AppPreference for the
                            // next screen.
                            Object controller_args =
                                    null, context_args =
                                    null, legacy_args = null;
                            try {
                                controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                                context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                                legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controller_args != null ? controller_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (context_args != null ? context_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacy_args != null ? legacy_args.toString() : "<null>"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                LinkedTreeMap<String, Object> controller_args_map = null;
                                if (controller_args != null) {
                                    try {
                                        // If parsing fails the map stays null, so the two lookups
                                        // below throw, are caught, and the intent values are kept.
                                        controller_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        context_args = controller_args_map.get("context_args");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        legacy_args = controller_args_map.get("legacy_args");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controller_args != null ? controller_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (context_args != null ? context_args.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacy_args != null ? legacy_args.toString() : "<null>"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (controller_args == null) {
                                controller_args = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("controller_args");
                            }
                            if (context_args == null) {
                                context_args = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("context_args");
                            }
                            if (legacy_args == null) {
                                legacy_args = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("legacy_args");
                            }

                            if (controller_args != null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
                                Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
                                AppPreference.getInstance(LocationsPOIsListActivity.this).putString("controller_args", controller_args.toString());
                            }
                            if (context_args != null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
                                Utils.copyBundleValue("context_args", context_args.toString(), intent);
                                AppPreference.getInstance(LocationsPOIsListActivity.this).putString("context_args", context_args.toString());
                            }
                            if (legacy_args != null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
                                Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
                                AppPreference.getInstance(LocationsPOIsListActivity.this).putString("legacy_args", legacy_args.toString());
                            }
                            startActivity(intent);

                            // adBools[2], computed from the last adv_settings block, decides
                            // whether an interstitial is requested after the detail screen is
                            // opened.
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // When every row fits on screen there is nothing to page to, so the footer is
                    // hidden.
                    if (visibleItemCount == totalItemCount) {
                        tableFooter.setVisibility(View.GONE);
                    }
                    // True once the last row is on screen: with first 10, 6 visible and 16 in
                    // total, 10 + 1 + 6 = 17 > 16; with first 9, the sum 16 is not greater than
                    // 16.
                    boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
                    // A page is requested only while the user is scrolling and no page is already
                    // in flight; onPrePostExecute clears isDataLoading again.
                    if (isLoadMore && !isDataLoading && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        genericLoad = false;
                        try {
                            if (loadMore && haveNetConnection()) {
                                haveNet = true;
                                try {
                                    //visible footer
                                    Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
                                    tvFooterDate.setText(TimeDateUtils.formatWithLocale2((cal.getTime())));
                                    // EOF is the value parseJSON stores when there is no further
                                    // page, so no request is made for it; the footer is still
                                    // shown.
                                    if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                        isDataLoading = true;
                                        if (loadMoreTask != null) {
                                            loadMoreTask.cancel(true);
                                        }
                                        // A new page task replaces any earlier one and fetches
                                        // nextDataUrl as it stands, without setupRequest.
                                        loadMoreTask = new POITask(category_id, genericLoad);
                                        loadMoreTask.run(nextDataUrl);
                                    }
                                    tableFooter.setVisibility(View.VISIBLE);
                                } catch (RejectedExecutionException e) {
                                    tableFooter.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    tableFooter.setVisibility(View.GONE);
                                }
                            } else {
                                haveNet = false;
                                tableFooter.setVisibility(View.GONE);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            tableFooter.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Stored for onScroll, which pages only while the state is not idle.
                    mCurrentScrollState = scrollState;
                }
            });

            // The map sits in mapHolder and the list in listHolder, both inside mvlvContainer;
            // listMapExpantion sets their weights later.
            mapListHolder = (LinearLayout) findViewById(R.id.mvlvContainer);
            mapListHolder.setVisibility(View.VISIBLE);

            mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
            listHolder = (LinearLayout) findViewById(R.id.listHolder);

            View v = mLayoutInflater.inflate(R.layout.poi_layout, null, false);
            mapHolder.addView(v);

            zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);
            // setControlLayout must run before listMapExpantion, which sets icons and tags on the
            // btnLeft and btnRight created there. first_load keeps both holders hidden until the
            // map reports ready.
            setControlLayout();
            setZoomButtons();
            listMapExpantion("first_load");

            genericLoad = true;
            ptrTriggered = false;

            //LOAD DATA
            if (task != null) {
                task.cancel(true);
            }
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            // The first load goes online only when haveNet is true, which the position check above
            // sets when the network is up; otherwise the database rows are shown at once.
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                // The list stays hidden until data arrives; populateMapView reveals it once the
                // map is ready.
                mListView.setVisibility(View.GONE);
                task = new POITask(category_id, genericLoad);
                task.run(task.setupRequest());
            } else {
                offlineListView();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            exception = true;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            exception = true;
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
        }

        // A failed setup falls back to the no-data view; otherwise the progress dialog is closed
        // here.
        if (exception) {
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } else {
            hideProgressDialog();
        }

        // The center button reframes the bounds for the size in lastMapScreen, with the same sizes
        // as setMapScreen: a third of the screen for half_screen, otherwise the screen less 56 dp
        // each way. With density 2, 56 dp is 112 px, so a 1080 px width becomes 968 px.
        AwesomeTextView centerOnMap = (AwesomeTextView) findViewById(R.id.tvbtn_center_map);
        if (centerOnMap != null) {
            centerOnMap.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            centerOnMap.setVisibility(View.VISIBLE);
            centerOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        float small_quantity = 56 * getResources().getDisplayMetrics().density;
                        if (lastMapScreen.equalsIgnoreCase("half_screen")) {
                            isHalfScreenMap = true;
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice / 3, heightDevice / 3, 20);
                            // The first framing jumps with a 1 ms animation; later ones take 2000
                            // ms.
                            googleMap.animateCamera(cameraUpdate, !firstTimeAnimating ? 2000 : 1, null);
                        } else {
                            isHalfScreenMap = false;
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice - (int) small_quantity, heightDevice - (int) small_quantity, 20);
                            googleMap.animateCamera(cameraUpdate, !firstTimeAnimating ? 2000 : 1, null);
                        }
                        firstTimeAnimating = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns to the last bounds framing and clears the zoom-button highlight. zoomBtnClicked is
     * reset first because resetAllZoomButtons does nothing while it is set.
     */
    private void animateTo() {
        if (googleMap != null && cameraUpdate != null) {
            zoomBtnClicked = false;
            resetAllZoomButtons();
            googleMap.animateCamera(cameraUpdate, 1500, null);
        }
    }

    /**
     * shrinkListener and spanListener take turns on the same button: shrink zooms to level 18
     * around the user and installs span, and span returns to the framing and installs shrink.
     */
    private View.OnClickListener shrinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                zoomToMyLocation(18);
                AwesomeTextView btn = (AwesomeTextView) v;
                btn.setIconByKey("icon_span");
                btn.setOnClickListener(spanListener);
            }
        }
    };

    private View.OnClickListener spanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                animateTo();
                AwesomeTextView btn = (AwesomeTextView) v;
                btn.setIconByKey("icon_shrink");
                btn.setOnClickListener(shrinkListener);
            }
        }
    };

    /**
     * Opens the category popup, filled from the database.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopup(LocationsPOIsListActivity.this);
        }
    };

    /**
     * Back and home stop GPS updates when the screen uses GPS. Home is consumed by returning true,
     * while back is passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && wantGPS) {
            try {
                gps.setCanGetLocation(false);
                gps.stopUsingGPS();
            } catch (Exception e) {
            }
        }
        if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
            if (wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch (Exception e) {
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prepares a pull-to-refresh: paging is turned off and nextDataUrl emptied so a new chain
     * starts. The adapter is dropped only when the network is up, so offline the old rows stay;
     * the map and markersList are cleared either way.
     */
    @Override
    public void resetParams() {
        genericLoad = false;
        loadMore = false;
        if (poiadapter != null && haveNetConnection()) {
            haveNet = true;
            poiadapter.clear();
            poiadapter = null;
        } else {
            haveNet = false;
        }
        clearMap();
        removePushExtras();
        nextDataUrl = "";
    }

    /**
     * Returns the TabGroupActivity parent when the launching intent has fromParent set to yes in
     * any case, else the activity field; adapters, intents and tasks use the result as their
     * context.
     */
    @Override
    public Activity getActivity() {
        return getIntent() != null && getIntent().hasExtra("fromParent") &&
                getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")
                ? (TabGroupActivity) getParent() : activity;
    }

    /************************************************* POI TASKS **********************************************************************/


    private class POITask extends AsyncTask {
        /**
         * One fetch: setupRequest builds the URL for the task's category, doInBackground loads and
         * parses it, then hands the rows to onPrePostExecute on the UI thread before storing them.
         * This field shadows the activity's category_id, so each task keeps the category it was
         * created with.
         */
        private String category_id = "";

        POITask(String categoryId, boolean genericLoad) {
            super(getActivity(), false);
            category_id = categoryId;
        }

        /**
         * Runs off the UI thread; only the first URL is used.
         */
        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);
            try {
                if (haveNetConnection()) {
                    // parseJSON returns null on unreadable JSON and an empty list when there is no
                    // data; either way the UI falls back to offlineListView.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
                    // The UI update is posted before the database write, so the screen can show
                    // the rows while this thread is still storing them.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mDataSet != null && mDataSet.size() > 0) {
                                onPrePostExecute(mDataSet);
                            } else {
                                offlineListView();
                            }
                        }
                    });
                    // Inserisco i dati nel database
                    mDatabaseHelper.createOrUpdate(mDataSet, null,
                            "app_points_of_interest", "NO");
                    // Removes the entries listed under deleted in the response from the stored
                    // table. mDeleteSet is refilled only on non-paging loads, so a page fetch
                    // reuses the previous list.
                    mDatabaseHelper.deleteData(mDeleteSet, "app_points_of_interest");
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            offlineListView();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is closed in onPostExecute after the background work and its
            // database writes.
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            hideProgressDialog();
        }

        /**
         * Applies a result on the UI thread. The map is rebuilt from this result alone, so after a
         * page it shows only that page's rows. The adapter is rebuilt on a refresh or full load
         * and appended to otherwise: a first load of 10 rows makes a new adapter, and the next
         * page of 10 with genericLoad false brings it to 20. isDataLoading is cleared last, even
         * after an exception.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                if (result != null && result.size() > 0) {

                    // Once online rows arrive, the offline set is replaced by an empty one.
                    mOfflineDataSet = new CopyOnWriteArrayList<>();
                    populateMapView(result, "first_load");
                    if ((ptrTriggered || genericLoad) && poiadapter != null) {
                        poiadapter.clear();
                        poiadapter = null;
                    }
                    // Inizializzo l'adapter
                    if (poiadapter == null) {
                        poiadapter = new LocationsPOIArrayAdapter(getActivity(),
                                row, result, wantGPS, haveNet, gps);
                    } else {
                        for (ConcurrentHashMap<String, String> item : result) {
                            poiadapter.add(item);
                        }
                    }
                    mListView.setAdapter(poiadapter);
                    // On the last page the footer is hidden, and a full load scrolls back to the
                    // first row.
                    if (!loadMore) {
                        tableFooter.setVisibility(View.GONE);
                        if (genericLoad) {
                            mListView.setSelection(0);
                        }
                    }
                }
                mPullRefreshListView.onRefreshComplete();
                // The footer view is detached once it is hidden on the last page; errors from the
                // removal are ignored.
                if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {
                    }
                }
                // removeListHeader runs only for the first automatic load, not after a
                // pull-to-refresh, a page or a retry.
                if (!ptrTriggered && !loadMore && !retryBtnClicked) {
                    removeListHeader();
                }
                mapListHolder.setVisibility(View.VISIBLE);
                if (result != null && result.size() != 0) {
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    // An empty or null result ends in the no-data view.
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isDataLoading = false;
        }

        /**
         * Builds the getpoi request. When has_distance is yes, the last known position is
         * appended; with no known location getGPS gives 0 and 0, so &lat=0.0&lng=0.0 is sent.
         * Multi-tier screens then filter by category_id, or by childrens_of when break_tree is yes
         * and a parent is set, or not at all. One-tier screens add &category= with the category
         * name. An encoding failure returns EMPTY.
         */
        @Override
        public String setupRequest() {
            try {
                String url = "";
                String URL_EXT = "";
                if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                    double[] choords = getGPS();
                    URL_EXT = "&lat=" + URLEncoder.encode("" + choords[0], "UTF-8") + "&lng=" +
                            URLEncoder.encode("" + choords[1], "UTF-8");
                }

                if (!isOneTier) {
                    if (Utils.isNotEmpty(category_id)) {
                        String categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
                        url = getBaseUrl("getpoi") + "&category_id=" + categoryIdUTF +
                                URL_EXT;
                    } else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") &&
                            Utils.isNotEmpty(parent_id)) {

                        // If encoding the parent id fails, the request carries an empty
                        // childrens_of value.
                        String parentId = "";
                        try {
                            parentId = URLEncoder.encode(parent_id, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        url = getBaseUrl("getpoi") + "&childrens_of=" + parentId + URL_EXT;
                    } else {
                        url = getBaseUrl("getpoi") + URL_EXT;
                    }
                } else {
                    // Clearing categoryName changes the field itself, so later loads and
                    // offlineListView also see the empty name for the all-categories entry.
                    if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                        categoryName = "";
                    }
                    URL_EXT += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
                    url = getBaseUrl("getpoi") + URL_EXT;
                }
                return url;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "EMPTY";
            }
        }
    }

    /**
     * Fills the map and list from the database. The query is by category name on one-tier screens
     * that have a name, else by category_id, else over all rows. With rows, the adapter is rebuilt
     * with haveNet false, and a refresh calls showOfflineToast3. With none, the no-data view is
     * shown when the network is up, otherwise the no-network view. On both paths the cursor goes
     * to Utils.manageCursor, the dialog is hidden and the refresh indicator stopped.
     */
    @Override
    public void offlineListView() {
        haveNet = false;
        Cursor c;
        if (isOneTier && Utils.isNotEmpty(categoryName)) {
            if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                categoryName = "";
            }
            c = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
        } else if (Utils.isNotEmpty(category_id)) {
            c = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
        } else {
            c = mDatabaseHelper.getPOIs();
        }

        if (c.getCount() > 0) {
            offlineBody.setVisibility(View.GONE);
            mOfflineDataSet = converter(c);
            // The online set is emptied so it does not mix with the database rows.
            mOnlineDataSet = new CopyOnWriteArrayList<>();
            populateMapView(mOfflineDataSet, "first_load");
            poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet,
                    wantGPS, haveNet, gps);
            mListView.setAdapter(poiadapter);
            if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                try {
                    mListView.removeFooterView(tableFooter);
                } catch (Exception e) {
                }
            }
            if (!ptrTriggered && !loadMore && !retryBtnClicked) {
                removeListHeader();
            }
            mapListHolder.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);

            if (ptrTriggered) {
                showOfflineToast3();
            }
        } else {
            if (haveNetConnection()) {
                handleExceptions(mapListHolder, offlineBody, loadingDialog, "nodata");
            } else {
                handleExceptions(mapListHolder, offlineBody, loadingDialog, "nonet");
            }
        }
        Utils.manageCursor(c);
        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
    }

    @Override
    public void setVariablesForDataSets() {
    }

    @Override
    public int getRowLayout() {
        return R.layout.locations_list_row;
    }

    /**
     * Both tasks are cancelled before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Plots rows on the map once it is ready, asynchronously. Any other load_type than first_load
     * skips the map's UI options and the reveal of the layout; the category popup uses
     * filtered_load.
     */
    private void populateMapView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mapData, String load_type) {
        RelativeLayout fragmentHolder = (RelativeLayout) findViewById(R.id.fragmentHolder);
        // Unless this check returns 2, the map, list and holder are hidden and the no-data view is
        // shown instead of plotting anything.
        if (Utils.getVersionFromPackageManager(mContext) != 2) {
            if (loadingDialog != null) {
                hideProgressDialog();
            }
            fragmentHolder.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mapListHolder.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nodata");
            return;
        }
        // Null or empty data leaves the map as it is.
        if (mapData != null && mapData.size() > 0) {
            try {
                final boolean isFirstLoad = load_type.equalsIgnoreCase("first_load");
                // Play services are checked and the fragment looked up only while googleMap is
                // still null; after onMapReady has run, later calls reuse osStatus and mapFragment
                // from the earlier call.
                if (googleMap == null) {
                    osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                    mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
                    mapView = mapFragment.getView();
                }
                if (osStatus == ConnectionResult.SUCCESS) {
                    try {
                        if (mapFragment != null) {
                            mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap gm) {
                                    googleMap = gm;
                                    // Markers of an earlier load are cleared so markersList lines up with mapData.
                                    clearMap();
                                    if (mapView != null && googleMap != null) {
                                        // Gesture and control options are set only on the first
                                        // load; filtered reloads keep them.
                                        if (isFirstLoad) {
                                            UiSettings ui = googleMap.getUiSettings();
                                            ui.setMyLocationButtonEnabled(false);
                                            ui.setRotateGesturesEnabled(true);
                                            ui.setCompassEnabled(true);

                                            ui.setZoomGesturesEnabled(true);
                                            ui.setZoomControlsEnabled(false);
                                        }

                                        mapView.setVisibility(View.VISIBLE);

                                        // The pin is scaled to 0.75 and tinted with the primary
                                        // color; colorifyBitmap then recolors it for each row
                                        // color.
                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(
                                                R.drawable.map_pin, 0.75f, getActivity());
                                        Bitmap bitmap = BitmapUtils.colorBitmap(BitmapUtils
                                                .bitmapDrawableToBitmap(bitmapDrawable), getResources().getColor(R.color.zentetix_color_primary));
                                        googleMap.setMyLocationEnabled(true);

                                        BitmapDrawable bd = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(
                                                R.drawable.map_pin, 0.75f, getActivity());
                                        Bitmap bitmapCurLoc = BitmapUtils.colorBitmap(BitmapUtils
                                                .bitmapDrawableToBitmap(bitmapDrawable), getResources().getColor(R.color.zentetix_color_primary));
                                        BitmapDescriptor curLocMarker_icon = BitmapDescriptorFactory
                                                .fromBitmap(bitmapCurLoc);
                                        // The current-location marker is added only to take index
                                        // 0 in markersList, then removed from the map, so row
                                        // markers start at index 1; the my-location layer enabled
                                        // above shows the user's position.
                                        curMarker = googleMap.addMarker(new MarkerOptions().position(curLatLng)
                                                .icon(curLocMarker_icon));
                                        markersList.add(curMarker);

                                        if (!haveNet) {
                                            curMarker.setDraggable(true);
                                        }

                                        curMarker.remove();
                                        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                            @Override
                                            public void onMyLocationChange(Location curLoc) {
                                            }
                                        });
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                                        BitmapDescriptor marker_icon = null;
                                        String lastColor = null;
                                        // A row's icon is rebuilt only when its color differs,
                                        // ignoring case, from the previous row's, so rows that
                                        // follow with the same color reuse the last descriptor,
                                        // glyph included. Colors red, red, blue build two icons. A
                                        // lat or lng that fails to parse stays 0, so that row gets
                                        // a null entry and no marker.
                                        for (ConcurrentHashMap<String, String> cMapMap : mapData) {
                                            try {
                                                String newColor = cMapMap.get("color");
                                                if (newColor != null && !newColor.equalsIgnoreCase(lastColor)) {
                                                    bitmap = colorifyBitmap(bitmap,
                                                            new int[]{ColorParser.parseColor(newColor), ColorParser.parseColor(newColor)}, cMapMap.get("icon"), true);
                                                    marker_icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                                                    lastColor = newColor;
                                                }
                                                double lat = 0d, lng = 0d;
                                                try {
                                                    lat = Double.valueOf(cMapMap.get("lat"));
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    lng = Double.valueOf(cMapMap.get("lng"));
                                                } catch (Exception e) {
                                                }

                                                // A row with latitude or longitude exactly 0 gets no
                                                // marker and does not widen the bounds. A null entry
                                                // in markersList keeps later rows lined up.
                                                if (lat != 0d && lng != 0d) {
                                                    final LatLng latLng = new LatLng(lat, lng);
                                                    Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                                                            .icon(marker_icon));
                                                    markersList.add(marker);
                                                    builder.include(latLng);
                                                } else {
                                                    markersList.add(null);
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The device position widens the bounds only when both of
                                        // its coordinates are non-zero.
                                        if (curLatLng.latitude != 0d && curLatLng.longitude != 0d) {
                                            builder.include(curLatLng);
                                        }
                                        // With no point included, the builder throws
                                        // IllegalStateException; bounds then becomes null and
                                        // setMapScreen leaves the camera where it is.
                                        try {
                                            bounds = builder.build();
                                        } catch (IllegalStateException e) {
                                            bounds = null;
                                        }

                                        // A first load, or a reload while the map was last
                                        // half-size, frames for half the screen; other reloads
                                        // frame for the full map.
                                        if (isFirstLoad || isHalfScreenMap) {
                                            setMapScreen("half_screen");
                                        } else {
                                            setMapScreen("full_screen");
                                        }

                                        // A long press anywhere on the map returns to the saved
                                        // framing.
                                        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                                            @Override
                                            public void onMapLongClick(LatLng latLang) {
                                                animateTo();
                                            }
                                        });

                                        // getInfoWindow returns null, so the map keeps its default
                                        // frame and asks getInfoContents for the body.
                                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                            @Override
                                            public View getInfoWindow(Marker marker) {
                                                return null;
                                            }

                                            @Override
                                            public View getInfoContents(Marker marker) {
                                                View v = null;
                                                if (marker != null) {
                                                    int idd = -1;
                                                    final String markerId = marker.getId();
                                                    // The marker with id m0 is handled as the current
                                                    // location. For other markers, the matching
                                                    // markersList index minus one is the row in mapData:
                                                    // index 3 means row 2, and index 0 again means the
                                                    // current location. uniqueID is taken from that row
                                                    // so that a later tap opens it.
                                                    if (!markerId.equalsIgnoreCase("m0")) {
                                                        try {
                                                            v = mLayoutInflater.inflate(R.layout.map_annotation, null);
                                                            if (Utils.isNotEmpty(markerId) && markerId.length() > 1) {
                                                                final String idPosizione = markerId.substring(1);
                                                                for (int i = 0; i < markersList.size(); i++) {
                                                                    idd = i;
                                                                    Marker m = markersList.get(i);
                                                                    if (m != null && m.getId().equals(marker.getId())) {
                                                                        break;
                                                                    }
                                                                }

                                                                if (idd == 0) {// CURRENT LOCATION
                                                                    v = curMarkerSettings(v);
                                                                } else {
                                                                    idd = idd - 1;
                                                                    if (idd < 0) {
                                                                        v = null;
                                                                    } else {
                                                                        ConcurrentHashMap<String, String> markerMap = getRowMap(mapData, idd);
                                                                        if (markerMap.size() > 0) {
                                                                            final String address = markerMap.get("address");
                                                                            final String title = markerMap.get("name");
                                                                            final String imgSmall = markerMap.get("image");
                                                                            uniqueID = markerMap.get("uniqueid");
                                                                            tvTitle = (TextView) v.findViewById(R.id.title);
                                                                            tvSubtitle = (TextView) v.findViewById(R.id.subtitle);
                                                                            imgSmallpic = (MIAImageView) v.findViewById(R.id.image);
                                                                            disclosure = (TextView) v.findViewById(R.id.disclosure);

                                                                            // The annotation is bound only when all three views
                                                                            // and the row's address, name and image are present;
                                                                            // otherwise the inflated layout is returned
                                                                            // unfilled.
                                                                            if (tvTitle != null && tvSubtitle != null && imgSmallpic != null && address != null && title != null
                                                                                    && imgSmall != null) {
                                                                                bindInfoMarkerView(marker, idd, title, address, imgSmall);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    } else {// CURRENT LOCATION
                                                        // v is still null here, so curMarkerSettings returns
                                                        // null and the map falls back to its default
                                                        // contents.
                                                        v = curMarkerSettings(v);
                                                    }
                                                }
                                                return v;
                                            }
                                        });

                                        // Tapping an info window opens the detail screen for
                                        // uniqueID, the row last bound in getInfoContents. The m0
                                        // marker and indexes below 1 open nothing. Arguments are
                                        // forwarded by the same rules as a list-row tap.
                                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                                            @Override
                                            public void onInfoWindowClick(Marker marker) {
                                                try {
                                                    int idd = -1;
                                                    final String markerId = marker.getId();
                                                    if (markerId.equalsIgnoreCase("m0")) {
                                                        return;
                                                    }
                                                    final String idPosizione = markerId.substring(1);
                                                    for (int i = 0; i < markersList.size(); i++) {
                                                        idd = i;
                                                        Marker m = markersList.get(i);
                                                        if (m != null && m.getId().equals(marker.getId())) {
                                                            break;
                                                        }
                                                    }
                                                    idd = idd - 1;
                                                    if (idd < 0) {
                                                        return;
                                                    }
                                                    // goToDetail
                                                    try {
                                                        Intent intent = new Intent(getActivity(), (Factory.of(Controller.class).getControllerClass("POIDetailViewController")));
                                                        intent.putExtra("uniqueid", uniqueID);
                                                        intent.putExtra("adMap", adMap);
                                                        intent.putExtra("isChild", true);
                                                        Object controller_args =
                                                                null, context_args =
                                                                null, legacy_args = null;
                                                        try {
                                                            controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                                                            context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                                                            legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controller_args != null ? controller_args.toString() : "<null>"));
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (context_args != null ? context_args.toString() : "<null>"));
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacy_args != null ? legacy_args.toString() : "<null>"));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            LinkedTreeMap<String, Object> controller_args_map = null;
                                                            if (controller_args != null) {
                                                                try {
                                                                    controller_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                try {
                                                                    context_args = controller_args_map.get("context_args");
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                try {
                                                                    legacy_args = controller_args_map.get("legacy_args");
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controller_args != null ? controller_args.toString() : "<null>"));
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (context_args != null ? context_args.toString() : "<null>"));
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacy_args != null ? legacy_args.toString() : "<null>"));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        if (controller_args == null) {
                                                            controller_args = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("controller_args");
                                                        }
                                                        if (context_args == null) {
                                                            context_args = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("context_args");
                                                        }
                                                        if (legacy_args == null) {
                                                            legacy_args = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("legacy_args");
                                                        }
                                                        if (controller_args != null) {
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
                                                            Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
                                                            AppPreference.getInstance(LocationsPOIsListActivity.this).putString("controller_args", controller_args.toString());
                                                        }
                                                        if (context_args != null) {
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
                                                            Utils.copyBundleValue("context_args", context_args.toString(), intent);
                                                            AppPreference.getInstance(LocationsPOIsListActivity.this).putString("context_args", context_args.toString());
                                                        }
                                                        if (legacy_args != null) {
                                                            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
                                                            Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
                                                            AppPreference.getInstance(LocationsPOIsListActivity.this).putString("legacy_args", legacy_args.toString());
                                                        }
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // The first load reveals the map and list only once the map is
                                    // ready. The map is set up only with rows, so they have arrived.
                                    if (isFirstLoad) {
                                        listMapExpantion("map_loaded");
                                        mListView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without Play services, the map is hidden and the library's error dialog is
                    // shown with request code 10.
                    try {
                        if (mapView != null) {
                            mapView.setVisibility(View.GONE);
                        }
                        final int requestCode = 10;
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(osStatus, this, requestCode);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mapView != null) {
                            mapView.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mapView != null) {
                    mapView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the annotation views found in getInfoContents. The title is upper-cased when
     * app_std_title_table_uppercase is yes, and an empty address hides the subtitle. The thumbnail
     * is fetched at the device thumbnail size with a placeholder, and the disclosure view shows a
     * web-font glyph.
     */
    public void bindInfoMarkerView(Marker m, final int id, String title, String address, String imgSmall) {
        marker = m;
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
                IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
            if (title != null) {
                tvTitle.setText(title.toUpperCase());
            }
        } else {
            if (Utils.isNotEmpty(title)) {
                tvTitle.setText(title);
            }
        }
        if (Utils.isNotEmpty(address)) {
            tvSubtitle.setText(Utils.capitalizeFirstLetters(address));
        } else {
            tvSubtitle.setVisibility(View.GONE);
        }
        final int[] size = Utils.getImageThumbnailSize(
                getContext());
        // The CDN URL asks for the same width and height that the options fix for the view.
        final String url = UrlsFactory.getCdnUrl(imgSmall, size[0], size[1]);
        MIAImageView.Options opt = MIAImageView.Options.getInstance();
        opt.fixedWidth = size[0];
        opt.fixedHeight = size[1];
        opt.placeholder = R.drawable.placeholder_img;
        // When the image arrives, the info window is shown again so its contents are rebuilt with
        // the picture. loaded records the row index, so the rebuild, which binds and loads again,
        // does not show the window a second time: row 3 loads and is added, and its next load
        // stops at the check.
        imgSmallpic.setImageListener(new MIAImageView.ImageListener() {
            @Override
            public void onImageLoaded(MIAImageView miaImageView) {
                if (loaded == null) {
                    loaded = new ArrayList<>();
                }
                if (!loaded.contains(id)) {
                    loaded.add(id);
                    marker.showInfoWindow();
                }
            }
        });
        imgSmallpic.loadImage(url, "", opt);

        // The disclosure glyph uses the web font, black, at 14 sp.
        disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("webFont"));
        disclosure.setTextColor(Color.BLACK);
        disclosure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        disclosure.setText(getUnicodeValue("f054"));
    }

    /**
     * Turns an icon code into its display character through Utils.getIconCharacter and
     * Html.fromHtml; any failure returns an empty string.
     */
    private String getUnicodeValue(String code) {
        String s = "";
        try {
            s = Html.fromHtml(Utils.getIconCharacter(code)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Reads one response into row maps and updates paging, ad and deletion state along the way.
     * Top-level keys are matched ignoring case: data rows become flat maps with the category_info
     * fields merged in, adv_settings fills adMap and calls setAd, next sets nextDataUrl, and
     * deleted refills mDeleteSet unless a page is being loaded. Any exception posts the no-network
     * view and returns null.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonResult) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<>();
        try {
            // Each literal backslash-u-f sequence is replaced with f before parsing, so such
            // sequences stay as text and are not read as JSON unicode escapes.
            JSONObject jObject = new JSONObject(jsonResult.replace("\\uf", "f"));
            Iterator<?> keys = jObject.keys();

            // nextDataUrl is emptied before the keys are read, so a response without next ends
            // paging below.
            nextDataUrl = "";
            while (keys.hasNext()) {
                String currentKey = (String) keys.next(); // Get the current
                // section
                // (i.e.: DATA,
                // DELETED,
                // ADV_SETTINGS)
                if (currentKey.equalsIgnoreCase("data")) { // If DATA
                    JSONArray mJSONData = jObject.getJSONArray(currentKey);
                    int i = 0;
                    while (i < mJSONData.length()) {
                        JSONObject innerJObject = mJSONData.getJSONObject(i);
                        Iterator<?> innerKeys = innerJObject.keys();
                        ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<>();
                        while (innerKeys.hasNext()) {
                            String currentInnerKey = (String) innerKeys.next();
                            // category_info fields go into the same row map as the row's own
                            // fields, so when a key appears in both, the value read last is kept;
                            // every value is stored as a string.
                            if (currentInnerKey.equals("category_info")) {
                                JSONObject categoryInfoObj = innerJObject
                                        .getJSONObject("category_info");
                                Iterator<?> catKeys = categoryInfoObj.keys();
                                while (catKeys.hasNext()) {
                                    String curInfoKey = (String) catKeys.next();
                                    dataMap.put(curInfoKey, categoryInfoObj.optString(curInfoKey));
                                }
                            } else {
                                dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
                            }
                        }
                        mDataSetJSON.add(dataMap);
                        i = i + 1;
                    }
                } else if (currentKey.equalsIgnoreCase("adv_settings")) {
                    JSONObject adJsonObj = jObject.getJSONObject(currentKey);
                    Iterator<?> adKeys = adJsonObj.keys();
                    while (adKeys.hasNext()) {
                        String currentInnerKey = (String) adKeys.next();
                        String optedString = adJsonObj.optString(currentInnerKey);
                        // Empty ad values are stored as empty strings, so every key in the block
                        // ends up in adMap.
                        if (Utils.isEmpty(optedString)) {
                            adMap.put(currentInnerKey, "");
                        } else {
                            adMap.put(currentInnerKey, optedString);
                        }
                    }
                    setAd();
                } else if (currentKey.equalsIgnoreCase("next")) {
                    nextDataUrl = jObject.get(currentKey).toString();
                } else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
                    if (mDeleteSet != null) {
                        mDeleteSet.clear();
                    }
                    JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
                    int d = 0;
                    while (d < mJSONDelete.length()) {
                        String innerItem = mJSONDelete.optString(d);
                        mDeleteSet.add(innerItem);
                        d = d + 1;
                    }
                }
            }
            sizeLimit = mDataSetJSON.size();
            // Paging continues only when at least 10 rows came back and next holds something other
            // than EOF. Twelve rows with a next value set loadMore and clear ptrTriggered; eight
            // rows, or no next, turn paging off and store EOF, so onScroll stops requesting.
            if(sizeLimit > 9 && StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
                loadMore = true;
                ptrTriggered = false;
            }else{
                loadMore = false;
                nextDataUrl = "EOF";
            }
            // Ad flags and the online set are updated only after a successful parse; rows
            // accumulate in mOnlineDataSet across pages.
            adBools = getAdBooleans(adMap);
            mOnlineDataSet.addAll(mDataSetJSON);
        } catch (Exception e) {
            e.printStackTrace();
            // The error view is posted to the UI thread because this method runs on the task's
            // background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapListHolder.setVisibility(View.GONE);
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                }
            });
            return null;
        }
        return mDataSetJSON;
    }

    /**
     * Tints src with the given colors through BitmapUtil and, when drawText is set, writes the
     * row's icon glyph on top.
     */
    private Bitmap colorifyBitmap(Bitmap src, int[] colors, String text, boolean drawText) {
        Bitmap bmOut = BitmapUtil.colorifyBitmap(src, colors);
        if (drawText) {
            bmOut = drawTextToBitmap(bmOut, text);
        }
        return bmOut;
    }

    /**
     * Draws an icon glyph in white at 22 px with webFont near the centre of a mutable copy,
     * leaving the input bitmap as it is. For a 60 by 80 bitmap the text starts at x = (60 - 22) /
     * 2 = 19, with its baseline at y = (80 + 2) / 2 = 41. An empty code returns the copy without
     * text.
     */
    public Bitmap drawTextToBitmap(Bitmap bitmap, String gText) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize(22);
        paint.setTypeface(webFont);
        // draw text to the Canvas center
        int x = (bitmap.getWidth() - 22) / 2;
        int y = (bitmap.getHeight() + 2) / 2;

        if (Utils.isNotEmpty(gText)) {
            canvas.drawText(Html.fromHtml(Utils.getIconCharacter(gText)).toString(), x, y, paint);
        }
        return bitmap;
    }

    /**
     * Animates listHolder and switches the layout to state; positionState names the animation.
     * Most moves switch the layout at once, but top_to_bottom plays the slide first and switches
     * 450 ms later on the UI thread, so the list stays visible while it slides out. An empty state
     * does nothing.
     */
    private void setScreenMovement(final String state, final String positionState) {
        if (Utils.isNotEmpty(state)) {
            if (positionState.equalsIgnoreCase("bottom_to_top")) {
                listMapExpantion(state);
                listHolder.startAnimation(bottomToTop);
            } else if (positionState.equalsIgnoreCase("top_to_bottom")) {
                listHolder.startAnimation(topToBottom);
                final Timer mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listMapExpantion(state);
                            }
                        });
                    }
                }, 450);
            } else if (positionState.equalsIgnoreCase("bottom_to_half")) {
                listHolder.startAnimation(bottomToHalf);
                listMapExpantion(state);
            } else if (positionState.equalsIgnoreCase("top_to_half")) {
                listHolder.startAnimation(topToHalf);
                listMapExpantion(state);
            } else if (positionState.equalsIgnoreCase("half_to_top")) {
                listHolder.startAnimation(halfToTop);
                listMapExpantion(state);
            } else {
                listMapExpantion(state);
            }
        }
    }

    /**
     * Adds five equal-width buttons for 1, 2, 5, 10 and 25 km. Each has id i + 1, its km as the
     * plain tag and its pressed drawable under R.id.id, and the end buttons get the rounded left
     * and right shapes; zoomListener relies on these ids and tags.
     */
    private void setZoomButtons() {
        try {
            if (zoomBtnsHolder != null) {
                LinearLayout.LayoutParams zoomBtnParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                Button zoomBtn;
                Typeface font = null;
                // A bold font from the assets is used when the app settings name one; otherwise
                // the buttons keep the default typeface.
                if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
                    font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_booking_texts_font_bold"));
                }
                for (int i = 0; i < 5; i++) {
                    zoomBtn = new Button(getActivity());
                    zoomBtn.setId(i + 1);
                    zoomBtn.setSingleLine();
                    int km = getKm(i);
                    zoomBtn.setTag(km);
                    zoomBtn.setText(new String(km + " Km"));
                    zoomBtn.setTextColor(Color.WHITE);
                    zoomBtn.setTextSize(13);
                    zoomBtn.setTypeface(font);
                    zoomBtn.setPadding(0, 5, 0, 5);
                    zoomBtn.setGravity(Gravity.CENTER);
                    zoomBtn.setSoundEffectsEnabled(false);
                    zoomBtn.setLayoutParams(zoomBtnParams);
                    zoomBtn.setOnClickListener(zoomListener);
                    if (i == 0) {
                        zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
                        zoomBtn.setTag(R.id.id, gdPressedRoundedLeft);
                    } else if (i == 4) {
                        zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
                        zoomBtn.setTag(R.id.id, gdPressedRoundedRight);
                    } else {
                        zoomBtn.setBackgroundDrawable(gdDefault);
                        zoomBtn.setTag(R.id.id, gdPressed);
                    }
                    zoomBtnsHolder.addView(zoomBtn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a button position to a radius: 0 gives 1 km, 1 gives 2, 2 gives 5, 3 gives 10 and 4
     * gives 25; any other position gives 0.
     */
    private int getKm(int i) {
        int km = 0;
        switch (i) {
            case 0:
                km = 1;
                break;
            case 1:
                km = 2;
                break;
            case 2:
                km = 5;
                break;
            case 3:
                km = 10;
                break;
            case 4:
                km = 25;
                break;
            default:
                break;
        }
        return km;
    }

    /**
     * Maps a km radius to a camera zoom level: 1 gives 14.79, 2 gives 13.5, 5 gives 12.6, 10 gives
     * 11.2 and 25 gives 9.8; any other value also gets 14.79.
     */
    private float getZoom(int i) {
        float zoom = 14.79F;
        switch (i) {
            case 1:
                zoom = 14.79F;
                break;
            case 2:
                zoom = 13.5F;
                break;
            case 5:
                zoom = 12.6F;
                break;
            case 10:
                zoom = 11.2F;
                break;
            case 25:
                zoom = 9.8F;
                break;
            default:
                break;
        }
        return zoom;
    }

    /**
     * Centres on the device position without animation, then animates the zoom over 1500 ms, so
     * the zoom happens around that point.
     */
    private void zoomToMyLocation(float zoom) {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);
        }
    }

    /**
     * Resets only while no zoom button is active and all five buttons exist.
     */
    private void resetAllZoomButtons() {
        if (zoomBtnsHolder != null && !zoomBtnClicked && zoomBtnsHolder.getChildCount() == 5) {
            for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
                resetZoomButtonBg(i);
            }
        }
    }

    /**
     * Positions 0 and 4 get the rounded ends and the others the square default; out-of-range
     * indexes are ignored.
     */
    private void resetZoomButtonBg(int index) {
        try {
            if (zoomBtnsHolder != null && index > -1 && index < 5) {
                View zoomBtn = zoomBtnsHolder.getChildAt(index);
                if (zoomBtn != null) {
                    switch (index) {
                        case 0:
                            zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
                            break;
                        case 4:
                            zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
                            break;
                        default:
                            zoomBtn.setBackgroundDrawable(gdDefault);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zooms around the user to the radius in the tapped button's tag and highlights only that
     * button. When the map is half-size, the layout first moves to full_map. The 10 km button, id
     * 4, zooms to 11.2 and gets its pressed drawable, and the other four are reset.
     */
    private View.OnClickListener zoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (googleMap != null && zoomBtnsHolder != null) {
                    if (curMarker != null) {
                        curMarker.showInfoWindow();
                    }
                    // Set before the layout change, so setMapScreen, reached through
                    // listMapExpantion, keeps the highlight.
                    zoomBtnClicked = true;
                    if (isHalfScreenMap) {
                        setScreenMovement("full_map", "top_to_half");
                    }
                    int kmRadius = (Integer) v.getTag();
                    // Tags outside 1 to 25 skip the zoom; a tag that is not an Integer throws and
                    // is caught.
                    if (kmRadius >= 1 && kmRadius <= 25) {
                        float mZoom = getZoom(kmRadius);
                        zoomToMyLocation(mZoom);
                        for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
                            if (v.getId() != i + 1) {
                                resetZoomButtonBg(i);
                            } else {
                                v.setBackgroundDrawable((GradientDrawable) v.getTag(R.id.id));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads the five slide animations used by setScreenMovement; a missing resource leaves that
     * one and the ones after it unset.
     */
    private void loadAnims() {
        try {

            topToBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_top_to_bottom);
            bottomToTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_bottom_to_top);
            bottomToHalf = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_bottom_to_half);
            topToHalf = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_top_to_half);
            halfToTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_half_to_top);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the zoom-button backgrounds from three app colors: square middle shapes and radius-15
     * end shapes, each in a default version with the border color and a pressed version whose
     * border matches its fill.
     */
    private void loadDrawables() {
        try {
            final int defaultBgColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_default_color"));
            final int pressedBgColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_pressed_color"));
            final int stroke = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_boarder_color"));
            final int radius = 15;
            gdDefault = CustomGradientDrawable.getShapedDrawable(0, defaultBgColor, stroke, 1, null);
            gdPressed = CustomGradientDrawable.getShapedDrawable(0, pressedBgColor, pressedBgColor, 1, null);
            gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, defaultBgColor, stroke, 1, "round_left");
            gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, pressedBgColor, pressedBgColor, 1, "round_left");
            gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, defaultBgColor, stroke, 1, "round_right");
            gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, pressedBgColor, pressedBgColor, 1, "round_right");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the two layout buttons in a horizontal bar with weight sum 2, added to
     * upperListLayout when mRootLayout is set. Both use upDownLIstener, whose targets come from
     * tags set by listMapExpantion; btnLeft and btnRight stay null when listHolder is missing.
     */
    private void setControlLayout() {
        try {

            if (listHolder != null) {
                LinearLayout.LayoutParams controlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                controlBtnsHolder = new LinearLayout(getActivity());
                controlBtnsHolder.setId(R.id.controlBtnsHolder);
                controlBtnsHolder.setLayoutParams(controlLayoutParams);
                controlBtnsHolder.setOrientation(LinearLayout.HORIZONTAL);
                controlBtnsHolder.setVisibility(View.VISIBLE);
                controlBtnsHolder.setWeightSum(2);
                controlBtnsHolder.setBackgroundColor(ColorParser.parseColor("333"));

                if (mRootLayout != null) {
                    LinearLayout upperListLayout = (LinearLayout) mRootLayout.findViewById(R.id.upperListLayout);
                    upperListLayout.setVisibility(View.VISIBLE);
                    upperListLayout.addView(controlBtnsHolder);
                }

                LinearLayout.LayoutParams controlBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                controlBtnParams.gravity = Gravity.CENTER;

                AwesomeTextView controlBtns;
                for (int i = 0; i < 2; i++) {
                    controlBtns = new AwesomeTextView(getActivity());
                    if (i == 0) {
                        controlBtns.setId(R.id.btnLeft);
                        btnLeft = controlBtns;
                    } else if (i == 1) {
                        controlBtns.setId(R.id.btnRight);
                        btnRight = controlBtns;
                    }

                    controlBtns.setIconColorWithBgState(Color.WHITE, true);
                    controlBtns.setIconSize(22);
                    controlBtns.setGravity(Gravity.CENTER);
                    controlBtns.setLayoutParams(controlBtnParams);
                    controlBtns.setOnClickListener(upDownLIstener);
                    controlBtnsHolder.addView(controlBtns);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the target layout from the plain tag and the animation name from the R.id.id tag, both
     * set by listMapExpantion, after clearing any running animation.
     */
    View.OnClickListener upDownLIstener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (listHolder != null) {
                    zoomBtnClicked = false;
                    listHolder.clearAnimation();
                    String state = (String) v.getTag();
                    String positionState = (String) v.getTag(R.id.id);
                    setScreenMovement(state, positionState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the map and list weights for a layout and re-tags both buttons with their next move.
     * full_map uses 0.92 and 0.08 with the list hidden, full_list 0 and 1 with the map gone, both
     * 0.45 and 0.55, and first_load 0.5 each with everything hidden. map_loaded keeps the weights,
     * closes the dialog and shows the holders and buttons, but leaves the list view hidden.
     */
    private void listMapExpantion(String type) {
        LinearLayout.LayoutParams mapHolderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5F);
        LinearLayout.LayoutParams listHolderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5F);
        // From full_map, left goes to both by sliding from bottom to half, and right to full_list
        // from bottom to top.
        if (type.equalsIgnoreCase("full_map")) {
            mapHolderParams.weight = 0.92F;
            mapHolder.setLayoutParams(mapHolderParams);
            mapHolder.setVisibility(View.VISIBLE);
            setMapScreen("full_screen");

            listHolderParams.weight = 0.08F;
            listHolder.setLayoutParams(listHolderParams);
            listHolder.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            btnLeft.setIconByKey("icon_up");
            btnRight.setIconByKey("icon_fullup");
            btnLeft.setTag("both");
            btnRight.setTag("full_list");
            btnLeft.setTag(R.id.id, "bottom_to_half");
            btnRight.setTag(R.id.id, "bottom_to_top");
        } else if (type.equalsIgnoreCase("full_list")) {
            mapHolderParams.weight = 0.0F;
            mapHolder.setLayoutParams(mapHolderParams);
            mapHolder.setVisibility(View.GONE);
            listHolderParams.weight = 1.0F;
            listHolder.setLayoutParams(listHolderParams);
            listHolder.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            btnLeft.setIconByKey("icon_down");
            btnRight.setIconByKey("icon_fulldown");
            btnLeft.setTag("both");
            btnRight.setTag("full_map");
            btnLeft.setTag(R.id.id, "top_to_half");
            btnRight.setTag(R.id.id, "top_to_bottom");
        } else if (type.equalsIgnoreCase("both")) {
            mapHolderParams.weight = 0.45F;
            mapHolder.setLayoutParams(mapHolderParams);
            mapHolder.setVisibility(View.VISIBLE);
            setMapScreen("half_screen");
            listHolderParams.weight = 0.55F;
            listHolder.setLayoutParams(listHolderParams);
            listHolder.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            btnLeft.setIconByKey("icon_up");
            btnRight.setIconByKey("icon_down");
            btnLeft.setTag("full_list");
            btnRight.setTag("full_map");
            btnLeft.setTag(R.id.id, "half_to_top");
            btnRight.setTag(R.id.id, "top_to_half");
        } else if (type.equalsIgnoreCase("first_load")) {
            mapHolderParams.weight = 0.5F;
            mapHolder.setLayoutParams(mapHolderParams);
            mapHolder.setVisibility(View.GONE);
            listHolderParams.weight = 0.5F;
            listHolder.setLayoutParams(listHolderParams);
            listHolder.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            btnLeft.setIcon("f106");
            btnRight.setIcon("f107");
            btnLeft.setTag("full_list");
            btnRight.setTag("full_map");
            btnLeft.setTag(R.id.id, "half_to_top");
            btnRight.setTag(R.id.id, "top_to_half");
        } else if (type.equalsIgnoreCase("map_loaded")) {
            hideProgressDialog();
            mapHolder.setVisibility(View.VISIBLE);
            listHolder.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            controlBtnsHolder.setVisibility(View.VISIBLE);
            listHolder.setAnimationCacheEnabled(true);
        }
    }

    /**
     * Frames the bounds for the given size and records it in lastMapScreen even when the map or
     * bounds are missing. Half size fits the bounds into a third of the screen each way, 360 by
     * 640 on a 1080 by 1920 screen; full size uses the screen less 56 dp each way, with 20 px
     * padding in both cases. An empty size is treated as full_screen.
     */
    private void setMapScreen(String screenSize) {
        lastMapScreen = screenSize;
        if (Utils.isNotEmpty(screenSize)) {
            if (googleMap != null && bounds != null) {
                if (!zoomBtnClicked) {
                    resetAllZoomButtons();
                }

                float small_quantity = 56 * getResources().getDisplayMetrics().density;
                if (lastMapScreen.equalsIgnoreCase("half_screen")) {
                    isHalfScreenMap = true;
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice / 3, heightDevice / 3, 20);
                    googleMap.animateCamera(cameraUpdate, !firstTimeAnimating ? 2000 : 1, null);
                } else {
                    isHalfScreenMap = false;
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice - (int) small_quantity, heightDevice - (int) small_quantity, 20);
                    googleMap.animateCamera(cameraUpdate, !firstTimeAnimating ? 2000 : 1, null);
                }
                firstTimeAnimating = false;
            }
        } else {
            setMapScreen("full_screen");
        }
    }


    /**
     * Removes the list header only when app_poi_has_header is no, then scrolls up by
     * app_std_table_row_space pixels when that value is above 1, so a value of 8 scrolls by -8. A
     * non-numeric row space throws and skips the rest.
     */
    private void removeListHeader() {
        if (IPConstants.app_settings.containsKey("app_poi_has_header")) {
            boolean headerOff = IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase("no");
            try {
                if (headerOff) {
                    int rowSpace = 1;
                    if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
                        rowSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
                    }
                    try {
                        if (tableHeader != null && mListView != null && mListView.getHeaderViewsCount() > 0) {
                            mListView.removeHeaderView(tableHeader);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (rowSpace > 1) {
                        mListView.scrollBy(0, -rowSpace);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a category popup filled from the database. When it is dismissed with a name chosen,
     * the rows for that name, or all rows for the all-categories entry, are read from the
     * database, and the map and adapter are rebuilt from them. filtered_load leaves the map's UI
     * settings and the layout as they are.
     */
    private void showPopup(LocationsPOIsListActivity ctx) {
        if (ctx != null) {
            try {
                Cursor cc = mDatabaseHelper.getPOIsCategory();
                window = new CategoryPopup(ctx, cc);

                // Setting on popup dismiss
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        String category_name;
                        Cursor c;
                        if (window != null) {
                            try {
                                category_name = window.getCategory();
                                if (Utils.isNotEmpty(category_name)) {
                                    if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
                                        category_name = "";
                                    }
                                    c = mDatabaseHelper
                                            .getPOIsFilteredByCategoryName(category_name);
                                    mOfflineDataSet = converter(c);
                                    mOnlineDataSet = new CopyOnWriteArrayList<>();
                                    clearMap();
                                    populateMapView(mOfflineDataSet, "filtered_load");
                                    poiadapter = new LocationsPOIArrayAdapter(getActivity(),
                                            row, mOfflineDataSet,
                                            wantGPS, haveNet, gps);
                                    mListView.setAdapter(poiadapter);
                                    Utils.manageCursor(c);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Utils.manageCursor(cc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the current-location window from the reverse-geocoded address. With no address or a
     * null view, v is returned unchanged. The address takes the title size, color and font from
     * the app settings when they are set.
     */
    private View curMarkerSettings(View v) {
        if (v != null && currentLat != 0 && currentLat != 0) {
            try {
                curAddress = reverseGeoCoder.getAddress();
                if (Utils.isNotEmpty(curAddress)) {
                    v = mLayoutInflater.inflate(R.layout.info_current_location, null);
                    TextView ivMarker = (TextView) v.findViewById(R.id.ivAddress);
                    ivMarker.setVisibility(View.VISIBLE);
                    TextView tvTitle = (TextView) v.findViewById(R.id.currentPlaceTitle);
                    tvTitle.setVisibility(View.GONE);
                    TextView tvAddress = (TextView) v.findViewById(R.id.currentLocaionAddress);
                    tvAddress.setText(curAddress);
                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        tvAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        Typeface tvTitleTypeface = Typeface.createFromAsset(getAssets(),
                                "fonts/" + IPConstants.getKeySafely("app_std_title_table_font_android"));
                        tvAddress.setTypeface(tvTitleTypeface);
                    }

                    TextView ivDisclosure = (TextView) v.findViewById(R.id.disclosure_icon);
                    ivDisclosure.setVisibility(View.GONE);
                    if (webFont != null) {
                        ivMarker.setTypeface(webFont);
                        ivMarker.setTextColor(Color.GRAY);
                        ivMarker.setTextSize(20);
                        ivMarker.setText(Html.fromHtml(Utils.getIconCharacter("f041")));
                        if (ivDisclosure.getVisibility() == View.VISIBLE) {
                            ivDisclosure.setTypeface(webFont);
                            ivDisclosure.setTextColor(Color.GRAY);
                            ivDisclosure.setTextSize(20);
                            ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter("f138")));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * markersList is emptied along with the map so that its indexes keep matching the rows;
     * without a map, neither is touched.
     */
    private void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
            markersList.clear();
        }
    }

    /**
     * Returns the last known position from the enabled providers, trying them from the end of the
     * list backwards and taking the first that has one; with providers passive then gps, gps is
     * asked first. With none, 0 and 0 are returned, which setupRequest sends as they are.
     */
    @Override
    public double[] getGPS() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        Location l = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null)
                break;
        }

        double[] gps = new double[]{0, 0};
        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }

        return gps;
    }

    //Load Ads
    @Override
    public void setAd() {
        // Runs on the UI thread because parseJSON calls it from the task's background thread. The
        // ad area is hidden and an AdManager is built from adv_srv_url and interstitial_pub_id;
        // without the ad layout, or when the manager rejects its arguments, hideAd is called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
                    if (adLayout != null) {
                        adLayout.setVisibility(View.GONE);
                        mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("interstitial_pub_id"), true);
                    } else {
                        hideAd();
                    }
                } catch (IllegalArgumentException e) {
                    hideAd();
                }
            }
        });
    }

}

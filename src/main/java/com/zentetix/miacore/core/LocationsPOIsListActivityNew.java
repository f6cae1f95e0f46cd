/*
 * Shows points of interest as a pull-to-refresh list and as markers on a Google map, loading pages
 * from a web service through POITask and falling back to rows cached in the local database.
 * onCreateContentView wires the listeners and starts the first request. The task fetches and
 * parses JSON with parseJSON, then on the UI thread either hands the rows to onPrePostExecute,
 * which fills the adapter and calls populateMapView, or shows the cached list through
 * offlineListView. Scrolling to the end fetches the next page from nextDataUrl, and isDataLoading
 * guards against starting another page request while one is loading. The info window and its click
 * handler depend on markersList keeping the current-location marker first and then one marker per
 * data row, in row order.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase.OnRefreshListener;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationsPOIsListActivityNew extends ZenteTixListActivity implements IPoi {

	/**
	 * Built in onMapReady from all POI positions plus the current location; animateTo replays
	 * cameraUpdate to return to that view.
	 */
	private LatLngBounds bounds;
	/**
	 * Starts from the GPS tracker and is replaced by the map's own location when onMapReady gets
	 * one; every zoom action centres on it.
	 */
	private LatLng curLatLng;
	private CameraUpdate cameraUpdate;

	/**
	 * Backgrounds for the five distance buttons: the two end buttons use the rounded-left and
	 * rounded-right shapes, the middle three the square ones; each button's pressed variant is
	 * stored in its R.id.id tag.
	 */
	private GradientDrawable gdDefaultRoundedLeft, gdDefaultRoundedRight, gdPressedRoundedLeft, gdPressedRoundedRight, gdDefault, gdPressed;

	private AwesomeTextView tvbtn_zoominout;
	private LinearLayout zoomBtnsHolder;
	/**
	 * Set when a distance button picks a zoom; resetAllZoomButtons does nothing while it is set.
	 */
	private boolean zoomBtnClicked;

	private View mapView;
	/**
	 * Google Play services availability code, looked up only while no map has been obtained yet
	 * and reused afterwards.
	 */
	private int osStatus = 0;
	private SupportMapFragment mapFragment;
	
	/**
	 * Set by the info window builder to the row of the marker last shown, and read by the info
	 * window click handler to open that row's detail.
	 */
	private String uniqueID ="";

	/**
	 * Index 0 holds the current-location marker and index n+1 the marker of data row n; clearMap
	 * and the info window lookup depend on this order.
	 */
	private ArrayList<Marker> markersList = new ArrayList<Marker>();
	
	private String curAddress;
	private Marker curMarker;
	private ReverseGeoCoder reverseGeoCoder;

	private LocationsPOIArrayAdapter poiadapter;

	/**
	 * task serves first loads, refreshes and retries; loadMoreTask serves paging, so cancelling
	 * one for a refresh leaves a running page fetch alone.
	 */
	private POITask task, loadMoreTask;
	
	private TextView tvTitle, tvSubtitle;
	private ImageView imgSmallpic;

	/**
	 * Set when onCreateContentView catches an exception, so the no-data view is shown instead of
	 * only hiding the progress dialog.
	 */
	private boolean exception;

	/**
	 * ptrId and headerId are set to -1 before the superclass runs; the drawer layout, list,
	 * navigation bar and pull-to-refresh view are then attached before onCreateContentView looks
	 * up views and starts loading.
	 */
	public void onCreate(Bundle savedInstanceState) {
		ptrId = -1;
		headerId=-1;
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.poi_drawer_layout, R.id.poi_drawer_layout);
		inflateListView();
		setMainNavigationBar(R.id.poi_header_container);
		setPtrView(R.id.ptr_listview);
		onCreateContentView();
		hideProgressDialog();
	}

	/**
	 * Inflates the pull-to-refresh list layout into lvMenuContainer and makes both fill their
	 * parent.
	 */
	protected void inflateListView(){
		View view = mLayoutInflater.inflate(R.layout.ptr_listview_layout, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout viewContainer = (LinearLayout)findViewById(R.id.lvMenuContainer);
		viewContainer.addView(view);
		viewContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}


	/**
	 * Sets up location, listeners and distance buttons, then starts the first network load or,
	 * without a connection, shows cached rows. Any exception caught here switches the screen to
	 * the no-data view.
	 */
	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();
			loadDrawables();

			// The GPS tracker is created once and reused on later calls.
			if (gps == null)
				gps = new GPSTracker(getActivity());
			
			currentLat = gps.getLatitude();
			currentLng = gps.getLongitude();
			
			curLatLng = new LatLng(currentLat, currentLng);
			
			// The reverse geocoder is created only when the latitude is nonzero and the network is
			// up; curMarkerSettings later reads its address for the current-location info window.
			if (currentLat != 0 && currentLat != 0) {
				String API = "https://maps.googleapis.com/maps/api/geocode/json?&sensor=true&latlng=" + currentLat + "," + currentLng;
				
				if (haveNetConnection()) {
					haveNet = true;
					reverseGeoCoder = new ReverseGeoCoder(API);
				} else 
					haveNet = false;
			}

			if (IPConstants.app_settings.containsKey("app_custom_locations_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);

			if (mappa!=null) 
				mappa.setVisibility(View.GONE);
			
			// The header map button becomes the shrink/span toggle. It starts hidden and shows the
			// shrink icon.
			tvbtn_zoominout = (AwesomeTextView)headerContainer.findViewById(R.id.tvbtn_mappa);
			
			if (tvbtn_zoominout != null) {
				tvbtn_zoominout.setVisibility(View.GONE);
				tvbtn_zoominout.setIconByKey("icon_shrink");
				tvbtn_zoominout.setIconColorByKey("app_navbar_icons_color",true);
				tvbtn_zoominout.setIconSize(22);
				tvbtn_zoominout.setOnClickListener(shrinkListener);			
			}
			
			if (spinner != null ) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			
			// Retry sets the flags for a full load, so the result replaces the list. It clears old
			// markers, cancels any running main task and starts a fresh one.
			tvRetry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						retryBtnClicked = true;

						if (haveNetConnection()) 
							haveNet = true;
						else 
							haveNet = false;

						clearMap();
						
						if (offlineBody!=null)
							offlineBody.setVisibility(View.GONE);
					
						if (loadingDialog != null)
							showProgressDialog();

						if (task != null) 
							task.cancel(true);

						task = new POITask(category_id, genericLoad);
						task.run(task.setupRequest());

					} catch (Exception e) {
						e.printStackTrace();
					} }});

			setTableHeaderTitle("locations");
			
			// Pull-to-refresh stamps the time and clears adapter, markers and paging state through
			// resetParams, then restarts the main task. ptrTriggered makes onPrePostExecute
			// replace rows instead of appending them.
			mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					resetParams();

					if (task != null) 
						task.cancel(true);

					task = new POITask(category_id, genericLoad);
					task.run(task.setupRequest()); }});

			// A row tap opens the POI detail screen for that row's unique id and passes the ad
			// settings along; when the third ad flag is set, an ad is requested as well.
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try { 
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(),Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
							intent.putExtra("uniqueid",uniqueID);
							intent.putExtra("adMap",adMap);
							intent.putExtra("isChild",true);
							startActivity(intent);
							if (adBools[2] && mManager != null ) 
								mManager.requestAdAndShow(2000L /* ms */);

						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} } });

			mListView.setOnScrollListener(new POIScrollListener());
			zoomBtnsHolder = (LinearLayout)findViewById(R.id.zoomBtnsHolder);
			setZoomButtons();
			
			// Both flags mark a full load, so onPrePostExecute builds a new adapter rather than
			// appending.
			genericLoad = true;
			ptrTriggered = false;

			// Earlier tasks are cancelled so their results cannot land after this new load.
			if (task != null) 
				task.cancel(true);

			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			// The request runs only when haveNet is true and no load is already in progress;
			// otherwise cached rows are shown.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.VISIBLE);
				task = new POITask(category_id, genericLoad);
				task.run(task.setupRequest()); }
			else {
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
		
		if (exception) 
			handleExceptions(offlineBody, loadingDialog, "nodata");
		else 
			hideProgressDialog();
	
	}
	
	/**
	 * Fetches the next page when the list is scrolled to its end. Paging uses loadMoreTask with
	 * genericLoad false, so rows are appended, and isDataLoading stays true until onPrePostExecute
	 * or the empty-result path clears it.
	 */
	private class POIScrollListener implements OnScrollListener {

		public POIScrollListener() {
			super();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// When every row fits on screen there is nothing to page, so the footer is hidden.
			if (visibleItemCount == totalItemCount)
				tableFooter.setVisibility(View.GONE);

			// Example: first visible 15, 5 visible, 20 total gives 21 > 20, so the end is reached;
			// with first visible 14 the sum is 20, which does not count as the end.
			boolean reachedEnd = (firstVisibleItem + 1 + visibleItemCount) > totalItemCount;

			// Only a scroll in progress triggers paging; an idle scroll state never does.
			if (reachedEnd && !isDataLoading && (mCurrentScrollState != SCROLL_STATE_IDLE)) {

				genericLoad = false;
				
				try {
					if (LocationsPOIsListActivityNew.this.loadMore && haveNetConnection()) {

						haveNet = true;
						try {
							Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
							tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

							// An empty next URL or the EOF marker written by parseJSON means there
							// are no more pages.
							if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
								isDataLoading = true;
								if (loadMoreTask != null)
									loadMoreTask.cancel(true);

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
		public void onScrollStateChanged(AbsListView view,int scrollState) {
			mCurrentScrollState = scrollState;
		}
	}

	/**
	 * Shrink and span replace each other on the same header button. Shrink zooms to the current
	 * location at level 18 and installs spanListener.
	 */
	private OnClickListener shrinkListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v!=null) {
				zoomToMyLocation(18f);
				AwesomeTextView btn = (AwesomeTextView)v;
				btn.setIconByKey("icon_span");
				btn.setOnClickListener(spanListener);
			}}};
	
	/**
	 * Span returns to the fitted bounds view and installs shrinkListener again.
	 */
	private OnClickListener spanListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v!=null) {
				animateTo();
				AwesomeTextView btn = (AwesomeTextView)v;
				btn.setIconByKey("icon_shrink");
				btn.setOnClickListener(shrinkListener);
			} }};
			
	/**
	 * zoomBtnClicked is cleared first because resetAllZoomButtons does nothing while it is set.
	 * The camera then moves to the bounds from the last map fill over 1500 ms. Before the map and
	 * bounds exist, nothing happens.
	 */
	private void animateTo() {
		if (googleMap != null && cameraUpdate != null) {
			zoomBtnClicked = false;
			resetAllZoomButtons();			
			googleMap.animateCamera(cameraUpdate, 1500, null);
		} }
	
	private OnClickListener changeCategoryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(LocationsPOIsListActivityNew.this);
		} };
	
	/**
	 * Back and Home both stop GPS updates when wantGPS is set. Home is consumed by returning true,
	 * while Back goes on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (wantGPS) {
				gps.setCanGetLocation(false);
				gps.stopUsingGPS();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
			if (wantGPS) {
				gps.setCanGetLocation(false);
				gps.stopUsingGPS();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Prepares a pull-to-refresh. The adapter is dropped only when the network is up, so offline
	 * the old rows stay; paging is reset so loadMore is false and nextDataUrl is empty.
	 */
	public void resetParams(){
		genericLoad = false;
		loadMore = false;

		if (poiadapter != null && haveNetConnection()) {
			haveNet = true;
			poiadapter.clear();	
			poiadapter = null;
		} else 
			haveNet = false;

		clearMap();
		removePushExtras();
		nextDataUrl = "";
	}

	/**
	 * Returns the parent TabGroupActivity when the intent's fromParent extra is yes in any case,
	 * otherwise the activity field. Intents and adapters use this result as their context.
	 */
	public Activity getActivity() {
		if (getIntent() != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) 
			return (TabGroupActivity) getParent();
		else 
			return activity;
	}

	/**
	 * Shows POIs from the database. In one-tier mode rows are filtered by category name, with the
	 * all-categories label mapped to an empty name; otherwise by category id when one is set, else
	 * all rows are taken. With rows, the list and map are rebuilt; with none, the connection state
	 * picks the no-data or no-network view. Either way the cursor goes to Utils.manageCursor and
	 * the refresh spinner stops.
	 */
	public void offlineListView() {

		haveNet = false;
		Cursor c;
		
		if (isOneTier && Utils.isNotEmpty(categoryName)) {
			if (categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
				categoryName = "";
			
			c = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
		} else {
			if (Utils.isNotEmpty(category_id))
				c = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
			else
				c = mDatabaseHelper.getPOIs();
		}
		
		if (c.getCount() > 0) {
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(c);
			// The online set is emptied, so later parseJSON appends start from nothing.
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			
			populateMapView(mOfflineDataSet);
			
			poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
			mListView.setAdapter(poiadapter);
			
			// The footer is removed only when it is hidden and no more pages are expected.
			if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
				try {
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) {}
			}

			if (!ptrTriggered && !loadMore && !retryBtnClicked)
				removeListHeader();
			
			mListView.setVisibility(View.VISIBLE);
			// A refresh that ended up offline also shows a toast.
			if (ptrTriggered)
				showOfflineToast3();
		} else {
			if (haveNetConnection())
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			else
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}

		Utils.manageCursor(c);

		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Left empty: the list is filled in onPrePostExecute and offlineListView.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}
		
	public int getRowLayout(){
		return R.layout.locations_list_row;
	}

	/**
	 * Both tasks are cancelled before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (task != null) 
			task.cancel(true);
		
		if (loadMoreTask!=null) 
			loadMoreTask.cancel(true);
		
		super.onDestroy();
	}
	
	
	/**
	 * The Flurry session ends on stop and is registered again in onStart.
	 */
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
	 * Places one marker per data row on the map and fits the camera to them. It goes ahead only
	 * when Utils.getVersionFromPackageManager reports 2 and Play services are available; otherwise
	 * the map is hidden and either the no-data view or Play services' error dialog is shown.
	 * Markers are added in onMapReady after old ones are cleared, so markersList index n+1 matches
	 * row n of mapData.
	 */
	@SuppressLint("NewApi")
	private void populateMapView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mapData) {
		
		final RelativeLayout fragmentHolder = (RelativeLayout)findViewById(R.id.fragmentHolder);
		int version = Utils.getVersionFromPackageManager(mContext);
		
		if (version != 2) {
			if(loadingDialog!=null) 
				hideProgressDialog();
			
			fragmentHolder.setVisibility(View.GONE);
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			
		} else {
			if (mapData != null && mapData.size() > 0) {
				try {
					// Availability and the fragment are looked up only while no map is held; after
					// that, the stored osStatus is reused.
					if (googleMap == null) {
						osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
						mapFragment = (com.google.android.gms.maps.SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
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
										
										if (mapView != null && googleMap != null)  {
											UiSettings ui = googleMap.getUiSettings();
											ui.setMyLocationButtonEnabled(false);
											ui.setRotateGesturesEnabled(true);
											ui.setCompassEnabled(true);
											ui.setZoomGesturesEnabled(true);
											ui.setZoomControlsEnabled(false);
											
											mapView.setVisibility(View.VISIBLE);
											
											Drawable appIcon = ImageUtils.getAppIcon(mContext);
											BitmapDrawable markerDrawable = (BitmapDrawable)BitmapLoader.getScaledImageDrawable((BitmapDrawable)appIcon, 0.7f, getActivity());

											Bitmap bitmap = markerDrawable.getBitmap();

											googleMap.setMyLocationEnabled(true);
											
											// The map's own location replaces the GPS one when it
											// is available; a null result keeps the GPS position.
											Location loc = googleMap.getMyLocation();
											
											if (loc != null)
												curLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
											
											BitmapDrawable curLocMarkerDrawable = (BitmapDrawable)BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.7f, getActivity());
											Bitmap bitmapCurLoc = curLocMarkerDrawable.getBitmap();
												
											BitmapDescriptor curLocMarker_icon = BitmapDescriptorFactory.fromBitmap(bitmapCurLoc);
											// The current-location marker goes into markersList at
											// index 0 and is then removed from the map, so the
											// list keeps its slot while POI markers start at index
											// 1.
											curMarker = googleMap.addMarker(new MarkerOptions().position(curLatLng).icon(curLocMarker_icon)); 
											
											markersList.add(curMarker);
											
											if (!haveNet)
												curMarker.setDraggable(true);
												
											curMarker.remove();
											
											googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
												@Override
												public void onMyLocationChange(android.location.Location curLoc) {
												} });

											LatLngBounds.Builder builder = new LatLngBounds.Builder();
											BitmapDescriptor marker_icon = null;
											String color = null;

											// The icon is rebuilt only when a row's colour differs
											// from the previous row's, so consecutive rows of one
											// colour share a descriptor. A row whose lat or lng
											// fails to parse gets no marker and is left out of the
											// bounds.
											for (ConcurrentHashMap<String, String> cMapMap : mapData) {
												try {
													String newColor = cMapMap.get("color");

													if (!newColor.equalsIgnoreCase(color)){
														// Each recolour starts from the bitmap of the
														// previous colour, and the row's icon key is drawn
														// on top as text.
														bitmap = colorifyBitmap(bitmap, new int[] { ColorParser.parseColor(newColor),ColorParser.parseColor(newColor)}, cMapMap.get("icon"), true);
														marker_icon = BitmapDescriptorFactory.fromBitmap(bitmap);
														color = newColor;
													}
													
													LatLng latLng = new LatLng(Double.valueOf(cMapMap.get("lat")), Double.valueOf(cMapMap.get("lng")));													
													Marker marker  = googleMap.addMarker(new MarkerOptions().position(latLng).icon(marker_icon));
													markersList.add(marker);

													builder.include(latLng);
													
												} catch (NumberFormatException e1) {
													e1.printStackTrace(); } 
											}

											// The user's position joins the bounds only when both
											// coordinates are nonzero.
											if (curLatLng.latitude != 0 && curLatLng.longitude != 0) 
												builder.include(curLatLng);
											
											bounds = builder.build();	
											// The bounds fit a box 80 px narrower and 150 px
											// shorter than the device, with 25 px padding; a 1080
											// by 1920 screen gives 1000 by 1770.
											cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice-80, heightDevice-150,25);
											googleMap.animateCamera(cameraUpdate, 3000, null);

											// A long press on the map returns to the fitted view.
											googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
												@Override
												public void onMapLongClick(LatLng latLan) {
													animateTo();
												} });

											// getInfoWindow returns null, so the map draws its
											// default frame around the view from getInfoContents.
											googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
												
												@Override
												public View getInfoWindow(Marker m) {
													return null;
												}												
												@Override
												public View getInfoContents(Marker marker) {
													View markerView = null;
													
													if (marker != null) {
														
														String markerId = marker.getId();
														
														// An id of m0 is handled as the current-location
														// marker.
														if (!markerId.equalsIgnoreCase("m0")) {
														
															try {
																markerView = mLayoutInflater.inflate(R.layout.info_window_layout, null);
																
																if (Utils.isNotEmpty(markerId) && markerId.length() > 1) {
																	markerId.substring(1);
										
																	int idd=-1;
										
																	// The loop finds the marker's index in markersList;
																	// if none matches, idd ends at the last index. Index
																	// 0 means the current-location marker. Any other
																	// index minus one is the data row, so the marker at
																	// index 3 shows row 2.
																	for (int i = 0; i<markersList.size(); i++) {
																		idd = i;
																		Marker m = markersList.get(i);
																		if (m.getId().equals(marker.getId()))
																			break;
																	}
																		
																	if (idd == 0) {
																		markerView = curMarkerSettings(markerView);
																	} else {
																		idd = idd - 1;
																		
																		if (idd<0) {
																			markerView = null; 
																		} else {
																			ConcurrentHashMap<String, String> markerMap = getRowMap(mapData,idd);
																			
																			if(markerMap.size()>0) {
																				String address = markerMap.get("address");
																				String title =  markerMap.get("name");
																				String imgSmall =  markerMap.get("image");
																				// Kept for the info window click handler, which
																				// opens the detail for the window shown last.
																				uniqueID = markerMap.get("uniqueid");
																				
																				tvTitle = (TextView)markerView.findViewById(R.id.name);
																				tvSubtitle = (TextView)markerView.findViewById(R.id.subtitle);
																				imgSmallpic = (ImageView)markerView.findViewById(R.id.smallpic);

																				// Texts and image are bound only when all three
																				// views and all three row fields exist.
																				if (tvTitle!=null && tvSubtitle!=null && imgSmallpic != null && address != null && title != null && imgSmall != null) {
																						bindInfoMarkerView(title, address, imgSmall, imgSmallpic);							
																				}}}
																	}
																}
															} catch (Exception ex) {
																ex.printStackTrace();
															}
														} else {
															markerView = curMarkerSettings(markerView);
														}
													}
													return markerView;
												}
												
											});
											
											// A click on a POI info window opens the detail screen
											// for uniqueID, which getInfoContents set when the
											// window was shown. The marker at index 0 gives idd
											// -1, so a click on it does nothing.
											googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

												@Override
												public void onInfoWindowClick(Marker marker) {
													try {
														String markerId = marker.getId();
														
														if (!markerId.equalsIgnoreCase("m0")) {
															markerId.substring(1);
												
															int idd=-1;
												
															for (int i = 0; i<markersList.size(); i++) {
																idd = i;
																Marker m = markersList.get(i);
																
																if (m.getId().equals(marker.getId()))
																	break;
															}
															
															idd = idd - 1;
																
															if (idd<0) {
																return;
															} else {
																
																try {
																	Intent in = new Intent(LocationsPOIsListActivityNew.this,Factory.of(Controller.class).getControllerClass("POIDetailViewController")); 
																	in.putExtra("uniqueid",uniqueID);
																	
																	if (uniqueID!=null)
																		startActivity(in);
															} catch (Exception e) {
																e.printStackTrace();
															} }
														}
													} catch (Exception e) {
														e.printStackTrace();
													} } });
										} }
								}); }
						} catch (Exception e) {
							e.printStackTrace(); 
						} 
					} else {
						try {
							if (mapView!=null)
								mapView.setVisibility(View.GONE);
							
							int requestCode = 10;
							// Play services' own error dialog is shown, with request code 10.
							Dialog dialog = GooglePlayServicesUtil.getErrorDialog(osStatus, this, requestCode);
							dialog.show();
							
						} catch (Exception e){
							e.printStackTrace();
							if (mapView!=null)
								mapView.setVisibility(View.GONE);
						} }
				} catch (Exception e) {
					e.printStackTrace();
					if (mapView!=null)
						mapView.setVisibility(View.GONE);
				} }
		} }
	
	/**
	 * Fills the info window views found in getInfoContents. The title is upper-cased when
	 * app_std_title_table_uppercase is yes, and the subtitle is hidden when the address is empty.
	 * Only online is the thumbnail fetched from the CDN, with the configured border colour or a
	 * transparent background.
	 */
	public void bindInfoMarkerView(String title, String address, String imgSmall, ImageView imgSmallpic) {
		
		if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
			if (title != null)
				tvTitle.setText(title.toUpperCase());
			
		} else { 
			if (Utils.isNotEmpty(title))
				tvTitle.setText(title);
		}

		if (Utils.isNotEmpty(address))
			tvSubtitle.setText(Utils.capitalizeFirstLetters(address));
		else  {
			tvSubtitle.setVisibility(View.GONE);
		}

		if (Utils.isNotEmpty(imgSmall) && haveNet) {
			String imageSize = "60x60";
			
			try {
				// The size comes from the row image width and height settings scaled by density,
				// with a c suffix: 50 by 40 at density 2.0 gives 100x80c. If either setting fails
				// to parse, 60x60 stays.
				imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))* density))+ "x"+ 
							 		String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))* density))+ "c";
					
			} catch (NumberFormatException ne) { ne.printStackTrace(); }
	
			// The URL is base_cdn followed by the user_id resource, then the size segment and the
			// image name, separated by slashes.
			String imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id)+ "/" + imageSize + "/" + imgSmall;
			
			if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
				imgSmallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			} else {
				imgSmallpic.setBackgroundColor(Color.TRANSPARENT);
			}
			
			try {
				Bitmap bitmap = ImageUtils.fetchImage(imageUrl);
				if (bitmap != null) 
					imgSmallpic.setImageBitmap(bitmap);
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			imgSmallpic.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	
	/**
	 * Turns one page of the POI service into row maps. Each element of data becomes a map of its
	 * string fields, with the fields of category_info flattened into the same map. adv_settings
	 * fills adMap and sets up ads, next sets nextDataUrl, and deleted fills mDeleteSet, but only
	 * when loadMore was false before this page. Parsed rows are also appended to mOnlineDataSet.
	 */
	@SuppressLint("NewApi")
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		try {
			// Backslash-u-f sequences become plain text starting with f before parsing, so the
			// JSON parser keeps those hex digits as text instead of decoding them.
			JSONObject jObject = new JSONObject(json.replace("\\uf", "f"));

			Iterator<String> keys = jObject.keys();
			// Reset first, so a response without next ends paging.
			nextDataUrl = "";
			
			while (keys.hasNext()) {
				String currentKey = keys.next();
				
				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObject.getJSONArray(currentKey);
		
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						
						while (innerKeys.hasNext()) {
							String currentInnerKey = innerKeys.next();
							
							// category_info keys share the map with the row's own keys, so a key
							// found in both keeps whichever value was put last.
							if (currentInnerKey.equalsIgnoreCase("category_info")){
								
								JSONObject categoryInfoObj = innerJObject.getJSONObject(currentInnerKey);
								Iterator<String> categoryKeys = categoryInfoObj.keys();
								
								while (categoryKeys.hasNext()){
									String curInfoKey = categoryKeys.next();
									dataMap.put(curInfoKey, categoryInfoObj.optString(curInfoKey));
								}
	
							} else {
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
						}
	
						mDataSetJSON.add(dataMap); }
					
				} else if (currentKey.equalsIgnoreCase("adv_settings")) {
					JSONObject adJsonObj = jObject.getJSONObject(currentKey);
					Iterator<String> adKeys = adJsonObj.keys();
					
					while (adKeys.hasNext()) {
						String currentInnerKey = adKeys.next();
						String optedString = adJsonObj.optString(currentInnerKey);
						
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
					
					if (mDeleteSet != null)
						mDeleteSet.clear();
					
					JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					for (int d = 0; d < mJSONDelete.length(); d++) {
						String innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					} }
			}
	
			sizeLimit = mDataSetJSON.size();
			
			// Paging goes on only with at least 10 rows and a real next URL. 10 rows with a next
			// link set loadMore; 9 rows, or any count without a link, set loadMore false and
			// nextDataUrl to EOF.
			if (sizeLimit > 9 && StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}
	
			// Ad flags are recomputed from adMap, which keeps values from earlier pages when this
			// page has no adv_settings.
			adBools = getAdBooleans(adMap);			
			mOnlineDataSet.addAll(mDataSetJSON); 
			
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(offlineBody, loadingDialog, "nonet");
			// On any parse failure the method returns null. doInBackground then shows the
			// offline list instead.
			mDataSetJSON= null;
		} 
		
		return mDataSetJSON;
	}

	
	/**
	 * Applies the colours through BitmapUtil.colorifyBitmap and, when drawText is true, draws the
	 * text onto the result.
	 */
	private Bitmap colorifyBitmap(Bitmap src, int[] colors, String text,boolean drawText) {
		Bitmap bmOut = BitmapUtil.colorifyBitmap(src, colors);
		
		if (drawText)
			bmOut = drawTextToBitmap(bmOut, text);

		return bmOut;
	}

	/**
	 * Draws a white 22 px glyph for gText in webFont on a mutable copy, leaving the input bitmap
	 * as it was.
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmap, String gText) {

		Bitmap.Config bitmapConfig = bitmap.getConfig();
		
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}

		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		
		Bitmap mutableBitmap = bitmap.copy(bitmapConfig, true);
		
		Canvas canvas = new Canvas(mutableBitmap);
        // new antialised Paint
		
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize(22);
        
        // Drawing starts at ((width - 22) / 2, (height + 2) / 2), which is 39, 51 for a 100 by 100
        // bitmap.
        paint.setTypeface(webFont);
        
        // draw text to the Canvas center
        int x = (mutableBitmap.getWidth() - 22)/2;
        int y = (mutableBitmap.getHeight() + 2) / 2;
        
        // Nothing is drawn for an empty key; otherwise the key passes through
        // Utils.getIconCharacter and Html.fromHtml before drawing.
        if (Utils.isNotEmpty(gText))
			canvas.drawText(Html.fromHtml(Utils.getIconCharacter(gText)).toString(), x, y, paint);
        
        return mutableBitmap;
    }
	
	/**
	 * Adds five equal-width buttons labelled 1, 2, 5, 10 and 25 Km. Each has id index+1, its km
	 * value as the plain tag and its pressed drawable under tag R.id.id. zoomListener and
	 * resetZoomButtonBg rely on these ids, tags and the 0 to 4 child order.
	 */
	private void setZoomButtons() {
		try {
			if (zoomBtnsHolder != null) {
				LinearLayout.LayoutParams zoomBtnParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);		
				Typeface font = null;
				
				if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold"))
					font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.app_settings.get("app_std_booking_texts_font_bold"));
					
				for (int i = 0; i < 5; i++) {
					Button zoomBtn = new Button(getActivity()); 
					zoomBtn.setId(i+1);
					zoomBtn.setSingleLine();
					
					int km = getKm(i);
					
					zoomBtn.setTag(km);
					zoomBtn.setText(new String(km+ " Km"));
					zoomBtn.setTextColor(Color.WHITE);
					zoomBtn.setTextSize(13f);
					zoomBtn.setTypeface(font);
					zoomBtn.setPadding(0, 5, 0, 5);
					zoomBtn.setGravity(Gravity.CENTER);
					zoomBtn.setSoundEffectsEnabled(false);
					zoomBtn.setLayoutParams(zoomBtnParams); 
					zoomBtn.setOnClickListener(zoomListener); 

					if (i == 0) {
						zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
						zoomBtn.setTag(R.id.id,gdPressedRoundedLeft);
						
					} else if (i == 4) {
						zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
						zoomBtn.setTag(R.id.id,gdPressedRoundedRight);
						
					} else {
						zoomBtn.setBackgroundDrawable(gdDefault);
						zoomBtn.setTag(R.id.id,gdPressed);
					}

					zoomBtnsHolder.addView(zoomBtn);
				}}
		} catch (Exception e) {
			e.printStackTrace();
		} }

	/**
	 * Indexes 0 to 4 give 1, 2, 5, 10 and 25 km; any other index gives 0.
	 */
	private int getKm(int i) {
		int km = 0;
		switch (i) {
			case 0:
				km=1;
				break;
			case 1:
				km=2;
				break;
			case 2:
				km=5;
				break;
			case 3:
				km=10;
				break;
			case 4:
				km=25;
				break;
			default:
				break;
		}
		return km;
	}
	
	// Maps a radius in km to a map zoom level
	private float getZoom(int i) {
		// Keyed by the km value rather than the button index: 10 gives 11.2, and an unlisted value
		// such as 3 falls back to 14.79.
		float zoom = 14.79f;
		
		switch (i) {
			case 1:
				zoom=14.79f;
				break;
			case 2:
				zoom=13.5f;
				break;
			case 5:
				zoom=12.6f;
				break;
			case 10:
				zoom=11.2f;
				break;
			case 25:
				zoom=9.8f;
				break;		
			default:
				break;
		}
		return zoom;
	}
	

	/**
	 * Zooms around the current location to the level for the tapped button's radius and highlights
	 * that button, giving the others their default backgrounds. Nothing happens before the map
	 * exists.
	 */
	private OnClickListener zoomListener = new OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			
			try {
				if (googleMap != null && zoomBtnsHolder != null) {
					
					if (curMarker != null)
						curMarker.showInfoWindow();
					
					zoomBtnClicked = true;
					
					// The plain tag holds the km value set in setZoomButtons; values outside 1 to
					// 25 are ignored.
					int kmRadius = (Integer)v.getTag();
					
					if (kmRadius >= 1 && kmRadius <= 25 ) {
						float mZoom = getZoom(kmRadius);
						zoomToMyLocation(mZoom);

					    for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
					    	// Child index i belongs to the button with id i+1.
					    	if (v.getId() != i+1) {
					    		resetZoomButtonBg(i);
					    	} else {
					    		v.setBackgroundDrawable((GradientDrawable)v.getTag(R.id.id));
					    }} }
				} } catch (Exception e) {
					e.printStackTrace();
				} } };


	/**
	 * Centres on curLatLng at once, then animates to the zoom over 1500 ms; without a map it does
	 * nothing.
	 */
	private void zoomToMyLocation(float zoom){
		if(googleMap!=null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);
		} }

	
	/**
	 * Restores every default background, but only when exactly five buttons exist and
	 * zoomBtnClicked is false.
	 */
	private void resetAllZoomButtons() {
		if (zoomBtnsHolder != null && !zoomBtnClicked) {
			if (zoomBtnsHolder.getChildCount() == 5 ){
				for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++){
					resetZoomButtonBg(i);
				} } }		
	}
	
	/**
	 * Indexes 0 and 4 get the rounded end shapes and 1 to 3 the square one; indexes outside 0 to 4
	 * are ignored.
	 */
	private void resetZoomButtonBg(int index) {
		try {
			if (zoomBtnsHolder != null && index > -1 && index < 5) {
				View zoomBtn = zoomBtnsHolder.getChildAt(index);
		
				if (zoomBtn != null){
					
				    switch (index) {
				    	case 0:
				    		zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
				    		return;
						case 4:
							zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
							return;
						default:
							zoomBtn.setBackgroundDrawable(gdDefault);
							return;
				 } } } 
				
			} catch (Exception e) {
				e.printStackTrace();
	} }

	/**
	 * Builds the six button backgrounds from the poi_zoom_button colour settings. Default shapes
	 * use the border colour as their stroke; pressed shapes use the pressed colour for both fill
	 * and stroke. End shapes get radius 15 with the round_left or round_right option. A colour
	 * that fails to parse leaves all six drawables unset.
	 */
	private void loadDrawables(){
		try {
			int defaultColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_default_color"));
			int pressedColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_pressed_color"));
			int strokeColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_boarder_color"));
			
			gdDefault = CustomGradientDrawable.getShapedDrawable(0f, defaultColor, strokeColor, 1, null);
			gdPressed = CustomGradientDrawable.getShapedDrawable(0f, pressedColor, pressedColor, 1, null);
			
			float radius = 15;
			
			gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, defaultColor, strokeColor, 1, "round_left");
			gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, pressedColor, pressedColor, 1, "round_left");
			
			gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, defaultColor, strokeColor, 1, "round_right");
			gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, pressedColor, pressedColor, 1, "round_right");
						
		} catch (Exception e) {
			e.printStackTrace();
		} }

	/**
	 * Removes the list header only when app_poi_has_header is no, then scrolls up by
	 * app_std_table_row_space when it exceeds 1. The number is parsed first, so a bad value skips
	 * both steps.
	 */
	private void removeListHeader() {
		if (IPConstants.app_settings.containsKey("app_poi_has_header") && IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase("no")){

			int rowSpace = 1;

			try {
				if (IPConstants.app_settings.containsKey("app_std_table_row_space"))
					rowSpace = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));
				
				if (tableHeader != null)
					mListView.removeHeaderView(tableHeader);
					
				if(rowSpace > 1)
					mListView.scrollBy(0, -rowSpace);
				
			} catch (Exception e) {
				e.printStackTrace();
	} } }
	
	/**
	 * Opens the category picker built from the POI category cursor. On dismiss, a chosen category
	 * reloads rows from the database by name, with the all-categories label meaning no filter, and
	 * rebuilds markers and list. An empty choice changes nothing.
	 */
	private void showPopup(LocationsPOIsListActivityNew ctx) {
	
		if (ctx !=null) {
			try {
				Cursor cc = mDatabaseHelper.getPOIsCategory();
				window = new CategoryPopup(ctx, cc);
				
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								
								if (Utils.isNotEmpty(category_name)) {
								
									if (category_name.equalsIgnoreCase(getString(R.string.all_categories)))
										category_name = "";
									
									Cursor c = mDatabaseHelper.getPOIsFilteredByCategoryName(category_name);
									mOfflineDataSet = converter(c);
									mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
									clearMap();
									populateMapView(mOfflineDataSet);
									poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(poiadapter);

									Utils.manageCursor(c);

								} 
							
							} catch (Exception e) {
								e.printStackTrace();
							}}}
				});
				
				Utils.manageCursor(cc);
				
			} catch (Exception e) {
				e.printStackTrace();
			} }

	}

	/**
	 * Builds the current-location info window from the reverse-geocoded address, styled with the
	 * title settings and a pin glyph. It acts only when the latitude is nonzero and an address is
	 * available. Otherwise, or when anything throws, including when no geocoder was created, the
	 * passed view is returned unchanged.
	 */
	private View curMarkerSettings(View markerView) {

		if (markerView != null)
			if (currentLat != 0 && currentLat != 0) {
				try {
					curAddress = reverseGeoCoder.getAddress();
				
					if (Utils.isNotEmpty(curAddress)) {
						markerView = mLayoutInflater.inflate(R.layout.info_current_location, null);
				
						TextView ivMarker = (TextView)markerView.findViewById(R.id.ivAddress);
						ivMarker.setVisibility(View.VISIBLE);
	
						TextView tvCurrentTitle = (TextView)markerView.findViewById(R.id.currentPlaceTitle);
						tvCurrentTitle.setVisibility(View.GONE);
	
						TextView tvAddress = (TextView)markerView.findViewById(R.id.currentLocaionAddress);
						tvAddress.setText(curAddress);
					
						if (IPConstants.app_settings.containsKey("app_std_title_table_size"))
			 				tvAddress.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
						
						
						if (IPConstants.app_settings.containsKey("app_std_title_table_color"))
							tvAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
					
						
						if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
							Typeface tvTitleTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.app_settings.get("app_std_title_table_font_android"));
							tvAddress.setTypeface(tvTitleTypeface);
						}
	
						TextView ivDisclosure = (TextView)markerView.findViewById(R.id.disclosure_icon);
						ivDisclosure.setVisibility(View.GONE);
					
						if (webFont !=null) {
							ivMarker.setTypeface(webFont);
							ivMarker.setTextColor(Color.GRAY);
							ivMarker.setTextSize(20);
							ivMarker.setText(Html.fromHtml(Utils.getIconCharacter("f041")));
						
							if (ivDisclosure.getVisibility() == View.VISIBLE) {
								ivDisclosure.setTypeface(webFont);
								ivDisclosure.setTextColor(Color.GRAY);
								ivDisclosure.setTextSize(20);
								ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter("f138")));
					} } }
				} catch (Exception e) {
					e.printStackTrace();
	} }
		
		return markerView;
	}
	
	/**
	 * Empties the map and markersList together so list indexes keep matching markers; before the
	 * map is ready, both stay as they are.
	 */
	private void clearMap(){
		if(googleMap != null) {
			googleMap.clear();
			markersList.clear();
		} }
	
	/**
	 * parseJSON calls this from the task's doInBackground, so the work is posted to the UI thread.
	 * It hides the ad area and creates the AdManager from adv_srv_url and banner_pub_id in adMap.
	 * Without the layout, or on IllegalArgumentException, the ad is hidden.
	 */
	@Override
	public void setAd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
						adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
						if (adLayout != null) {
							adLayout.setVisibility(View.GONE);
							mManager = new AdManager(getActivity(),adMap.get("adv_srv_url"),adMap.get("banner_pub_id"),true);
						} else {
							hideAd();
						} } catch (IllegalArgumentException e) {
							hideAd();
				} } });
	}

	/**
	 * One request to the POI service, started by run with a URL from setupRequest or a next-page
	 * link. doInBackground fetches and parses it, posts the result to the UI thread, then writes
	 * the rows to app_points_of_interest and deletes the ids in mDeleteSet.
	 */
	private class POITask extends AsyncTask {
		
		private String category_id = "";

		POITask(String categoryId, boolean genericLoad) { 
			super(LocationsPOIsListActivityNew.this.getActivity(),false);
			category_id = categoryId; }

		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: "+ urls[0]);

			try {
				if (haveNetConnection()){
				
					// queryRESTurl returns the body. parseJSON returns null on failure, which
					// leads to offlineListView just as an empty page does.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(),urls[0],offlineBody,loadingDialog)); 
					Log("DATA SIZE: "+ (mDataSet != null ? mDataSet.size() : 0));
				
					runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							if (mDataSet != null && mDataSet.size() > 0) {
								onPrePostExecute(mDataSet);
							} else {
								offlineListView();
								isDataLoading = false;
							} } });
					
					// The database write comes after the UI update is posted, so the list can
					// appear before the rows are stored.
					if (mDataSet != null)
						mDatabaseHelper.createOrUpdate(mDataSet, null,"app_points_of_interest", "no");
					mDatabaseHelper.deleteData(mDeleteSet,"app_points_of_interest");
				
				} else {
					
					runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							offlineListView();
				}});}
			} catch (Exception e) { 
				e.printStackTrace();
			}
			return null; }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
			
		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			hideProgressDialog();
		}
		
		/**
		 * Shows one parsed page on the UI thread. It refills the map from this page's rows only,
		 * fills or extends the adapter, trims footer and header, and clears isDataLoading so the
		 * next page can load. An empty page switches to the no-data view.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					offlineBody.setVisibility(View.GONE);

					// Online rows replace the cached set, which is emptied here.
					mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					populateMapView(result);
					
					// A refresh or first load replaces the adapter. Paging (genericLoad false)
					// appends to the existing one.
					if ((ptrTriggered || genericLoad) && poiadapter != null) {
						poiadapter.clear();
						poiadapter = null;
					}

					if (poiadapter == null){
						poiadapter = new LocationsPOIArrayAdapter(mContext, row, result, wantGPS, haveNet, gps);
					} else {
						for (ConcurrentHashMap<String, String> item : result)
							poiadapter.add(item);
					} 

					mListView.setAdapter(poiadapter);
				}
				
				if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {}
				}

				if (!ptrTriggered && !loadMore && !retryBtnClicked)
					removeListHeader();

				if (result != null && result.size() != 0) {
					mPullRefreshListView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
				} else
					handleExceptions(mListView, offlineBody, loadingDialog,"nodata");
				
			} catch (Exception e) { 
				e.printStackTrace(); 
			} 
			
			mPullRefreshListView.onRefreshComplete();
			isDataLoading = false;
		}

		/**
		 * Builds the getpoi URL. lat and lng are 0 unless the intent's has_distance extra is yes,
		 * in which case &lat=0.0&lng=0.0 becomes the GPS fix. Two-tier mode filters by
		 * category_id; without one, it filters by children of parent_id when break_tree is yes,
		 * and otherwise applies no filter. One-tier mode filters by category name. An encoding
		 * failure falls back to the bare getpoi URL.
		 */
		@Override
		public String setupRequest() {
			String url;
			try {
				double lat = 0;
				double lng = 0;

				if(Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))&& getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
	
				String URL_EXT = "&lat="+URLEncoder.encode(lat + "", "UTF-8") + "&lng="	+ URLEncoder.encode(lng + "", "UTF-8");

				if (!isOneTier) {
					if(Utils.isNotEmpty(category_id)) {
						String categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
						url = getBaseUrl("getpoi") + "&category_id=" + categoryIdUTF + URL_EXT;
					
					} else {
						if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
							String parentId = "";
								try {
									parentId = URLEncoder.encode(parent_id, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
							url = getBaseUrl("getpoi") + "&childrens_of=" + parentId + URL_EXT;
						} else {
							url = getBaseUrl("getpoi") + URL_EXT;
						} }
				
				} else { 
					URL_EXT += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
					url = getBaseUrl("getpoi") + URL_EXT;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				url = getBaseUrl("getpoi");
			}
			return url;
		}
	}	

}

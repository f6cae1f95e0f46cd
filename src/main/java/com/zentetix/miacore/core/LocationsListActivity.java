/*
 * Shows a list of locations fetched from a REST endpoint, falling back to rows stored in the local
 * database when there is no network, with pull-to-refresh, paging on scroll, a category picker and
 * a map view. onCreate either forwards straight to a location detail screen when the controller
 * args carry a location id, or builds the list through onCreateContentView, which wires the
 * listeners and starts a LocationsLoadTask. The task downloads and parses on a background thread,
 * hands the rows to onPrePostExecute on the UI thread, and then writes them to the local database.
 * onPrePostExecute either rebuilds or extends the adapter and the ds_data snapshot, which it
 * persists to ObjectStore. The shared flags genericLoad, ptrTriggered, loadMore and isDataLoading
 * are set by each trigger before a task starts, and they decide whether a result replaces or
 * appends rows.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Most of the state used here (flags, views, database helper, gps, nextDataUrl) is inherited from
 * ZenteTixListActivity and shared between listeners, tasks and lifecycle methods.
 */
public final class LocationsListActivity extends ZenteTixListActivity {

	// list adapter
	private LocationsPOIArrayAdapter locationsArrayAdapter;
	// tasks
	private LocationsLoadTask locationsTask, loadMoreTask; // initial category locations load
	/**
	 * Rows copied into generic maps, handed to the map screen and stored under the key "ds_data".
	 * It stays null until a load completes or onResume finds an adapter.
	 */
	private ArrayList<HashMap<String, Object>> ds_data =null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a location id in the controller args opens its detail directly
		try {
			// The direct-open path relies on exceptions: if there are no bundle values, no
			// controller_args or no location_id, the get or toString call throws and the catch
			// builds the list instead. For example, controller_args {"location_id":"42"} opens the
			// detail for "42" and closes this screen.
			HashMap<String, Object> bundle_values = Utils.getBundleValues(this);
			HashMap<String, String> map = (HashMap<String, String>) JSONParser.getInstance().parse(bundle_values.get("controller_args").toString(), HashMap.class);
			String str_locationId = map.get("location_id").toString();
			Intent openPoiDetail = new Intent(getActivity(),Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
			openPoiDetail.putExtra("uniqueid", str_locationId);
			openPoiDetail.putExtra("adMap", adMap);
			openPoiDetail.putExtra("isChild", true);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsListActivity.this, openPoiDetail);
			
			// The ad request runs only when the third ad flag is set and an ad manager exists.
			if (adBools[2] && mManager != null)
				mManager.requestAdAndShow(2000);

			// Finishing keeps this list screen out of the back stack behind the detail screen.
			finish();
		} catch (Exception e) {
			// gps is created before onCreateContentView because the adapters built there receive
			// it.
			gps = new GPSTracker(this);
			onCreateContentView();
			hideProgressDialog();
		}
	}

	@Override
	public void onCreateContentView() {
		try {
			// The row layout id is kept in row for every adapter created later, whether online,
			// offline or from the popup.
			row = getRowLayout();
			// custom background if needed
			if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true,null);
			}
			
			// The map button appears only when wantGPS is set.
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			else if (mappa != null) {
				mappa.setVisibility(View.GONE);
			}
			// The category spinner starts hidden; onPrePostExecute shows it once a result holds
			// more than one distinct category_id.
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			//back button setup
			if (isCategorised && mBackButton != null) {
				mBackButton.setVisibility(View.VISIBLE);
				mBackButton.setOnClickListener(backListener);
			}

			// Retry forces a fresh full load: genericLoad true and ptrTriggered false make
			// onPrePostExecute rebuild the adapter and ds_data.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;

						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						if (loadingDialog != null)
							showProgressDialog();
						// The task runs even when offline, because its doInBackground falls back
						// to offlineListView itself.
						if (haveNetConnection())
							haveNet = true;
						else
							haveNet = false;

						// Load Items Task
						if (locationsTask != null)
							locationsTask.cancel(true);
							
							// Only the cancel is conditional; a new task is created every time.
							locationsTask = new LocationsLoadTask(category_id, genericLoad); 

						try {
							locationsTask.run(locationsTask.setupRequest());
						} catch (RejectedExecutionException ree) {
							ree.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			setTableHeaderTitle("locations");
			// attach pull to refresh to the list to change color of "last updated row" and perform data refresh.. 
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Do work to refresh the list here.
					ptrTriggered = true;
					// resetParams clears genericLoad, loadMore and nextDataUrl, and drops the
					// adapter when online. Together with ptrTriggered true, the result then
					// rebuilds the rows instead of appending to them.
					resetParams();
					
					// Load Items Task
					if (locationsTask != null)
						locationsTask.cancel(true);
						// The constructor ignores its genericLoad argument; onPrePostExecute reads
						// the activity's field when the result arrives.
						locationsTask = new LocationsLoadTask(category_id, genericLoad); 
					try {
						locationsTask.run(locationsTask.setupRequest());
					} catch (RejectedExecutionException ree) {
						ree.printStackTrace();
					}
				}
			});
			// list item click listener
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
					try {
						// The row id is narrowed to an int and mapped to a location id. An empty
						// id opens nothing, and a missing item is caught below.
						int rowIndex = NumberUtils.safeLongToInt(id);
						String location_id = getUniqueId(rowIndex);
						if (StringUtils.isNotEmpty(location_id)) {
							Intent openPoiDetail = new Intent(getActivity(),Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
							openPoiDetail.putExtra("uniqueid", location_id);
							openPoiDetail.putExtra("adMap", adMap);
							openPoiDetail.putExtra("isChild", true);
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsListActivity.this, openPoiDetail);

							if (adBools[2] && mManager != null)
								mManager.requestAdAndShow(2000);
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// load more items on scroll
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// When every item fits on screen there is nothing to page, so the footer is
					// hidden.
					if (visibleItemCount == totalItemCount)
						tableFooter.setVisibility(View.GONE);
					// true once the end of the list is reached
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					// Paging needs the user to be scrolling (the state is not idle), so layout
					// passes alone never fetch. isDataLoading blocks a second page request while
					// one is pending.
					if (loadMore && !isDataLoading && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						genericLoad = false;
						try {
							// The qualified loadMore is the activity field, not the local boolean
							// declared above.
							if (LocationsListActivity.this.loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									// Load more items
									Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// nextDataUrl holds the next page address; when it is empty or
									// "EOF", nothing is fetched but the footer is still shown.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										// onPrePostExecute or a failed fetch resets this flag. If
										// the task never reaches either point, scrolling cannot
										// trigger another page.
										isDataLoading = true;
										// With both genericLoad and ptrTriggered false,
										// onPrePostExecute appends this page to the existing
										// adapter and ds_data.
										ptrTriggered = false;
										// Load Items Task
										if (loadMoreTask != null)
											loadMoreTask.cancel(true);
											loadMoreTask = new LocationsLoadTask(category_id, genericLoad); 
										try {
											// Page requests use the server-provided URL directly
											// instead of setupRequest.
											loadMoreTask.run(nextDataUrl);
										} catch (RejectedExecutionException ree) {
											ree.printStackTrace();
										}

									}
									// The footer doubles as the loading indicator while a page is
									// fetched.
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException ree) {
									ree.printStackTrace();
									tableFooter.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
									tableFooter.setVisibility(View.GONE);
								}
							} else {
								haveNet = false;
								//no network connection, either the user pulled up to reload the feed, an exception occurred or there isn't a scroll for more elements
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
					// The stored scroll state is what onScroll checks before paging.
					mCurrentScrollState = scrollState;
				}
			});
			// initial load
			genericLoad = true;
			ptrTriggered = false;
			if (locationsTask != null) 
				locationsTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			// genericLoad was just set true, so this branch depends only on haveNet and on no load
			// being in progress; otherwise rows come from the local database.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute shows it for a non-empty result or
				// handleExceptions takes over.
				mListView.setVisibility(View.GONE);

					locationsTask = new LocationsLoadTask(category_id, genericLoad);
				try {
					locationsTask.run(locationsTask.setupRequest());
				} catch (RejectedExecutionException ree) {
					ree.printStackTrace();
				}
			} else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

				// The location permission group is requested after setup, independently of the
				// load already started; the response does not change any state here.
				PermissionManager.getInstance().buildRequest(
			                activity,
			                new String[]{
			                        "android.permission-group.LOCATION",
			                },
			              
			                // instance of ResponseCallback interface.
			                new ResponseCallback() {

				                // Callback for permission request.
				                @Override
				                public void onResponseReady(ArrayList<String> groupsRequested,
				                                            ArrayList<Permission> granted,
				                                            ArrayList<Permission> denied) {
				                    if (granted.size() > 0) {
				                        // there is at least one permission granted
				                    }

				                    if (granted.size() == denied.size()) {
				                        // current status for each permission's group
				                    }
				                }
				            }
			            );

				
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public int getRowLayout() {
		return R.layout.locations_list_row;
	}

	// Buttons listeners
	private View.OnClickListener mapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (haveNetConnection())
				haveNet = true;
			else
				haveNet = false;
			// Opening the map needs a connection; offline, only a toast is shown.
			if (haveNet) {
				try {
					// gps is created here if it is still missing.
					if (gps == null)
						gps = new GPSTracker(getActivity());
					Intent mapActivity = new Intent(getActivity(), LocationsOnMapActivity.class);
					mapActivity.putExtra("CurLat", gps.getLatitude());
					mapActivity.putExtra("CurLng", gps.getLongitude());
					mapActivity.putExtra("table", "app_locations");
					// The current ds_data rows travel with the intent, so the map shows the same
					// locations as the list.
					Utils.copyBundleValue("ds_data",ds_data,mapActivity);
					
					
					// The category extra is forwarded so the map can apply the same filter.
					if(getIntent().hasExtra("category"))
						 mapActivity.putExtra("category",getIntent().getStringExtra("category"));
					Utils.copyBundleValue("isChild",true,mapActivity);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsListActivity.this, mapActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showOfflineToast3();
			}
		}
	};

	/**
	 * The spinner opens the category popup, which filters the stored rows rather than reloading
	 * from the network.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			showPopup(LocationsListActivity.this);
		}
	};
	// initial locations data download
	private class LocationsLoadTask extends AsyncTask {
		/**
		 * Holds the parsed rows, assigned on the UI thread by the runnable posted from
		 * doInBackground. It is null when there was no network or the fetch failed, and it is only
		 * logged.
		 */
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result; // set on the UI thread, logged in onPostExecute
		private String category_id = "";
		LocationsLoadTask(String cat_id, boolean genericLoad) {
			super(LocationsListActivity.this.getActivity(), false);
			this.category_id = cat_id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... theUrl) {
			Logger.onChannel(Channel.DEBUG, "#################### LocationsListActivity : URL CALLED: " + theUrl[0]);
			try {
				if (haveNetConnection()) {
					// Fetching and parsing stay on the background thread; the UI update is posted
					// before the database write, so the list can show before the rows are saved.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(LocationsListActivity.this.getActivity(), theUrl[0], offlineBody, loadingDialog));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							result = mDataSet;
							// onPrePostExecute touches views and the adapter, so it must run on
							// the UI thread.
							onPrePostExecute(mDataSet);
						}
					});

						// Saving to table app_locations is what offlineListView later reads; rows
						// in mDeleteSet are removed from the same table.
						mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "NO");
						mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineListView();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure isDataLoading is cleared so scrolling can request a page
						// again, and the refresh spinner is stopped.
						isDataLoading = false;
						mPullRefreshListView.onRefreshComplete();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);
			if (result != null){
				Logger.onChannel(Channel.DEBUG, "#################### LocationsListActivity : FINITO : " + result.size());

      }
			hideProgressDialog();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			ObjectStore objectStore = new ObjectStore(LocationsListActivity.this);

			if(result!=null){
				// ds_data is rebuilt on a fresh load; an appended page is added after the rows
				// already held.
				boolean appendPage = locationsArrayAdapter != null && !ptrTriggered && !genericLoad && ds_data != null;
				if (appendPage && !ds_data.isEmpty() && ds_data.get(ds_data.size() - 1).containsKey("class"))
					ds_data.remove(ds_data.size() - 1);
				if (!appendPage)
					ds_data = new ArrayList<HashMap<String, Object>>();

				for (ConcurrentHashMap<String, String> item : result) {

					HashMap<String, Object> hash_map = new HashMap<String, Object>();
					for (Map.Entry<String, String> entry : item.entrySet()){
						hash_map.put(entry.getKey(),entry.getValue());
					}
					ds_data.add(hash_map);
				}

				//adding the class object in order to resume properly the activity
				HashMap<String, Object> class_map = new HashMap<String, Object>();
				// The marker map records which screen the stored rows belong to, so the activity
				// can be resumed from ObjectStore.
				class_map.put("class","LocationsListActivity");

				ds_data.add(class_map);
				objectStore.store("ds_data",ds_data);
			}


			try {
				if (result != null) {
					if (spinner != null) {
						spinner.setVisibility(View.GONE);
						// Distinct category ids are counted; for rows with category_id 3, 3 and 5
						// the list is [3, 5], so the spinner becomes visible.
						ArrayList<String> category_ids = new ArrayList<String>();
						for (ConcurrentHashMap<String, String> item : result)
							if (item.containsKey("category_id") && item.get("category_id") != null && !category_ids.contains(item.get("category_id")))
								category_ids.add(item.get("category_id"));
						if (category_ids.size() > 1)
							spinner.setVisibility(View.VISIBLE);
						else
							spinner.setVisibility(View.GONE);
					}
					//if true, the user has pulled up to refresh the feed or requested a refresh, for instance after saving settings
					if ((ptrTriggered || genericLoad) && locationsArrayAdapter != null) {
						// After a refresh or generic load, the adapter is rebuilt from this result
						// alone, so old pages disappear.
						locationsArrayAdapter.clear();
						locationsArrayAdapter = null;
					}
					// A fresh adapter must be attached with setAdapter, while an extended one only
					// needs notifyDataSetChanged.
					boolean freshAdapter = locationsArrayAdapter == null;
					if (locationsArrayAdapter == null) {
						locationsArrayAdapter = new LocationsPOIArrayAdapter(LocationsListActivity.this.getActivity(), row, result, wantGPS, haveNet, gps);
					} else {
						for (ConcurrentHashMap<String, String> item : result)
							locationsArrayAdapter.add(item);
					}
					// Only a full load hides the offline message and restores the map button
					// according to wantGPS.
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
						if (mappa != null && wantGPS)
							mappa.setVisibility(View.VISIBLE);
						else if (mappa != null)
							mappa.setVisibility(View.GONE);
					}
					locationsArrayAdapter.setActivity(LocationsListActivity.this);
					if (freshAdapter)
						mListView.setAdapter(locationsArrayAdapter); // fill the list view with items
					else
						locationsArrayAdapter.notifyDataSetChanged();
					// While loadMore is false (for example after resetParams), the footer is
					// hidden, and a generic load scrolls back to the first row.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE); // hide the footer on initial load
						if (genericLoad)
							mListView.setSelection(0);
					}
				}
				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();
				// A hidden footer is detached from the list when paging is off; a failed removal
				// is ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A null or empty result shows the "nodata" state instead of the list.
				if (result == null || result.size() == 0) {
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				} else
					mListView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// isDataLoading is cleared on every path so that paging can resume.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			String URL = "";
			String URL_EXT = "";
			try {
				double[] coords = getGPS();
				URL_EXT = "&lat=" + URLEncoder.encode("" + coords[0], "UTF-8") + 
						"&lng=" + URLEncoder.encode("" + coords[1], "UTF-8");

				// These locals shadow the fields of the same names and are recomputed from the
				// intent on each call.
				boolean isCategorised = (getIntent().hasExtra("category") || getIntent().hasExtra("category_id") || getIntent().hasExtra("parent_id"));
				boolean isOneTier = isCategorised && getIntent().hasExtra("category_type");
				String category_id = getIntent().hasExtra("category_id") ? getIntent().getStringExtra("category_id") : "";
				String category = getIntent().hasExtra("category") ? getIntent().getStringExtra("category") : "";
				String break_tree = getIntent().hasExtra("break_tree") ? getIntent().getStringExtra("break_tree") : "";
				String parent_id = getIntent().hasExtra("parent_id") ? getIntent().getStringExtra("parent_id") : "";

				if (!isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						category_id = URLEncoder.encode(category_id, "UTF-8");
						URL = getBaseUrl("getlocations") + "&category_id=" + category_id + URL_EXT; // 2ndlevel
					} else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
						try {
							parent_id = URLEncoder.encode(parent_id, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						URL = getBaseUrl("getlocations") + "&childrens_of=" + parent_id + URL_EXT; // 1st level
					} else {
						URL = getBaseUrl("getlocations") + URL_EXT; // default
					}
				} else {
					// The localized "all categories" label maps to an empty filter, so every
					// category is requested.
					category = category.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category;
					URL_EXT = URL_EXT + "&category=" + URLEncoder.encode(category, "UTF-8");
					URL = getBaseUrl("getlocations") + URL_EXT; // 1st level - onetier categorised
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// URL is empty only if encoding failed before any branch assigned it; callers then
			// receive "EMPTY".
			if (!URL.isEmpty()) {
				return URL;
			} else {
				return "EMPTY";
			}
		}
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void offlineListView() {
		Cursor cursor;
		haveNet = false;
		if (isOneTier && Utils.isNotEmpty(categoryName)) {
			// Choosing "all categories" turns categoryName into an empty string before querying.
			categoryName = categoryName.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : categoryName;
			cursor = mDatabaseHelper.getLocationsFilteredByCategoryName(categoryName);
		} else if (Utils.isNotEmpty(category_id)) {
			cursor = mDatabaseHelper.getLocationsFilteredByCategoryId(category_id);
		} else {
			cursor = mDatabaseHelper.getLocations();
		}
		// An empty cursor shows "nodata" when a connection exists and "nonet" otherwise.
		if (cursor.getCount() > 0) {
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(cursor);
			locationsArrayAdapter = new LocationsPOIArrayAdapter(getActivity(),row, mOfflineDataSet, wantGPS, haveNet, gps);
			locationsArrayAdapter.setActivity(this);
			mListView.setAdapter(locationsArrayAdapter);
			if (tableFooter.getVisibility() == View.GONE && !loadMore){
				try{
					mListView.removeFooterView(tableFooter);
				}catch (Exception e){
				}
			}
			mListView.setVisibility(View.VISIBLE);
			// The offline toast appears only when the user pulled to refresh, to explain why no
			// fresh data arrived.
			if(ptrTriggered)
				showOfflineToast();
		} else {
			if (haveNetConnection())
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			else
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		hideProgressDialog();
		// The cursor is handed off after converter has copied its rows.
		Utils.manageCursor(cursor);
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void resetParams() { // reset params
		genericLoad = false;
		loadMore = false;
		// The adapter is dropped only when online; offline, the current rows stay on screen.
		if (locationsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			locationsArrayAdapter.clear();
			locationsArrayAdapter = null;
		} else
			haveNet = false;
		
		// A pending rowSpace offset greater than 1 is applied as a scroll once, then reset.
		if (rowSpace > 1) {
			mListView.scrollBy(0, rowSpace);
			rowSpace = 0;
		}
		removePushExtras();
		nextDataUrl = "";
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions are opened in onStart and closed in onStop.
		Utils.registerFlurryAgent(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		// clean the pulling task execution for this activity
		if (locationsTask != null)
			locationsTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops GPS and then continues to default handling. Home also stops GPS but consumes
		// the event by returning true.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if ((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0)) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public Activity getActivity(){
		// With the extra fromParent equal to "YES", the parent is returned as a TabGroupActivity
		// (the cast fails if the parent is another type); otherwise the inherited activity field
		// is returned.
		if (getIntent() != null) {
			if (getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("YES")){
				return (TabGroupActivity) getParent();
			}
		}
    	return activity;
	}
	
	// category picker popup
	private void showPopup(final LocationsListActivity ctx) {
		if (ctx != null) {
			try {
				// Categories come from the local database, and the selection is applied when the
				// popup is dismissed.
				final Cursor mCategories = DBHelperExtended.getLocationsCategory(mDatabaseHelper);
				window = new CategoryPopup(ctx, mCategories);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (window != null){
							try {
								String category = window.getCategory();
								if (Utils.isNotEmpty(category)) {
									category = category.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category;
									Cursor mOffline = mDatabaseHelper.getLocationsFilteredByCategoryName(category);
									// convert to arraylist
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(mOffline);
									// If conversion yields null, the previous mOnlineDataSet is
									// shown again.
									if (mOfflineData != null)
										mOnlineDataSet = mOfflineData;
									locationsArrayAdapter = new LocationsPOIArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
									locationsArrayAdapter.setActivity(LocationsListActivity.this);
									mListView.setAdapter(locationsArrayAdapter);
									Utils.manageCursor(mOffline);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(mCategories);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds ds_data from the adapter's current rows and persists it so other screens see
		// what is listed. Unlike onPrePostExecute, no class marker is appended here.
		if (locationsArrayAdapter != null) {
			ds_data = new ArrayList<HashMap<String, Object>>();
			
			for (ConcurrentHashMap<String, String> item : locationsArrayAdapter.getmDataSet()) {

				HashMap<String, Object> hash_map = new HashMap<String, Object>();
				for (Map.Entry<String, String> entry : item.entrySet()){
					hash_map.put(entry.getKey(),entry.getValue());
				}
				ds_data.add(hash_map);
			}
			
			ObjectStore objectStore = new ObjectStore(this);
			objectStore.store("ds_data",ds_data);
		}
	}


}

package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>ServicesListActivity</h1>
 * <p/>
 * <p>This is the main ListActivity to manage the showing of a list of services</p>
 * <p/>
 */

public final class ServicesListActivity extends ZenteTixListActivity {

	/**
	 * servicesTask and loadMoreTask are kept separately so a refresh and a load-more can each be
	 * cancelled without touching the other.
	 */
	private ServicesRestTask servicesTask;							// The ASYNCTASK TO INSERT ROWS IN LIST
	private ServicesRestTask loadMoreTask;							// The ASYNCTASK TO DO THE LOAD MORE
	private ServicesArrayAdapter servicesArrayAdapter;				// The array adapter for the list view

	//========================================//
	//               CALLBACKS                //
	//========================================//

	/*
	 * This event is triggered soon after onCreate().
	 */
	@Override
	protected void onStart(){
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	// If the controller args carry a uniqueid, open that service's detail directly;
	// otherwise show the services list.
	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);

		try {
			HashMap<String, Object> bundle_values = Utils.getBundleValues(this);

			// A missing "controller_args" or "uniqueid" key, or a parse failure, throws here and
			// ends up in the catch, which shows the list. A thrown exception is the only route to
			// the list view.
			String controller_args =bundle_values.get("controller_args").toString();
			HashMap<String, String> controller_args_map = (HashMap<String, String>) JSONParser.getInstance().parse(controller_args, HashMap.class);
			String uniqueid = controller_args_map.get("uniqueid").toString();

			Intent intent = new Intent(getActivity(),  Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
			intent.putExtra("uniqueid", uniqueid);
			intent.putExtra("adMap", adMap);
			intent.putExtra("isChild", true);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
			if(adBools[2] && mManager != null){
				mManager.requestAdAndShow(2000L);
			}
			// Once the detail screen is started, this activity is closed so it does not stay on
			// the back stack.
			finish();
			} catch (Exception e) {
			// No uniqueid: show the list.
			gps = new GPSTracker(this);
			onCreateContentView();
			hideProgressDialog();
		}
	}

	// This method setups the whole paraphernalia for the list management.
	@Override
	public void onCreateContentView(){
		// Set the header title..
		setTableHeaderTitle("services");

		// Initialize the SERVICES task..
		try{
			row = getRowLayout();

			if(IPConstants.app_settings.containsKey("app_custom_services_bg"))
				this.bgContainer.loadImage(IPConstants.getKeySafely("app_custom_services_bg"),true,null); // Background

			// If it must be shown the MAP icon , then do it.
			if(wantGPS && mappa!=null){
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			// Hide the spinner until the data shows more than one category..
			if(spinner!=null){
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// IF IS CATEGORISED
			if(isCategorised && mBackButton!=null){
				mBackButton.setVisibility(View.VISIBLE);
				mBackButton.setOnClickListener(backListener);
			}

			// Set the handler on the reload button
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(haveNetConnection()){
							haveNet=true;

							// Ok, let's do a refresh..but a generic load..
							genericLoad=true;
							ptrTriggered=false;

							if(offlineBody!=null)
								offlineBody.setVisibility(View.GONE);

							if(loadingDialog!=null)
								showProgressDialog();

							if(servicesTask != null)
								servicesTask.cancel(true);

							// The retry button uses genericLoad=true, so the response replaces the
							// list and scrolls it to the top.
							servicesTask = new ServicesRestTask(category_id, genericLoad);
							servicesTask.run(servicesTask.setupRequest());
						}else{
							haveNet=false;
						}
					}catch(Exception e){e.printStackTrace();}
				}
			});

			// Set the handler for the pull to refresh..
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					try{
						String formattedTime = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(formattedTime);

						// Ok, let's do a refresh...a "ptr" load.
						ptrTriggered=true;

						// resetParams sets genericLoad to false, but ptrTriggered is true, so
						// onPrePostExecute still replaces the adapter rather than appending.
						resetParams();


						// Make a REST call now.
						if(servicesTask != null)
							servicesTask.cancel(true);

						// Finally, run a new task
						servicesTask = new ServicesRestTask(category_id, genericLoad);
						servicesTask.run(servicesTask.setupRequest());

					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			// Set click listener for the listview...
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
										long id) {
					try {
						// Rows without a unique id do nothing when tapped.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));

						if(StringUtils.isNotEmpty(uniqueID)){
							Intent intent = new Intent(getActivity(),  Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild",true);
							NavigationFactory.getInstance().startActivityAfterPermissionRequests(ServicesListActivity.this, intent);
							if(adBools[2] && mManager != null){
								mManager.requestAdAndShow(2000L);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Set onscroll state listener on the list view...
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount){
					try{
						// * check for empty list..
						if(visibleItemCount==totalItemCount){
							tableFooter.setVisibility(View.GONE);
						}
						// check whether the end of the list has been reached
						boolean loadMore = (firstVisibleItem+1+visibleItemCount <= totalItemCount)?false:true;

						// Requiring a non-idle scroll state stops the onScroll call made when the
						// adapter is set from starting a load by itself. isDataLoading keeps
						// load-more requests from overlapping, and onPrePostExecute clears it
						// again.
						if(loadMore /*<-- Load more ? */ && !isDataLoading /*<-- data actually loading? */ && mCurrentScrollState != SCROLL_STATE_IDLE){
							genericLoad=false;
							try {
								if (ServicesListActivity.this.loadMore && haveNetConnection()) {
									ServicesListActivity.this.haveNet = true;

									try {
										//SET NEW LOAD MORE DATE
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

										// nextDataUrl is empty after resetParams, and "EOF" means
										// no further page, so in both cases no request is made.
										if (Utils.isNotEmpty(nextDataUrl) && !(nextDataUrl.equalsIgnoreCase("EOF"))) {
											isDataLoading = true;
											ptrTriggered = false;

											//MAKE A NEW LOADMORE CALL NOW
											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											// Make a REST call now.
											loadMoreTask = new ServicesRestTask(category_id, genericLoad);

											// Finally add to the pool
											try {
												loadMoreTask.run(nextDataUrl);
											} catch (RejectedExecutionException e) {
											}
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
							}catch(IllegalStateException e){
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}

						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState=scrollState;
				}
			});


			// Set tags to default..
			genericLoad=true;
			ptrTriggered=false;

			// First, stop any update background service...
			if(servicesTask != null){
				servicesTask.cancel(true);
				loadMoreTask.cancel(true);
			}
			// Now let's do a request...
			if(haveNet && genericLoad && !isDataLoading){
				haveNet=true;
				// The list stays hidden until onPrePostExecute makes it visible, or until
				// handleExceptions runs with "nodata" because nothing came back.
				mListView.setVisibility(View.GONE);

				servicesTask = new ServicesRestTask(category_id, genericLoad);
				servicesTask.run(servicesTask.setupRequest());
			}else{
				offlineListView();
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}catch(Exception e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	private void showPopup(ServicesListActivity ctx){

		if(ctx!=null){
			try{
				Cursor cursor = this.mDatabaseHelper.getServicesCategory();

				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								if (Utils.isNotEmpty(category_name)) {
									// The localized "all categories" entry is turned into an empty
									// category name before filtering.
									if (category_name.equalsIgnoreCase(getString(R.string.all_categories)))
										category_name = "";

									Cursor c = mDatabaseHelper.getServicesFilteredByCategoryName(category_name);
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(c);

									// If the conversion gives null, the previous online data set
									// is kept and shown again.
									if (mOfflineData != null)
										mOnlineDataSet = mOfflineData;

									servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(servicesArrayAdapter);
									Utils.manageCursor(c);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(cursor);

			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}
	// Handle the offline functionality.
	@Override
	public void offlineListView(){
		haveNet=false;
		Cursor c = null;
		try {
			c = mDatabaseHelper.getServices();
			// An empty cache shows "nodata" when a connection exists and "nonet" when it does not.
			if(c.getCount() > 0){
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);

				// POPULATE
				servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
				mListView.setAdapter(servicesArrayAdapter);
				servicesArrayAdapter.notifyDataSetChanged();

				// The footer view is only removed when it is hidden and no more pages are
				// expected.
				if (tableFooter.getVisibility() == View.GONE && loadMore==false) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						//NOTHING
					}
				}

				// Finally, show the whole darn thing dude :)
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only for a pull-to-refresh, not for the first load.
				if(ptrTriggered)
					showOfflineToast();

			}else{
				if(haveNetConnection())
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				else
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}

		// These run on every path, including after an exception, so the cursor is handed off and
		// the progress and refresh indicators end.
		Utils.manageCursor(c);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}
	// This will reset stuff for a new RESTful call...
	@Override
	public void resetParams(){
		// Reset.
		genericLoad=false;
		loadMore=false;

		if(haveNetConnection()){
			haveNet=true;
			if(servicesArrayAdapter!=null){
				// The adapter is only dropped when a connection exists, so rows stay on screen
				// while offline.
				servicesArrayAdapter.clear();
				servicesArrayAdapter=null;
			}
		}else{
			haveNet=false;
		}

		// Clearing nextDataUrl stops load-more until a new response sets the next page.
		removePushExtras();
		// This is used for the refresh...
		nextDataUrl="";
	}
	// Not used here: the list is filled by the REST task.
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet){


	}
	// SPECIAL METHOD TO SET VARIABLES TO CHANGE CONTROL FLOW ON THE GETVIEW METHOD FOR SOME DERIVED CLASSES
	@Override
	public void setVariablesForDataSets(){
	}
	@Override
	public int getRowLayout(){
		return R.layout.services_list_row2;
	}

	@Override
	public float getDensity(){return getActivity().getResources().getDisplayMetrics().density;}

	@Override
	protected void onDestroy() {
		// Clean this up if the app gets killed.
		if(servicesTask != null)
			servicesTask.cancel(true);
		// Both tasks are cancelled so neither one delivers results to a destroyed activity.
		if(loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/*********************************************************************/
	/*********************************************************************/
	/*		 				LISTENERS METHODS 				 			 */
	/*********************************************************************/
	/*********************************************************************/

	private View.OnClickListener changeCategoryListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(ServicesListActivity.this);
		}
	};


	/*********************************************************************/
	/*********************************************************************/
	/*						ASYNC TASK CLASS							 */
	/*********************************************************************/
	/*********************************************************************/

	private class ServicesRestTask extends AsyncTask {

		String categoryName = "";

		ServicesRestTask(String categoryName, boolean genericLoad) {
			super(getActivity(),false);
			this.categoryName=categoryName;
		}

		@Override
		protected Void doInBackground(String...urls) {
			// Mask the session token before logging the URL
			Log("URL CALLED: " + String.valueOf(urls[0]).replaceAll("token=[^&]*", "token=***"));
			try {
				if(haveNet){
					// Parse returns the dataset..
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
					// The list is updated on the UI thread before the data is written to the
					// database, so the user does not wait for persistence.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});
					// Persist the fetched data and drop the deleted rows.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_services", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_services");
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineListView();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();

				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}

			return null;
		}
		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);
			if(servicesArrayAdapter != null)
				servicesArrayAdapter.notifyDataSetChanged();
		}
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					Logger.onChannel(Channel.DEBUG, "# PRINTING OUT SERVICES LIST ACTIVITY DATA.");
					for(ConcurrentHashMap<String, String> map : result){
						HashMapUtils.printStringMap(map);
					}
					// ALWAYS CHECK IF THE SPINNER / LISTVIEWS ARE NULLS AND THEN SHOW/DISPLAY...
					if(spinner!=null){
						spinner.setVisibility(View.GONE);

						ArrayList<String> category_ids = new ArrayList<String>();
						for(ConcurrentHashMap<String, String> map : result){
							// Distinct non-null category ids. For example, rows with ids "3", "3"
							// and "7" give two ids, which shows the spinner; a single id keeps it
							// hidden.
							if(map.containsKey("category_id") && map.get("category_id")!=null){
								if(!category_ids.contains(map.get("category_id")))
									category_ids.add(map.get("category_id"));
							}
						}
						spinner.setVisibility((category_ids.size()>1)? View.VISIBLE : View.GONE);
					}

					for (int i=0; i<result.size(); i++) {
						final ConcurrentHashMap<String, String> concurrentHashMap=result.get(i);
						if(concurrentHashMap.containsKey("code") && concurrentHashMap.containsKey("message") ){
							// Code "702" only counts when it comes with a "message" entry; it
							// shows the disabled-user state and stops handling this result.
							if(concurrentHashMap.get("code").compareToIgnoreCase("702")==0){
								handleExceptions(mListView, offlineBody, loadingDialog, "disableduser");
								return;
							}
						}
					}
					// OTHERWISE, DO THIS...
					if((ptrTriggered || genericLoad)&& servicesArrayAdapter!=null){
						servicesArrayAdapter.clear();
						servicesArrayAdapter=null;
					}
					if(servicesArrayAdapter==null){
						servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					}else{
						if(!result.isEmpty()){
							for(ConcurrentHashMap<String, String> item : result){
								servicesArrayAdapter.add(item);
							}
						}
					}
					if(genericLoad)
						offlineBody.setVisibility(View.GONE);

					mListView.setAdapter(servicesArrayAdapter);

					// With no further pages the footer is hidden, and a generic load also scrolls
					// back to the first row.
					if(!loadMore){
						tableFooter.setVisibility(View.GONE);
						if(genericLoad)
							mListView.setSelection(0);
					}
				}else{
					offlineListView();
				}
				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();

				if (tableFooter.getVisibility() == View.GONE && loadMore==false) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						//NOTHING
					}
				}

				// Then finally, show the whole darn thing dude :)
				if (result != null && result.size()>0)
					mListView.setVisibility(View.VISIBLE);
				else
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

				// Opening a detail from push extras is skipped after a pull-to-refresh.
				if(!ptrTriggered)
					startActivityByPush(Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));

			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
			// Reached on success and after a caught exception, so another load-more can start.
			isDataLoading = false;
		}
		// Builds the request URL for the services list.
		@Override
		public String setupRequest() {

			try {
				String URL_EXT;
				final double lat;
				final double lng;
				if(Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) &&
						getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}else{
					// Without has_distance == "yes" the coordinates are zero, which makes the
					// suffix "&lat=0.0&lng=0.0".
					lat = 0.0; lng = 0.0;
				}
				URL_EXT = "&lat="+lat+"&lng="+lng;

				if(Utils.hasBundleValue(getIntent(), "location_id") && Utils.getBundleValue(getIntent(), "location_id")!=null){
					URL_EXT += "&location_id="+Utils.getBundleValue(getIntent(), "location_id").toString();
				}
				HashMap<String, String> loginMap = SessionProvider.sessionManager(getActivity());
				// The token is only appended when the session map has more than one entry.
				if (loginMap.size() > 1) {
					String token = loginMap.get(UserData.KEY_TOKEN);
					URL_EXT += "&token="+token;
				}

				// Multi-tier mode filters by category_id, or by parent when break_tree is "yes".
				// One-tier mode filters by category name.
				if(!isOneTier){

					// If a category is set /declared (we can assume it has no child...
					if(Utils.isNotEmpty(category_id)){
						String categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
						return getBaseUrl("getservices")+"&category_id="+categoryIdUTF+URL_EXT ;
					}
					// If it's category all boys (==the category_id is empty)...
					else{
						// If the tree is broken, fetch the children of the parent...
						if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)){
							String parentId= "";
							try{
								parentId = URLEncoder.encode(parent_id, "UTF-8");
							}catch(Exception e){
								e.printStackTrace();
							}
							return getBaseUrl("getservices")+"&childrens_of="+parentId+URL_EXT;
						}
						// ...if no, show up any service on the default configuration.
						else
							return getBaseUrl("getservices")+URL_EXT;
					}
				}else{
					// The localized "all categories" label is sent as an empty category.
					if(categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
						categoryName = "";
					URL_EXT += "&category="+URLEncoder.encode(categoryName, "UTF-8");
					return getBaseUrl("getservices")+URL_EXT;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception while building the request makes this method return the literal
			// "EMPTY", and callers pass that value to run() as the URL.
			return "EMPTY";
		}

	}

}

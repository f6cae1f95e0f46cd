/*
 * Shows the users booked on one scheduler instance, whose id arrives as the "instance_id" intent
 * extra. The first open, a retry tap and a pull-to-refresh each cancel the current LoadUsersTask
 * and start a new one against the URL built by setupRequest. The task fetches in the background,
 * parseJSON turns the response's "data" array into one string map per user, and onPrePostExecute
 * on the UI thread builds or extends a BookedUsersArrayAdapter. Flags shared with the base list
 * activity (genericLoad, ptrTriggered, loadMore, haveNet, isDataLoading) decide whether the
 * adapter is replaced and whether the offline view is shown instead.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookedUsersListActivity extends ZenteTixListActivity {
	private String instance_id = "";
	private Context mContext;
	private LoadUsersTask loadUsersTask, loadMoreTask;
	private BookedUsersArrayAdapter mUsersArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() "+ getClass().getSimpleName());

		// Read before onCreateContentView so that the first request built by setupRequest already
		// carries this instance.
		instance_id = this.getIntent().getStringExtra("instance_id");

		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			// Kept in row so onPrePostExecute can pass the same row layout to each new adapter.
			row = getRowLayout();
			if(IPConstants.app_settings.containsKey("app_custom_news_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
			}

			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Connectivity is checked again on each tap; when offline only haveNet is
					// cleared and nothing is loaded. Online, genericLoad makes onPrePostExecute
					// rebuild the adapter, hide offlineBody and scroll to the top.
					if(haveNetConnection()) {
						haveNet = true;
						if(offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						showProgressDialog();
						genericLoad = true;
						ptrTriggered = false;
						if(loadUsersTask != null){
							loadUsersTask.cancel(true);
						}

						loadUsersTask = new LoadUsersTask(genericLoad);
						loadUsersTask.run(loadUsersTask.setupRequest());
					} else {
						haveNet = false;		
					}
				}
			});
			setTableHeaderTitle("scheduler");
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// ptrTriggered makes onPrePostExecute discard the old adapter. resetParams
					// then clears genericLoad, so a refresh neither hides offlineBody nor resets
					// the scroll position.
					ptrTriggered = true;
					resetParams();

					// The old task is cancelled before the field is overwritten, so the field only
					// ever refers to the newest request.
					if(loadUsersTask != null){
						loadUsersTask.cancel(true);
					}
					loadUsersTask = new LoadUsersTask(genericLoad);
					loadUsersTask.run(loadUsersTask.setupRequest());
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				}
			});		

			mListView.setSelector(R.drawable.list_selector);
			genericLoad = true;
			ptrTriggered = false;
			if(loadUsersTask != null){
				loadUsersTask.cancel(true);
			} 
			if(loadMoreTask != null){
				loadMoreTask.cancel(true);
			}
			loadUsersTask = new LoadUsersTask(genericLoad);
			// Loads only when online, marked as a generic load and not already loading; otherwise
			// the offline or no-data view is shown. The list stays hidden until onPrePostExecute
			// gets a non-empty result.
			if (haveNet && genericLoad && !isDataLoading) {			
				haveNet = true;
				mListView.setVisibility(View.GONE);
				loadUsersTask.run(loadUsersTask.setupRequest());				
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
	}	

	@Override
	public void resetParams() {
		// Clearing genericLoad and loadMore makes the next result count as a refresh. The adapter
		// is dropped only when a connection exists, so offline rows stay on screen, and
		// nextDataUrl is emptied.
		genericLoad = false;
		loadMore = false;
		if(haveNetConnection()) {
			haveNet = true;
			if(mUsersArrayAdapter != null) mUsersArrayAdapter.clear();
			mUsersArrayAdapter = null;
		} else {
			haveNet = false;	
		}			
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		// "nodata" is chosen when a connection exists and "nonet" otherwise. The progress dialog
		// and pull-to-refresh spinner are also stopped so the screen does not stay busy.
		haveNet = false;
		mListView.setVisibility(View.GONE);
		if(haveNetConnection()){
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} else {
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");				
		}
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();		
	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public int getRowLayout() {
		return R.layout.booked_users_list_row;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String json) {
		// Only the top-level "data" key is read, matched case-insensitively. Each element becomes
		// a map of its own keys to optString values, so {"data":[{"name":"A","id":5}]} yields one
		// map {name=A, id=5}. On any exception the method returns null, which onPrePostExecute
		// treats as no data.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			JSONArray mJSONData;

			ConcurrentHashMap<String,String> dataMap;
			nextDataUrl = "";

			while (keys.hasNext()){
				final String currentKey = (String) keys.next();
				if (currentKey.equalsIgnoreCase("data")) {

					mJSONData = jObject.getJSONArray(currentKey);
					for (int i=0; i<mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);

						Iterator<?> innerKeys = innerJObject.keys();
						dataMap = new ConcurrentHashMap<String,String>();
						while(innerKeys.hasNext()) {
							String currentInnerKey = (String) innerKeys.next();
							dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
						}
						mDataSetJSON.add(dataMap);
					}
				} 
			}
			// These are reached only when parsing succeeds; mOnlineDataSet is appended to here and
			// is never cleared in this method.
			sizeLimit = mDataSetJSON.size();	
			mOnlineDataSet.addAll(mDataSetJSON);
		} catch (Exception ex) { 
			ex.printStackTrace();
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}	

	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

	protected void onDestroy() {		
		// Both tasks are cancelled before the activity is torn down.
		if(loadUsersTask != null){
			loadUsersTask.cancel(true);
		}
		if(loadMoreTask != null){
			loadMoreTask.cancel(true);
		}
		super.onDestroy();	
	}

	protected void onStop() {
		// Ends the analytics session opened by Utils.registerFlurryAgent in onStart.
		FlurryAgent.onEndSession(this);	
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}	

	private class LoadUsersTask extends AsyncTask {

		LoadUsersTask(boolean genericLoad){
			super(getActivity(), false);
		}		

		protected Void doInBackground(String... urls) {
			// The request and parsing run on the background thread. The result, which may be null,
			// is posted to the UI thread because the list views may only be changed there.
			Log("URL CALLED: "+ urls[0]);
			if (haveNet) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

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
						offlineListView();
					}
				});				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);	
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result){
			// A refresh or generic load throws away the old adapter so a fresh one is built from
			// result. An existing adapter is extended only when loadMore is set. For example, a
			// pull-to-refresh returning 3 users gives a new 3-row adapter and a visible list,
			// while a null or empty result goes to "nodata". isDataLoading ends up false on every
			// path.
			try{
				if(result != null) {
					if(ptrTriggered || genericLoad) {
						if(mUsersArrayAdapter != null) {
							mUsersArrayAdapter.clear();
							mUsersArrayAdapter = null;
						}
					}
					if (mUsersArrayAdapter == null) {
						mUsersArrayAdapter = new BookedUsersArrayAdapter(getActivity(), row, result);
					} else if(loadMore) {
						for (ConcurrentHashMap<String, String> item: result) {
							mUsersArrayAdapter.add(item);
						}
					}
					if(genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					mListView.setAdapter(mUsersArrayAdapter);
					//handle "load more" 
					if(!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if(genericLoad) {
							mListView.setSelection(0);
						}
					}
				}
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
				// handle footer
				if(tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						// footer may not be attached
					}
				}

				if (result == null || result.size() == 0) { 
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;				
			}
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			// The token is appended only when hasInForYouLogin is true. For instance id 42 this
			// gives the base "getusersbyinstance" URL plus "&instance_id=42", and then
			// "&in4u_token=…" when logged in.
			return hasInForYouLogin() ? getBaseUrl("getusersbyinstance") + "&instance_id=" + instance_id + "&in4u_token="+ getIn4UToken(mContext) :  
				getBaseUrl("getusersbyinstance") + "&instance_id=" + instance_id;
		}
	}
}

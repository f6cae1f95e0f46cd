/*
 * load() cancels any running LoadBookingsTask and starts a new one with the URL from setupRequest.
 * The task fetches and parses the reply off the UI thread, then hands the rows to onPrePostExecute
 * on the UI thread, which sets a fresh BookingHistoryArrayAdapter or shows the no-data state. The
 * first load, a retry tap and a pull-to-refresh all go through load(); pull-to-refresh first drops
 * the old adapter in resetParams.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BookingsListViewController: the signed-in user's bookings (getuserbookings), one
 * BookingHistoryArrayAdapter row each; a row opens its booking in BookingDetailActivity.
 * Loads like BookedUsersListActivity; with the InForYou login the in4u token goes along.
 */
public class BookingHistoryListActivity extends ZenteTixListActivity {

	private LoadBookingsTask loadBookingsTask;
	private BookingHistoryArrayAdapter mBookingsArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			// Kept for the adapter that onPrePostExecute builds.
			row = getRowLayout();
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a connection a retry tap only records that there is no network.
					if(haveNetConnection()) {
						haveNet = true;
						if(offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						showProgressDialog();
						genericLoad = true;
						ptrTriggered = false;
						load();
					} else {
						haveNet = false;
					}
				}
			});
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Unlike a retry, a pull-to-refresh clears the current rows before loading
					// again.
					ptrTriggered = true;
					resetParams();
					load();
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// A row view with no R.id.uniqueid tag opens nothing.
					Object uniqueId = view.getTag(R.id.uniqueid);
					if(uniqueId == null) return;
					Intent intent = new Intent(BookingHistoryListActivity.this, BookingDetailActivity.class);
					intent.putExtra("uniqueid", uniqueId.toString());
					Utils.copyBundleValue("isChild", true, intent);
					startActivity(intent);
				}
			});
			mListView.setSelector(R.drawable.list_selector);
			genericLoad = true;
			ptrTriggered = false;
			// Loads only when online and nothing is loading; otherwise shows the offline or
			// no-data body.
			if (haveNet && !isDataLoading) {
				mListView.setVisibility(View.GONE);
				load();
			} else {
				offlineListView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void load() {
		// Cancelling first leaves at most one task in loadBookingsTask.
		if(loadBookingsTask != null) loadBookingsTask.cancel(true);
		loadBookingsTask = new LoadBookingsTask();
		loadBookingsTask.run(loadBookingsTask.setupRequest());
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		// Offline, the old adapter and its rows are kept and haveNet is set to false.
		if(mBookingsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			mBookingsArrayAdapter.clear();
			mBookingsArrayAdapter = null;
		} else {
			haveNet = false;
		}
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		mListView.setVisibility(View.GONE);
		handleExceptions(mListView, offlineBody, loadingDialog, haveNetConnection() ? "nodata" : "nonet");
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Left empty: onPrePostExecute fills the list instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public int getRowLayout() {
		return R.layout.booking_history_list_row;
	}

	/** The "data" array of the reply, each object flattened to a row of strings; null when unreadable. */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONArray mJSONData = new JSONObject(json).optJSONArray("data");
			// A reply without "data" gives an empty list, which later shows "nodata". For example,
			// {"data":[{"id":1}]} gives one row, {"id":"1"}, because optString turns each value
			// into text.
			for (int i = 0; mJSONData != null && i < mJSONData.length(); i++) {
				JSONObject innerJObject = mJSONData.getJSONObject(i);
				Iterator<?> innerKeys = innerJObject.keys();
				ConcurrentHashMap<String,String> dataMap = new ConcurrentHashMap<String,String>();
				while(innerKeys.hasNext()) {
					String currentInnerKey = (String) innerKeys.next();
					dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
				}
				mDataSetJSON.add(dataMap);
			}
			nextDataUrl = "";
		} catch (Exception ex) {
			ex.printStackTrace();
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}

	@Override
	protected void onDestroy() {
		// Cancels the task when the activity is destroyed.
		if(loadBookingsTask != null) loadBookingsTask.cancel(true);
		super.onDestroy();
	}

	private class LoadBookingsTask extends AsyncTask {

		LoadBookingsTask() {
			super(getActivity(), false);
		}

		@Override
		protected Void doInBackground(String... urls) {
			// The fetch and parse run here, in the background; the UI work is posted to the UI
			// thread.
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPrePostExecute(mDataSet);
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				// A null result keeps the previous adapter but still falls through to the no-data
				// state below.
				if(result != null) {
					mBookingsArrayAdapter = new BookingHistoryArrayAdapter(getActivity(), row, result);
					offlineBody.setVisibility(View.GONE);
					mListView.setAdapter(mBookingsArrayAdapter);
					tableFooter.setVisibility(View.GONE);
				}
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
				if (result == null || result.size() == 0) {
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			String token = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_TOKEN);
			// The in4u token is sent only with the InForYou login; the session token is sent in
			// both cases.
			return hasInForYouLogin() ? getBaseUrl("getuserbookings") + "&token=" + token + "&in4u_token=" + getIn4UToken(getActivity()) :
				getBaseUrl("getuserbookings") + "&token=" + token;
		}
	}
}

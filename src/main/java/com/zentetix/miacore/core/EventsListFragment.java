/*
 * Each page gets its arguments from newInstance (tab map, category, title) or newSingleInstance
 * (ready-made rows), and onCreate copies them into fields. onCreateView wires up the tap and
 * pull-to-refresh handlers. It then shows the handed-over rows or calls load. When online, load
 * runs an EventsTask, which fetches and parses the JSON in the background. It passes non-empty
 * results to createOrUpdate for "app_events" and posts them to the UI thread. Offline, or when
 * parsing fails, offlineListView reads stored events instead. Both paths end in populateListView,
 * which shows either the list or the "nodata" view.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the events pager: the events of its tab (its "request_type") and category, loaded
 * from the backend (or, offline, from the stored events), or the rows handed over by
 * newSingleInstance. A tap opens the event's detail.
 */
public class EventsListFragment extends GenericFragment {

	/**
	 * This page's tab entries; "request_type" goes into the request URL, and the whole map is
	 * passed to the stored-events query.
	 */
	private ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
	/**
	 * Rows from newSingleInstance; when set, the first display uses them instead of calling load.
	 */
	private ArrayList<HashMap<String, String>> dataSource;
	private String mCategory = "";
	private String mCategoryName = "";
	private String mPageTitle = "";
	private ListView mListView;
	private EventsArrayAdapter eventsAdapter;
	/**
	 * The current request, kept so load and onDestroy can cancel it; a new load cancels the
	 * previous one first.
	 */
	private EventsTask eventsTask;

	/** a page of the events pager, for the tab at position */
	public static EventsListFragment newInstance(ConcurrentHashMap<String, String> tab, int position, String category, CharSequence title, String categoryName) {
		EventsListFragment fragment = new EventsListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("tab", tab);
		bundle.putInt("position", position);
		bundle.putString("category", category);
		bundle.putString("title", title != null ? title.toString() : "");
		bundle.putString("category_name", categoryName);
		fragment.setArguments(bundle);
		return fragment;
	}

	/** the only page of the events pager, showing the given rows */
	public static EventsListFragment newSingleInstance(ArrayList<HashMap<String, String>> dataSet, String category, String categoryName) {
		EventsListFragment fragment = new EventsListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", dataSet);
		bundle.putString("category", category);
		bundle.putString("category_name", categoryName);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// The instanceof checks also cover a missing key, since null is never an instance.
			if (args.getSerializable("tab") instanceof Map) tabMap.putAll((Map<String, String>) args.getSerializable("tab"));
			if (args.getSerializable("data") instanceof ArrayList) dataSource = (ArrayList<HashMap<String, String>>) args.getSerializable("data");
			// Missing or empty values become "" so the checks in setupRequest and the adapter
			// never get null.
			mCategory = Utils.isNotEmpty(args.getString("category")) ? args.getString("category") : "";
			mCategoryName = Utils.isNotEmpty(args.getString("category_name")) ? args.getString("category_name") : "";
			mPageTitle = Utils.isNotEmpty(args.getString("title")) ? args.getString("title") : "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		mContext = inflater.getContext();
		mDatabaseHelper = SQLiteHelper.getInstance(mContext);
		View layout = inflater.inflate(R.layout.events_list_fragment, container, false);
		offlineBody = (ErrorView) layout.findViewById(R.id.eView);
		mPullRefreshListView = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					String uniqueId = getUniqueId((int) id);
					// Rows without a unique id do nothing when tapped.
					if (Utils.isEmpty(uniqueId)) return;
					Intent intent = new Intent(mContext, Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
					intent.putExtra("uniqueid", uniqueId);
					intent.putExtra("adMap", adMap);
					intent.putExtra("isChild", true);
					startActivity(intent);
				} catch (Exception e) {
					// Any failure while building or starting the detail intent is printed and the
					// tap is dropped.
					e.printStackTrace();
				}
			}
		});
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// resetParams clears nextDataUrl and loadMore and sets ptrTriggered before the
				// reload.
				resetParams();
				load();
			}
		});
		if (dataSource != null) {
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			// The handed-over rows are copied into ConcurrentHashMaps, the row type that
			// populateListView and the adapter take.
			for (HashMap<String, String> row : dataSource) mOnlineDataSet.add(new ConcurrentHashMap<String, String>(row));
			populateListView(mOnlineDataSet);
		} else {
			load();
		}
		return layout;
	}

	private void load() {
		if (haveNetConnection()) {
			if (eventsTask != null) eventsTask.cancel(true);
			eventsTask = new EventsTask();
			// The URL from setupRequest reaches doInBackground as urls[0].
			eventsTask.run(eventsTask.setupRequest());
		} else {
			offlineListView();
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling here marks the task cancelled, which doInBackground checks before posting
		// rows back.
		if (eventsTask != null) eventsTask.cancel(true);
		super.onDestroy();
	}

	/** the rows of the backend's answer: its "data" array */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONArray data = new JSONObject(json).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
				Iterator<String> keys = item.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// optString turns every value into text, so {"data":[{"id":5}]} gives one row
					// with "id" mapped to "5".
					row.put(key, item.optString(key));
				}
				rows.add(row);
			}
			// A missing "next" key leaves nextDataUrl as "".
			nextDataUrl = new JSONObject(json).optString("next");
		} catch (Exception e) {
			e.printStackTrace();
			// Null, unlike an empty list, marks a failed parse; onPrePostExecute then falls back
			// to the stored events.
			return null;
		}
		return rows;
	}

	@Override
	public void resetParams() {
		nextDataUrl = "";
		loadMore = false;
		ptrTriggered = true;
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultSet, String sectionKey) {
		return null;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// A task can finish after the fragment detaches or before its view exists, so either case
		// returns early.
		if (getActivity() == null || mListView == null) return;
		// Runs before the empty check so the pull indicator also stops when there are no rows.
		mPullRefreshListView.onRefreshComplete();
		if (dataSet == null || dataSet.size() == 0) {
			mListView.setVisibility(View.GONE);
			if (offlineBody != null) {
				offlineBody.setSymbolicImage("nodata");
				offlineBody.setVisibility(View.VISIBLE);
			}
			return;
		}
		if (offlineBody != null) offlineBody.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// Each call builds a new adapter that replaces the old one.
		eventsAdapter = new EventsArrayAdapter(getActivity(), getRowLayout(), dataSet, false, haveNet, null, mPageTitle);
		mListView.setAdapter(eventsAdapter);
	}

	@Override
	public int getRowLayout() {
		return R.layout.events_list_row2;
	}

	/** the stored events of this tab and category */
	@Override
	public void offlineListView() {
		Cursor c = null;
		try {
			// manageCursor runs in finally, so the cursor is handled even if converter throws. If
			// the query itself throws, mOfflineDataSet keeps its earlier value.
			c = mDatabaseHelper.getStepWiseEvents(tabMap, mCategory);
			mOfflineDataSet = converter(c);
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.manageCursor(c);
		}
		// Outside the try, so the list or the "nodata" view is updated whether or not the query
		// worked.
		populateListView(mOfflineDataSet);
	}

	@Override
	public int getDeviceHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void Log(String message) {
		Logger.onChannel(Channel.DEBUG, message);
	}

	@Override
	public void startActivityByPush(Class activityClass) {
		startActivity(new Intent(mContext, activityClass));
	}

	/** loads the events of the tab from the backend and shows them */
	private class EventsTask extends AsyncTask {

		EventsTask() {
			super(mContext, false);
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log("EVENTS URL: " + urls[0]);
			// The network call and parsing both run on the background thread; any failure in
			// either ends up as null rows.
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
			if (rows != null && rows.size() > 0) mDatabaseHelper.createOrUpdate(rows, new CopyOnWriteArrayList<String>(), "app_events", "yes");
			// Results go to the UI thread through runOnUiThread; this is skipped once the task is
			// cancelled or the fragment is detached.
			if (!isCancelled() && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						onPrePostExecute(rows);
					}
				});
			}
			return null;
		}

		@Override
		public String setupRequest() {
			String url = getBaseUrl("getevents");
			// With request_type "today_events" and category "7", the URL gets
			// "&request_type=today_events&category_id=7" added.
			if (Utils.isNotEmpty(tabMap.get("request_type"))) url += "&request_type=" + tabMap.get("request_type");
			if (Utils.isNotEmpty(mCategory)) url += "&category_id=" + mCategory;
			return url;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			// An empty list is not null and is shown as no data, without falling back to stored
			// events.
			if (result == null) {
				offlineListView();
				return;
			}
			mOnlineDataSet = result;
			populateListView(mOnlineDataSet);
		}
	}
}

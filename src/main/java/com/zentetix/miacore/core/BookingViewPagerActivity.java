/*
 * onCreate stores this instance in the static pagerActivity and reads the location, token and day
 * titles from the intent. DaysAdapter builds one ListView per page on demand and starts a DayTask
 * for it. The task fetches and parses that weekday's planner in parseDay off the UI thread, then
 * fills the list on the UI thread. A row click passes the course id, location, weekday number,
 * page index, page title and token on to BookingDetailActivity.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bookable courses of a location, one page per day of the "days" list, opened on the page
 * "selectedDay"; each page loads that day's planner (getplanner, week_day the day's weekday number)
 * into a BookingArrayAdapter, and a row opens its course in BookingDetailActivity. The last pager
 * opened is kept, so that a booking done in the detail can close it and open it anew.
 */
public class BookingViewPagerActivity extends ZenteTixActivity {

	/**
	 * Static, so other screens can reach the open pager; it is null before the first onCreate and
	 * after onDestroy.
	 */
	private static BookingViewPagerActivity pagerActivity;
	private String default_location = "";
	private String token = "";
	private ArrayList<String> days = new ArrayList<String>();

	public static BookingViewPagerActivity getPagerActivity() {
		return pagerActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagerActivity = this;
		default_location = getIntent().getStringExtra("default_location");
		token = getIntent().getStringExtra(UserData.KEY_TOKEN);
		// Without the extra, days stays an empty list, so the pager has no pages.
		if (getIntent().getStringArrayListExtra("days") != null) days = getIntent().getStringArrayListExtra("days");
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		View view = setContentView(R.layout.booking_view_pager_layout, R.id.pager);
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(new DaysAdapter());
		pager.setCurrentItem(getIntent().getIntExtra("selectedDay", 0));
	}

	@Override
	protected void onDestroy() {
		// A newer pager may already have replaced the reference; it is cleared only if it still
		// points here.
		if (pagerActivity == this) pagerActivity = null;
		super.onDestroy();
	}

	private class DaysAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return days.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// the page's weekday number, 0 Sunday .. 6 Saturday (the pages start today)
			final int weekDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + position) % 7;
			// For example, on a Wednesday (DAY_OF_WEEK 4) the page at position 5 gets (4 - 1 + 5)
			// % 7 = 1, Monday.
			final ListView listView = new ListView(BookingViewPagerActivity.this);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
					@SuppressWarnings("unchecked")
					ConcurrentHashMap<String, String> course = (ConcurrentHashMap<String, String>) adapterView.getItemAtPosition(row);
					Intent intent = new Intent(BookingViewPagerActivity.this, BookingDetailActivity.class);
					// Prefers the "uniqid" key and falls back to "uniqueid".
					intent.putExtra("uniqueid", course.get("uniqid") != null ? course.get("uniqid") : course.get("uniqueid"));
					intent.putExtra("defaultLocation", default_location);
					// The weekday goes as a string, the page index as an int and the page title as
					// "dayOfWeek".
					intent.putExtra("selectedDay", String.valueOf(weekDay));
					intent.putExtra("dayPosition", position);
					intent.putExtra("dayOfWeek", days.get(position));
					intent.putExtra(UserData.KEY_TOKEN, token);
					Utils.copyBundleValue("isChild", true, intent);
					startActivity(intent);
				}
			});
			container.addView(listView);
			// Each call starts its own request, so a page rebuilt after destroyItem loads its day
			// again.
			DayTask dayTask = new DayTask(listView, weekDay);
			dayTask.run(dayTask.setupRequest());
			return listView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the ListView itself, so the two are matched by identity.
			return view == object;
		}
	}

	/** Loads one day's planner off the UI thread and shows it in that day's list. */
	private class DayTask extends AsyncTask {

		private ListView listView;
		private int day;

		DayTask(ListView listView, int day) {
			super(getActivity(), false);
			this.listView = listView;
			this.day = day;
		}

		@Override
		protected Void doInBackground(String... urls) {
			// The fetch and parse run here, in the background; showing the result is posted to the
			// UI thread.
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = parseDay(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPrePostExecute(result);
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			// A null result leaves the page's list without an adapter; the progress dialog is
			// hidden in either case.
			if (result != null)
				listView.setAdapter(new BookingArrayAdapter(getActivity(), R.layout.booking_list_row, result, haveNetConnection(), String.valueOf(day)));
			hideProgressDialog();
		}

		@Override
		public String setupRequest() {
			// The weekday number, the location and the token all come from the intent or the page,
			// not from the reply.
			return getBaseUrl("getplanner") + "&location_id=" + default_location + "&week_day=" + day + "&token=" + token + "&app_version=2";
		}
	}

	/** The "data" array of the reply, each object flattened to a row of strings; null when unreadable. */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDay(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONArray data = new JSONObject(json).optJSONArray("data");
			// A reply without "data" gives an empty list; each value becomes text through
			// optString.
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
				Iterator<?> keys = item.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					row.put(key, item.optString(key));
				}
				rows.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a reply that is not JSON, returns null, so no adapter is set.
			return null;
		}
		return rows;
	}
}

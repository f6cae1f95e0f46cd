/*
 * Shows a paged list of info points fetched from a REST endpoint, and lets a row open a nested
 * copy of the same screen for a sub-section. onCreateContentView reads the credentials from
 * preferences and the section from the intent, wires pull-to-refresh, item clicks and scroll
 * paging, then starts an InfoPointsTask. The task fetches the setupRequest URL, parseJSON turns
 * the reply into row maps, and onPrePostExecute applies them on the UI thread. The flags
 * genericLoad, ptrTriggered, loadMore and isDataLoading, together with nextDataUrl, are shared by
 * the task, the parser and the scroll listener. They decide whether the adapter is rebuilt or
 * appended to, and whether another page is requested. onResume reloads the parameters and restarts
 * the load through updateUI, which also shows a login prompt when one applies.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class InfoPointsListActivity extends ZenteTixListActivity {

	private InfoPointsArrayAdapter mInfoPointsAdapter;
	/**
	 * Passed to every adapter built here and only assigned at its declaration.
	 */
	private int mLevel = 0;
	/**
	 * Extras of the launching intent, forwarded to child screens opened from a row.
	 */
	private HashMap<String, Object> values = null;
	/**
	 * task does the first load, retries and refreshes; loadMoreTask fetches scroll pages;
	 * pull-to-refresh and onDestroy cancel both.
	 */
	private InfoPointsTask task, loadMoreTask;
	/**
	 * Stays null if creating it in onCreate failed, so each use checks for null first.
	 */
	private AlertView inForYouAlertView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout alertViewContainer = (LinearLayout) findViewById(R.id.alerViewContainer);
		// A failure here is caught so the content view is still built.
		try {
			inForYouAlertView = new AlertView(mContext);
			inForYouAlertView.setId(R.id.id);
			inForYouAlertView.setVisibility(View.GONE);
			alertViewContainer.addView(inForYouAlertView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		onCreateContentView();
	}

	private void updateAlertView() {
		if (inForYouAlertView != null) {
			// The prompt shows when a login exists (hasInForYouLogin) but the token, username or
			// password field is empty.
			if (hasInForYouLogin() && !isAuthenticatedInForYouLogin()) {
				inForYouAlertView.setVisibility(View.VISIBLE);
				inForYouAlertView
						.setAlertMessage(getString(R.string.skip_login_message));
				inForYouAlertView.setButton("inforyou_login",
						R.string.login_btn_text);
				inForYouAlertView.findViewById(R.id.btn).setClickable(true);
				inForYouAlertView.findViewById(R.id.btn).setOnClickListener(
						loginListener);
				// The button and the whole alert view both open the login screen.
				inForYouAlertView.setOnClickListener(loginListener);
				inForYouAlertView.hideIcon();
				// Also reports the "notloggedin_in4u" case to handleExceptions for the list and
				// offline views.
				handleExceptions(mListView, offlineBody, loadingDialog,
						"notloggedin_in4u");
			} else {
				inForYouAlertView.setVisibility(View.GONE);
			}
		}
	}

	private View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				if (view != null && mContext != null && getIntent() != null) {
					startInforYouLoginActivity();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Copies every extra of the current intent, then sets needOnlyToken and isChild to true and
	 * isTab to false for the login screen.
	 */
	private void startInforYouLoginActivity() {
		if (mContext != null) {
			Intent intent = new Intent(mContext, new LoginRouter()
					.getLoginClass());
			intent.putExtras(getIntent());
			Utils.copyBundleValue("needOnlyToken", true, intent);
			Utils.copyBundleValue("isChild", true, intent);
			Utils.copyBundleValue("isTab", false, intent);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(
					this, intent);
		}
	}

	protected void updateUI() {
		onViewRestart();
		updateAlertView();
	}

	/**
	 * When online, it resets to a full-load state (genericLoad true, ptrTriggered false), so the
	 * next result replaces the list instead of appending to it.
	 */
	protected void onViewRestart() {
		if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			ptrTriggered = false;
			if (offlineBody != null) {
				offlineBody.setVisibility(View.GONE);
			}
			if (loadingDialog != null) {
				if (task != null) {
					task.cancel(true);
				}
			}
			// Only the first-load task is replaced here; loadMoreTask is left as is.
			task = new InfoPointsTask();
			task.run(task.setupRequest());
		} else {
			haveNet = false;
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
	}

	/**
	 * Fetches and parses on the background side, then posts the rows to the UI thread with
	 * runOnUiThread instead of returning them; doInBackground always returns null.
	 */
	private class InfoPointsTask extends AsyncTask {

		InfoPointsTask() {
			super(getActivity(), false);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... urls) {
			// Mask the password before logging the url
			Log("URL CALLED: " + urls[0].replaceAll("pwd=[^&]*", "pwd=***"));
			// haveNet is read when the task runs; if it is false, the offline view is shown
			// instead of fetching.
			if (haveNet) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
						getActivity(), urls[0], offlineBody, loadingDialog));
				runOnUiThread(new Runnable() {
					public void run() {
						onPrePostExecute(mDataSet);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						offlineListView();
					}
				});
			}
			return null;
		}

		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			hideProgressDialog();
		}

		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			hideProgressDialog();
			try {
				// A null result means parseJSON failed and has already reported the error, so only
				// the refresh completion and empty-state handling below run.
				if (result != null) {
					// Clear the array
					if ((ptrTriggered || genericLoad)
							&& mInfoPointsAdapter != null) {
						// A full load or pull-to-refresh discards the old adapter so the list
						// holds only the new rows. A scroll page appends instead: a 10-row first
						// page plus a 10-row second page gives 20 rows, and a later pull rebuilds
						// from the fresh page alone.
						mInfoPointsAdapter.clear();
						mInfoPointsAdapter = null;
					}
					if (mInfoPointsAdapter == null) {
						mInfoPointsAdapter = new InfoPointsArrayAdapter(
								getActivity(), row, result, mLevel);
					} else {
						if (!result.isEmpty()) {
							for (ConcurrentHashMap<String, String> item : result) {
								mInfoPointsAdapter.add(item);
							}
						}
					}
					if (genericLoad)
						offlineBody.setVisibility(View.GONE);
					// The adapter is set again even after appending.
					mListView.setAdapter(mInfoPointsAdapter);
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad)
							mListView.setSelection(0);
					}
				}
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();

				// The footer is removed for good once it is hidden and no further page exists.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A null or empty result leaves the list visibility untouched, rechecks the login
				// prompt and reports "nolocationdata".
				if (result != null && result.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				} else {

					if (inForYouAlertView != null) {
						if (hasInForYouLogin()
								&& !isAuthenticatedInForYouLogin()) {
							inForYouAlertView.setVisibility(View.VISIBLE);
						} else {
							inForYouAlertView.setVisibility(View.GONE);
						}
					}
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nolocationdata");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clears the guard set by the scroll listener so the next page may be requested.
			isDataLoading = false;
		}

		/**
		 * Reads the credentials fresh from AppPreference rather than from the fields, and gets the
		 * token from getIn4UToken. It builds one of four URLs. It adds usr and pwd only when the
		 * username, password and token are all non-empty, and otherwise adds anonymous=1. It adds
		 * section only when one is set. Every value is passed through Uri.encode, so section "a b"
		 * becomes "&section=a%20b".
		 */
		public String setupRequest() {
			String username = AppPreference.getInstance(mContext).getString(
					"inforu_username");
			String password = AppPreference.getInstance(mContext).getString(
					"inforu_passwrod");
			String inforYouToken = getIn4UToken(mContext);

			// Setup the url request
			if (!TextUtils.isEmpty(section)) {
				if (StringUtils.isNotEmpty(username)
						&& StringUtils.isNotEmpty(password)
						&& StringUtils.isNotEmpty(inforYouToken)) {
					return getBaseUrl("getinfopoint") + "&location_id="
							+ Uri.encode(default_location) + "&usr="
							+ Uri.encode(username) + "&pwd="
							+ Uri.encode(password) + "&section="
							+ Uri.encode(section);
				} else {
					return getBaseUrl("getinfopoint") + "&location_id="
							+ Uri.encode(default_location) + "&section="
							+ Uri.encode(section) + "&anonymous=1";
				}
			} else {
				if (StringUtils.isNotEmpty(username)
						&& StringUtils.isNotEmpty(password)
						&& StringUtils.isNotEmpty(inforYouToken)) {
					return getBaseUrl("getinfopoint") + "&location_id="
							+ Uri.encode(default_location) + "&usr="
							+ Uri.encode(username) + "&pwd="
							+ Uri.encode(password);
				} else {
					return getBaseUrl("getinfopoint") + "&location_id="
							+ Uri.encode(default_location) + "&anonymous=1";
				}
			}
		}
	}

	/**
	 * Filled by setParams. section becomes null when the intent has no such extra, and
	 * TextUtils.isEmpty in setupRequest treats null as empty.
	 */
	private String default_location = "", username = "", password = "",
			inforYouToken = "", section = "";

	/**
	 * Fills the fields that isAuthenticatedInForYouLogin checks; here the token comes from the
	 * "auth_success" preference. Called from onCreateContentView and again on every onResume.
	 */
	private void setParams() {
		try {
			if (mAppPreference != null) {
				// Get the default location from preference
				default_location = mAppPreference
						.getString("default_location_id");

				username = mAppPreference.getString("inforu_username");
				password = mAppPreference.getString("inforu_passwrod");
				inforYouToken = mAppPreference.getString("auth_success");
			}
			// Read outside the preference check, so the section is set even when mAppPreference is
			// null.
			section = getIntent().getStringExtra("section");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCreateContentView() {
		super.onCreateContentView();
		try {
			setParams();

			// Setup the row layout
			row = getRowLayout();

			// Set the background
			if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
				bgContainer.loadImage(IPConstants
						.getKeySafely("app_custom_news_bg"), true, null);
			}

			values = Utils.getBundleValues(getIntent());

			// The map and category buttons stay hidden, though their listeners are attached.
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.GONE);
				mappa.setOnClickListener(mapListener);
			}

			if (spinner != null) {
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Retry runs the same reload and alert update as onResume.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateUI();
				}
			});

			setTableHeaderTitle("info_points");

			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);

							// ptrTriggered plus resetParams makes the next result replace the
							// list. Both tasks are cancelled first, so a pending page cannot be
							// added to the refreshed list.
							ptrTriggered = true;
							resetParams();
							if (task != null) {
								task.cancel(true);
							}
							if (loadMoreTask != null) {
								loadMoreTask.cancel(true);
							}
							task = new InfoPointsTask();
							task.run(task.setupRequest());
						}
					});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Rows carry their section and title as view tags. Only a row with a non-empty
					// section opens a child screen, which is a new instance of this activity
					// filtered by that section.
					String section = (String) view.getTag(R.id.id);
					String title = (String) view.getTag(R.id.title);
					if (StringUtils.isNotEmpty(section)) {
						Intent intent = new Intent(InfoPointsListActivity.this,
								InfoPointsListActivity.class);
						if (values != null) {
							Utils.copyBundleValues(values, intent);
						}
						uiServiceBound = false;
						Utils.copyBundleValue("section", section, intent);
						Utils.copyBundleValue("title", title, intent);
						Utils.copyBundleValue("isChild", true, intent);
						Utils.copyBundleValue("isTab", false, intent);
						NavigationFactory.getInstance()
								.startActivityAfterPermissionRequests(
										InfoPointsListActivity.this, intent);
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// When every item fits on screen there is nothing to page, so the footer is
					// hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// True when the last visible item reaches the end. For example, first 5,
					// visible 6, total 11 gives 12 > 11, which is true, while total 12 gives
					// false. The check also needs no load in flight and a non-idle scroll state,
					// so layout-time onScroll calls do not fetch.
					boolean gonnaLoadMore = (firstVisibleItem + 1 + visibleItemCount > totalItemCount);
					if (gonnaLoadMore && !isDataLoading
							&& mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// Makes onPrePostExecute append this page rather than replace the list.
						genericLoad = false;
						try {
							if (loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar cal = Calendar
											.getInstance(getApplication()
													.getResources()
													.getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils
											.formatWithLocale2(cal.getTime()));
									// parseJSON sets nextDataUrl to "EOF" when there are no more
									// pages.
									if (StringUtils.isNotEmpty(nextDataUrl)
											&& !nextDataUrl
													.equalsIgnoreCase("EOF")) {
										// Set before the request starts and cleared at the end of
										// onPrePostExecute, so only one page loads at a time.
										isDataLoading = true;
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										loadMoreTask = new InfoPointsTask();
										loadMoreTask.run(nextDataUrl);
									}

									tableFooter.setVisibility(View.VISIBLE);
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
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});

			// Initial state for a full load that replaces any list.
			genericLoad = true;
			ptrTriggered = false;
			if (task != null) {
				task.cancel(true);
			}
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			// haveNet is inherited state; when it is false, the offline view is shown instead of
			// fetching.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until a non-empty result makes it visible.
				mListView.setVisibility(View.GONE);
				// Start the task for loading the list
				task = new InfoPointsTask();
				task.run(task.setupRequest());
			} else {
				offlineListView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when the setup above threw.
		setNavigationButtons();
	}

	/**
	 * Results are applied by InfoPointsTask.onPrePostExecute instead.
	 */
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// do nothing
	}

	/**
	 * Reads three top-level keys. Each "data" object becomes a String map through optString,
	 * "next" gives the next page URL, and "deleted" refills mDeleteSet. Parsed rows are also added
	 * to mOnlineDataSet. On any exception it reports an error and returns null.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String jsonString) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(jsonString);
			@SuppressWarnings("unchecked")
			Iterator<String> keys = jObject.keys();
			// Reset so a reply without "next" ends the paging.
			nextDataUrl = "";
			while (keys.hasNext()) {
				String currentKey = keys.next();

				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						@SuppressWarnings("unchecked")
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = innerKeys.next();
							dataMap.put(currentInnerKey,
									innerJObject.optString(currentInnerKey));
						}
						mDataSetJSON.add(dataMap);
					}
				} else if (currentKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.optString(currentKey);
				} else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					for (int d = 0; d < mJSONDelete.length(); d++) {
						String innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					}
				}
			}

			// Paging continues only with more than 9 rows and a real next URL. Ten rows with a
			// next URL set loadMore to true, while nine rows set loadMore to false and nextDataUrl
			// to "EOF", even if the server sent a next URL.
			sizeLimit = mDataSetJSON.size();
			if ((sizeLimit > 9) && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}
			mOnlineDataSet.addAll(mDataSetJSON);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Picks the error message by the credential state from setParams.
			if (isAuthenticatedInForYouLogin()) {
				handleExceptions(mListView, offlineBody, loadingDialog,
						"nolocationdata");
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog,
						"notloggedin_in4u");
			}
			// null tells onPrePostExecute that parsing failed.
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}

	@Override
	public int getRowLayout() {
		return R.layout.infopoints_list_row;
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		mListView.setVisibility(View.GONE);
		handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if (mInfoPointsAdapter != null && haveNetConnection()) {
			haveNet = true;
			mInfoPointsAdapter.clear();
			mInfoPointsAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void setVariablesForDataSets() {
	}

	/**
	 * Cancels both tasks before the activity is torn down.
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
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		public void onClick(View view) {
			showPopup(InfoPointsListActivity.this);
		}
	};

	/**
	 * Builds a CategoryPopup over the news-category cursor. When it is dismissed, the chosen
	 * category filters news from the local database and replaces the adapter directly, without a
	 * network load. The "all categories" label maps to an empty filter.
	 */
	private void showPopup(final InfoPointsListActivity ctx) {
		if (ctx != null) {
			try {
				// Get the news categories
				Cursor cursor = mDatabaseHelper.getNewsCategory();

				// Custom in4UPopupWindow
				window = new CategoryPopup(ctx, cursor);

				// Register Listeners
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								if (StringUtils.isNotEmpty(category_name)) {
									if (category_name
											.equalsIgnoreCase(getString(R.string.all_categories))) {
										category_name = "";
									}
									Cursor c = mDatabaseHelper
											.getFilteredNews(category_name);
									mInfoPointsAdapter = new InfoPointsArrayAdapter(
											getActivity(), row, converter(c),
											mLevel);
									mListView.setAdapter(mInfoPointsAdapter);
									Utils.manageCursor(c);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setParams();
		// clear decorative elements
		if (mListView != null) {
			mListView.setVisibility(View.GONE);
		}
		if (offlineBody != null) {
			offlineBody.setVisibility(View.GONE);
		}
		updateUI();
	}

	/**
	 * Checks the fields filled by setParams, not the values setupRequest reads.
	 */
	private boolean isAuthenticatedInForYouLogin() {
		return StringUtils.isNotEmpty(inforYouToken)
				&& StringUtils.isNotEmpty(username)
				&& StringUtils.isNotEmpty(password);
	}
}

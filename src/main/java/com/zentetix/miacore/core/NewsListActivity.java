/*
 * Shows a list of news items fetched from a REST endpoint, caches them in the local database and
 * pages further items in as the user scrolls. onCreateContentView wires the retry,
 * pull-to-refresh, item-click and scroll listeners and starts the first request. Each request is a
 * NewsRestAsyncTask: setupRequest builds the URL, and doInBackground fetches location filters,
 * parses the reply and hands rows to onPrePostExecute, which rebuilds or extends the adapter on
 * the UI thread. Inherited flags carry the shared state: genericLoad and ptrTriggered decide
 * whether the list is replaced, loadMore and nextDataUrl drive paging, and isDataLoading stops a
 * second page request until onPrePostExecute clears it. Without network, doInBackground reads
 * cached rows from the database and falls back to offlineListView when there are none.
 */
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
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class NewsListActivity extends ZenteTixListActivity {

	/**
	 * Adapter behind the list; setting it to null makes onPrePostExecute build a fresh adapter
	 * instead of appending to the existing one.
	 */
	private NewsArrayAdapter mNewsArrayAdapter;

	/**
	 * Location filters fetched by downloadLocations; once set, later tasks skip that download.
	 */
	private LocationFilterItem locationFilter;

	/**
	 * Location picker found in the table header; it stays null when there is no header, which is
	 * why every use checks for null.
	 */
	private ChangeLocationView changeLocation;

	/**
	 * Task fetching the next page from nextDataUrl; kept apart from newsTask so both can be
	 * cancelled, and so onPrePostExecute can tell by identity that its rows must be appended.
	 */
	private NewsRestAsyncTask loadMoreTask;

	/**
	 * Task for a first-page load, started on create, on retry, on location change and on
	 * pull-to-refresh.
	 */
	private NewsRestAsyncTask newsTask;

	/**
	 * Location read from the intent; empty means setupRequest adds no location_id unless the app
	 * is multilocation, and the category popup queries use it as-is.
	 */
	private String location_id = "";

	/**
	 * Category id picked in the category popup; cleared by pull-to-refresh and by the
	 * all-categories entry.
	 */
	private String current_category_id = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Read before onCreateContentView, because the first request built there calls
		// setupRequest, which reads location_id.
		this.location_id = (Utils.getBundleValue(getIntent(), "location_id") != null) ? Utils.getBundleValue(getIntent(), "location_id").toString() : "";

		onCreateContentView();
	}

	/**
	 * Restarts a first-page load after a retry tap or a location change; the loadMoreTask is left
	 * as it is.
	 */
	protected void onViewRestart() {

		haveNet = (haveNetConnection()) ? true : false;

		// Only with network is the reload marked as a list-replacing load; offline, genericLoad
		// and ptrTriggered keep their earlier values.
		if (haveNet) {
			genericLoad = true;
			ptrTriggered = false;
		}

		if (newsTask != null) {
			newsTask.cancel(true);
		}

		if (this.offlineBody != null) {
			this.offlineBody.setVisibility(View.GONE);
		}

		showProgressDialog();
		Logger.onChannel(Channel.DEBUG, "# NewsListActivity LOADING");
		// category_id is passed as categoryName, which setupRequest sends only in one-tier mode.
		newsTask = new NewsRestAsyncTask(category_id, genericLoad);
		String url = newsTask.setupRequest();
		Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
		newsTask.run(url);
	}

	@Override
	public void onCreateContentView() {
		if (tableHeader != null) {
			changeLocation = (ChangeLocationView) tableHeader.findViewById(R.id.changePlace);

			// The picker is shown only when the config value equals "YES" ignoring case; a missing
			// key leaves it hidden.
			String multilocation = IPConstants.getKeySafely("app_std_is_multilocation_app");
			if ((multilocation != null) && (multilocation.compareToIgnoreCase("YES") == 0)) {
				changeLocation.setVisibility(View.VISIBLE);
			}

			changeLocation.setmAppPreference(mAppPreference);
			changeLocation.setmDatabaseHelper(mDatabaseHelper);
			changeLocation.setParentActivity(this);

			// A location change reloads the first page, so setupRequest picks up the new location.
			changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {

				@Override
				public void onLocationChanged(final Cursor c) {

					onViewRestart();
				}
			});
		}

		if (getIntent() == null) Logger.onChannel(Channel.DEBUG, "newslist parent intent null");

		if (getIntent() != null && getIntent().hasExtra("section_uniqueid")) {
		}


		try {

			row = getRowLayout();
			final ImageManager im = new ImageManager(mContext);

			if (im.haveImage("app_custom_news_bg")) bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);

			if (wantGPS && (mappa != null)) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}

			if ((spinner != null) && !isCategorised) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					onViewRestart();
				}
			});

			this.setTableHeaderTitle("news");

			// Pull-to-refresh sets ptrTriggered, so onPrePostExecute replaces the list and skips
			// the push deep link. resetParams drops the adapter and nextDataUrl, and a new
			// first-page task replaces both running tasks.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(final PullToRefreshBase<ListView> refreshView) {

					// The chosen popup category is forgotten on refresh.
					current_category_id = "";

					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					ptrTriggered = true;
					resetParams();


					// Either task may still be in flight when the user pulls, so both are
					// cancelled before the new one starts.
					if (NewsListActivity.this.newsTask != null) NewsListActivity.this.newsTask.cancel(true);
					if (NewsListActivity.this.loadMoreTask != null) NewsListActivity.this.loadMoreTask.cancel(true);

					NewsListActivity.this.newsTask = new NewsRestAsyncTask(category_id, genericLoad);
					final String url = NewsListActivity.this.newsTask.setupRequest();
					Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
					NewsListActivity.this.newsTask.run(url);
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {

					try {

						// The row id is narrowed to int and mapped to the item's unique id; any
						// failure is printed, and the tap then opens nothing.
						final String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));

						showDetail(uniqueID);
					} catch (final ItemNotFoundException e) {
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

					// When every row fits on screen there is nothing to page to, so the footer is
					// hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					// True only when the last row is on screen: with first=12, visible=8 and
					// total=20, 12+1+8=21>20 triggers, but first=11 gives 20, which does not.
					final boolean loadMoreNews = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

					if (loadMoreNews && !isDataLoading) {
						// Requiring a non-idle scroll state keeps callbacks fired while the list
						// is only laid out, with the scroll idle, from starting a page load.
						if (mCurrentScrollState != SCROLL_STATE_IDLE) {


							// Marks the coming result as an append, so onPrePostExecute keeps the
							// current adapter.
							genericLoad = false;

							try {


								haveNet = haveNetConnection();

								// loadMore is the paging flag; while it is false no page is
								// requested and the footer is left untouched.
								if (loadMore) {
									try {

										final Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);

										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

										// An empty nextDataUrl or the literal "EOF" means there is
										// no further page.
										if (Utils.isNotEmpty(NewsListActivity.this.nextDataUrl) && !NewsListActivity.this.nextDataUrl.equalsIgnoreCase("EOF")) {
											// Set before the task starts and cleared at the end of
											// onPrePostExecute; this blocks duplicate page
											// requests from repeated scroll events.
											isDataLoading = true;
											ptrTriggered = false;

											if (NewsListActivity.this.loadMoreTask != null) {
												NewsListActivity.this.loadMoreTask.cancel(true);
											}
											NewsListActivity.this.loadMoreTask = new NewsRestAsyncTask(category_id, genericLoad);
											// The server-supplied next URL is used as it is;
											// setupRequest is not called for pages after the
											// first.
											NewsListActivity.this.loadMoreTask.run(NewsListActivity.this.nextDataUrl);

										}
										// The footer is shown whenever loadMore is true, whether
										// or not a request was started.
										setFooterVisible(true);
									} catch (final RejectedExecutionException e) {
										// If the task cannot be scheduled, the footer is hidden
										// and the next scroll can try again, since isDataLoading
										// may already be set.
										setFooterVisible(false);

									} catch (final Exception e) {
										setFooterVisible(false);
									}
								}
							} catch (final IllegalStateException e) {
								e.printStackTrace();
								NewsListActivity.this.tableFooter.setVisibility(View.GONE);
							}


						}
					}
				}

				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {

					mCurrentScrollState = scrollState;
				}
			});

			// Initial load
			genericLoad = true;
			ptrTriggered = false;

			if (newsTask != null) newsTask.cancel(true);
			if (loadMoreTask != null) loadMoreTask.cancel(true);

			haveNet = haveNetConnection();

			// genericLoad was just set, so this depends only on isDataLoading; if a load is still
			// marked in progress, cached rows are shown instead.
			if (genericLoad && !isDataLoading) {
				// The list stays hidden until onPrePostExecute or handleExceptions decides what to
				// show.
				mListView.setVisibility(View.GONE);
				newsTask = new NewsRestAsyncTask(category_id, genericLoad);
				final String url = newsTask.setupRequest();
				Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);
				newsTask.run(url);
			} else {
				offlineListView();
			}

		} catch (final NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (final Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (final Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/**
	 * Opens the news detail controller for one item and passes down the ad map, an isChild flag
	 * and three argument bundles. Each bundle is taken first from this activity's intent; then
	 * context_args and legacy_args are replaced by entries inside the controller_args JSON when
	 * that is present; finally any value still null is read from AppPreference. Each non-null
	 * value is copied into the intent and saved back to preferences for later screens. An empty
	 * uniqueID opens nothing.
	 */
	private void showDetail(final String uniqueID) {

		if (StringUtils.isNotEmpty(uniqueID)) {
			// The target activity class is looked up by controller name through the factory.
			final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));

			// NewsDetailViewController intent to start
			intent.putExtra("uniqueid", uniqueID);
			intent.putExtra("adMap", adMap);
			intent.putExtra("isChild", true);
			Object controller_args = null;
			Object context_args = null;
			Object legacy_args = null;

			try {
				controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
				context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
				legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");

				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + ((controller_args != null) ? controller_args.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + ((context_args != null) ? context_args.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + ((legacy_args != null) ? legacy_args.toString() : "<null>"));
			} catch (final Exception e) {
				e.printStackTrace();
			}

			try {

				if (null != controller_args) {
					LinkedTreeMap<String, Object> controller_args_map = null;

					try {
						// If parsing fails, the map stays null and the two lookups below throw
						// into their own catch blocks, so the values read from the intent are
						// kept.
						controller_args_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);
					} catch (final Exception e) {
						e.printStackTrace();
					}

					try {
						// A parsed map without this key sets the value to null, so the preference
						// fallback below supplies it.
						context_args = controller_args_map.get("context_args");
					} catch (final Exception e) {
						e.printStackTrace();
					}

					try {
						legacy_args = controller_args_map.get("legacy_args");
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}

				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + ((controller_args != null) ? controller_args.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + ((context_args != null) ? context_args.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + ((legacy_args != null) ? legacy_args.toString() : "<null>"));

			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Preferences are consulted last, so a value from the intent or from controller_args
			// wins over a saved one.
			if (controller_args == null) controller_args = AppPreference.getInstance(this).getString("controller_args");
			if (context_args == null) context_args = AppPreference.getInstance(this).getString("context_args");
			if (legacy_args == null) legacy_args = AppPreference.getInstance(this).getString("legacy_args");

			if (controller_args != null) {
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controller_args.toString());
				Utils.copyBundleValue("controller_args", controller_args.toString(), intent);
				// Saving the value makes it available as the fallback for the next detail opened
				// without it.
				AppPreference.getInstance(this).putString("controller_args", controller_args.toString());
			}

			// PASSING INHERITANCE BUNDLES DOWN
			if (context_args != null) {
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args.toString());
				Utils.copyBundleValue("context_args", context_args.toString(), intent);
				AppPreference.getInstance(this).putString("context_args", context_args.toString());
			}

			if (legacy_args != null) {
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args.toString());
				Utils.copyBundleValue("legacy_args", legacy_args.toString(), intent);
				AppPreference.getInstance(this).putString("legacy_args", legacy_args.toString());
			}

			startActivity(intent);

			// An ad is requested after the detail starts, only when the third ad flag is set and a
			// manager exists.
			if (adBools[2] && mManager != null) mManager.requestAdAndShow(2000L);
		}
	}

	@Override
	public void resetParams() {

		genericLoad = false;
		loadMore = false;

		if (mNewsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			mNewsArrayAdapter.clear();
			mNewsArrayAdapter = null;
		} else {
			haveNet = false;
		}


		removePushExtras();
		// An empty nextDataUrl stops scroll paging until a new response sets it again.
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {

		haveNet = false;

		Cursor c = null;

		try {

			if ((getIntent() != null) && getIntent().hasExtra("category") && Utils.isNotEmpty(this.category_id)) {
				c = mDatabaseHelper.getNewsByCategory(this.category_id);
			} else {
				c = mDatabaseHelper.getFilteredNews("");
			}

			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);

				mOfflineDataSet = converter(c);
				mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);

				mListView.setAdapter(mNewsArrayAdapter);

				// The footer is detached once it is hidden and no more pages are expected.
				if ((tableFooter.getVisibility() == View.GONE) && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}

				mListView.setVisibility(View.VISIBLE);

				// The offline toast is shown only when the user pulled to refresh.
				if (ptrTriggered) showOfflineToast();
			} else {
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				} else {
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}

		Utils.manageCursor(c);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	/**
	 * One network request for news rows, either a first page built by setupRequest or a next page
	 * given as a URL. Results go through onPrePostExecute, which posts all view changes to the UI
	 * thread.
	 */
	private class NewsRestAsyncTask extends AsyncTask {

		/**
		 * Sent as the &category parameter, in one-tier mode only.
		 */
		private String categoryName = "";

		NewsRestAsyncTask(final String categoryName, final boolean genericLoad) {

			super(getActivity(), false);
			this.categoryName = categoryName;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(final String... urls) {

			// Only the first URL is used.
			Log("URL CALLED: " + urls[0]);

			// Location filters are fetched before the news so the picker is populated on the first
			// load.
			downloadLocations();

			// haveNet reflects the caller's last connectivity check, not a new check here.
			if (haveNet) {

				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

				// onPrePostExecute is posted to the UI thread before the rows are written to the
				// database, so the list may appear before the cache is updated.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						onPrePostExecute(mDataSet);
					}
				});

				try {
					// Caching failures, including Errors, are swallowed so that they do not fail
					// the task after the list was already updated.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news ", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
				} catch (final Exception ex) {
					ex.printStackTrace();
				} catch (final Error err) {
				}

			} else {
				// OFFLINE execution, no network available

				final Cursor news = mDatabaseHelper.getNews();
				// Offline, all cached news is used, whatever category or location is selected.
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData = Utils.parseDataFromCursor(news);

				if ((mData == null) || (mData.size() == 0)) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							offlineListView();
						}
					});

				} else {

					// Can be called from the background thread because onPrePostExecute posts its
					// view work through runOnUiThread.
					onPrePostExecute(mData);
				}

			}

			return null;
		}


		/**
		 * Downloads the location filter list when none is held yet and parses it with Gson. If
		 * parsing fails or yields null, as Gson does for empty input, an empty filter list is
		 * stored instead, so the download is not repeated on the next task.
		 */
		private void downloadLocations() {

			if (locationFilter == null) {

				final String newsLocationUrl = UrlsFactory.getNewsLocationUrl(getResources().getString(R.string.user_id));

				final HTTPConnection conn = new HTTPConnection();
				final InputStream is = conn.doGet(newsLocationUrl).getInputStream();

				if (is != null) {

					final Gson parse = new Gson();
					final InputStreamReader isr = new InputStreamReader(is);

					// This local shadows the field; the field is assigned only after parsing has
					// finished.
					LocationFilterItem locationFilter = new LocationFilterItem(new LocationFilterItem.Filter[0]);

					try {
						final LocationFilterItem parsed = parse.fromJson(isr, LocationFilterItem.class);
						if (parsed != null) {
							locationFilter = parsed;
						}
					} catch (final JsonSyntaxException e) {
						e.printStackTrace();
					} catch (final JsonIOException e) {
						e.printStackTrace();
					}

					NewsListActivity.this.locationFilter = locationFilter;

					try {
						isr.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
					try {
						is.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}

					// setFilters is posted to the UI thread from doInBackground.
					final LocationFilterItem filter = locationFilter;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (changeLocation != null) changeLocation.setFilters(filter);
						}
					});

				}

			}
		}

		@Override
		protected void onPostExecute(final Void unusedresult) {

			super.onPostExecute(unusedresult);
			// The progress dialog shown in onPreExecute is hidden here once the background work
			// returns.
			hideProgressDialog();
		}

		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			try {

				if (result != null) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if ((ptrTriggered || genericLoad) && (mNewsArrayAdapter != null)) {
								mNewsArrayAdapter.clear();
								mNewsArrayAdapter = null;
							}

							if (mNewsArrayAdapter == null) {

								mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
							} else {
								// Rows are appended in load-more mode and for a page load (the
								// last page sets loadMore false); otherwise this result is not
								// added, although the adapter is still set and notified below.
								if (loadMore || NewsRestAsyncTask.this == loadMoreTask) {
									for (final ConcurrentHashMap<String, String> item : result) {
										mNewsArrayAdapter.add(item);
									}
								}
							}

							// The empty or offline view is hidden only for list-replacing loads.
							if (genericLoad) {
								offlineBody.setVisibility(View.GONE);
							}

							mListView.setAdapter(mNewsArrayAdapter);

							mNewsArrayAdapter.notifyDataSetChanged();

							// loadMore false means the last page has arrived: the footer is
							// hidden, and a generic load also scrolls back to the first row.
							if (!loadMore) {
								setFooterVisible(false);

								if (genericLoad) {
									mListView.setSelection(0);
								}
							}

						}
					});

				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						mPullRefreshListView.onRefreshComplete();

						try {
							// The footer is detached once hidden with no more pages; a failure
							// here is ignored.
							if ((tableFooter.getVisibility() == View.GONE) && !loadMore) {
								mListView.removeFooterView(tableFooter);
							}
						} catch (final Exception ex) {
						}

						String multilocation = IPConstants.getKeySafely("app_std_is_multilocation_app");
						// In multilocation apps the list is shown even when empty; otherwise an
						// empty or null result switches to the "nodata" state.
						if (multilocation != null && multilocation.compareToIgnoreCase("yes") == 0) {
							mListView.setVisibility(View.VISIBLE);
						} else {
							if ((result != null) && (result.size() > 0)) {
								mListView.setVisibility(View.VISIBLE);
							} else {
								handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
							}
						}

						// Pending push navigation to a detail runs only for loads not started by
						// pull-to-refresh.
						if (!ptrTriggered) startActivityByPush(Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
					}
				});

			} catch (final Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}
			// Cleared on the calling thread as soon as the UI work is posted, which lets the
			// scroll listener request the next page.
			isDataLoading = false;

		}

		@Override
		public String setupRequest() {

			try {
				double lat = 0;
				double lng = 0;

				if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}

				String URL_EXT = "&lat=" + URLEncoder.encode("" + lat, "UTF-8") + "&lng=" + URLEncoder.encode("" + lng, "UTF-8");

				final String multilocation = IPConstants.getKeySafely("app_std_is_multilocation_app");
				if (multilocation != null && multilocation.compareToIgnoreCase("YES") == 0) {
					URL_EXT += "&location_id=" + AppPreference.getInstance(mContext).getString("default_location_id");
				} else if (location_id.length() > 0) {
					URL_EXT += "&location_id=" + location_id;
				}

				if (!isOneTier) {

					if (Utils.isNotEmpty(category_id)) {

						final String category_id_UTF = URLEncoder.encode(category_id, "UTF-8");
						return getBaseUrl("getnews") + "&category_id=" + category_id_UTF + URL_EXT;

					} else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && (Utils.isNotEmpty(parent_id))) {

						String encodedParentId = "";
						try {
							encodedParentId = URLEncoder.encode(parent_id, "UTF-8");
						} catch (final Exception ex) {
							ex.printStackTrace();
						}
						return getBaseUrl("getnews") + "&childrens_of=" + encodedParentId + URL_EXT;

					} else {
						return getBaseUrl("getnews") + URL_EXT;
					}
				} else {
					// The "all categories" label maps to an empty category, so no category filter
					// is applied.
					if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
						categoryName = "";
					}
					URL_EXT += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
					return getBaseUrl("getnews") + URL_EXT;
				}
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
				return getBaseUrl("getnews");
			}
		}
	}

	@Override
	public int getRowLayout() {

		return R.layout.news_list_row;
	}

	@Override
	protected void onDestroy() {

		if (changeLocation != null) {
			changeLocation.setVisibility(View.GONE);
		}
		if (newsTask != null) {
			newsTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session opened in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Utils.registerFlurryAgent(this);
	}

	/**
	 * Opens the category popup when the category button is tapped; this is wired only when the
	 * screen is not already categorised.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			showPopup(NewsListActivity.this);
		}
	};

	/**
	 * Shows the categories cached for the current location. On dismiss, the chosen name (blank
	 * when "all categories" is picked) is used to load matching cached news. Non-empty results are
	 * shown through onPrePostExecute and written back to the cache, and the first row's
	 * category_id becomes the current category.
	 */
	private void showPopup(final NewsListActivity ctx) {

		if (ctx != null) {

			// handle category filter clicking, open popup with available categories, populate it

			Cursor cursor;

			try {
				cursor = mDatabaseHelper.getNewsCategoriesByLocationId(this.location_id);

				window = new CategoryPopup(ctx, cursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						if (window != null) {
							try {

								String category_name = window.getCategory();
								if (Utils.isNotEmpty(category_name)) {

									if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
										category_name = "";
										current_category_id = "";
									}

									Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : " + category_name);

									final Cursor c = mDatabaseHelper.getNewsByLocationIdAndCategoryName(location_id, category_name);

									Logger.onChannel(Channel.DEBUG, "# FOUND " + c.getCount() + " ELEMENTS.");

									final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> categoryNews = converter(c);

									if ((categoryNews != null) && (categoryNews.size() > 0)) {
										// A copy is kept as mOnlineDataSet for the cache write
										// below, separate from the list handed to the adapter.
										mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) categoryNews.clone();

										// The category id is taken from the first row only.
										final String category_id = categoryNews.get(0).get("category_id");
										current_category_id = category_id;

										// This task is never run; it only delivers the cached rows
										// through onPrePostExecute, with genericLoad set so the
										// list is rebuilt from them.
										genericLoad = true;
										newsTask = new NewsRestAsyncTask(category_id, true);
										newsTask.onPrePostExecute(categoryNews);

										mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_news ", "no");
										mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
									}

									Utils.manageCursor(c);
								}

							} catch (final Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(cursor);
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
	}
}

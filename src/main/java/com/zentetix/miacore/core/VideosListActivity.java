/*
 * Shows a list of videos fetched from a REST endpoint and falls back to rows cached in the
 * "app_videos" table when there is no connection. onCreateContentView wires the retry,
 * pull-to-refresh, item-click and scroll listeners, then starts the first load. Each load runs in
 * a VdoRestTask. Its background step queries the URL and passes the parsed rows to
 * onPrePostExecute on the UI thread, then writes them to the database. Flags inherited from the
 * base class (genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet) decide whether a result
 * replaces the list or is appended to it.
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

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class VideosListActivity extends ZenteTixListActivity {

	/**
	 * Task for the first load, a retry or a pull-to-refresh; any running one is cancelled before
	 * it is replaced.
	 */
	private VdoRestTask videosTask;

	/**
	 * Null means the next result builds a fresh adapter; otherwise onPrePostExecute may append to
	 * it.
	 */
	private VideosArrayAdapter videoArrayAdapter;

	/**
	 * Task fetching the next page from nextDataUrl while scrolling.
	 */
	private VdoRestTask loadMoreTask;

	/**
	 * Gallery id; when empty, setupRequest asks for "gid=all" and offlineListView reads every
	 * cached video.
	 */
	String mGid = "";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCreateContentView();

		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {
		try {
			
			// Gallery id passed by the launching screen under the "Gid" extra.
			mGid = this.getIntent().getStringExtra("Gid");

			row = getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")) {

				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_videogalleries_bg"), true, null);

			}

			// Retry only acts when a connection exists; it hides the offline view and restarts as
			// a first load, so the result replaces the list.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						
						if (loadingDialog != null) {
							showProgressDialog();
						}

						if (videosTask != null)
							videosTask.cancel(true);

						videosTask = new VdoRestTask(category_id, genericLoad);
						videosTask.run(videosTask.setupRequest());
					} else
						haveNet = false;
				}
			});

			// Custom Table Header
			if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("YES")) {

				if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("YES")) {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "videogalleries");
				} else {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
				}
				// Uncategorised lists take the title from settings; categorised lists use the
				// component name, uppercased or with capitalised first letters.
				if (!isCategorised) {
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("YES")) {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_videogallery_view_title").toUpperCase());
					} else {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_videogallery_view_title"));
					}
				} else {
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("YES")) {
						tvHeaderTitle.setText(component.toUpperCase());
					} else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}
				}
			} else
				try {
					// Without a header setting the header view is dropped; a failure to remove it
					// is ignored.
					mListView.removeHeaderView(tableHeader);
				} catch (Exception e) {

				}

			this.mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Marks this as a refresh and drops the adapter, so the new result replaces
					// the rows instead of being appended.
					resetParams();
					if (videosTask != null)
						videosTask.cancel(true);

					videosTask = new VdoRestTask(category_id, genericLoad);
					videosTask.run(videosTask.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

					if (haveNetConnection()) {
					try {

						String uniqueId = null;
						// Maps the row id to the video's unique id; an unknown id raises
						// ItemNotFoundException, which is caught below and opens nothing.
						uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueId)) {
							String has_adv_video = IPConstants.getKeySafely("app_std_smart_clip_adv");
							String cat = IPConstants.getKeySafely("app_std_smart_clip_adv_cat");
							String pl = IPConstants.getKeySafely("app_std_smart_clip_adv_publisher_id");
							// With the smart-clip setting "yes" and a publisher id present, the
							// ad-clip screen opens first. Otherwise the detail screen class comes
							// from the controller factory.
							if (has_adv_video != null && has_adv_video.compareToIgnoreCase("yes") == 0) {
								if (pl != null && pl.length() != 0) {
									Intent inte = new Intent(getActivity(), SmartClipActivity.class);
									inte.putExtra("Gid", mGid);
									inte.putExtra("cat", cat);
									inte.putExtra("pl", pl);
									inte.putExtra("adMap", adMap);
									inte.putExtra("parent", "videolist");
									inte.putExtra("isChild", true);
									inte.putExtra("uniqueid", uniqueId);
									startActivity(inte);
								} else
									try {
										// A missing publisher id only logs a stack trace, and no
										// screen is opened for the tap.
										throw new Exception("app_std_smart_clip_adv is YES but app_std_smart_clip_adv_publisher_id value is null!!!");
									} catch (Exception e) {
										e.printStackTrace();
									}
							} else {
								Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("VideoDetailViewController"));
								Utils.copyBundleValue("isChild", true, intent);
								intent.putExtra("uniqueid", uniqueId);
								intent.putExtra("Gid", mGid);
								intent.putExtra("adMap", adMap);
								startActivity(intent);
							}
							// After a video screen is started, an ad is requested when the third
							// ad flag is set and a manager exists.
							if (adBools[2] && mManager != null)
								mManager.requestAdAndShow(2000L);
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					} else {
						showOfflineToast3();
					}
				}

			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// When every item fits on screen there is nothing more to scroll to, so the
					// footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					// True once the last visible row reaches the last item. For example, first 10,
					// visible 8 and total 18 gives 18 > 17, true; a total of 19 gives 18 > 18,
					// false.
					final boolean loadMore = firstVisibleItem + visibleItemCount > totalItemCount - 1;

					// Needs no load in flight and a non-idle scroll state, so layout passes or
					// setSelection calls without user scrolling start no page load.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						genericLoad = false;
						try {
							// This is the activity's loadMore field, not the local flag;
							// resetParams clears it, which blocks paging after a refresh.
							if (VideosListActivity.this.loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

									// An empty URL or "EOF" means no further page, so only the
									// footer date is updated.
									if (Utils.isNotEmpty(nextDataUrl) && (!nextDataUrl.equalsIgnoreCase("EOF"))) {

										// Set before starting so later scroll events do not start
										// a second page load; onPrePostExecute clears it.
										isDataLoading = true;
										ptrTriggered = false;
										if (loadMoreTask != null)
											loadMoreTask.cancel(true);
										if (videosTask != null)
											videosTask.cancel(true);

										// genericLoad is false here, so onPrePostExecute appends
										// this page to the existing adapter.
										loadMoreTask = new VdoRestTask(category_id, genericLoad);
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
					// Recorded for onScroll, which ignores events while the list is idle.
					mCurrentScrollState = scrollState;
				}
			});

			// Start of the first load: earlier tasks are cancelled, and the list loads from the
			// network only if haveNet is set and no load is running.
			genericLoad = true;
			ptrTriggered = false;

			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			if (videosTask != null)
				videosTask.cancel(true);

			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				
				// Hidden until onPrePostExecute receives rows and shows it again.
				mListView.setVisibility(View.GONE);
				videosTask = new VdoRestTask(category_id, genericLoad);
				videosTask.run(videosTask.setupRequest());
			}
			else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			hideProgressDialog();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			hideProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
		}
	}

	@Override
	public void resetParams() {
		// Marks a pull-to-refresh and turns off first-load and paging modes for the next result.
		ptrTriggered = true;
		genericLoad = false;
		loadMore = false;

		// The adapter is dropped only when online. Offline, the old rows remain and the task will
		// fall back to the cached list.
		if (videoArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			videoArrayAdapter.clear();
			videoArrayAdapter = null;
		} else
			haveNet = haveNetConnection();

		removePushExtras();
		// Cleared so scrolling cannot fetch a page from before the refresh.
		nextDataUrl = "";
	}

	private class VdoRestTask extends AsyncTask {

		String categoryId = "";

		VdoRestTask(String categoryId, boolean genericLoad) {
			super(getActivity(), false);
			this.categoryId = categoryId;
		}

		@Override
		protected Void doInBackground(String... urls) {
			// Only urls[0] is used. When haveNet is false the cached list is shown instead of
			// querying.
			Log("URL CALLED: " + urls[0]);
			if (haveNet) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

				// The UI update is posted before the database writes, so rows can appear before
				// caching finishes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPrePostExecute(mDataSet);
					}
				});

				// Stores the fetched rows in "app_videos" under "NO", then removes the rows listed
				// in mDeleteSet.
				mDatabaseHelper.createOrUpdate(mDataSet, null, "app_videos", "NO");
				mDatabaseHelper.deleteData(mDeleteSet, "app_videos");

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
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					// A refresh or first load replaces the rows; otherwise they are appended.
					if ((ptrTriggered || genericLoad) && videoArrayAdapter != null) {
						videoArrayAdapter.clear();
						videoArrayAdapter = null;
					}
					// Create the adapter to convert the array to views
					if (videoArrayAdapter == null)
						videoArrayAdapter = new VideosArrayAdapter(getActivity(), row, result);
					else if (!result.isEmpty())
						for (ConcurrentHashMap<String, String> item : result)
							videoArrayAdapter.add(item);

					// Only a first or retried load hides the offline view here.
					if (genericLoad)
						offlineBody.setVisibility(View.GONE);

					// Attach the adapter to a ListView
					mListView.setAdapter(videoArrayAdapter);
					// Outside paging mode the footer is hidden, and a first load scrolls back to
					// the top row.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad)
							mListView.setSelection(0);
					}

				} else
					offlineListView();

				// Runs for both empty and non-empty results, so the dialog and the pull-to-refresh
				// spinner always stop here unless an exception occurred earlier.
				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();

				// A hidden footer is removed from the list when paging is off.
				if (tableFooter.getVisibility() == View.GONE && !loadMore)
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}

				// The "nodata" state is shown only when no rows are left to list.
				if (result != null && result.size() != 0)
					mListView.setVisibility(View.VISIBLE);
				else if (videoArrayAdapter == null || videoArrayAdapter.getCount() == 0)
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				setAd();
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// Cleared on every path, so the next scroll can request another page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {

			// For example, mGid "12" gives the base "getvideos" URL plus "&gid=12", and an empty
			// mGid gives "&gid=all".
			return Utils.isNotEmpty(mGid) ? getBaseUrl("getvideos") + "&gid="+mGid : getBaseUrl("getvideos") + "&gid=all";
		}
	}

	@Override
	public void offlineListView() {
		// Marks the activity offline and shows cached rows, or a "nodata"/"nonet" state when the
		// cache is empty.
		haveNet = false;
		try {
			Cursor c;

			// The cached rows are the videos that VdoRestTask wrote to "app_videos", of this
			// gallery or, without a gallery id, all of them.
			c = Utils.isNotEmpty(mGid) ? SQLiteHelper.getmSQLiteDatabase().rawQuery("SELECT id as _id, * FROM app_videos WHERE gid = ?", new String[] { mGid })
					: mDatabaseHelper.executeSimpleQuery("SELECT id as _id, * FROM app_videos");
			// With no cached rows, "nodata" is shown if a connection exists, otherwise "nonet".
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				videoArrayAdapter = new VideosArrayAdapter(getActivity(), row, mOfflineDataSet);
				mListView.setAdapter(videoArrayAdapter);
				if (tableFooter.getVisibility() == View.GONE && !loadMore)
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				hideProgressDialog();
				mListView.setVisibility(View.VISIBLE);

				// The toast appears only when this fallback came from a pull-to-refresh.
				if (ptrTriggered)
					showOfflineToast();

			} else {
				if (haveNetConnection())
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				else
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
			// The cursor is passed to Utils.manageCursor once its rows have been converted.
			Utils.manageCursor(c);
			mPullRefreshListView.onRefreshComplete();
		} catch (Exception e) {
			hideProgressDialog();
			e.printStackTrace();
		}

	}

	/**
	 * Left empty; rows are bound in onPrePostExecute and offlineListView instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public int getRowLayout() {
		return R.layout.video_galleries_list_row;
	}

	@Override
	protected void onDestroy() {

		// Both tasks are cancelled before the activity is destroyed.
		if (videosTask != null)
			videosTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session that onStart registers.
		FlurryAgent.onEndSession(this);
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

}

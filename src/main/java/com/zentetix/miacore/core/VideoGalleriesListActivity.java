/*
 * Shows a pull-to-refresh list of video galleries fetched page by page from a REST endpoint, and
 * falls back to rows cached in the local database when there is no connection or the parsed result
 * is null. onCreateContentView wires the header and the retry, refresh, item-click and scroll
 * listeners, then starts the first load through VideoRestTask. Each task parses the response off
 * the UI thread, hands the rows to onPrePostExecute on the UI thread, and writes them to the
 * database. The shared flags genericLoad, ptrTriggered, loadMore and isDataLoading decide whether
 * a result replaces the list or is appended, and whether another page may be requested.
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

import com.adsdk.sdk.AdManager;
import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class VideoGalleriesListActivity.
 */
public final class VideoGalleriesListActivity extends ZenteTixListActivity {
	/** The video gallery array adapter. */
	private VideoGalleriesArrayAdapter videoGalleryArrayAdapter;

	/** The videos task. */
	private VideoRestTask videosTask;

	/** The load more task. */
	private VideoRestTask loadMoreTask;

	/** The onCreate callback. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();

		hideProgressDialog();
	}

	@Override
	public void onCreateContentView() {

		try {

			// row is the layout id passed to every VideoGalleriesArrayAdapter built here and in
			// the task.
			row = getRowLayout();
			if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_videogalleries_bg"),
						true, null);
			}
			// Retry reloads only when a connection is present. It hides the offline panel and
			// marks the load as generic so the result replaces the list. It also cancels any
			// running first-page task before starting a new one from the base URL.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (haveNetConnection()) {
						haveNet = true;
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (loadingDialog != null)
							showProgressDialog();
						genericLoad = true;
						ptrTriggered = false;
						if (videosTask != null)
							videosTask.cancel(true);
						videosTask = new VideoRestTask(category_id, genericLoad);
						videosTask.run(videosTask.setupRequest());
					} else {
						haveNet = false;
					}
				}
			});

			if (IPConstants.app_settings.containsKey("app_has_header")
					&& IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("YES")) {
				if (IPConstants.app_settings.containsKey("app_has_custom_header")
						&& IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase(
								"YES")) {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),
							tableHeader, "videogalleries");
				} else {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(),
							tableHeader, null);
				}	

				// Uncategorised screens use the configured gallery title; categorised ones use
				// component, either fully upper-cased or with its first letters capitalised.
				if(!isCategorised) {
					
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
							&& IPConstants.getKeySafely("app_std_title_header_uppercase")
									.equalsIgnoreCase("YES")) {
						tvHeaderTitle.setText(IPConstants.getKeySafely(
								"app_std_videogallery_view_title").toUpperCase());
					} else {
						tvHeaderTitle.setText(IPConstants
								.getKeySafely("app_std_videogallery_view_title"));
					}
				}else {
					
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
							&& IPConstants.getKeySafely("app_std_title_header_uppercase")
									.equalsIgnoreCase("YES")) {
						tvHeaderTitle.setText(component.toUpperCase());
					}else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}
				}
				
			} else {
				// Unless the header setting is YES the header view is removed; a failure to remove
				// it is ignored.
				try {
					mListView.removeHeaderView(tableHeader);
				} catch (Exception e) {
				}
			}

			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {

							// Do work to refresh the list here.
							String label = DateUtils.formatDateTime(getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
							// A pull marks the load as refresh-driven, so onPrePostExecute
							// replaces the list and offlineListView may show the offline toast.
							// resetParams empties nextDataUrl and sets genericLoad to false, so
							// the task built next starts from the base URL.
							ptrTriggered = true;
							resetParams();
							if (videosTask != null)
								videosTask.cancel(true);
							videosTask = new VideoRestTask(category_id, genericLoad);

							videosTask.run(videosTask.setupRequest());
						}
					});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					try {

						// The item id is narrowed to int and mapped to a gallery id. An empty id
						// opens nothing, and a lookup failure is only logged.
						String gid = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(gid)) {
							Intent intent = new Intent(getActivity(), VideosListActivity.class);
							intent.putExtra("Gid", gid);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							startActivity(intent);
							if (adBools[2]) {
								AdManager adManager = mManager;
							}

						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// True once the last row is on screen, e.g. first 12 + visible 8 >= total 20.
					boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

					// When every row fits on screen there is nothing to scroll to, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					if (loadMore) {
						// Paging starts only while the user is scrolling and no load is in flight;
						// onPrePostExecute clears isDataLoading when a result is handled.
						if (!isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;

							// The activity's loadMore field, not the local variable that shadows
							// it, decides whether more pages exist.
							try {
								// only process asynctask if it's not already
								// running
								if (VideoGalleriesListActivity.this.loadMore
										&& haveNetConnection()) {
									haveNet = true;
									try {

										Calendar cal = Calendar.getInstance(getApplication()
												.getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils
												.formatWithLocale2(cal.getTime()));

										// nextDataUrl holds the next page's URL. When it is empty
										// or EOF no task starts, but the footer is still made
										// visible below.
										if (Utils.isNotEmpty(nextDataUrl)
												&& !nextDataUrl.equalsIgnoreCase("EOF")) {
											// This is set before the task runs, so later scroll
											// events in the same gesture do not start a second
											// page request.
											isDataLoading = true;
											ptrTriggered = false;
											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											loadMoreTask = new VideoRestTask(category_id, genericLoad);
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
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});

			// The first load is generic so its result replaces the list, and any running tasks are
			// cancelled first. When the inherited haveNet is false or a load is in flight, the
			// cached rows are shown instead.
			genericLoad = true;
			ptrTriggered = false;
			if (videosTask != null)
				videosTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute makes it visible once rows arrive.
				mListView.setVisibility(View.GONE);
				videosTask = new VideoRestTask(category_id, genericLoad);
				videosTask.run(videosTask.setupRequest());
			} else {
				offlineListView();
			}
		} catch (NumberFormatException e1) {

			e1.printStackTrace();
		} catch (Resources.NotFoundException e1) {

			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#resetParams()
	 */
	@Override
	public void resetParams() {
		// Clears paging state before a pull-to-refresh. The adapter is dropped only when online,
		// so offline the current rows stay on screen; haveNet is refreshed on both branches.
		genericLoad = false;
		loadMore = false;
		if (videoGalleryArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			videoGalleryArrayAdapter.clear();
			videoGalleryArrayAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		removePushExtras();
		nextDataUrl = "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#offlineListView()
	 */
	@Override
	public void offlineListView() {

		// Shows galleries cached in the database. With cached rows it builds a fresh adapter over
		// them; with none it shows a nodata or nonet state depending on the current connection.
		// Afterwards the cursor is released and the refresh spinner stopped; an exception only
		// hides the progress dialog.
		haveNet = false;

		try {
			Cursor c = mDatabaseHelper.getVideoGalleries();

			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);

				videoGalleryArrayAdapter = new VideoGalleriesArrayAdapter(getActivity(), row,
						mOfflineDataSet);
				mListView.setAdapter(videoGalleryArrayAdapter);

				// The footer is removed only when it is hidden and no more pages are expected;
				// removal errors are ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore)
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				hideProgressDialog();
				mListView.setVisibility(View.VISIBLE);

				// The offline toast appears only when a pull-to-refresh led here.
				if (ptrTriggered)
					showOfflineToast();

			} else if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}

			Utils.manageCursor(c);

			mPullRefreshListView.onRefreshComplete();

		} catch (Exception e) {
			hideProgressDialog();
			e.printStackTrace();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zentetix.miacore.core.ZenteTixListActivity#populateListView(java.util.concurrent.
	 * CopyOnWriteArrayList)
	 */
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> pListDataSet) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#setVariablesForDataSets()
	 */
	@Override
	public void setVariablesForDataSets() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#getRowLayout()
	 */
	@Override
	public int getRowLayout() {
		return R.layout.video_galleries_list_row;
	}

	/**
	 * The Class for a video rest task.
	 */
	private class VideoRestTask extends AsyncTask {

		/** The category id. */
		private String categoryId = "";

		/**
		 * Instantiates a new video rest task.
		 * 
		 * @param pCategoryId
		 *            the category id
		 * @param genericLoad
		 *            whether this is a generic load
		 */
		VideoRestTask(String pCategoryId, boolean genericLoad) {
			// The task keeps only the category id; onPrePostExecute reads the activity's current
			// genericLoad and ptrTriggered when the result arrives.
			super(getActivity(), false);
			categoryId = pCategoryId;

		}

		@Override
		protected Void doInBackground(String... urls) {
			// Runs off the UI thread; urls[0] is either the base request URL or a next-page URL.
			VideoGalleriesListActivity.this.Log("URL CALLED: " + urls[0]);
			if (haveNet) {

				// The parsed rows are posted to the UI thread for display. This background thread
				// then writes them to app_video_galleries and deletes the rows listed in
				// mDeleteSet.
				final String url = urls[0];
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
						getActivity(), url, offlineBody, loadingDialog));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPrePostExecute(mDataSet);
					}
				});

				mDatabaseHelper.createOrUpdate(mDataSet, null, "app_video_galleries", "NO");

				mDatabaseHelper.deleteData(mDeleteSet, "app_video_galleries");

			} else {
				// Without a connection no request is made and the cached rows are shown.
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

		/**
		 * On pre post execute.
		 * 
		 * @param result
		 *            the result
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			// Runs on the UI thread. A null result falls back to cached rows. Otherwise the rows
			// start a new adapter or are appended to the current one, and the adapter is set on
			// the list. isDataLoading is cleared on every path, even after an exception, which
			// lets the scroll listener request the next page.
			try {
				if (result != null) {

					// A refresh or generic load replaces the list; a scroll page is appended.
					if ((ptrTriggered || genericLoad) && videoGalleryArrayAdapter != null) {
						videoGalleryArrayAdapter.clear();
						videoGalleryArrayAdapter = null;
					}

					if (videoGalleryArrayAdapter == null) {
						videoGalleryArrayAdapter = new VideoGalleriesArrayAdapter(getActivity(),
								row, result);
					} else {
						if (!result.isEmpty()) {
							for (ConcurrentHashMap<String, String> item : result) {
								videoGalleryArrayAdapter.add(item);
							}
						}
					}
					// Only a first or retry load hides the offline panel.
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}

					mListView.setAdapter(videoGalleryArrayAdapter);

					// When no more pages are expected the footer is hidden, and a generic load
					// scrolls back to the top.
					if (!VideoGalleriesListActivity.this.loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}

				} else {
					offlineListView();
				}

				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();

				if (tableFooter.getVisibility() == View.GONE && !loadMore)
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}

				// An empty result ends in the "nodata" state only when no rows are left to list; a
				// null result keeps what the offline fallback showed.
				if (result != null && result.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				} else if (result != null && videoGalleryArrayAdapter.getCount() == 0) {
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}

				setAd();

			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}

			isDataLoading = false;

		}

		@Override
		public String setupRequest() {
			// The first page comes from the base URL for the getvideogalleries action; later pages
			// use nextDataUrl.
			return getBaseUrl("getvideogalleries");
		}
	}

	/**
	 * On destroy.
	 */
	@Override
	protected void onDestroy() {
		// Both the first-page and the page task are cancelled before the activity is torn down.
		if (videosTask != null)
			videosTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session registered in onStart.
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}

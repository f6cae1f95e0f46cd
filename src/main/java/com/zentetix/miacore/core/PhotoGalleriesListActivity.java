/*
 * Shows a list of photo galleries fetched from a REST endpoint, saving each fetched set in the
 * local database and showing the saved galleries when there is no connection. onCreateContentView
 * wires the retry button, pull-to-refresh, item clicks and scrolling, then starts the first
 * PhotosRestTask. Each task parses the response in the background and hands the rows to
 * onPrePostExecute on the UI thread, which builds the adapter or adds to it. Flags shared with the
 * parent class (haveNet, genericLoad, ptrTriggered, loadMore, isDataLoading) decide whether a
 * result replaces the list or is appended as another page, and nextDataUrl holds the address of
 * the next page.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Photo Galleries List Activity File.
 */

public final class PhotoGalleriesListActivity extends ZenteTixListActivity {
	/**
	 * A private instance of PhotosRestTask object.
	 */
	private PhotosRestTask photosTask;
	/**
	 * A private instance of PhotoGalleriesArrayAdapter object for current activity.
	 */
	private PhotoGalleriesArrayAdapter photoGalleryArrayAdapter;
	/**
	 * A private instance of PhotosRestTask for loading paged items.
	 */
	private PhotosRestTask loadMoreTask;

	/**
	 * OnCreate method override for PhotoGalleriesListActivity class.
	 *
	 * @param savedInstanceState
	 *            : A Bundle object for current activity creation.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view wiring and the first load happen here, after the parent's onCreate has run.
		this.onCreateContentView();
	}

	/**
	 * setContentView instantiation method for PhotoGalleriesListActivity
	 * class.
	 */
	public void onCreateContentView() {
		try {
			// row must be set before any adapter is built, because both offlineListView and
			// onPrePostExecute pass it to PhotoGalleriesArrayAdapter.
			row = getRowLayout();
			
			// A custom gallery background is loaded only when the settings map has that key.
			if(IPConstants.app_settings.containsKey("app_custom_photo_gallery_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_photo_gallery_bg"), true, null);
			}
			
			LinearLayout hw = (LinearLayout) findViewById(R.id.header_container);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hw.getLayoutParams();
			// The header height is fixed at 56 dp converted to pixels; on a screen with density
			// 2.0 this gives 112 px.
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getActivity().getApplication().getResources().getDisplayMetrics());
			hw.setLayoutParams(lp);
			
			BitmapDrawable navbarBg = (BitmapDrawable)BitmapLoader.getImage(IPConstants.getKeySafely("app_std_navbar_image_bg"), getActivity());
			header.setBackgroundDrawable(navbarBg);
			
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// With no connection, retry only clears haveNet; with one, it resets the flags
					// for a full (generic) load and restarts the first-page request.
					if (haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (loadingDialog != null)
							showProgressDialog();
						// The previous task is cancelled before the field is overwritten, so the
						// field only ever refers to the newest request.
						if (photosTask != null) {
							photosTask.cancel(true);
						}
						photosTask = new PhotosRestTask(getResources()
								.getString(R.string.user_id), category_id,
								genericLoad);
						try {
							// setupRequest supplies the getgalleries URL for the first page.
							photosTask.run(photosTask.setupRequest());
						} catch (RejectedExecutionException ree) {
						}

					} else {
						haveNet = false;
					}
				}
			});

			setTableHeaderTitle("photogalleries");

			/** Set up listener to refresh data on Pull-To-Refresh. */
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						public void onRefresh(
								final PullToRefreshBase<ListView> refreshView) {

							// The pull-to-refresh header shows the current date and time as the
							// last update, with abbreviated names.
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// ptrTriggered marks this load as started by the user, so
							// onPrePostExecute replaces the adapter and offlineListView shows the
							// offline toast. resetParams then clears the paging state and, when
							// online, drops the current adapter.
							ptrTriggered = true;
								
							resetParams();
							if (photosTask != null) {
								photosTask.cancel(true);
							}
							photosTask = new PhotosRestTask(getResources()
									.getString(R.string.user_id), category_id,
									genericLoad);
							try {
								photosTask.run(photosTask.setupRequest());
							} catch (RejectedExecutionException ree) {
							}

						}
					});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
						final long id) {
					Logger.onChannel(Channel.DEBUG, "# ON CLICKED ITEM IN GALLERY LIST ACTIVITY POS : " + position);
					try {
						// The row id is narrowed to int to look up the gallery's unique id; an
						// ItemNotFoundException or any other failure is only printed, and no
						// screen opens.
						String gid = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(gid)) {
							Intent intent = new Intent(getActivity(),
									PhotoGalleryGridActivity.class);
							
							int headerOffset = 0;
							// headerOffset is 1 only when app_has_header equals YES in any letter
							// case; a missing key or any other value gives 0.
							if(null == IPConstants.getKeySafely("app_has_header")) {
								headerOffset = 0;							
							} else if(IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("YES")){
								headerOffset = 1;
							}
							
							// The list position is shifted past the header offset and one more
							// leading row. With a header, position 3 maps to data index 1.
							// Math.max keeps taps on the first rows at index 0.
							final ConcurrentHashMap<String, String> data = photoGalleryArrayAdapter.getmDataSet().get(Math.max(0, position - headerOffset - 1));
							if(data != null) {								
								// Every key and value of the tapped row is copied into the intent,
								// and Gid, adMap and isChild are then added for
								// PhotoGalleryGridActivity.
								for(Map.Entry<String, String> entry : data.entrySet()) {
									com.zentetix.miacore.logger.Logger.onChannel(com.zentetix.miacore.logger.Channel.DEBUG, "# ADDING TO DATASET : " + entry.getKey() + "=" + entry.getValue());
									Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
								}
							}					
							
							Utils.copyBundleValue("Gid", gid, intent);
							Utils.copyBundleValue("adMap", adMap, intent);
							Utils.copyBundleValue("isChild", true, intent);
							startActivity(intent);
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				public void onScroll(final AbsListView aView, final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount) {

					// When all rows fit on screen there is nothing more to reveal, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// This is true once the last visible row reaches the end. With first 5,
					// visible 5 and total 10, the sum is 5+1+5=11 > 10, so it is true. With first
					// 4 the sum is 10, so it is false.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					if (loadMore) {
						// A page is requested only when no load is running and the list is
						// actually moving; onScrollStateChanged below keeps mCurrentScrollState
						// current. Clearing genericLoad makes the result append instead of
						// replacing the list.
						if (!isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;
							try {
								// This is the activity's loadMore flag, which the local loadMore
								// above shadows.
								if (PhotoGalleriesListActivity.this.loadMore && haveNetConnection()) {
									haveNet = true;
									try {
										Calendar cal = Calendar
												.getInstance(getApplication()
														.getResources()
														.getConfiguration().locale);
										tvFooterDate
												
												.setText(TimeDateUtils.formatWithLocale2(cal
														.getTime()));

										// Paging stops when nextDataUrl is empty or equals EOF.
										// isDataLoading is set before the request so that later
										// scroll events don't start a second one, and
										// onPrePostExecute clears it.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;
											ptrTriggered = false;

											if (loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}
											loadMoreTask = new PhotosRestTask(
													getResources().getString(R.string.user_id),
													category_id, genericLoad);
											try {
												loadMoreTask.run(nextDataUrl);
											} catch (RejectedExecutionException ree) {
											}
										}
										// The footer is shown even when no request was started;
										// the catch blocks below hide it if anything throws.
										tableFooter
												.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException ree) {
										tableFooter.setVisibility(View.GONE);
									} catch (Exception e) {
										tableFooter.setVisibility(View.GONE);
									}// end catch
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

				public void onScrollStateChanged(final AbsListView arg0, final int scrollState) {
					mCurrentScrollState = scrollState;
				}

			});
			genericLoad = true;
			ptrTriggered = false;
			
			// Both the first-page task and the paging task are cancelled before a fresh first
			// load.
			if (photosTask != null) {
				photosTask.cancel(true);
			}
			
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}

			photosTask = new PhotosRestTask(getResources().getString(
					R.string.user_id), category_id, genericLoad);
			
			// The network path is taken only when haveNet is already true and no load is running;
			// otherwise the saved galleries are shown. The list stays hidden until
			// onPrePostExecute makes it visible.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				try {
					photosTask.run(photosTask.setupRequest());
				} catch (RejectedExecutionException ree) {
				}
			} else {
				offlineListView();
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * resetParams method for PhotoGalleriesListActivity class.
	 */
	public void resetParams() {
		// loadMore and nextDataUrl are reset so the next result starts a new list. The adapter is
		// cleared and dropped only when a connection exists, so offline the current rows stay on
		// screen. haveNet records the connection state in both branches.
		genericLoad = false;
		loadMore = false;
		if (photoGalleryArrayAdapter != null 
				&& haveNetConnection()) {
			haveNet = true;
			photoGalleryArrayAdapter.clear();
			photoGalleryArrayAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		removePushExtras();
		nextDataUrl = "";
	}

	/**
	 * offlineListView method for PhotoGalleriesListActivity class.
	 */
	public void offlineListView() {
		haveNet = false;
		try {
			// Reads the galleries that createOrUpdate saved. With rows, a new adapter is built
			// from them; with none, the nodata or nonet view is shown, depending on the current
			// connection.
			Cursor c = mDatabaseHelper.getImageGalleries();
			if (c.getCount() > 0) {
				
				offlineBody.setVisibility(View.GONE);				
					
				mOfflineDataSet = converter(c);
				photoGalleryArrayAdapter = new PhotoGalleriesArrayAdapter(
						getActivity(), row, mOfflineDataSet);
				mListView.setAdapter(photoGalleryArrayAdapter);
				// The footer is removed only when it is hidden and no further page is expected;
				// errors from the removal are ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}
				hideProgressDialog();
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only after a pull-to-refresh, so an offline start
				// shows the saved rows without it.
				if (ptrTriggered) {
					showOfflineToast();
				}
			} else {
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody,
							loadingDialog, "nodata");
				} else {
					handleExceptions(mListView, offlineBody,
							loadingDialog, "nonet");
				}
			}
			// The cursor is passed to Utils.manageCursor and the refresh spinner is stopped in
			// both branches.
			Utils.manageCursor(c);
			mPullRefreshListView.onRefreshComplete();
		} catch (Exception e) {
			hideProgressDialog();
			e.printStackTrace();
		}
	}

	/**
	 * populateListView method for PhotoGalleriesListActivity class.
	 */
	public void populateListView(
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	/**
	 * setVariablesForDataSets method for PhotoGalleriesListActivity
	 * class.
	 */
	public void setVariablesForDataSets() {

	}

	/**
	 * getRowLayout method for PhotoGalleriesListActivity class.
	 */
	public int getRowLayout() {
		return R.layout.photo_galleries_list_row;
	}

	/**
	 * getDensity method for PhotoGalleriesListActivity class.
	 */
	public float getDensity() {
		return getActivity().getResources().getDisplayMetrics().density;
	}

	/**
	 * AsyncTask Class for Photo Galleries List Activity.
	 */
	private class PhotosRestTask extends AsyncTask {
		/**
		 * String member, categoryName.
		 */
		String categoryName = "";

		/**
		 * Constructor method for PhotosRestTask class.
		 * 
		 * @param userId
		 * 
		 * @param categoryName
		 * 
		 * @param genericLoad
		 */
		PhotosRestTask(final String userId, final String categoryName,
				final boolean genericLoad) {
			super(getActivity(), false);
			this.categoryName = categoryName;
		}

		/**
		 * Method to execute the AsyncTask.
		 * 
		 * @param params1
		 */
		@Override
		protected Void doInBackground(final String... params1) {
			Log("URL CALLED: " + params1[0]);
			// haveNet is read on the background thread; when it is false, the task only switches
			// to the saved list on the UI thread.
			if (haveNet) {
				// The response is fetched and parsed off the UI thread. The rows are posted to
				// onPrePostExecute, while the same set is written to app_galleries and the
				// mDeleteSet rows are removed from it.
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), params1[0],
						offlineBody, loadingDialog));
				runOnUiThread(new Runnable() {
					public void run() {
						onPrePostExecute(mDataSet);
					}
				});
				mDatabaseHelper.createOrUpdate(mDataSet, null,
						"app_galleries", "NO");
				mDatabaseHelper.deleteData(mDeleteSet,
						"app_galleries");
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						offlineListView();
					}
				});
			}
			return null;
		}

		/**
		 * Method executed after the AsyncTask is complete.
		 * 
		 * @param unused
		 */
		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
		}
		
		/**
		 * onPrePostExecute method for PhotosRestTask class.
		 *
		 * @param result : CopyOnWriteArrayList<ConcurrentHashMap<String,String>> result object to display results.
		 */
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				
				if (result != null) {					
					// A pull-to-refresh or full load discards the old adapter so the result
					// replaces the list; a paging load keeps it and appends. With 20 rows shown
					// and a 10-row page, the list grows to 30.
					if ((ptrTriggered || genericLoad)
							&& photoGalleryArrayAdapter != null) {
						photoGalleryArrayAdapter.clear();
						photoGalleryArrayAdapter = null;
					}

					if (photoGalleryArrayAdapter == null) {
						photoGalleryArrayAdapter = new PhotoGalleriesArrayAdapter(
								getActivity(), row, result);
					} else {
						// A page arriving for an existing adapter is appended.
						if (!result.isEmpty()) {
							for (ConcurrentHashMap<String, String> item : result) {
								photoGalleryArrayAdapter.add(item);
							}
						}
					}

					if(genericLoad) offlineBody.setVisibility(View.GONE);
					
					mListView.setAdapter(photoGalleryArrayAdapter);

					// With no more pages the footer is hidden, and a full load also scrolls back
					// to the first row.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad)
							mListView.setSelection(0);
					}
				} else {
					offlineListView();
				}
				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();
				
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}
				
				// An empty result shows the "nodata" view instead of the list; a null result is
				// left to offlineListView.
				if(result != null && result.size()!=0){
					mListView.setVisibility(View.VISIBLE);
				}else if (result != null){
					handleExceptions(mListView, offlineBody, loadingDialog,"nodata");
				}
				setAd();
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// isDataLoading is cleared whether or not the update threw, so the scroll listener can
			// request the next page.
			isDataLoading = false;
		}

		/**
		 * Method to build the rest url call.
		 */
		@Override
		public String setupRequest() {
			// This gives the first-page URL; later pages run with nextDataUrl instead.
			return getBaseUrl("getgalleries");
		}
	}

	/*
	 * End of PhotosRestTask AsyncTask class
	 */
	
	
	/**
	 * onStop method for photogalleries activity class.
	 */	
	@Override
	protected void onStop() {
	   
	   // The Flurry session is ended here and registered again in onStart, so it covers the time
	   // the activity is started.
	   FlurryAgent.onEndSession(this);
	    
	   super.onStop();
	}
	
	/**
	 * onStart method for photogalleries activity class.
	 */	
	@Override
	protected void onStart() {
	    
	   super.onStart();
	   Utils.registerFlurryAgent(this);
	}


}

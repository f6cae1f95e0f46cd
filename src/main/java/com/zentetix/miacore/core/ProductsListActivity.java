/*
 * Shows a list of products, loaded from a REST endpoint when the device is online and from the
 * local database otherwise. Each network fetch runs in a ProductsRestAsyncTask: rows are parsed in
 * the background, handed to the main thread through onPrePostExecute, and then written to the
 * database. The flags genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet are shared
 * with the base class. They decide whether incoming rows replace the adapter or are appended to
 * it, and whether another page may be requested. Pull-to-refresh, the retry button, scrolling to
 * the end and the category popup each feed into this same path.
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
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class ProductsListActivity extends ZenteTixListActivity {
	private ProductsArrayAdapter mProductsArrayAdapter;
	/**
	 * productsTask serves first loads, retries and refreshes, while loadMoreTask fetches further
	 * pages; each is cancelled before it is replaced, so at most one of each kind is running.
	 */
	private ProductsRestAsyncTask productsTask, loadMoreTask;
	/**
	 * Filled from the "location_id" intent extra in offlineListView and setupRequest.
	 */
	private String location_id = "";

	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(ProductsListActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			// The row layout id must be set before any ProductsArrayAdapter is built from it.
			row = getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_product_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);

			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}

			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Retrying only acts when a connection exists; setting genericLoad to true makes the
			// result replace the current rows instead of being appended to them.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;

							if (offlineBody != null)
								offlineBody.setVisibility(View.GONE);
							if (loadingDialog != null)
								showProgressDialog();
							if (productsTask != null)
								productsTask.cancel(true);
							productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
							productsTask.run(productsTask.setupRequest());
						} else
							haveNet = false;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			setTableHeaderTitle("products");

			// resetParams sets genericLoad to false, but ptrTriggered is true, so onPrePostExecute
			// still replaces all rows. Both tasks are cancelled so a page that arrives late cannot
			// be appended after the refresh.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					resetParams();
					if (productsTask != null)
						productsTask.cancel(true);
					if (loadMoreTask != null)
						loadMoreTask.cancel(true);
					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						// Only a row that resolves to a non-empty unique id opens the detail
						// screen.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("ProductDetailViewController"));
							i.putExtra("uniqueid", uniqueID);
							i.putExtra("adMap", adMap);
							i.putExtra("isChild", true);
							startActivity(i);

							// The third entry of adBools gates an ad request once the detail
							// screen has been started.
							if (adBools[2] && mManager != null)
								mManager.requestAdAndShow(2000);
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
					try {
						// When every row fits on screen there is nothing to page to, so the footer
						// is hidden.
						if (visibleItemCount == totalItemCount) {
							tableFooter.setVisibility(View.GONE);
						}
						// Near the end of the list
						boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

						// The check passes once the last row is visible. For example, first 10,
						// visible 5, total 15 gives 16 > 15, but with total 16 it gives 16 > 16,
						// which is false. It also requires the user to be scrolling and no load to
						// be in progress.
						if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;

							try {
								// This is the activity field loadMore, not the local variable;
								// resetParams clears it, which stops paging.
								if (ProductsListActivity.this.loadMore && haveNetConnection()) {
									haveNet = true;
									try {
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										// "EOF" marks that no further page exists. isDataLoading
										// is set before the task starts so that later scroll
										// events cannot start a second one.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;
											if (loadMoreTask != null)
												loadMoreTask.cancel(true);
											loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										tableFooter.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException e) {
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									} catch (Exception e) {
										isDataLoading = false;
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
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The stored state is read by onScroll so that paging is triggered only while
					// the user is scrolling.
					mCurrentScrollState = scrollState;
				}
			});
			// The first load is a full load, so its rows replace anything already shown.
			genericLoad = true;
			ptrTriggered = false;

			if (productsTask != null)
				productsTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			// The list stays hidden until onPrePostExecute makes it visible with results.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
				productsTask.run(productsTask.setupRequest());
			} else
				offlineListView();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			hideProgressDialog();
			// Every failure while setting up the screen shows the "nodata" state and dismisses the
			// progress dialog.
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}

	}

	@Override
	public void resetParams() {
		// Only drops the adapter while online, so offline users keep their rows. Emptying
		// nextDataUrl stops paging until a new response supplies the next page.
		genericLoad = false;
		loadMore = false;
		if (haveNetConnection()) {
			haveNet = true;
			if (mProductsArrayAdapter != null)
				mProductsArrayAdapter.clear();
			mProductsArrayAdapter = null;
		} else
			haveNet = false;

		removePushExtras();
		nextDataUrl = "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void offlineListView() {
		// Marks the screen as offline, so the adapter built below receives false for haveNet.
		haveNet = false;

		try {
			location_id = getIntent().getStringExtra("location_id");
			// load products with OFFLINE data
			Cursor c;

			// Builds one of four database queries from whether a location and a category are set,
			// passing an empty string when there is no category.
			if (Utils.isNotEmpty(location_id)) {
				if (Utils.isNotEmpty(category_id))
					c = mDatabaseHelper.getFilteredProducts(category_id, location_id);
				else
					c = mDatabaseHelper.getFilteredProducts("", location_id);
			} else {
				if (Utils.isNotEmpty(category_id))
					c = mDatabaseHelper.getFilteredProducts(category_id);
				else
					c = mDatabaseHelper.getFilteredProducts("");
			}
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				// mOfflineDataSet keeps the converted rows, and the adapter receives its own
				// converted list.
				mOfflineDataSet = converter(c);
				mProductsArrayAdapter = new ProductsArrayAdapter(this.getActivity(), row, converter(c), wantGPS, haveNet, gps);
				mListView.setAdapter(mProductsArrayAdapter);
				// Removing a footer that was already removed throws an exception, which is
				// ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						// Already removed!
					}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast is shown only when the user pulled to refresh.
				if (ptrTriggered)
					showOfflineToast();
			} else {
				// With no stored rows, the message depends on whether a connection exists now.
				if (haveNetConnection())
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				else
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
			Utils.manageCursor(c);
			setCategoryIconVisibility();
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		// Runs even after an exception, so the progress dialog and the pull-to-refresh indicator
		// always stop.
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Does nothing here; rows reach the list through onPrePostExecute instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public int getRowLayout() {
		return R.layout.products_list_row2;
	}

	/**
	 * Loads the products from the REST service in the background
	 */
	private class ProductsRestAsyncTask extends AsyncTask {
		/**
		 * This field shadows the activity's category_id, so setupRequest uses the category that
		 * was captured when the task was created.
		 */
		private String category_id = "";

		ProductsRestAsyncTask(final String categoryId, boolean genericLoad) {
			super(ProductsListActivity.this.getActivity(), false);
			this.category_id = categoryId;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: " + urls[0]);
			try {
				if (haveNet) {
					// Parsing happens on the background thread. The list update is posted to the
					// main thread, and the database write then continues in the background.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
					runOnUiThread(new Runnable() {
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");
				} else {
					// Without a network connection, the task falls back to stored rows on the main
					// thread.
					runOnUiThread(new Runnable() {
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
			// The pagination guard is released only after the whole background run, including the
			// database write, has finished.
			isDataLoading = false;
			setCategoryIconVisibility();
		}

		// This block runs on the main thread
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					// A refresh or first load replaces all rows; a page load
					// appends to the current adapter.
					if ((ptrTriggered || genericLoad) && mProductsArrayAdapter != null) {
						mProductsArrayAdapter.clear();
						mProductsArrayAdapter = null;
					}
					// Cleared so that later page loads append instead of replacing. For example, a
					// first page of 20 rows creates the adapter, and a scroll page of 20 more
					// brings it to 40.
					ptrTriggered = false;
					if (mProductsArrayAdapter == null)
						mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					else if (!result.isEmpty()) {
						for (final ConcurrentHashMap<String, String> item : result)
							mProductsArrayAdapter.add(item);
					}
					// Only a full load hides the offline message.
					if (genericLoad)
						offlineBody.setVisibility(View.GONE);
					mListView.setAdapter(mProductsArrayAdapter);
					// With no further pages, the footer is hidden, and a full load also scrolls
					// back to the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad)
							mListView.setSelection(0);
					}
				}
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();

				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						// Already removed!
					}
				}

				// An empty result shows "nodata", while a null result leaves the list visible.
				if (result != null && result.size() == 0) {
					mListView.setVisibility(View.GONE);
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// Cleared again whatever the outcome, so a failure cannot block paging.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			try {
				// lat and lng stay 0 unless the intent carries has_distance "yes"; in that case a
				// double concatenates as, for example, "&lat=0.0&lng=0.0".
				double lat = 0, lng = 0;
				if (getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
						&& getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				String url;
				// Internal links filter by location only and ignore the category.
				if (getIntent().getBooleanExtra("isInternalLink", false)) {
					location_id = getIntent().getStringExtra("location_id");
					url = getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng + "&location_id=" + location_id;
				} else {
					// A category takes precedence over a parent tree, and values are URL-encoded
					// as UTF-8.
					if (Utils.isNotEmpty(category_id)) {
						String categoryUTF;
						categoryUTF = URLEncoder.encode(category_id, "UTF-8");
						url = getBaseUrl("getproducts") + "&category_id=" + categoryUTF + "&lat=" + lat + "&lng=" + lng;
					} else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
						String parentId = "";
						try {
							// If encoding fails, parentId stays empty and the URL carries an empty
							// childrens_of value.
							parentId = URLEncoder.encode(parent_id, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						url = getBaseUrl("getproducts") + "&childrens_of=" + parentId + "&lat=" + lat + "&lng=" + lng;
					} else
						url = getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng;
				}
				return url;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// An empty string is returned only when encoding the category fails.
			return "";
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels both tasks so neither posts results to a destroyed activity.
		if (productsTask != null)
			productsTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session that onStart registers, keeping the two calls paired.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	private void showPopup(final ProductsListActivity ctx) {
		if (ctx != null) {
			try {
				// On dismiss, the chosen category filters stored rows from the database and no
				// network request is made. The "all categories" label maps to an empty filter.
				final Cursor cursor = mDatabaseHelper.getProductsCategory("");
				// Instantiate the CategoryPopup
				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								if (Utils.isNotEmpty(category_name)) {
									if(category_name.equalsIgnoreCase(getString(R.string.all_categories)))
										category_name = "";
									
									Cursor c = mDatabaseHelper.getFilteredProducts(category_name);
									mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
									mListView.setAdapter(mProductsArrayAdapter);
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

	private void setCategoryIconVisibility() {
		if (mDatabaseHelper != null) {
			final Cursor cursor = mDatabaseHelper.getProductsCategory("");
			// The spinner is shown only when more than one category row exists; this method never
			// hides it.
			if (cursor != null && cursor.getCount() > 1 && spinner != null)
				spinner.setVisibility(View.VISIBLE);
			Utils.manageCursor(cursor);
		}
	}

}

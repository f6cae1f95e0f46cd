/*
 * Shows a location's products in a pull-to-refresh grid, loading pages from a REST endpoint
 * through the inner task, storing them in the local database, and listing from that database when
 * offline. A first load, a retry or a pull-down fetches page one into a fresh adapter; scrolling
 * to the bottom fetches nextDataUrl and appends the rows. Inherited flags (genericLoad,
 * ptrTriggered, isDataLoading, loadMore, haveNet) are shared by the listeners, the task and
 * resetParams to decide whether results replace or extend the list. Picking a category in the
 * popup fills the grid from the database and turns scroll paging off until the next pull-down.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class ProductsGridViewActivity extends ZenteTixListActivity {



	/**
	 * When null, the next result builds a new adapter instead of being appended to the current
	 * one.
	 */
	private ProductsGridViewAdapter mProductsGridViewAdapter;
	/**
	 * productsTask loads the first page (initial load, retry, pull-down); loadMoreTask loads the
	 * next page. Each is cancelled before it is replaced.
	 */
	private ProductsRestAsyncTask productsTask, loadMoreTask;
	/**
	 * location_id is "" when the intent has no such extra. A non-empty current_category_id means a
	 * popup category is active, and onScroll then skips paging.
	 */
	private String location_id = "", current_category_id = "";
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private View mView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null extra becomes "" so that the later length() and isNotEmpty checks work on a
		// non-null value.
		location_id = (Utils.getBundleValue(this.getIntent(),
				"location_id") != null ? Utils.getBundleValue(
						this.getIntent(), "location_id").toString() : "");

		setContentView(R.layout.products_grid_view, R.id.grid_view_container);
		mView = findViewById(R.id.grid_view_container);
		// Called after the layout is set because it looks up the grid, footer and listener targets
		// by id.
		onCreateContentView();

	}

	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();

			// The custom background loads only when the settings map has that key.
			if (IPConstants.app_settings
					.containsKey("app_custom_product_bg")) {

                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"),true,null);
            }

			// The map control is hidden but still gets its click listener.
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.GONE);
				mappa.setOnClickListener(mapListener);
			}

			if (spinner != null) {
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Retry checks the network again; when offline it only records haveNet false and
			// leaves the current screen as it is.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// check again for connection...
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

							// Cancelling the earlier task keeps two first-page loads from both
							// delivering results to the adapter.
							if (productsTask != null) {
								productsTask.cancel(true);
							}

							productsTask = new ProductsRestAsyncTask(category_id,
									genericLoad);

							String url = productsTask.setupRequest();

							Logger.onChannel(Channel.DEBUG,
									"# CALLING PRODUCTS WITH URL : " + url);

							productsTask.run(url);

						} else {
							haveNet = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			mGridView = mPullRefreshGridView.getRefreshableView();
			mGridView.setPadding(8, 8, 5, 8);

			mPullRefreshGridView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<GridView> refreshView) {

							// Clearing the popup category turns scroll paging back on after a
							// category filter.
							current_category_id = "";

							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);

							// ptrTriggered makes onPrePostExecute replace the adapter even though
							// resetParams has just set genericLoad to false. It also makes
							// offlineListView show the offline toast.
							ptrTriggered = true;

							resetParams();

							// Both tasks are cancelled, so a pending page append cannot land on
							// the refreshed list.
							if (productsTask != null) {
								productsTask.cancel(true);
							}

							if (loadMoreTask != null) {
								loadMoreTask.cancel(true);
							}

							productsTask = new ProductsRestAsyncTask(category_id,
									genericLoad);

							String url = productsTask.setupRequest();

							Logger.onChannel(Channel.DEBUG,
									"# CALLING PRODUCTS WITH URL : " + url);

							productsTask.run(url);

						}

						// Left empty; more rows are loaded by the scroll listener, not by pulling
						// up.
						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<GridView> refreshView) {

						}
					});

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					try {

						// The row id is narrowed to an int to look up the product's unique id; an
						// empty id opens nothing.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));

						if (StringUtils.isNotEmpty(uniqueID)) {

							Intent intent = new Intent(
									getActivity(),
									Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));

							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);

							startActivity(intent);

							// An ad is requested only when the third ad flag is set and a manager
							// exists.
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000L);
							}

						}

					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			// The header is shown only when the setting equals "yes", ignoring case.
			if (IPConstants.app_settings.containsKey("product_gridview_has_header")
					&& IPConstants.getKeySafely("product_gridview_has_header").equalsIgnoreCase(
							"yes")) {
				setTableHeaderTitle("products");
			}

			// The footer holds a rotating progress image that is shown while a further page loads.
			final LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
			mRotateAnimation = CustomProgressBar.getAnimation();
			tableFooter = (LinearLayout) getLayoutInflater().inflate(
					R.layout.gridview_footer, null);
			mPBarImageView = (ImageView) tableFooter
					.findViewById(R.id.pBar_image);
			tableFooter.setGravity(Gravity.CENTER);
			footer.addView(tableFooter);
			mPBarImageView.startAnimation(mRotateAnimation);

			mGridView
					.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							// Paging runs only while no popup category is selected.
							if (current_category_id.length() <= 0) {

								try {

									boolean isLoadMore = false;
									// When every item fits on screen there is nothing to page
									// through, so the footer is hidden.
									if (visibleItemCount == totalItemCount) {
										tableFooter.setVisibility(View.GONE);
									}

									// True once the last visible row is the last item. Example:
									// first=10, visible=6, total=16 gives 17 > 16, so true.
									// first=9 gives 16 <= 16, so false.
									isLoadMore = firstVisibleItem + 1
											+ visibleItemCount <= totalItemCount ? false
											: true;

									if (isLoadMore && !isDataLoading) {

										// Requires an active scroll, so layout passes that call
										// onScroll while the list is idle start no request.
										if (mCurrentScrollState != SCROLL_STATE_IDLE) {

											genericLoad = false;

											try {

												// check if we need to load more
												if (loadMore
														&& haveNetConnection()) {

													haveNet = true;

													try {
														// An empty nextDataUrl or "EOF" means no further
														// page exists.
														if (Utils
																.isNotEmpty(nextDataUrl)
																&& !nextDataUrl
																		.equalsIgnoreCase("EOF")) {

															// Set before the request starts and cleared only at
															// the end of onPrePostExecute, so repeated bottom
															// hits start no second load while a page is pending.
															isDataLoading = true;

															if (loadMoreTask != null) {
																loadMoreTask
																		.cancel(true);
															}

															loadMoreTask = new ProductsRestAsyncTask(
																	category_id,
																	genericLoad);

															loadMoreTask
																	.run(nextDataUrl);
														}

														tableFooter
																.setVisibility(View.VISIBLE);

													} catch (RejectedExecutionException e) {
														tableFooter
																.setVisibility(View.GONE);
													} catch (Exception e) {
														tableFooter
																.setVisibility(View.GONE);
													}

												} else {
													haveNet = false;
													tableFooter
															.setVisibility(View.GONE);
												}
											} catch (IllegalStateException e) {
												e.printStackTrace();
												tableFooter
														.setVisibility(View.GONE);
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// Kept for onScroll's idle check.
							mCurrentScrollState = scrollState;

						}
					});

			// A generic load makes the result replace the adapter and scroll back to the top.
			genericLoad = true;
			ptrTriggered = false;

			if (productsTask != null) {
				productsTask.cancel(true);
			}

			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}

			// When the network flag is false, or a load is already running, the database listing
			// is shown instead.
			if (haveNet && genericLoad && !isDataLoading) {

				haveNet = true;
				// The grid stays hidden until onPrePostExecute makes it visible.
				mGridView.setVisibility(View.GONE);

				productsTask = new ProductsRestAsyncTask(category_id, genericLoad);

				String url = productsTask.setupRequest();

				Logger.onChannel(Channel.DEBUG,
						"# CALLING PRODUCTS WITH URL : " + url);

				productsTask.run(url);

			} else {
				offlineListView();
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView,offlineBody, loadingDialog,"nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView,offlineBody, loadingDialog,"nodata");
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView,offlineBody, loadingDialog,"nodata");
		}
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		haveNet = haveNetConnection();
		if (mProductsGridViewAdapter != null && haveNet) {
			mProductsGridViewAdapter.clear();
			mProductsGridViewAdapter = null;
		}

		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {

		haveNet = false;

		try {

			Cursor c;

			if (Utils.isNotEmpty(location_id)) {
				if (Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredProducts(category_id,
							location_id);
				} else {
					c = mDatabaseHelper.getFilteredProducts("", location_id);
				}

			} else {
				if (Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredProducts(category_id);
				} else {
					c = mDatabaseHelper.getFilteredProducts("");
				}
			}

			if (c.getCount() > 0) {

				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);

				mProductsGridViewAdapter = new ProductsGridViewAdapter(
						getActivity(), row, converter(c), wantGPS, haveNet,
						gps);

				mGridView.setAdapter(mProductsGridViewAdapter);
				mGridView.setVisibility(View.VISIBLE);

				if (ptrTriggered) {
					showOfflineToast();
				}

			} else {

				if (haveNetConnection()) {
					handleExceptions(mView, offlineBody, loadingDialog, "nodata");
				} else {
					handleExceptions(mView, offlineBody, loadingDialog, "nonet");
				}

			}

			// The cursor is handed to manageCursor once both conversions have read it.
			Utils.manageCursor(c);

			setCategoryIconVisibility();

		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}

		// Runs even after an exception, so the progress dialog and the pull indicator are cleared.
		hideProgressDialog();
		mPullRefreshGridView.onRefreshComplete();

	}


	/**
	 * Each instance holds the category and genericLoad it was built with; flags read from the
	 * activity are read when the result is handled.
	 */
	private class ProductsRestAsyncTask extends
			AsyncTask {

		private String category_id = "";
		private final boolean genericLoad;

		/**
		 * The genericLoad argument is kept for this task; the task reads the activity's loadMore
		 * field when results arrive.
		 */
		ProductsRestAsyncTask(String categoryId,
				boolean genericLoad) {
			super(ProductsGridViewActivity.this.getActivity(), false);

			category_id = categoryId;
			this.genericLoad = genericLoad;
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: " + urls[0]);

			try {

				// haveNet is read when the task runs. Online, it fetches and parses, posts the
				// rows to the UI thread, then writes them to the database on this background
				// thread. Offline, it posts the database listing instead.
				if (haveNet) {

					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
							getActivity(), urls[0], offlineBody, loadingDialog));
					// Posted before the database write, so the grid updates without waiting for
					// the save.
					runOnUiThread(new Runnable() {
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});

					// Saves the page, then deletes the rows collected in mDeleteSet.
					mDatabaseHelper.createOrUpdate(mDataSet, null,
							"app_products", "no");

					// now, remove "old" data from DB
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");

				} else {

					runOnUiThread(new Runnable() {
						public void run() {
							offlineListView();
						}
					});

				}

			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mView, offlineBody, loadingDialog, "nonet");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
			setCategoryIconVisibility();
		}

		@Override
		public void onPrePostExecute(
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			try {

				// A null result leaves the adapter untouched but still ends the refresh and shows
				// the grid.
				if (result != null) {

					// A pull or a first-page load replaces the list; otherwise the page's rows
					// are appended.
					if ((ptrTriggered || genericLoad)
							&& mProductsGridViewAdapter != null) {
						mProductsGridViewAdapter.clear();
						mProductsGridViewAdapter = null;
					}

					if (mProductsGridViewAdapter == null) {

						mProductsGridViewAdapter = new ProductsGridViewAdapter(
								getActivity(), row, result, wantGPS, haveNet,
								gps);

					} else {

						// check if we need to load more
						if (!result.isEmpty()) {

							for (ConcurrentHashMap<String, String> item : result) {
								mProductsGridViewAdapter.add(item);
							}

						}

					}

					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}

					// The adapter is set only when the instance changed, so appending keeps the
					// scroll position.
					if (mGridView.getAdapter() != mProductsGridViewAdapter) {
						mGridView.setAdapter(mProductsGridViewAdapter);
					}

					// With no further pages the footer is hidden; a first-page load also jumps to
					// the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);

						if (genericLoad) {
							mGridView.setSelection(0);
						}
					}

				}

				mPullRefreshGridView.onRefreshComplete();
				hideProgressDialog();

				// An empty, non-null result hides the grid and shows "nodata".
				if (result != null && result.size() == 0) {

					mGridView.setVisibility(View.GONE);
					handleExceptions(mView, offlineBody, loadingDialog,
							"nodata");

				} else {
					mGridView.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;

			}

			// Cleared on both paths so scroll paging can start again.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {

			String url = "";

			try {
				double lat = 0, lng = 0;
				if (getIntent().hasExtra("has_distance")
						&& Utils.isNotEmpty(getIntent().getStringExtra(
								"has_distance"))
						&& getIntent().getStringExtra("has_distance")
								.equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				// The location branch sends no category filter, even when category_id is set.
				if (location_id.length() > 0) {
					url = getBaseUrl("getproducts") + "&lat=" + lat + "&lng="
							+ lng + "&location_id=" + location_id;
				} else {
					if (Utils.isNotEmpty(category_id)) {
						String categoryUTF = URLEncoder.encode(category_id, "UTF-8");
						url = getBaseUrl("getproducts") + "&category_id="
								+ categoryUTF + "&lat=" + lat + "&lng=" + lng;

					} else {
						if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
							String parentId = "";

							try {
								parentId = URLEncoder.encode(parent_id, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							url = getBaseUrl("getproducts") + "&childrens_of="
									+ parentId + "&lat=" + lat + "&lng=" + lng;
						} else {
							url = getBaseUrl("getproducts") + "&lat=" + lat
									+ "&lng=" + lng;
						}

					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;
		}

	}

	/**
	 * Opens the category popup built from this location's categories.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(ProductsGridViewActivity.this);

		}
	};


	@Override
	public int getRowLayout() {
		return R.layout.product_grid_item;
	}

	/**
	 * Cancels both tasks so neither delivers results after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {

		if (productsTask != null) {
			productsTask.cancel(true);
		}

		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}

		super.onDestroy();

	}

	/**
	 * The analytics session ends in onStop and is registered in onStart.
	 */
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

	/**
	 * On dismiss, the chosen category name is read; the "all categories" label maps to "" and
	 * clears current_category_id. Matching cached products are fed through a task's
	 * onPrePostExecute with genericLoad true, so the list is replaced without a network request.
	 * Their category_id becomes current_category_id, which turns scroll paging off.
	 */
	private void showPopup(ProductsGridViewActivity ctx) {

		if (ctx != null) {

			try {

				Cursor cursor = mDatabaseHelper
						.getProductsCategoriesByLocationId(location_id);

				window = new CategoryPopup(ctx, cursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						if (window != null) {

							try {

								String category_name = window
										.getCategory();
								Cursor c;
								if (Utils.isNotEmpty(category_name)) {

									if (category_name
											.equalsIgnoreCase(getString(R.string.all_categories))) {

										category_name = "";
										current_category_id = "";
									}

									Logger.onChannel(Channel.DEBUG,
											"# CATEGORY NAME : "
													+ category_name);

									c = mDatabaseHelper
											.getProductsByLocationIdAndCategoryName(
													location_id,
													category_name);
									Logger.onChannel(Channel.DEBUG, "# FOUND "
											+ c.getCount() + " ELEMENTS.");

									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> categoryProducts = converter(c);
									if (categoryProducts != null && categoryProducts.size() > 0) {
										// A shallow copy of the rows is kept in mOnlineDataSet and
										// written back to the database below.
										mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) categoryProducts
												.clone();

										String category_id = categoryProducts.get(0)
												.get("category_id");
										current_category_id = category_id;

										// This task is never run; it is used only to apply the
										// rows through its onPrePostExecute.
										productsTask = new ProductsRestAsyncTask(
												category_id, true);
										productsTask
												.onPrePostExecute(categoryProducts);

										// save offline products data...
										mDatabaseHelper.createOrUpdate(mOnlineDataSet,
												null, "app_products", "no");

										// now, remove "old" data from DB
										mDatabaseHelper.deleteData(mDeleteSet, "app_products");
										setCategoryIconVisibility();

									}
                                    com.zentetix.miacore.utils.Utils.manageCursor(c);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

                com.zentetix.miacore.utils.Utils.manageCursor(cursor);

			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * Left empty; the grid is filled through onPrePostExecute and offlineListView.
	 */
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	/**
	 * Shows the category control only when the location has more than one category and the screen
	 * is not already categorised; nothing here hides it again.
	 */
	private void setCategoryIconVisibility() {

		if (mDatabaseHelper != null) {

			Cursor cursor =mDatabaseHelper
					.getProductsCategoriesByLocationId(location_id);

			if (cursor != null && cursor.getCount() > 1 && spinner != null && !isCategorised) {
				spinner.setVisibility(View.VISIBLE);
			}

            com.zentetix.miacore.utils.Utils.manageCursor(cursor);

		}

	}

}

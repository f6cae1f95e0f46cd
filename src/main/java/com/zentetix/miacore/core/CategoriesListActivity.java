/*
 * Shows a component's categories, loaded page by page from a REST endpoint, cached in a local
 * table, and read back from that cache when there is no connection. onCreateContentView sets up
 * the listeners and starts a CategoryRestAsyncTask for root parent "0". That task downloads and
 * parses the JSON with parseJSON, hands the rows to onPrePostExecute on the UI thread, and writes
 * them to app_categories. When the first row carries childrens and break_category_tree,
 * multicategory mode turns on. In that mode, tapping a category with children loads that level in
 * place and adds a breadcrumb tab, while leaf or tree-breaking rows open the component's activity.
 * Scrolling to the end fetches nextDataUrl. The flags genericLoad, loadMore, ptrTriggered and
 * isDataLoading, plus mCurrentTask, coordinate these paths.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesListActivity extends ZenteTixListActivity {


	/**
	 * Adapter behind mListView. Setting it to null makes the next result build a fresh adapter
	 * instead of appending to the old one.
	 */
	private CategoryArrayAdapter categoryArrayAdapter;

	/**
	 * categoryTask loads a whole level (root, child, refresh or tab). loadMoreTask fetches
	 * following pages. Each is cancelled before it is replaced.
	 */
	private CategoryRestAsyncTask categoryTask, loadMoreTask;

	/**
	 * The most recently created task; only its online result is shown.
	 */
	private CategoryRestAsyncTask mCurrentTask;

	/**
	 * Sent as the hasicon request parameter. It becomes "1" only when the
	 * app_std_category_level_has_icon setting equals "yes", ignoring case.
	 */
	private String hasIcon = "0";

	protected String hasDetails = "";

	/**
	 * Parent id of the most recently constructed task, written in its constructor. Pull-to-refresh
	 * reloads it, and resetParams blanks it when offline.
	 */
	private String mParentId = "0";

	protected boolean isHeaderTitleUpperCase;

	protected Cursor cursor;

	protected String classPathName = "";

	/**
	 * Set by the first row tap. After that, setTopTabBar no longer resets the tab bar to Home
	 * only, so the breadcrumb trail survives later reloads.
	 */
	private boolean isListItemClicked;

	/**
	 * Turned on by parseJSON or offlineListView from the first row's keys. No code in this class
	 * sets it back to false.
	 */
	private boolean isMulticategory;

	/**
	 * Tab bar state.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Tab views from the last manageTabs call made by a row tap. getParentName indexes into this
	 * list.
	 */
	private List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
	/**
	 * True only when the has_see_all_row setting is "yes", ignoring case. It prepends an "all
	 * categories" row and shifts row positions by one in online taps.
	 */
	private boolean hasSeeAllRow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// All view wiring and the first load happen in onCreateContentView.
		onCreateContentView();
	}

	/**
	 * Reads intent extras and settings, wires the retry, refresh, tap and scroll listeners, then
	 * starts the root load or shows cached rows. Any exception ends by hiding the progress dialog.
	 */
	@Override
	public void onCreateContentView() {

		try {
			// The component drives the background key, the request parameter, the cache query and
			// the activity opened for leaves.
			component = getIntent().getStringExtra("component");
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");

			row = getRowLayout();

			// Any value other than "yes", or a missing key, leaves the see-all row off.
			if (IPConstants.app_settings.containsKey("has_see_all_row")) {
				String boolSeeAllRow = IPConstants.getKeySafely("has_see_all_row");
				if (Utils.isNotEmpty(boolSeeAllRow)) {
					if (boolSeeAllRow.equalsIgnoreCase("yes")) {
						hasSeeAllRow = true;
					}
				}
			}

			if (IPConstants.app_settings
					.containsKey("app_std_category_level_has_icon")) {
				String boolIcon = IPConstants
						.getKeySafely("app_std_category_level_has_icon");
				if (Utils.isNotEmpty(boolIcon)) {
					if (boolIcon.equalsIgnoreCase("yes")) {
						hasIcon = "1";
					}
				}
			}

			if (mappa != null) {
				mappa.setVisibility(View.INVISIBLE);
			}

			// set categories list background
			String bgKey = "";
			// Any component containing "products" shares app_custom_products_bg. Component "news"
			// gives app_custom_news_bg. The image loads only if that setting key exists.
			if (Utils.isNotEmpty(component)) {
				if (component.contains("products")) {
					bgKey = "app_custom_products_bg";
				} else {
					bgKey = "app_custom_" + component + "_bg";
				}
				if (IPConstants.app_settings.containsKey(bgKey)) {
					bgContainer.loadImage(
							IPConstants.getKeySafely(bgKey),
							true, null);
				}
			}

			// Retry online button
			tvRetry.setOnClickListener(new View.OnClickListener() {
				// Acts only with a connection. It restarts a fresh generic load and hides the
				// offline panel first.
				@Override
				public void onClick(final View v) {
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
						if (categoryTask != null)
							categoryTask.cancel(true);
						// Retry always reloads root "0", not the current mParentId.
						categoryTask = new CategoryRestAsyncTask("0",
								genericLoad);
						categoryTask.run(categoryTask.setupRequest());

					} else {
						haveNet = false;
					}
				}
			});

			// On first creation isMulticategory still holds its default false, so the header title
			// is set. A multicategory response later removes the header view.
			if (!isMulticategory) {
				setTableHeaderTitle(component);
			}

			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						// Stamps the refresh label with the current date and time, then reloads
						// the current parent.
						@Override
						public void onRefresh(
								final PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							ptrTriggered = true;
							resetParams();
							if (categoryTask != null)
								categoryTask.cancel(true);
							// After resetParams, mParentId is "" when offline. The task then calls
							// offlineListView(""), which picks the parent from the current tab.
							categoryTask = new CategoryRestAsyncTask(mParentId,
									genericLoad);
							categoryTask.run(categoryTask.setupRequest());
						}
					});

			mPullRefreshListView.setBackgroundColor(Color.TRANSPARENT);

			// Branches first on connectivity, then on mode. Multicategory taps either drill down
			// in place or open the component's activity.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapterView,
						final View view, final int position, final long id) {

					try {
						isListItemClicked = true;
						
						if (haveNetConnection()) {
	
							if (isMulticategory) {

								try {
									
									// When the see-all row is shown online, row 0 is that row.
									// Positions up to the threshold go to the see-all branch
									// below, and the id is shifted down by the threshold before
									// lookup. With threshold 1, id 3 reads data row 2.
									int threshold = 0;
									if (hasSeeAllRow && haveNet) {
										threshold = 1;
									}

									if (position > threshold) {

										ConcurrentHashMap<String, String> map = getRowMap(NumberUtils
												.safeLongToInt(id) - threshold);

										String break_tree = map
												.get("break_category_tree");
										String childrens = map.get("childrens");
										String name = map.get("name");
										String parentId = map.get("parent_id");
										String uniqueId = map.get("uniqueid");

										// A row missing any of these five fields is ignored on
										// tap.
										if (Utils.isNotEmpty(break_tree)
												&& Utils.isNotEmpty(childrens)
												&& Utils.isNotEmpty(name)
												&& Utils.isNotEmpty(parentId)
												&& Utils.isNotEmpty(uniqueId)) {

											// A row is a leaf when break_category_tree is "1" or
											// childrens is "0". Example: break "0" with childrens
											// "3" drills down into that category.
											boolean goLeaf = false;

											if (break_tree.equals("1")) {
												goLeaf = true;
											} else if (childrens.equals("0")) {
												goLeaf = true;
											}

											if (!goLeaf) {

												/*
												 * TAB BAR CHANGES
												 */
												ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
												tabMap.put("name", name);
												tabMap.put("uniqueid", uniqueId);
												currentTabs = manageTabs(
														tabMap, parentId, "");

												// Both tasks are cancelled before the new level
												// loads. genericLoad true makes onPrePostExecute
												// drop the old adapter and rebuild the list.
												if (categoryTask != null)
													categoryTask.cancel(true);
												if (loadMoreTask != null)
													loadMoreTask.cancel(true);

												genericLoad = true;

												categoryTask = new CategoryRestAsyncTask(
														uniqueId, genericLoad);
												categoryTask.run(categoryTask
														.setupRequest());

											} else {

												// Leaves open the activity chosen for the component.
												Intent intent = new Intent(
														CategoriesListActivity.this,
														Utils.getActivityByComponent(component));

												// Break-tree rows pass their parent id with
												// break_tree "yes". Normal leaves pass their own id
												// and name.
												if (break_tree.equals("1")) {
													intent.putExtra(
															"break_tree", "yes");
													intent.putExtra(
															"parent_id",
															parentId);
												} else {
													intent.putExtra(
															"category_id",
															uniqueId);
													intent.putExtra(
															"category", name);
												}

												// Forwards this activity's extras except fromTabBar
												// and tutorial_key.
												Bundle bundle = getIntent()
														.getExtras();
												bundle.remove("fromTabBar");
												bundle.remove("tutorial_key");
												intent.putExtras(bundle);

												intent.putExtra("leaf_name",
														name);
												intent.putExtra("isChild", true);
												startActivity(intent);
											}
										}
									} else {
										if (hasSeeAllRow) {

											// if we are here that means we have
											// category see all row value &
											// multicategory mode
											try {
												// parentId starts empty, so it is taken from the tab
												// index. A deeper tab uses the parent_id of row 0 of
												// the shown data, and Home uses "0". A negative
												// index leaves it empty.
												String parentId = "";
												int curTabIndex = getCurrentTabIndex();
												Log("Index: " + curTabIndex);

												// So, tries to get parentId by
												// index and setting if its
												// available, otherwise default
												// to home
												if (Utils.isEmpty(parentId)) {
													if (curTabIndex > 0) {
														parentId = getParentId(0);
													} else if (curTabIndex == 0) {
														parentId = "0";
													}
												}

												// The tab label, or the component name at Home,
												// becomes leaf_name.
												String name = getParentName(parentId);
												Log("Parent Id: " + parentId
														+ " Index: "
														+ curTabIndex
														+ " Tab Name: " + name);

												Intent intent = new Intent(
														CategoriesListActivity.this,
														Utils.getActivityByComponent(component));

												intent.putExtra("break_tree",
														"yes");
												intent.putExtra("leaf_name",
														name);
												intent.putExtra("parent_id",
														parentId);
												intent.putExtra("component",
														component);

												Bundle bundle = getIntent()
														.getExtras();
												bundle.remove("fromTabBar");
												bundle.remove("tutorial_key");
												intent.putExtras(bundle);

												startActivity(intent);

											} catch (ItemNotFoundException e) {
												e.printStackTrace();
											}

										}
									}

								} catch (NullPointerException npe) {
									npe.printStackTrace();
								}

							} else {

								// In single-level mode every tap opens the component's activity
								// with the category name and category_type true. There is no
								// drill-down.
								try {

									if (Utils.isNotEmpty(component)) {

										ConcurrentHashMap<String, String> map = getRowMap(NumberUtils
												.safeLongToInt(id));

										String categoryName = map.get("name");

										Intent intent = new Intent(
												CategoriesListActivity.this,
												Utils.getActivityByComponent(component));

										intent.putExtra("category",
												categoryName);

										Bundle bundle = getIntent().getExtras();
										bundle.remove("fromTabBar");
										bundle.remove("tutorial_key");
										intent.putExtras(bundle);

										intent.putExtra("category_type", true);
										startActivity(intent);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {

							// Offline lists are built without addSeeAllMap, so the row id is used
							// without a see-all shift.
							if (isMulticategory) {

								if (position > 0) {

									ConcurrentHashMap<String, String> map = getRowMap(NumberUtils
											.safeLongToInt(id));

									String break_tree = map
											.get("break_category_tree");
									String childrens = map.get("childrens");
									String name = map.get("name");
									String parentId = map.get("parent_id");
									String uniqueId = map.get("uniqueid");

									// Unlike the online branch, name is not required here.
									if (Utils.isNotEmpty(break_tree)
											&& Utils.isNotEmpty(childrens)
											&& Utils.isNotEmpty(parentId)
											&& Utils.isNotEmpty(uniqueId)) {

										boolean goLeaf = false;
										boolean breakTree = false;

										if (break_tree.equals("1")) {
											goLeaf = true;
											breakTree = true;
										} else if (childrens.equals("0")) {
											goLeaf = true;
											breakTree = false;
										}

										if (!goLeaf) {

											/*
											 * TAB BAR CHANGES
											 */
											ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
											tabMap.put("name", name);
											tabMap.put("uniqueid", uniqueId);
											currentTabs = manageTabs(tabMap,
													parentId, "");

											if (categoryTask != null)
												categoryTask.cancel(true);
											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											genericLoad = true;

											categoryTask = new CategoryRestAsyncTask(
													uniqueId, genericLoad);
											categoryTask.run(categoryTask
													.setupRequest());

										} else {

											Intent intent = new Intent(
													CategoriesListActivity.this,
													Utils.getActivityByComponent(component));

											// Offline leaves carry either break_tree with
											// parent_id, or category_id, plus leaf_name.
											if (breakTree) {
												intent.putExtra("break_tree",
														"yes");
												intent.putExtra("parent_id",
														parentId);
											} else {
												intent.putExtra("category_id",
														uniqueId);
											}

											Bundle bundle = getIntent()
													.getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);

											intent.putExtra("leaf_name", name);
											startActivity(intent);
										}

									}

								}

							} else {

								// Single-level taps without a network show the offline toast and
								// do nothing else.
								showOfflineToast3();

							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				/**
				 * Starts loading the next page when the end of the list is reached.
				 */
				@Override
				public void onScroll(final AbsListView view,
						final int firstVisibleItem, final int visibleItemCount,
						final int totalItemCount) {

					boolean isLoadMore = true;
					// When every item fits on screen, the footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					// positive once the list is scrolled past its last item
					int leftInvisibleItemCount = (firstVisibleItem + 1 + visibleItemCount)
							- totalItemCount;

					// not at the end yet, no next request
					if (leftInvisibleItemCount <= 0) {
						isLoadMore = false;
					}

					// only load while scrolling at the end and no load is running
					if (!isLoadMore || isDataLoading
							|| mCurrentScrollState == SCROLL_STATE_IDLE)
						return;

					// genericLoad false marks the coming result as a further page to append.
					genericLoad = false;

					try {

						// loadMore is only set by parseJSON, when a response had more than 9 rows
						// and a next url other than "EOF".
						if (loadMore && haveNetConnection()) {
							haveNet = true;
							try {
								Calendar cal = Calendar
										.getInstance(getApplication()
												.getResources()
												.getConfiguration().locale);
								tvFooterDate.setText(TimeDateUtils
										.formatWithLocale2(cal.getTime()));
								if (Utils.isNotEmpty(nextDataUrl)) {
									// "EOF" is the marker parseJSON writes when there is no
									// further page. isDataLoading stays true until
									// onPrePostExecute, which blocks duplicate page requests.
									if (!nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null)
											loadMoreTask.cancel(true);
										// Constructing this task makes it mCurrentTask and sets
										// mParentId to "0". An unfinished level load's result is
										// then skipped.
										loadMoreTask = new CategoryRestAsyncTask(
												"0", genericLoad);
										// Pages use the server's next url as is, not setupRequest.
										loadMoreTask.run(nextDataUrl);
									}
								}

								tableFooter.setVisibility(View.VISIBLE);

							} catch (RejectedExecutionException e1) {
								tableFooter.setVisibility(View.GONE);
							} catch (Exception e2) {
								tableFooter.setVisibility(View.GONE);
							}
						} else {
							haveNet = false;
							tableFooter.setVisibility(View.GONE);
						}

					} catch (IllegalStateException ex) {
						ex.printStackTrace();
						tableFooter.setVisibility(View.GONE);
					}
				}

				/**
				 * Record the current scroll state.
				 */
				@Override
				public void onScrollStateChanged(final AbsListView view,
						final int scrollState) {
					// Stored for the idle check in onScroll.
					mCurrentScrollState = scrollState;
				}
			});

			// First load: flags are reset and both tasks cancelled before the root task is
			// created.
			genericLoad = true;
			ptrTriggered = false;

			if (categoryTask != null)
				categoryTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			// Creating the task sets mCurrentTask and mParentId even when the cached branch below
			// is taken.
			categoryTask = new CategoryRestAsyncTask("0", genericLoad);

			// The network fetch runs only when haveNet is true and no load is running. Otherwise
			// cached root rows are shown.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				categoryTask.run(categoryTask.setupRequest());
			} else {
				offlineListView("0");
			}

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			hideProgressDialog();
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
			hideProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
		}
	}

	/**
	 * Called before a pull-to-refresh reload. Online, it drops the adapter so refreshed rows
	 * rebuild the list. Offline, it blanks mParentId so the parent is taken from the tab. Clearing
	 * nextDataUrl stops paging until a new response arrives.
	 */
	@Override
	public void resetParams() {

		genericLoad = false;
		loadMore = false;

		if (haveNetConnection()) {
			haveNet = true;
			if (categoryArrayAdapter != null) {
				categoryArrayAdapter.clear();
				categoryArrayAdapter = null;
			}
		} else {
			mParentId = "";
			haveNet = false;
		}
			

		nextDataUrl = "";
	}

	/**
	 * Shows cached rows for parentId from mDatabaseHelper, sets the mode, trims the footer and
	 * header, and always ends progress and refresh. An empty parentId is resolved from the current
	 * tab. An empty cache ends in "nodata" or "nonet".
	 */
	public void offlineListView(String parentId) {

		try {
			
			// Runs first so the tab index read next reflects any reset to Home only.
			setTopTabBar();
			
			/*
			 * TAB BAR CODE
			 */
			int curTabIndex = getCurrentTabIndex();
			Log("Index: " + curTabIndex);

			// So, tries to get parentId by index and setting if its
			// available, otherwise default to home
			if (Utils.isEmpty(parentId)) {
				// Tab index above 0 uses row 0's parent_id, and 0 uses root "0". A negative index
				// leaves parentId empty, so no query runs below.
				if (curTabIndex > 0) {
					parentId = getParentId(0);
				} else if (curTabIndex == 0) {
					parentId = "0";
				}
			}

			String name = getParentName(parentId);
			Log("Parent Id offlineListView: " + parentId + " Index: "
					+ curTabIndex + " Tab Name: " + name);

			// With haveNet false, online taps use threshold 0, which matches this cached list with
			// no see-all row.
			haveNet = false;
			if (Utils.isNotEmpty(component) && Utils.isNotEmpty(parentId)) {
				Cursor c = mDatabaseHelper.getRootCategoris(component, parentId);
				if (c.getCount() > 0) {
					offlineBody.setVisibility(View.GONE);
					mOfflineDataSet = converter(c);

					if (mOfflineDataSet != null && mOfflineDataSet.size() > 0) {
						ConcurrentHashMap<String, String> ccMap = mOfflineDataSet
								.get(0);
						// Same multicategory test as parseJSON, except break_category_tree must
						// also be non-empty.
						if (ccMap.containsKey("childrens")
								&& ccMap.containsKey("break_category_tree")) {
							if (Utils.isNotEmpty(ccMap.get("break_category_tree"))) {
								isMulticategory = true;
							}
						}
					}

					categoryArrayAdapter = new CategoryArrayAdapter(getActivity(), row,
							mOfflineDataSet);
					mListView.setAdapter(categoryArrayAdapter);
					
					// The footer view is removed only when it is hidden and there are no more
					// pages.
					if (tableFooter.getVisibility() == View.GONE) {
						if (!loadMore) {
							try {
								mListView.removeFooterView(tableFooter);
							} catch (Exception e) {

							}
						}
					}
					if (isMulticategory && tableHeader != null) {
						if (mListView.getHeaderViewsCount() > 0) {
							try {
								mListView.removeHeaderView(tableHeader);
							} catch (Exception e) {
							}
						}
					}
					mListView.setVisibility(View.VISIBLE);
					// The offline toast appears only when this came from a pull-to-refresh.
					if (ptrTriggered) {
						showOfflineToast3();
					}
				} else {
					if (haveNetConnection()) {
						handleExceptions(mListView, offlineBody, loadingDialog,
								"nodata");
					} else {
						handleExceptions(mListView, offlineBody, loadingDialog,
								"nonet");
					}
				}
				// The cursor goes to Utils.manageCursor once its rows are converted.
				Utils.manageCursor(c);
			}
		} catch (ItemNotFoundException e) {
			// Raised by getParentId when neither data set has rows.
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Rows are shown by onPrePostExecute, so this override does nothing.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	/**
	 * Get device screen density from resources.
	 * 
	 * @return float : the device screen density.
	 */
	@Override
	public float getDensity() {

		return getActivity().getResources().getDisplayMetrics().density;
	}

	/**
	 * Prepends the "see all" row when in multicategory mode.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> addSeeAllMap(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

		// When either flag is off, the same list object is returned unchanged. Otherwise a new
		// list holds the see-all row followed by every row, so 4 rows become 5. Only first pages
		// reach this, because later pages append to an existing adapter.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list = dataSet;

		if (isMulticategory && hasSeeAllRow) {
			list = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			try {
				ConcurrentHashMap<String, String> seeAllMap = new ConcurrentHashMap<String, String>();
				seeAllMap.put("name", getString(R.string.all_categories));
				seeAllMap.put("icon",
						IPConstants.getKeySafely("category_see_all_row_icon_char"));
				seeAllMap.put("color",
						IPConstants.getKeySafely("category_see_all_row_icon_color"));

				list.add(seeAllMap);
				for (ConcurrentHashMap<String, String> concurrentHashMap : dataSet) {
					list.add(concurrentHashMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Parse the JSON response into a list of rows. Icons are read in a second
	 * pass from the JSON with "\\u" sequences stripped.
	 * 
	 * @param json
	 *            JSON to be parsed.
	 * 
	 * @return the converted list, or null on error.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		// First pass: each element of data becomes a map of string values, skipping icon.
		// adv_settings, next and deleted are read alongside. Second pass: the icon values are
		// filled in.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			String tempJson = json;
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			// Cleared so that a response without "next" ends paging.
			nextDataUrl = "";
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();
				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObject.getJSONArray("data");
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = (String) innerKeys.next();
							// icon is parsed separately below
							if (!currentInnerKey.equalsIgnoreCase("icon")) {
								dataMap.put(currentInnerKey,
										innerJObject.optString(currentInnerKey));
							}

							// Only the first element is checked, and mode switches on as soon as
							// both keys have been seen there.
							if (i == 0) {
								if (dataMap.containsKey("childrens") && dataMap
										.containsKey("break_category_tree")) {
									isMulticategory = true;
								}
							}
						}
						mDataSetJSON.add(dataMap);
					}
				} 

				if (currentKey.equals("adv_settings")) {
					JSONObject adJsonObj = jObject.getJSONObject("adv_settings");
					Iterator<?> adKeys = adJsonObj.keys();
					while (adKeys.hasNext()) {
						String currentInnerKey = (String) adKeys.next();
						String optedString = adJsonObj
								.optString(currentInnerKey);
						if (Utils.isEmpty(optedString)) {
							// Empty ad values are stored as "" so every key is present before
							// setAd runs.
							adMap.put(currentInnerKey, "");
						} else {
							adMap.put(currentInnerKey, optedString);
						}
					}
					setAd();
				} else if (currentKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.optString("next");
				} 

				
				else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					JSONArray mJSONDelete = jObject.getJSONArray("deleted");
					for (int d = 0; d < mJSONDelete.length(); d++) {
						String innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					}
				}
			}

			// Example: 10 rows with a next url other than "EOF" sets loadMore. 9 rows, an empty
			// next, or "EOF" clears loadMore and stores "EOF".
			sizeLimit = mDataSetJSON.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)) {
				if (!nextDataUrl.equalsIgnoreCase("EOF")) {
					loadMore = true;
					ptrTriggered = false;
				} else {
					loadMore = false;
					nextDataUrl = "EOF";
				}
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}


			tempJson = tempJson.replace("\\u", "");
			JSONObject jObjectTwo = new JSONObject(tempJson);
			Iterator<?> keysTempKeys = jObjectTwo.keys();

			while (keysTempKeys.hasNext()) {
				String currentKey = (String) keysTempKeys.next();
				if (currentKey.equalsIgnoreCase("data")) {
					JSONArray mJSONData = jObjectTwo.getJSONArray(currentKey);

					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						if (mDataSetJSON != null) {
							if (mDataSetJSON.size() > 0) {
								ConcurrentHashMap<String, String> dataMap = mDataSetJSON
										.get(i);
								while (innerKeys.hasNext()) {
									String currentInnerKey = (String) innerKeys
											.next();
									if (currentInnerKey
											.equalsIgnoreCase("icon")) {
										dataMap.put(
												currentInnerKey,
												innerJObject
														.optString(currentInnerKey));
									}
								}
							}
						}

					}
				}
			}

		} catch (Exception ex) {
			// Any failure returns null, and onPrePostExecute treats null as a fall back to cached
			// rows.
			ex.printStackTrace();
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}

	/**
	 * Cancels both tasks before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (categoryTask != null)
			categoryTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
		super.onDestroy();
	};

	/**
	 * Fetches one category level or page. Its constructor registers it as mCurrentTask,
	 * doInBackground fetches or falls back to the cache, and onPrePostExecute applies the rows on
	 * the UI thread.
	 */
	private class CategoryRestAsyncTask extends
			AsyncTask {

		/**
		 * Used in setupRequest and in the offline fallback.
		 */
		String parentId = "";

		/**
		 * Captured at creation, separate from the activity's field. True replaces the list, false
		 * appends a page.
		 */
		boolean genericLoad;

		CategoryRestAsyncTask(final String parent_id, final boolean genericLoad) {
			super(getActivity(), false);
			parentId = parent_id;
			this.genericLoad = genericLoad;
			// The most recently constructed task wins. Example: a page task created after a level
			// tap makes the level's result be skipped.
			mCurrentTask = this;
			mParentId = parentId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every load, pages included, hides the list and shows progress.
			mListView.setVisibility(View.GONE);
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(final String... urls) {

			Log("URL CALLED: " + urls[0]);

			// haveNet chooses between the network and the cache on the worker thread.
			if (haveNet) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = parseJSON(queryRESTurl(
						getActivity(), urls[0], offlineBody, loadingDialog));

				// Rows reach the UI only for the current task. A superseded task only clears
				// isDataLoading so paging can resume.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the most recently created task shows its rows.
						if (mCurrentTask == CategoryRestAsyncTask.this) {
							mOnlineDataSet = result;
							onPrePostExecute(result);
						} else {
							isDataLoading = false;
						}
					}
				});

				// Queued after the UI post and run for superseded tasks too. The parsed rows are
				// stored under app_categories.
				mDatabaseHelper.createOrUpdate(result, null,
						"app_categories", "YES");

				mDatabaseHelper.deleteData(mDeleteSet, "app_categories");

			} else {
				// Without a network, cached rows for this task's parent are shown instead.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						offlineListView(parentId);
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
		 * Replaces or extends the list with the result, then settles the footer, header,
		 * visibility and loading flag.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				
				setTopTabBar();
				
				if (null != result) {
					// A refresh or level load discards the old adapter, so only page loads find
					// one still set.
					if ((ptrTriggered || genericLoad)
							&& categoryArrayAdapter != null) {
						categoryArrayAdapter.clear();
						categoryArrayAdapter = null;
					}

					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> categoryDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					// A new adapter gets the see-all row, while an existing one receives the raw
					// page. Example: a second page of 10 rows with genericLoad false adds 10
					// items.
					categoryDataSet = categoryArrayAdapter == null ? addSeeAllMap(result) : result;

					if (categoryArrayAdapter == null) {
						categoryArrayAdapter = new CategoryArrayAdapter(
								getActivity(), row, categoryDataSet);
						mListView.setAdapter(categoryArrayAdapter);
					} else {
						// With an adapter still present, the rows are appended as a further page.
						if (!genericLoad) {
							for (ConcurrentHashMap<String, String> item : categoryDataSet) {
								categoryArrayAdapter.add(item);
							}
						}
					}

					// Only a full-level load hides the offline panel.
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					
					if (isMulticategory && tableHeader != null) {
						if (mListView.getHeaderViewsCount() > 0) {
							mListView.removeHeaderView(tableHeader);
						}
					}

					// With no more pages the footer hides, and full loads jump back to the top
					// row.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}
				} else {
					// A null result, from a failed fetch or parse, falls back to cached rows.
					offlineListView(parentId);
				}

				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();

				if (tableFooter.getVisibility() == View.GONE) {
					if (!loadMore) {
						try {
							mListView.removeFooterView(tableFooter);
						} catch (Exception e) {

						}
					}
				}

				// An empty result ends in the "nodata" state; a null result keeps the cached fallback above.
				if (result != null && result.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				} else if (result != null) {
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nodata");
				}

			} catch (Exception e) {
				e.printStackTrace();
				hideProgressDialog();
				isDataLoading = false;
			}

			// Cleared in every path so onScroll can request the next page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			// Example tail: &component=news&parent_id=12&hasicon=1&client=android.
			return getBaseUrl("getcategories") + "&component="
					+ component + "&parent_id=" + parentId + "&hasicon="
					+ hasIcon + "&client=android";
		}

	}

	/**
	 * Get the row whose uniqueid matches.
	 * 
	 * @param uniqueid
	 *            unique id of the row.
	 * 
	 * @return ConcurrentHashMap<String, String> : matching row, or an empty map
	 * @throws ItemNotFoundException
	 *             Exception if file/item not found
	 */
	public ConcurrentHashMap<String, String> getTabDataByUniqueID(String uniqueid)
			throws ItemNotFoundException {
		// Searches mOnlineDataSet when it has rows, otherwise mOfflineDataSet. uniqueid is
		// compared ignoring case, the last match wins, and an empty map means no match.
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try {
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0)
					&& (mOnlineDataSet == null || mOnlineDataSet.size() == 0)) {
				throw new ItemNotFoundException();
			}

			if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
				for (ConcurrentHashMap<String, String> dataMap : mOnlineDataSet) {
					if (dataMap.get("uniqueid").equalsIgnoreCase(uniqueid)) {
						map = dataMap;
					}
				}
			} else {
				for (ConcurrentHashMap<String, String> dataMap : mOfflineDataSet) {
					if (dataMap.get("uniqueid").equalsIgnoreCase(uniqueid)) {
						map = dataMap;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/*
	 * TABBAR CODE
	 */
	private List<SingleTabView> manageTabs(
			ConcurrentHashMap<String, String> tabDataMap, String parent_id,
			String onlyHome) {

		// Parent "0" with onlyHome set gives Home only. Parent "0" otherwise gives Home plus the
		// tapped tab. A deeper parent gives Home, the trail deduplicated by name, then the tapped
		// tab. Example: tap Shoes at root for [Home, Shoes], then Boots for [Home, Shoes, Boots].
		List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
		List<Object> tabNames = new ArrayList<Object>();

		try {
			if (parent_id.equalsIgnoreCase("0")) {
				if (Utils.isNotEmpty(onlyHome)) {
					tabNames.add(getHomeTab());
				} else {
					tabNames.add(getHomeTab());
					tabNames.add(tabDataMap);
					// The trail is appended to, not cleared, even when a root category is tapped.
					mTabDataSet.add(tabDataMap);
				}
			} else {
				tabNames.add(getHomeTab());
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredTabData = ManipulateDataSets
						.eliminateDuplicates(mTabDataSet, "name");
				Log("TABBAR: " + mTabDataSet.toString());
				Log("TABBAR: " + filteredTabData.toString());
				for (ConcurrentHashMap<String, String> map : filteredTabData) {
					tabNames.add(map);
				}
				tabNames.add(tabDataMap);
				mTabDataSet.add(tabDataMap);
			}

			// dynamicTab creates the tab views, and the last one is then selected with the
			// indicator moved to it.
			currentTabs = dynamicTab.addTabs(tabNames);

			int loopLen = currentTabs.size();

			if (loopLen > 0) {
				for (int i = 0; i < loopLen; i++) {
					SingleTabView tab = currentTabs.get(i);
					tab.setOnClickListener(tabClickListener);
					if (i == (loopLen - 1)) {
						TabIndicatorView tiv = (TabIndicatorView) dynamicTab
								.findViewById(R.id.tivIndictor);
						tiv.setTabByIndex(i);
						tab.setSelected(true);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentTabs;
	}

	/**
	 * Keeps the first tabIndex trail entries, then rebuilds Home followed by them. Example: trail
	 * [A, B, C] with tabIndex 2 keeps [A, B] and shows Home, A, B with B selected.
	 */
	private List<SingleTabView> refreshTabs(int tabIndex) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		tempData.addAll(mTabDataSet);
		mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mTabDataSet.addAll(eliminateTabs(tempData, tabIndex));

		List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
		List<Object> tabNames = new ArrayList<Object>();

		try {
			tabNames.add(getHomeTab());
			for (ConcurrentHashMap<String, String> map : mTabDataSet) {
				tabNames.add(map);
			}

			currentTabs = dynamicTab.addTabs(tabNames);

			int loopLen = currentTabs.size();

			if (loopLen > 0) {
				for (int i = 0; i < loopLen; i++) {
					SingleTabView tab = currentTabs.get(i);
					tab.setOnClickListener(tabClickListener);
					if (i == (loopLen - 1)) {
						TabIndicatorView tiv = (TabIndicatorView) dynamicTab
								.findViewById(R.id.tivIndictor);
						tiv.setTabByIndex(i);
						tab.setSelected(true);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentTabs;
	}

	/**
	 * Reads the tab's index from its tag and the category id from the R.id.id tag. A category tab
	 * truncates the trail and reloads that category as a full level. Home, or an empty id, resets
	 * to root.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@SuppressWarnings("rawtypes")
		@Override
		public void onClick(View v) {

			try {
				SingleTabView tabView = (SingleTabView) v;
				String tagValStr = (String) tabView.getTag();
				// A non-numeric tag throws NumberFormatException, which the catch below swallows.
				int tabIndex = Integer.valueOf(tagValStr);

				String tabUniqueId = (String) tabView.getTag(R.id.id);

				ConcurrentHashMap tabDataMap = new ConcurrentHashMap();

				if (Utils.isNotEmpty(tabUniqueId) && !tabUniqueId.equalsIgnoreCase("home")) {

					refreshTabs(tabIndex);

					categoryTask = new CategoryRestAsyncTask(tabUniqueId,
							true);
					categoryTask.run(categoryTask.setupRequest());

				} else {

					setOnlyHomeTab();
					// Returning home clears the history and reloads the root as a fresh
					// list.
					mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					categoryTask = new CategoryRestAsyncTask("0", true);
					categoryTask.run(categoryTask.setupRequest());

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A fresh map each call. Its uniqueid "Home" matches the listener's case-insensitive "home"
	 * check.
	 */
	private ConcurrentHashMap<String, String> getHomeTab() {
		ConcurrentHashMap<String, String> homeTabMap = new ConcurrentHashMap<String, String>();
		homeTabMap.put("name", "Home");
		homeTabMap.put("uniqueid", "Home");
		return homeTabMap;
	}

	/**
	 * The non-empty onlyHome leaves only the Home tab and does not touch mTabDataSet.
	 */
	private void setOnlyHomeTab() {
		manageTabs(getHomeTab(), "0", "home");
	}

	@Override
	public int getRowLayout() {
		return R.layout.category_list_row;
	}

	/**
	 * Copies entries 0 to clickedIndex-1. A clickedIndex beyond the input size throws
	 * IndexOutOfBoundsException.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateTabs(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> input, int clickedIndex) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> returnData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		for (int i = 0; i < clickedIndex; i++) {
			returnData.add(input.get(i));
		}
		return returnData;
	}

	/**
	 * Returns the current tab's label when deeper than Home, "products" or the component at Home,
	 * and "" when parentId is empty or no tabs exist.
	 */
	public String getParentName(String parentId) {

		String parentName = "";
		if (Utils.isNotEmpty(parentId) && (currentTabs.size() > 0)) {
			int tabIndex = getCurrentTabIndex();
			if (tabIndex > 0) {
				SingleTabView tab = currentTabs.get(tabIndex);
				parentName = tab.getTabName();
			} else {
				if (component.contains("products")) {
					parentName = "products";
				} else {
					parentName = component;
				}
			}
		}
		return parentName;
	}

	private int getCurrentTabIndex() {

		// Callers treat 0 as Home and any value above 0 as a deeper level.
		return dynamicTab.getCurrentTabIndex() - 1;
	}

	/**
	 * Reads parent_id of row id, using the online set when it has rows. Callers pass 0, the first
	 * row shown.
	 */
	private String getParentId(int id) throws ItemNotFoundException {

		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

		try {
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0)
					&& (mOnlineDataSet == null || mOnlineDataSet.size() == 0)) {
				throw new ItemNotFoundException();
			}

			if (mOnlineDataSet != null && mOnlineDataSet.size() > 0) {
				map = mOnlineDataSet.get(id);
			} else {
				map = mOfflineDataSet.get(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map.get("parent_id");
	}

	@Override
	public void offlineListView() {
		// An empty parent makes offlineListView take the parent from the current tab.
		offlineListView("");
	}
	
	/**
	 * Shows the tab bar only in multicategory mode, and resets it to Home only until the first row
	 * tap.
	 */
	private void setTopTabBar() {
		
		if (isMulticategory) {
			tabIndicatorLayout.setVisibility(View.VISIBLE);
			if (!isListItemClicked) {
				setOnlyHomeTab();
			}
		} else {
			tabIndicatorLayout.setVisibility(View.GONE);
		}
	}

}

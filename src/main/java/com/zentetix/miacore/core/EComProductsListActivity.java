/*
 * Shows a list of e-commerce products, fetched from a REST endpoint when the device is online and
 * read from cached database rows when it is not. onCreate calls onCreateContentView, which wires
 * the retry, pull-to-refresh, item-click and scroll listeners and then starts the first-page
 * ProductsRestAsyncTask. The task parses the response in the background, hands the rows to
 * onPrePostExecute on the UI thread, and then writes them to the database. The flags genericLoad,
 * ptrTriggered, loadMore, isDataLoading and haveNet are not declared in this class, but the
 * listeners, resetParams and the task share them to decide whether the adapter is replaced or
 * appended to. The scroll listener fetches later pages from nextDataUrl through a separate
 * loadMoreTask.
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
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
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

/**
 * <li>Products list, optionally filtered by category_id; without a
 * category_id the full list of products is shown</li>
 * <li><b>PTR Implemented</b></li>
 * @description   SIMPLE LIST ACTIVITY with e-Commerce data
 */
public final class EComProductsListActivity extends ZenteTixListActivity{

/** COMPONENTS */
	private ProductsArrayAdapter mProductsArrayAdapter;

/** TASKS */
	private ProductsRestAsyncTask productsTask,loadMoreTask;

	/**
	 * onCreateContentView starts the first request itself, so hideProgressDialog runs right after
	 * that request is started, not after it completes.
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
		    // The layout id is kept in row because every adapter built here takes it: in
		    // offlineListView, onPrePostExecute and the category popup.
		    row = getRowLayout();
			if(IPConstants.app_settings.containsKey("app_custom_product_bg")) bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"),true, null);
			//Goolge Maps Layout Icon?
			if(this.wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			//SPINNER CATEGORY Layout Icon
			if(spinner != null && !isCategorised){
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			//BACK BUTTON Layout Icon?
			if(isCategorised && mBackButton != null){
				mBackButton.setVisibility(View.VISIBLE);
				mBackButton.setOnClickListener(backListener);
			}
			// RETRY LISTENER ON THE TEXTVIEW
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if(offlineBody != null) offlineBody.setVisibility(View.GONE);
							if(loadingDialog != null) showProgressDialog();
							if(productsTask != null) productsTask.cancel(true);
							productsTask = new ProductsRestAsyncTask(category_id,genericLoad);
							productsTask.run(productsTask.setupRequest());
						}else haveNet = false;
					} catch (Exception e) {e.printStackTrace();}
				}
			});
			setTableHeaderTitle("products");// POPULATE HEADER
			
			//INIT PTR LISTENER
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					// resetParams sets genericLoad and loadMore to false and empties nextDataUrl.
					// With ptrTriggered set to true just before, onPrePostExecute still rebuilds
					// the adapter from scratch instead of appending to it.
					resetParams();
					if(productsTask != null) productsTask.cancel(true);
					if(loadMoreTask != null) loadMoreTask.cancel(true);
					productsTask = new ProductsRestAsyncTask(category_id,genericLoad);
					productsTask.run(productsTask.setupRequest());
				}
			});
			
			//POSITION LISTENER
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> a, View v,
						int position, long id) {
					try {
						// The adapter row id is narrowed to an int to look up the product's unique
						// id. A lookup that finds nothing is handled by the ItemNotFoundException
						// catch below, and no activity is started.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if(StringUtils.isNotEmpty(uniqueID)){
							Intent mIntent = new Intent(EComProductsListActivity.this,
									Factory.of(Controller.class).getControllerClass("ProductDetailAdvancedViewController"));
							mIntent.putExtra("uniqueid", uniqueID);
							mIntent.putExtra("adMap", adMap);
							mIntent.putExtra("isChild", true);
							
							// CHECK EXTRAs!
							Object controller_args = null, context_args = null,legacy_args = null;
							try {
								//CHECK EXTRAs
								controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
								context_args = Utils.getBundleValue(getActivity().getIntent(), "context_args");
								legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "+(controller_args != null ? controller_args.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : "+(context_args != null ? context_args.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "+(legacy_args != null ? legacy_args.toString() : "<null>"));
							} catch(Exception ex){ex.printStackTrace();}
							LinkedTreeMap<String,Object> controller_args_map = null;
							if(controller_args != null){
								try { controller_args_map = (LinkedTreeMap<String,Object>) JSONParser.getInstance().parse(controller_args.toString(),LinkedTreeMap.class); } catch (Exception e) { e.printStackTrace();};
								// If parsing failed, the map is null and get throws before the
								// assignment, so the value read from the intent is kept. If the
								// map merely lacks the key, the value becomes null and is later
								// filled from preferences.
								try { context_args = controller_args_map.get("context_args");} catch (Exception e) { e.printStackTrace();}
								try { legacy_args = controller_args_map.get("legacy_args");} catch (Exception e) { e.printStackTrace();}
							}
							try {
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "+(controller_args != null ? controller_args.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : "+(context_args != null ? context_args.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "+(legacy_args != null ? legacy_args.toString() : "<null>"));
							} catch(Exception ex){ex.printStackTrace();}
							
							if(controller_args == null) controller_args = AppPreference.getInstance(EComProductsListActivity.this).getString("controller_args");
							if(context_args == null) context_args = AppPreference.getInstance(EComProductsListActivity.this).getString("context_args");
							if(legacy_args == null) legacy_args = AppPreference.getInstance(EComProductsListActivity.this).getString("legacy_args");
							// Each resolved value is copied into the detail intent and also saved
							// to preferences, so a later screen opened without these extras can
							// still recover them.
							if(controller_args != null){
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : "+controller_args.toString());
								Utils.copyBundleValue("controller_args", controller_args.toString(), mIntent);
								AppPreference.getInstance(EComProductsListActivity.this).putString("controller_args", controller_args.toString());
								}
							if(context_args != null){
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : "+context_args.toString());
								Utils.copyBundleValue("context_args", context_args.toString(), mIntent);
								AppPreference.getInstance(EComProductsListActivity.this).putString("context_args", context_args.toString());
							}
							if(legacy_args != null){
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : "+legacy_args.toString());
								Utils.copyBundleValue("legacy_args", legacy_args.toString(), mIntent);
								AppPreference.getInstance(EComProductsListActivity.this).putString("legacy_args", legacy_args.toString());
							}
	
							startActivity(mIntent);
							//DISPLAY AD?
							if(adBools[2] && mManager != null) mManager.requestAdAndShow(2000L);//DETAIL AD
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			//LISTVIEW SCROLL LISTENER
			mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					try{
					    /** CHECK SCROLL AND NETWORK */
						if (visibleItemCount == totalItemCount) tableFooter.setVisibility(View.GONE);
						// This is true once the last row is visible. With firstVisibleItem 10, 5
						// visible rows and 15 rows in total, 10+1+5 = 16 > 15, so it is true. With
						// 16 rows in total, 16 > 16 is false.
						boolean reachedEnd = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
						// Nothing is loaded while a page request is running or while the list is
						// idle, so onScroll calls caused by layout changes without user scrolling
						// do not fetch pages.
						if(!reachedEnd || isDataLoading || mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){}
						else { //SET REQUEST PARAMS and FIRE ASYNCTASK
							genericLoad = false;
							try{
								boolean canLoad = false;
							    canLoad = (EComProductsListActivity.this.loadMore && haveNetConnection() ? true : false);
							    if(canLoad){
							    	haveNet = true;
							    	try{
							    		//LOADING DATE AND NEXT LINK
									    Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									    tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										// An empty nextDataUrl or the value "EOF" means there are
										// no more pages. isDataLoading is set here and cleared
										// only at the end of onPrePostExecute, which keeps a
										// second page request from starting meanwhile.
										if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
											isDataLoading = true;
											ptrTriggered = false;
											if(loadMoreTask != null) loadMoreTask.cancel(true);
											loadMoreTask = new ProductsRestAsyncTask(category_id,genericLoad);
											// Later pages use the server-supplied next link
											// directly instead of setupRequest, so category and
											// location are not encoded again.
											loadMoreTask.run(nextDataUrl);
										}
										tableFooter.setVisibility(View.VISIBLE);
							    	} catch(RejectedExecutionException rexex){
							    		tableFooter.setVisibility(View.GONE);
							    	} catch (Exception ex) {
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
					} catch(Exception e){e.printStackTrace();}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});
			//TASK BUILDING
			genericLoad = true;
			ptrTriggered = false;
			if(productsTask != null) productsTask.cancel(true);
			if(loadMoreTask != null) loadMoreTask.cancel(true);
			productsTask = new ProductsRestAsyncTask(category_id,genericLoad);
			if(haveNet && genericLoad && !isDataLoading){
				haveNet = true; 
				// The list stays hidden until onPrePostExecute makes it visible, which happens
				// only for a non-empty result.
				mListView.setVisibility(View.GONE);
				productsTask.run(productsTask.setupRequest());
			} else { 
				offlineListView();
			}
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView,offlineBody,loadingDialog,"nodata");
		} catch (Resources.NotFoundException rex) {
			rex.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView,offlineBody,loadingDialog,"nodata");
		}catch (Exception ex) {
			ex.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView,offlineBody,loadingDialog,"nodata");
		}
	}
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPopup(EComProductsListActivity.this);// SHOW CATEGORY POPUP
		}
	};
	/**
	 * RESET PARAMS TO INITIAL STATE
	 */
	@Override
	public void resetParams(){
		// The current adapter is dropped only when online, so a refresh without a connection keeps
		// the rows already shown. nextDataUrl is emptied so the scroll listener fetches nothing
		// until a new link is set.
		genericLoad = false; loadMore = false; 
		if(mProductsArrayAdapter != null && haveNetConnection()){
			haveNet = true;
			mProductsArrayAdapter.clear(); mProductsArrayAdapter = null;
		} else haveNet = haveNetConnection();
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void setVariablesForDataSets() {
		// NOTHING TO DO
	}
	@Override // NOT USED
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {}
	
	/**
	 * OFFLINE HANDLER
	 */
	@Override
	public void offlineListView() {
		// Cached products are read from the database. An empty category_id selects every product.
		haveNet = false;
		try {
			/** get a cursor */
			Cursor c;
			if(Utils.isNotEmpty(category_id)) c = mDatabaseHelper.getFilteredProductsExt(category_id);
			else c = mDatabaseHelper.getFilteredProductsExt("");//all
			
			/** check if can populate list */
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row,converter(c),wantGPS,haveNet,gps);
				mListView.setAdapter(mProductsArrayAdapter);/** populate the listview */
				// The footer is detached from the list when it is hidden and no further page is
				// expected.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception ex) {ex.printStackTrace();}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only for a pull-to-refresh, so the first load on an
				// offline device shows only the cached list.
				if(ptrTriggered) showOfflineToast();
			} else {
				//NO CACHED DATA: nodata IF ONLINE, nonet OTHERWISE
				if (haveNetConnection()) handleExceptions(mListView,offlineBody,loadingDialog, "nodata");
				else handleExceptions(mListView,offlineBody,loadingDialog,"nonet");
			}
			// The cursor is passed to Utils.manageCursor only after its rows have been converted,
			// so the adapter does not depend on the cursor.
			Utils.manageCursor(c);
			setCategoryIconVisibility();//DEFINE ICON CATEGORY VISIBILITY
		} catch (Exception ex) {
			handleExceptions(mListView,offlineBody,loadingDialog,"nodata");
			ex.printStackTrace();
		}
		// The dialog is hidden and the refresh indicator completed on every path, including after
		// an exception, so the pull-to-refresh spinner never stays stuck.
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.products_list_row2;
	}

	/**
	 * SIMPLE CLASS FOR ASYNCHRONOUSLY GET A REST STRING FROM A URL IN "doInBackground" method
	 * PARSE IT AND DISPATCH TO "onPrePostExecute" in MainThread after that, populate UI
	 */
	private class ProductsRestAsyncTask extends AsyncTask {
		/** Global Vars */ String category_id = "";
		
		/**
		 * The task keeps its own category_id, which shadows the activity's field, so setupRequest
		 * uses the category captured when the task was built.
		 */
		ProductsRestAsyncTask(String categoryID, boolean loadWhat) { super(getActivity(), false); category_id = categoryID; }
		
		/**If Activity or AsyncTask Component, than Override *SetupRequest* Since you can not make main thread operations here*/
		@Override
		protected Void doInBackground(final String... param) {
			// haveNet is read on the background thread when the task runs. When it is false, the
			// cached list is shown on the UI thread instead.
			Log("URL CALLED: " + param[0]);
			try {
				if (haveNet) {
					// GET DATA && PARSE IN AN ASYNCHRONOUS SET
					final String restResult = queryRESTurl(getActivity(), param[0], offlineBody, loadingDialog);
					// The parsed rows are posted to the UI before the database writes, so the list
					// appears without waiting for createOrUpdate and deleteData. Any failure leads
					// to the "nonet" state.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(restResult);
					//FORWARD TO BACK TO MAINTASK
					runOnUiThread(new Runnable(){
						@Override
						public void run() { onPrePostExecute(mDataSet); }
					});
					// INSERT IN A SAFE THREAD
					mDatabaseHelper.createOrUpdate(mDataSet,null, "app_products","no");
					mDatabaseHelper.deleteData(mDeleteSet,"app_products");
				} else { runOnUiThread(new Runnable(){@Override public void run() { offlineListView(); }	});/** offline */}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mListView,offlineBody,loadingDialog,"nonet");
			}
			return null;
		}
		@Override protected void onPostExecute(Void unusedresult) { 
			super.onPostExecute(unusedresult);
			// After the background writes, the database may hold new categories, so the category
			// icon's visibility is checked again.
			setCategoryIconVisibility();//DEFINE ICON CATEGORY VISIBILITY
		}
		
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {	
				// check nullness
				if (result != null){
					// A pull-to-refresh or generic load discards the old adapter and shows only
					// the new rows. A page load appends to it. For example, 20 shown rows plus a
					// 10-row page give 30 rows, while a refresh returning 20 rows gives exactly
					// those 20.
					if((ptrTriggered || genericLoad) && mProductsArrayAdapter != null){
						mProductsArrayAdapter.clear();
						mProductsArrayAdapter = null;
					}
					if (mProductsArrayAdapter == null) mProductsArrayAdapter = new ProductsArrayAdapter(
																								getActivity(), 
																								row, result,
																								wantGPS,
																								haveNet,gps);
					else if (!result.isEmpty()) {
						for (ConcurrentHashMap<String, String> item : result) {
							mProductsArrayAdapter.add(item);
						}
					}
					//LINK LIST ADAPTER
					if(genericLoad) offlineBody.setVisibility(View.GONE); mListView.setAdapter(mProductsArrayAdapter);
					// STOP THE LOADING BEHAVOUR
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						// Only a generic load jumps back to the first row. Appended pages keep the
						// user's scroll position.
						if(genericLoad) mListView.setSelection(0); 
					}
				}
				//COMMON BEHAVIOUR
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
				// if footer is gone, remove it!
				if (tableFooter.getVisibility() == View.GONE&& !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception ex) {}
				}
				// A null or empty result hides the list and shows the "nodata" state.
				if (result != null && result.size() != 0) { mListView.setVisibility(View.VISIBLE); 
				} else {mListView.setVisibility(View.GONE); handleExceptions(mListView,offlineBody,loadingDialog,"nodata"); }
			} catch (Exception e2) {e2.printStackTrace();
				isDataLoading = false;
			}
			// Clearing isDataLoading on every path lets the scroll listener request the next page
			// again.
			isDataLoading = false;
		}
		/**
		 * COMPOSE THE REST REQUEST URL
		 */
		@Override
		public String setupRequest() {
			// If encoding fails, the empty url is returned. UTF-8 is a charset every Java platform
			// must support.
			String url = "";
			try {
				// Coordinates stay 0.0 unless the intent's has_distance extra equals "yes" (case
				// ignored). Only then are the gps coordinates used.
				double lat = 0.00d; double lng = 0.00d;
				if(getIntent().hasExtra("has_distance") &&
						Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) &&
						getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
					lat = gps.getLatitude(); lng = gps.getLongitude(); 
				}
				//FILTERED BY CATEGORY
				if(Utils.isNotEmpty(category_id)){
					String categoryid = URLEncoder.encode(category_id, "UTF-8");
					url = getBaseUrl("getproductsext") + "&category_id=" + categoryid+"&lat="+lat+"&lng="+lng;
				//CHILDREN OF A PARENT CATEGORY
				} else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)){
					String parentid = URLEncoder.encode(parent_id, "UTF-8");
					url = getBaseUrl("getproductsext") + "&childrens_of="+parentid+"&lat="+lat+"&lng="+lng;
				} else { url = getBaseUrl("getproductsext") + "&lat="+lat+"&lng="+lng;}	//ALL
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			return url;
		}
	}
	/**
	 * CANCEL ALL TASK!
	 */
	 @Override
		protected void onDestroy() {
		 	// Both the first-page and next-page tasks are asked to cancel before the activity is
		 	// torn down, so their callbacks do not reach released views.
		 	if(productsTask != null) productsTask.cancel(true);
			if(loadMoreTask != null) loadMoreTask.cancel(true);
		 	super.onDestroy();
		}
	/**
	 * FLURRY REQUIREMENTS
	 */
	 @Override
	 protected void onStop(){
		 // The Flurry session is ended here and registered again in onStart, so each visible
		 // period of the activity counts as one session.
		 FlurryAgent.onEndSession(this);
		 super.onStop();
	 }
	 @Override
	protected void onStart() {
		 super.onStart();
		 Utils.registerFlurryAgent(this);
	}
	 
	//------------------------------------------------------------
	// CATEGORIES SUBMENUS
	//------------------------------------------------------------
	private void showPopup(EComProductsListActivity ctx) {
		// The popup is built from the cached category rows, and that cursor is passed to
		// Utils.manageCursor right after the popup is created. The chosen category is applied only
		// when the popup is dismissed.
		if (ctx != null) {
			try {
				Cursor cursor = mDatabaseHelper.getProductsExtCategory("");
				//reset the PopUpWindow w/params
				window = new CategoryPopup(ctx,cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								// The popup sets the category when it is dismissed. A chosen
								// category reloads the cached products of that category; the
								// all-categories entry reloads all of them.
								String category_name = window.getCategory();//SET BY THE POPUP ON DISMISS
								if(Utils.isNotEmpty(category_name)){
									if(category_name.equalsIgnoreCase(getString(R.string.all_categories))) category_name = "";
									Cursor c = mDatabaseHelper.getFilteredProducts(category_name);
									// The filter reads cached products only and makes no network
									// request, so the result reflects the last data stored by a
									// task.
									mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row,converter(c),wantGPS,haveNet,gps);
									mListView.setAdapter(mProductsArrayAdapter);
									Utils.manageCursor(c);
								}
							} catch (Exception ex) {ex.printStackTrace();}
						}
					}
				});
				//CLOSE CURSOR
				Utils.manageCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The category spinner is shown only when the database holds more than one category and the
	 * list is not already limited to one category. This method never hides the spinner.
	 */
	private void setCategoryIconVisibility() {
		if(mDatabaseHelper != null){
			Cursor cursor = mDatabaseHelper.getProductsExtCategory("");
			Log("COUNT: " + cursor.getCount());
			if (cursor != null && cursor.getCount() > 1 && !isCategorised && spinner != null) spinner.setVisibility(View.VISIBLE);
			//CLOSE CURSOR
			Utils.manageCursor(cursor);
		}
	}
}

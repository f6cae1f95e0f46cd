/*
 * Shows the signed-in user's vouchers for one status in a pull-to-refresh list, with pages fetched
 * from a REST endpoint and a local database used as the offline fallback. executThread builds a
 * VoucherRestAsyncTask, whose setupRequest picks either the first-page URL or the stored next-page
 * URL. Its doInBackground fetches, runs parseJSON to flatten each item into a string map and
 * record paging and ad settings, then posts onPrePostExecute to the UI thread and writes the rows
 * to the database. Offline or on error, offlineListView shows the cached rows instead. The shared
 * flags genericLoad, ptrTriggered, loadMore and isDataLoading, together with nextDataUrl, decide
 * whether a result replaces or extends the list and keep a scroll from starting a second load.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Many of the fields used below, such as genericLoad, loadMore, nextDataUrl, adMap, tableFooter
 * and offlineBody, are not declared in this class and are shared with the inherited fragment code.
 */
public class VoucherListFragment extends GenericFragment implements IList {

	/**
	 * Layout resource for one row, taken from getRowLayout in onCreateView and passed to every
	 * adapter this class creates.
	 */
	private int row;
	private ListView mListView;
	private VouchersArrayAdapter vouchersArrayAdapter;
	/**
	 * executThread replaces voucherTask on every load, so refresh and retry cancel the old one
	 * before starting a new one.
	 */
	private VoucherRestAsyncTask voucherTask, loadMoreTask;
	protected Bundle mSaveInstance;
	private GPSTracker gps;
	private boolean wantGPS;
	private TextView mPBarTextView, tvFooterDate;
	/**
	 * Only read and written through getMyPosition and setMyPosition; nothing else in this class
	 * uses it.
	 */
	private	int	myPosition;
	private String tokenId;
	private boolean isLoginStarted;
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	/**
	 * Sent as the status query parameter and used to filter cached vouchers. It holds the text
	 * form of the int argument and stays "0" when no arguments were set.
	 */
	private String buy_status = "0";

	/**
	 * The status goes into the fragment arguments rather than a field, so it is still there when
	 * the platform recreates the fragment, and onCreateView reads it back.
	 */
	public static VoucherListFragment newInstance(int status) {
		VoucherListFragment fragment = new VoucherListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		fragment.setArguments(bundle);
		return fragment;
	} 

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;	
	}   
	
	@Override
	public void onResume() {
		// Reloads the list each time the fragment returns to the foreground, but only when a
		// session token exists and no load is already running.
		String sessionToken = getSessionToken();	
 		if(sessionToken.length() > 0 && (voucherTask == null || voucherTask.getStatus() == AsyncTask.Status.FINISHED)) {
			genericLoad = true;
			isDataLoading = true;
			// genericLoad was set just above, which marks this load as a fresh first page rather
			// than a next-page request.
			executThread(false);
		}
 		super.onResume();	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("FragmentVoucherListFragment");
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		
		mContext = mInflater.getContext();
		hideProgressDialog();

		View layout = mInflater.inflate(R.layout.events_view_layout2, container, false);
		try {
			LinearLayout	headerContainer = (LinearLayout)layout.findViewById(R.id.events_header_container);
			headerContainer.setVisibility(View.GONE);

			// tokenId is only filled from the session when the map has more than one entry and no
			// token was kept from an earlier pass.
			loginMap = SessionProvider.sessionManager(mContext);
	
			if ((loginMap.size() > 1) && Utils.isEmpty(tokenId)) {
						tokenId = loginMap.get(UserData.KEY_TOKEN);
			} 
					
			Bundle bundle = this.getArguments();
			if (bundle != null) {
				// The int is turned into text by concatenation, for example status 2 gives "2".
				this.buy_status = "" + bundle.getInt("status");
			}
		
			// Shared by offlineListView, which reads cached vouchers, and by the background task,
			// which writes fetched ones.
			mDatabaseHelper = SQLiteHelper.getInstance(mContext);
			
			row = getRowLayout();

			// haveNet is read later by doInBackground to choose between the network and the cache.
			if(haveNetConnection()) {
				haveNet = true; 
			}  else {
				haveNet = false;
			}
			
			gps = new GPSTracker(mActivity);
			if (wantGPS) {
				if(gps.canGetLocation()) {
				}
			}
			
				MemCacheableImageView bgContainer = (MemCacheableImageView)layout.findViewById(R.id.background_container);
				ImageManager bg = new ImageManager(mContext);
					
				Bitmap imageF = bg.getImageF("main_bg");
				bgContainer.setImageBitmap(imageF);
				bgContainer.setScaleType(SCALE_CENTER_CROP);			
		
			mPullRefreshListView = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);

// Set a listener to be invoked when the list should be refreshed.
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
// Do work to refresh the list here.
					String label = DateUtils.formatDateTime(mContext.getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					genericLoad = true;

					if (voucherTask != null) {
						voucherTask.cancel(true);
						voucherTask = null;
					}
					hideProgressDialog();
					if (haveNetConnection()) {
						haveNet = true;							
					} else {
						haveNet = false;
					}
					removePushExtras();
					// Read by offlineListView to decide on the offline toast and by
					// onPrePostExecute to decide whether to clear the adapter.
					ptrTriggered = true;
					isDataLoading = true;
					executThread(false);
				}
			});
			
			mListView = mPullRefreshListView.getRefreshableView();

			mListView.setHeaderDividersEnabled(false); // this doesn't affect real dividers
			mListView.setScrollingCacheEnabled(false);
			
			this.registerForContextMenu(mListView);
		 
			// Row spacing defaults to 1 px. A non-numeric setting throws NumberFormatException
			// here, which the outer catch swallows, so the rest of this setup is skipped.
			int rowSpace = 1; 
			if(IPConstants.app_settings.containsKey("app_std_table_row_space")) {
				rowSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
			}
		 
			// The divider is transparent when the setting is missing or is "clear"; any other
			// value is parsed as a color.
			if(IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
		 		if(IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
					 ColorDrawable dividerColor = new ColorDrawable(Color.TRANSPARENT);
					 mListView.setDivider(dividerColor);
				 } else {
					ColorDrawable dividerColor = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color")));
					mListView.setDivider(dividerColor);
				 }
			} else {
				ColorDrawable dividerColor = new ColorDrawable(Color.TRANSPARENT);
				 mListView.setDivider(dividerColor);
			}
		 
			// The divider height doubles as the gap between rows, so a spacing of 4 gives 4 px
			// gaps.
			mListView.setDividerHeight(rowSpace);
			if (rowSpace > 1) {
				mListView.scrollBy(0, rowSpace);
			}
		
			// The list fills the parent but is anchored above the ad container, so the ad never
			// covers rows.
			RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
// take care of banner ad		
			listParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);		 
		 
			// The full-width setting "yes" removes all margins and padding; any other value keeps
			// a 10 px margin and a small inner padding.
			if(IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
				listParams.setMargins(0, 0, 0, 0);
				mListView.setPadding(0, 0, 0, 0);				
			} else {
				listParams.setMargins(10, 10, 10, 10);
				mListView.setPadding(1, 1, 1, 5);
			}

			mPullRefreshListView.setLayoutParams(listParams);

			// Outside full-width mode the list gets a boxed background. The border and fill colors
			// each fall back to transparent when the setting is "clear", and the corner radius
			// falls back to 0 when it does not parse. The drawable uses a 2 px border and the
			// "round_top" shape.
			if(!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
			 
				int box_border_color = Color.TRANSPARENT;
				if(!IPConstants.getKeySafely(
						"app_std_box_border_color").equalsIgnoreCase("clear") ) {
					box_border_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
				}
					 
				int bg_table_color = Color.TRANSPARENT;
				if(!IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear") ) {
					bg_table_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));
				} 
				String border_radius_s = IPConstants.getKeySafely("app_std_border_radius");
				float radius_val = 0f;
					
				try {
					radius_val = Float.parseFloat(border_radius_s);
				} catch (Exception e) {
					// keep the default radius
				}

				GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius_val, bg_table_color, box_border_color, 2, "round_top");
				mListView.setBackgroundDrawable(lvBg);
			} else {
				mListView.setBackgroundColor(Color.TRANSPARENT);
			}
			// The error view stays hidden until handleExceptions shows it for an error type.
			offlineBody = (ErrorView)layout.findViewById(R.id.eView);
			offlineBody.setVisibility(View.GONE);

			Button tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Without a session the button is "Log in": it opens the login screen.
						if (getSessionToken().length() == 0) {
							startLoginViewActivity(getActivity(), "");
						} else if(haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;

							if (offlineBody != null) {
								offlineBody.setVisibility(View.GONE);
							}

							if (loadingDialog != null) {
								showProgressDialog();	
							}

							if (voucherTask != null) {
								voucherTask.cancel(true);
							}
							executThread(genericLoad);

						} else {
							haveNet = false;
						}			
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Animation rotAnim = CustomProgressBar.getAnimation();

			// A spinner row is added as a non-selectable footer. It shows progress while the next
			// page loads and is removed once paging has ended.
			tableFooter = (LinearLayout)mInflater.inflate(R.layout.cc_table_footer, null);
			tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, mContext);

			ImageView mPBarImageView = (ImageView)tableFooter.findViewById(R.id.pBar_image);
			Float scale = CustomProgressBar.getPBarScalingFactor("footer");
			mPBarImageView.setBackgroundDrawable(BitmapLoader.getScaledImageDrawable(R.drawable.default_ptr_rotate, scale, mContext));

			mPBarTextView = (TextView)tableFooter.findViewById(R.id.pBar_text);
			if(mPBarTextView != null) {
				mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, mContext);
			} 

			tvFooterDate = (TextView)tableFooter.findViewById(R.id.tvUpdateDate);
			// The date line is shown only when the setting is "yes" and hidden when the key is
			// absent; any other value leaves it as the layout defines it.
			if (IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")) {
				if (IPConstants.getKeySafely("app_std_progressbar_date_visibility").equals("yes")) {
					tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate,mContext);
				}
			} else {
				tvFooterDate.setVisibility(View.GONE);
			}
			tableFooter.setGravity(Gravity.CENTER);
			mListView.addFooterView(tableFooter, null, false);

			if(rotAnim != null) {
				mPBarImageView.startAnimation(rotAnim);
			}				

			mListView.setSelector(R.drawable.list_selector);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True once the last item, which counts the footer, is on screen. For 12 items
					// with first 6 and 6 visible, 6+1+6=13>12 is true. With first 5, 5+1+6=12 is
					// not greater than 12, so it is false.
					boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

					// When everything fits on one screen there is nothing more to scroll to, so
					// the footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.INVISIBLE);
					}			
					// A next page is only requested during an active scroll and while no load is
					// running. onScrollStateChanged below keeps mCurrentScrollState current.
					if (isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						// Clearing genericLoad marks the next load as a page request whose rows
						// are appended.
						genericLoad = false;
						try {
							if (loadMore && haveNetConnection()) {
								haveNet=true;
								try {
									Calendar cal = Calendar.getInstance(getActivity().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

									// "EOF" is the marker parseJSON stores when no further page
									// exists, so an empty value or "EOF" starts no request.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {					
								 		isDataLoading = true;										
										if (loadMoreTask != null) {
										 	loadMoreTask.cancel(true);
							 			}
										executThread(false);
									} 
									tableFooter.setVisibility(View.VISIBLE);

								}catch (RejectedExecutionException e) {
									tableFooter.setVisibility(View.INVISIBLE);
								}
								catch (Exception e) {
									tableFooter.setVisibility(View.INVISIBLE);
								}
							} else {
								haveNet = false;	
								tableFooter.setVisibility(View.INVISIBLE);
							}														
						} catch (IllegalStateException e){
							e.printStackTrace();
							tableFooter.setVisibility(View.INVISIBLE);
						}
					}
				}
			 
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			 });

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {				
					// The row id picks the row map from the loaded data set; an id that does not
					// fit an int goes through safeLongToInt first.
					int iid = NumberUtils.safeLongToInt(id);
					try {
						ConcurrentHashMap<String, String> rowMap = getRowMap(iid);
						if (rowMap != null && rowMap.size() > 0) {
							if (rowMap.containsKey("status") && rowMap.containsKey("vcode")) {
								String status = rowMap.get("status");
									Intent intent = null;
									// Status "3" opens the gift detail screen and any other status
									// opens the voucher detail screen. Both get the status, the
									// voucher code and the current ad settings.
									if (status.compareToIgnoreCase("3") == 0) {
										intent = new Intent(mContext, GiftDetailActivity.class);
									} else {
										intent = new Intent(mContext, VoucherDetailActivity.class);
									}
									intent.putExtra("status", status);
									intent.putExtra("vcode", rowMap.get("vcode"));
									intent.putExtra("adMap", adMap);	
									Utils.copyBundleValue("isChild", true, intent);
									startActivity(intent);
									// adBools is built by getAdBooleans in parseJSON, and its
									// third flag turns on an ad request after a row click.
									if (adBools[2]) {
										if (mManager != null) {
											mManager.requestAdAndShow(2000); // on row click we show ad
										}
									}
							}
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The list stays hidden until onPrePostExecute or offlineListView has rows to show.
			mListView.setVisibility(View.GONE);

			if(haveNetConnection()) {
				haveNet = true;
				genericLoad = true;

				// genericLoad was just set, so only isDataLoading can block this first load, for
				// example when onResume has already started one.
				if ((genericLoad) && (!isDataLoading)) {
					if (voucherTask != null) {
						voucherTask.cancel(true);
						voucherTask = null;
					}  
					isDataLoading = true;
					executThread(false);
				} 
			} else {
				haveNet = false;
				offlineListView();
			}
					
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}  

		// The ad container is looked up after the try block, so it is set even when setup stopped
		// early.
		adLayout = (RelativeLayout) layout.findViewById(R.id.adsdkContent);
		return layout;	    			
	}

	/**
	 * Always returns a non-null string: "" when there is no session map, it is empty, or it has no
	 * token. Callers test length() > 0 to check for a login.
	 */
	private String getSessionToken() {
		HashMap<String, String> sessionMap = SessionProvider.sessionManager(mContext);
		 		
		String token = "";
		 		
		if (sessionMap != null && sessionMap.size() > 0) {
			if (sessionMap.get(UserData.KEY_TOKEN) != null) {
				token = sessionMap.get(UserData.KEY_TOKEN);
			}
		}
		return token;
	}
	
	/**
	 * Can be called from the background task, so the error display is posted to the UI thread.
	 * When no activity is attached, the error is dropped.
	 */
	void handleErrorInFragment(final String errorType) {
		if(mActivity != null){
			mActivity.runOnUiThread(new Runnable() {
				public void run() { 
					handleExceptions(mListView, offlineBody, loadingDialog, errorType);
				}
			});
		}	 
	}
	
	/**
	 * Each call creates a new task and stores it in voucherTask. setupRequest runs on the calling
	 * thread before the task starts, so it reads the paging fields as they are at that moment.
	 * Without a token no request is made and a "notloggedin" error is shown.
	 */
	private void executThread(boolean genericLoad) {
		String sessionToken = getSessionToken();
		if(sessionToken.length() > 0) {
				voucherTask = new VoucherRestAsyncTask(genericLoad);
				voucherTask.run(voucherTask.setupRequest());
		} else {
		// not logged in	
			handleErrorInFragment("notloggedin");
		}
	}
 
	/**
	 * Clears paging state and nextDataUrl. The adapter is dropped only when online, so a cached
	 * list stays on screen while offline.
	 */
	@Override
	public void resetParams() {		
		genericLoad = false;
		loadMore = false;  
		if(vouchersArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			vouchersArrayAdapter.clear();
			vouchersArrayAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		isDataLoading = false;
		try {
			Cursor	c = mDatabaseHelper.getVouchers(buy_status);
			if(c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
					vouchersArrayAdapter = new VouchersArrayAdapter(getActivity(),row, mOfflineDataSet, wantGPS, haveNet, gps);
					mListView.setAdapter(vouchersArrayAdapter);
					// The footer is removed only when it is already hidden and there are no more
					// pages; the catch covers a footer that was removed before.
					if (tableFooter.getVisibility() == View.GONE &&
							!loadMore) {
						try {
							mListView.removeFooterView(tableFooter);
						} catch (Exception e) {
							// item footer not exists?
						}
					}
					mListView.setVisibility(View.VISIBLE);
					if (ptrTriggered) {
						showOfflineToast();
					}
		
			}else {
				mListView.setVisibility(View.GONE);
				handleErrorInFragment("nodata");
			}
			
			Utils.manageCursor(c);
		} catch (Exception e1) {
			e1.printStackTrace();
			hideProgressDialog();
			handleErrorInFragment("nonet");
		}
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void populateListView( final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
			
	}
	@Override
	public void setVariablesForDataSets() {
	
	}

	@Override
	public int getRowLayout() { 
		return R.layout.vouchers_list_row;
	}

	@Override
	public void onDestroy() {
		if (voucherTask != null ) {
			voucherTask.cancel(true);
		}
    
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(mActivity);
		
		super.onStop();    
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(getActivity());
	}
	
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	 				
		try{
			JSONObject jObject = new JSONObject(json);
			@SuppressWarnings("unchecked")
			Iterator<String> keys = jObject.keys();  
			String currentKey = null;
			// Reset first so a response without "next" ends paging below.
			nextDataUrl = "";
			while( keys.hasNext() ) {
				currentKey = keys.next();
				if (currentKey.equals("data")) { // JSON data
					if (jObject.get("data") instanceof JSONArray) {
						JSONArray mJSONData = jObject.getJSONArray("data"); 
						for (int i = 0; i < mJSONData.length(); i++) {
							JSONObject innerJObject = mJSONData.getJSONObject(i); 
							@SuppressWarnings("unchecked")
							Iterator<String> innerKeys = innerJObject.keys();
							String currentInnerKey = null;
							ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
							while(innerKeys.hasNext()) {
								currentInnerKey = innerKeys.next();
								if(currentInnerKey.equalsIgnoreCase("price")) {
									if(innerJObject.get("price") instanceof JSONObject) {
										JSONObject priceObj = innerJObject.getJSONObject("price");
										@SuppressWarnings("unchecked")
										Iterator<String> priceKeys = priceObj.keys();
										String currentPriceKey = null;
										while(priceKeys.hasNext()) {
											currentPriceKey = priceKeys.next();
											if(currentPriceKey.equalsIgnoreCase("data")) {
												JSONObject dataObj = priceObj.getJSONObject("data");
												@SuppressWarnings("unchecked")
												Iterator<String> dataKeys = dataObj.keys();
												String dataInnerKeys = null;
												while(dataKeys.hasNext()) {
													dataInnerKeys = dataKeys.next();
													dataMap.put(dataInnerKeys, dataObj.optString(dataInnerKeys));
												}
											}
										}
									}
								} else if(currentInnerKey.equalsIgnoreCase("product")) {
									if(innerJObject.get("product") instanceof JSONObject) {
										JSONObject productObj = innerJObject.getJSONObject("product");
										@SuppressWarnings("unchecked")
										Iterator<String> productkeys = productObj.keys();
										String currentProductKey = null;
										while(productkeys.hasNext()) {
											currentProductKey = productkeys.next();
											if (currentProductKey.equalsIgnoreCase("uniqueid")) {
												dataMap.put("product_uniqueid", productObj.optString(currentProductKey));
											} else {
												dataMap.put(currentProductKey, productObj.optString(currentProductKey));
											}
										}
									}
								} else {
									dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
								}
							}
							mDataSetJSON.add(dataMap);
						}
					} else {
						Log("JSON ERROR");
					}
				} 
				
				// Ad settings go into adMap, with empty values stored as "". This check is
				// separate from the "data" branch, while the "next" and "deleted" checks are
				// chained to it with else.
				if (currentKey.equals("adv_settings")) {
					JSONObject adJsonObj = jObject.getJSONObject("adv_settings");
					@SuppressWarnings("unchecked")
					Iterator<String> adKeys = adJsonObj.keys();				
					String currentInnerKey = null;
					while (adKeys.hasNext()) {
						currentInnerKey = adKeys.next();
						String optedString = adJsonObj.optString(currentInnerKey);
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, ""); 
						} else {
							adMap.put(currentInnerKey, optedString);
						}
					}
				}			
			// Next URL for more data
				else if (currentKey.equals("next")) {
					nextDataUrl = jObject.get("next").toString();
				} 
				
				else if (!loadMore && currentKey.equals("deleted")) {
					JSONArray mJSONDelete = jObject.getJSONArray("deleted");

					for(int d = 0; d < mJSONDelete.length(); d++)
					{
						mDeleteSet.add(mJSONDelete.optString(d));						
					}
				}
			} // while end
			
			// Paging goes on only when a page has more than 9 rows and a usable next URL. For
			// example, 10 rows with a "next" URL keep loadMore true, while 9 rows end paging with
			// "EOF" even when a next URL was sent.
			sizeLimit = mDataSetJSON.size();
			
			if  (sizeLimit > 9) {
				if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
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
			// mOnlineDataSet collects the rows of every page parsed, not just the latest.
			mOnlineDataSet.addAll(mDataSetJSON);
			//Prepare Advertise booleans
			adBools = getAdBooleans(adMap);
		} catch (Exception e) {
			e.printStackTrace();
			handleErrorInFragment("nodata");
			mDataSetJSON = null;
		}
		return mDataSetJSON;				
	}
	
	@Override
	public int getDeviceHeight() {
		return 0;		
	}

	@Override
	public void Log(String paramString) {
		Logger.onChannel(Channel.DEBUG, paramString);		
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData, String sectionKey) {
		return null;
	}

	@Override
	public void startActivityByPush(Class activityClass) {
		 
	}

	/**
	 * The login screen class is looked up through the controller factory and started with NEW_TASK
	 * and CLEAR_TOP. Deep-link extras are passed on only when both "Id" and "isInternalLink" are
	 * present. root_activity and the child flags tell the login screen where it was opened from.
	 */
	private void startLoginViewActivity(Activity activity, String sessionToken){
		Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		if(getActivity().getIntent().hasExtra("Id") && getActivity().getIntent().hasExtra("isInternalLink")) {
			intent.putExtra("Id", getActivity().getIntent().getStringExtra("Id"));
			intent.putExtra("isInternalLink", getActivity().getIntent().getBooleanExtra("isInternalLink", false));
		}		
		intent.putExtra("root_activity", "VouchersViewPagerActivity");
		intent.putExtra("fromParent", "YES"); 
		intent.putExtra("isChild", true);
		intent.putExtra(UserData.KEY_TOKEN, sessionToken);
		startActivity(intent);
	}

	/**
	 * Started through run(url). doInBackground fetches, parses and caches, and it reaches the
	 * views only by posting to the activity's UI thread.
	 */
	private class VoucherRestAsyncTask extends AsyncTask {

		VoucherRestAsyncTask(boolean genericLoad) {
			super(VoucherListFragment.this.getActivity(), false);
		}
	    
		@Override
	    protected Void doInBackground(String... urls) {
			// the session token is masked before logging
			VoucherListFragment.this.Log("URL CALLED: " + urls[0].replaceAll("token=[^&]*", "token=***"));
			boolean isException = false;
			// haveNet is decided on the UI thread before the task starts; when it is false the
			// network is skipped and the cache fallback below runs.
			if(haveNet) {
				try {

				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(VoucherListFragment.this.getActivity(), urls[0], offlineBody, VoucherListFragment.this.loadingDialog));
		            
				// The list is updated only when an activity is attached and parsing gave a result.
				if(VoucherListFragment.this.mActivity != null && mDataSet != null) {
					VoucherListFragment.this.mActivity.runOnUiThread(new Runnable() {
						public void run() {
							onPrePostExecute(mDataSet);
						}
					});
				}
				
				// Fetched rows are written to the voucher table on the background thread after the
				// UI update has been posted.
				mDatabaseHelper.createOrUpdate(mDataSet, null, "app_user_vouchers", "NO");
				} catch (Exception e) {
					e.printStackTrace();
					isException = true;
				}
			}
				// Runs when offline or when the fetch or cache write failed, and shows the cached
				// rows on the UI thread.
				if (!haveNet || isException) { // offline case
					try {
						if(VoucherListFragment.this.mActivity != null) {
							VoucherListFragment.this.mActivity.runOnUiThread(new Runnable() {
							public void run() {
								offlineListView();
							}
							});
						}
		    		} catch (Exception e) {
		    			e.printStackTrace();		    		
		    			handleErrorInFragment("nodata");
		    		}
				 } 
			    		
			return null;
		}
 
		/**
		 * The progress dialog brackets the task: shown before the background work and hidden after
		 * it.
		 */
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			VoucherListFragment.this.showProgressDialog();
		}

		@Override
	    protected void onPostExecute(Void unusedresult) {
	 
			super.onPostExecute(unusedresult);	
			VoucherListFragment.this.hideProgressDialog();
		}
	    
		@Override
	    public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
	    	try {
				if (result != null) {
				// A refresh or retry replaces the list. In any other case, the page's rows are
				// appended.
				if ((ptrTriggered || genericLoad) && vouchersArrayAdapter != null) {
					vouchersArrayAdapter.clear();
					vouchersArrayAdapter = null;
				}

				if (vouchersArrayAdapter == null) {
						vouchersArrayAdapter = new VouchersArrayAdapter(VoucherListFragment.this.getActivity(),row, result, false, haveNet, gps);
				} else {					
					if (!result.isEmpty()) {
							for (ConcurrentHashMap<String, String> hash : result) { 
								vouchersArrayAdapter.add(hash);
							}
					}
				}

				if(genericLoad) {
					offlineBody.setVisibility(View.GONE); 
				}
 
				// The adapter is set again on every result, including pages that were appended to
				// the existing adapter.
				mListView.setAdapter(vouchersArrayAdapter);
				// With no further pages the footer is hidden, and a fresh first-page load scrolls
				// back to the top.
				if (!loadMore) {
					tableFooter.setVisibility(View.GONE);
					if (genericLoad) {
						mListView.setSelection(0);
					}
				}
			} else {
				offlineListView();
			}
			
			VoucherListFragment.this.hideProgressDialog();
			mPullRefreshListView.onRefreshComplete();
			if (tableFooter.getVisibility() == View.GONE &&
					!loadMore) {
				try {
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) {
					// item footer not exists?
				}
			}
			// An empty result still reports "nodata" even though the adapter was set.
			if(result == null || result.size() == 0) {
				handleErrorInFragment("nodata");
			} else {
				mListView.setVisibility(View.VISIBLE); 
			}
			
		} catch (Exception e) {
			e.printStackTrace();	    		
				handleErrorInFragment("nodata");
		}
			// Reset even after an exception, so a later scroll can request the next page.
			isDataLoading = false;
	}
	    
	    @Override
		public String setupRequest() {
			String token = getSessionToken();
			String url = getBaseUrl("getuservouchers") + "&token=" + token +  ("&status=" + buy_status);
			if (!genericLoad && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				url = nextDataUrl;
			}
		
			Logger.onChannel(Channel.DEBUG, "# url : " + url.replaceAll("token=[^&]*", "token=***"));
			return url;
		}
	}
	
	public int getMyPosition() {
		return myPosition;
	}

	public void setMyPosition(int myPosition) {
		this.myPosition = myPosition;
	}	
}

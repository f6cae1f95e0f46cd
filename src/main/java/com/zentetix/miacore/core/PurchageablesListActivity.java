package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * Shows a list of purchasable products; picking one opens the payment detail screen
 */
@SuppressWarnings("unchecked")
public final class PurchageablesListActivity extends ZenteTixListActivity {
	
	/** holds all the data **/
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> products = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	private PuchagesableProductsAdapter productsAdapter;
	private String task;
	public ArrayList<String> mMethodsArray = new ArrayList<String>();
	public HashMap<String, ArrayList<String>> mPaymentMethods = new HashMap<String, ArrayList<String>>();
	private PurchageAblesAsyncTask purchageAblesTask;
	
	//----------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------
	/** empty constructor **/
	public PurchageablesListActivity(){}
	
	@Override
	protected void onResume() {
		// Without a login token, the screen closes only when it was opened for a task; opened
		// without a task, it stays open.
		if(!SessionProvider.haveLoginToken(mContext))
			if(task != null && task.length() > 0) finish();
		super.onResume();
	}
	
	@Override
	public void setVariablesForDataSets() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//this is needed for the skipped traditional header
		//and the additional header, that has to be seen with moving list
		skipTraditionalHeader = true;
		//call the super method
		super.onCreate(savedInstanceState);
		//call the internal, because we skipped the setContentView
		//call the oncreate by hand
		onCreateContentView();
	}
	
	@Override
	public int getRowLayout() {
		return R.layout.purchageables_list_row;
	}
	
	/** parse the products JSON returned by the web service
	    @param JSONString the data set to srep out **/
	public void parseJSONWithMultiProducts(String JSONString) {
		try {
			String currentKey, currentProductsKey, currentInnerKey, currentPricesKey;
			ConcurrentHashMap<String, String> productMap = null;
			ConcurrentHashMap<String, String> pricesMap = null;
			// Payment methods are reset on each parse, even when the response holds no products.
			if(mPaymentMethods != null) mPaymentMethods.clear();
			JSONObject jObject  = new JSONObject(JSONString);		//initialize the JSONObject with the given String
			Iterator<String> allProductKeys = jObject.keys();						//store the keys of the JSONObject into an Iterator array
			while (allProductKeys.hasNext()) {							//loop through the Jsonobject
				currentKey = allProductKeys.next(); 					//store the current key from Iterator array
				if(currentKey.equalsIgnoreCase("products")) {
					// The old parse results are dropped only when a products key is present; a
					// response without one leaves the previous list in place. A new list is filled, so
					// the one the adapter shows is not changed off the UI thread.
					productsArray = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
					if(jObject.get(currentKey) instanceof JSONObject) {	//check if the found object is of the instance of JSONOBject
						JSONObject productsObj = jObject.getJSONObject(currentKey);
						Iterator<String> productsKeys = productsObj.keys();				//store the keys of the JSONObject into an Iterator array
						while (productsKeys.hasNext()) {		
							currentProductsKey = productsKeys.next(); 	
							if(currentProductsKey.equalsIgnoreCase("data")) {
								if(productsObj.get(currentProductsKey) instanceof JSONArray) {  //check if the found object is of the instance of JSONArray
									JSONArray dataArray = productsObj.getJSONArray(currentProductsKey);
									for(int i = 0; i < dataArray.length(); i++) {
										JSONObject innerJObject = dataArray.getJSONObject(i);
										String uniqueid = innerJObject.optString("uniqueid");
										Log("UNIQUEID: " + uniqueid);
										Iterator<String> innerKeys = innerJObject.keys();	
										boolean hasPrice = false;
										productMap = new ConcurrentHashMap<String,String>();//map to store the parsed product data, coming from the web service JSONArray
										while (innerKeys.hasNext()) {
											currentInnerKey = innerKeys.next();
											if(currentInnerKey.equalsIgnoreCase("payment_methods")) {
												JSONArray jsonArray = innerJObject.getJSONArray(currentInnerKey);
												// Only the first entry of the payment_methods array
												// is kept; an empty array throws here, and the catch
												// below ends the whole parse with the nodata state.
												productMap.put(currentInnerKey, jsonArray.getString(0));
											} else if(currentInnerKey.equalsIgnoreCase("prices")) {
												isNewPrice = true;
												pricesMap = new ConcurrentHashMap<String,String>();//map to store the parsed prices
												if(innerJObject.get(currentInnerKey) instanceof JSONObject) {
													JSONObject pricesObj = innerJObject.getJSONObject(currentInnerKey);
													Iterator<String> pricesKeys = pricesObj.keys();
													while (pricesKeys.hasNext()) {
														currentPricesKey = pricesKeys.next();
														pricesMap.put(currentPricesKey, pricesObj.optString(currentPricesKey));
														// Every currency goes into pricesMap, but only
														// DEF_CURRENCY sets the displayed value and price
														// fields.
														if(currentPricesKey.equalsIgnoreCase(DEF_CURRENCY)) {
															String priceValue = pricesObj.optString(currentPricesKey);
															HashMap<String, String> map = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY, pricesObj.optString(currentPricesKey));
															if(map != null && map.size() > 0) {
																productMap.put("value", priceValue);
																// "value" keeps the raw amount from the JSON, while
																// "price" keeps the formatted string with the
																// currency symbol.
																productMap.put("price", map.get("symboled_currency_end"));
																hasPrice = true;
															} else {
																productMap.put("price", "");
															}
														} 
													}
												} else {
													productMap.put("price", "");
												}
											} else {
												// payment_methods and prices are kept above; this
												// branch takes every other key.
												productMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));			//store every other item of the product in our map, used key- value pairs
											}
										}
										// A product is listed only when it has a price in
										// DEF_CURRENCY that could be formatted; products without
										// one are dropped silently.
										if(hasPrice) productsArray.add(productMap); 						//add the Object of the map to the dataset, which holds all our stuff
									}
								}
							} 
						}
					}
				} 
			}
		} catch (Exception ex) {
			// Any parse failure, including malformed JSON, switches the screen to the nodata state
			// instead of showing a partial list.
			ex.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		
	}
	
	@Override
	public void onCreateContentView() {
		try {
			// The task extra is optional; a missing extras bundle throws and leaves task null.
			try { task = getIntent().getExtras().getString("task");					
			} catch(Exception ex) {}
			
			row = getRowLayout();
			if(IPConstants.app_settings.containsKey("app_custom_staff_bg")) bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);		//start the thread which will load the image of any type from a given path
			//hide the map and the spinner, this screen shows a list only
			if(wantGPS && mappa != null) mappa.setVisibility(View.GONE);			
			if(spinner != null) spinner.setVisibility(View.GONE);
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						haveNet = haveNetConnection();
						if(haveNet) {//do it while there is a connection present
							genericLoad = true; ptrTriggered = false;
							if(offlineBody != null) offlineBody.setVisibility(View.GONE);
							if(loadingDialog != null) showProgressDialog();
							// Any running load is cancelled first, so that two requests do not
							// both publish into the list.
							if(purchageAblesTask != null) purchageAblesTask.cancel(true);
							purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
							purchageAblesTask.run(purchageAblesTask.setupRequest());
						} else haveNet = false;
					} catch(Exception ex) { ex.printStackTrace(); }
				}
			});
			
			if(skipTraditionalHeader) {
				//set additional plugin info		
				TextView tvHeader = new TextView(mContext);  
				tvHeader.setText(getString(R.string.list_of_products_header));
				tvHeader.setPadding(10, 10, 10, 10);
				if(IPConstants.app_settings.containsKey("app_std_purchageable_header_text_font")) {
					Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_purchageable_header_text_font"));
					tvHeader.setTypeface(tvSubtitleTypeface);
				}
				if(IPConstants.app_settings.containsKey("app_std_purchageable_header_text_size")) tvHeader.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_purchageable_header_text_size")).floatValue());
				if(IPConstants.app_settings.containsKey("app_std_purchageable_header_text_color")) tvHeader.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_purchageable_header_text_color")));
				if(IPConstants.app_settings.containsKey("app_std_purchageable_header_bg_color")) tvHeader.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_purchageable_header_bg_color")));
				// The header is added to the list itself, so it scrolls with the rows; this is one
				// of the header rows behind the position offset in the click handler.
				mListView.addHeaderView(tvHeader);
			}
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {				
					try {
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// Do work to refresh the list here.
						resetParams();
						if(purchageAblesTask != null) purchageAblesTask.cancel(true);
						purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
						purchageAblesTask.run(purchageAblesTask.setupRequest());
					} catch(Exception ex) { ex.printStackTrace();
					}
				}
			});
			
			if(tableFooter != null) tableFooter.setVisibility(View.GONE);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						/** start up the new acitivity(request payment detail activity) **/
						final ConcurrentHashMap<String,String> selectedProduct = products.get(position - 2);
						/** HashMap with the selected productt data **/
						HashMap<String,String> prod = ManipulateDataSets.converConcurrentMapToMap(selectedProduct);
						/** itent holding the data abd opening the activity with the payment detail **/
						Intent intent = new Intent(mContext, Factory.of(Controller.class).getControllerClass("voucherpaymentdetailcontroller"));
						Utils.copyBundleValue("products", Utils.getBundleValue(getIntent(), "products"), intent);
						Utils.copyBundleValue("payment_methods", selectedProduct.get("payment_methods"), intent);
						/** current product selected data **/
						intent.putExtra("itemMap", prod);
						/** if there is a subordinate detail screen for the selected data **/
						intent.putExtra("isChild", true);
						String payment_method = selectedProduct.get("payment_methods");
						// This strips JSON array punctuation and underscores from the stored
						// method, e.g. ["credit_card"] becomes creditcard, which is then sent on
						// as the next screen's task.
						if(payment_method != null) payment_method = payment_method.replaceAll("\\[", "").replaceAll("\\]","").replaceAll("\"", "").replaceAll("\\_","");
						intent.putExtra("task", payment_method);	
						startActivity(intent);
						// This screen is closed once the payment detail screen is started, so
						// going back does not return to this list.
						finish();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			genericLoad = true; 
			ptrTriggered = false;
			purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
			
			
			//if the data is sent over from the service ride the data drom the intent
			Log("FROM SERVICE: " + getIntent().getStringExtra("uniqueid"));
			// Data passed in the intent is shown directly, with no server request; the network
			// load runs only when this extra is absent.
			if(getIntent().hasExtra("listdata")) {
				Serializable obj = getIntent().getSerializableExtra("listdata");
				if (obj != null) {
					if(obj instanceof ArrayList) {
						try {
							ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj;
							// This replaces the list instance created in the field declaration
							// with a copy converted from the intent list.
							productsArray = ManipulateDataSets.converListToCopyOnArrayList(list);
							
							// An empty or missing list from the intent shows nothing here; the
							// empty state comes only from onPrePostExecute.
							if(productsArray !=null && productsArray.size() > 0) purchageAblesTask.onPrePostExecute(productsArray);
						} catch(Exception ex) { ex.printStackTrace(); }
					} 
				}
			} else if(haveNetConnection() && genericLoad && !isDataLoading) {
				//load from the server if the connection is present
				haveNet = true;
				if(purchageAblesTask != null) purchageAblesTask.cancel(true);
				// The list stays hidden until onPrePostExecute has a non-empty result and makes it
				// visible.
				mListView.setVisibility(View.GONE);
				purchageAblesTask.run(purchageAblesTask.setupRequest());
				// The task cancelled above never starts its request; this new one makes the load.
				purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
				purchageAblesTask.run(purchageAblesTask.setupRequest());
			}
			
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");	
		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	@Override
	public void offlineListView() {
		
	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		
	}

	/**=============================================================================
	 *  Loading stuff from server
	 ==============================================================================*/
	/** inner class for Async task refresh callings from server **/
	private class PurchageAblesAsyncTask extends AsyncTask {
		
		PurchageAblesAsyncTask(final boolean genericLoad) {
			// The genericLoad argument is not stored; the task reads the activity's own
			// genericLoad field.
			super(getActivity(), false);
		}
		
		@Override
		protected  Void doInBackground(String... url) {
			Log("URL CALLED: " + url[0]);
			boolean isException = false;
			if(haveNet) {		// check for network connection
				try {			// loading data files from server
					// Fetching and parsing both run on the background thread; only the display
					// step is posted to the UI thread.
					parseJSONWithMultiProducts(queryRESTurl(getActivity(), url[0], offlineBody, loadingDialog));
					runOnUiThread(new Runnable(){
						public void run() {
							// When the parse gives no products, onPrePostExecute shows the nodata
							// state; either way it clears the progress dialog and refresh indicator.
							onPrePostExecute(productsArray);	//show the parsed products
						}
					});
				} catch(Exception ex) {
					ex.printStackTrace();
					isException = true;
				}
			}
			//nothing is shown if there is no network connection, or if any error occurred
			if(!haveNet || isException) {
				try {
					runOnUiThread(new Runnable(){
						public void run() {}
					});
				} catch(Exception ex) {
					ex.printStackTrace();
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}
			}
			return null;
		}
		
		@Override
		public String setupRequest() {
			// The request URL comes from the stored "detail_view_url" preference, not from the
			// intent.
			return mAppPreference.getString("detail_view_url");
		}
		
		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);
		}
		
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			runOnUiThread(new Runnable(){
				public void run() {
					try {
						// The click handler reads from products, so this assignment must happen
						// before any row can be tapped.
						products = result;
						if(result != null) {
							// Each result gets its own adapter, as each parse fills a new list.
							productsAdapter = new PuchagesableProductsAdapter(getActivity(), row, result);
								if(genericLoad) offlineBody.setVisibility(View.GONE);
								mListView.setAdapter(productsAdapter);
								productsAdapter.notifyDataSetChanged();
						} 
						// The footer is removed only when it is hidden and no further page is
						// expected.
						if(tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
							try { mListView.removeFooterView(tableFooter);
							} catch(Exception ex) {}
						}
						if(result !=null && result.size() > 0) mListView.setVisibility(View.VISIBLE);
						else handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
					} catch(Exception ex) { ex.printStackTrace();
					}
					// These run even when displaying fails, so the spinner and refresh state are
					// always cleared and a new load is allowed.
					hideProgressDialog();
					mPullRefreshListView.onRefreshComplete();
					isDataLoading = false;
				}
			});
		}
	}
	
	@Override
	public void resetParams() {
		ptrTriggered = true; 
		genericLoad = true; 
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling on destroy keeps a late result from touching views of a finished activity.
		if(purchageAblesTask != null) purchageAblesTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The Flurry session is ended in onStop to pair with the registration in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
}

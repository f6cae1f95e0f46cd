/*
 * Shows the rooms available at one property for a check-in/check-out range and guest count,
 * fetched from a remote service, and passes a chosen room on to a card-payment screen. onCreate
 * reads the search parameters from the intent extras. onCreateContentView then wires the header,
 * retry, pull-to-refresh and scroll listeners and starts the first RoomsListRestAsyncTask. That
 * task POSTs the parameters on a background thread, turns the JSON "data" field into a list of
 * string maps and posts it to the UI thread, where onPrePostExecute rebuilds or extends
 * RoomsListArrayAdapter. The inherited flags genericLoad, ptrTriggered, loadMore and isDataLoading
 * decide whether a response replaces rows or appends them, and offlineListView fills the list from
 * the local database when no request is started.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RoomsListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {
	
	/**
	 * Search parameters copied from the launching intent in onCreate; doInBackground sends them as
	 * POST fields and onReservationClick forwards them to the payment screen.
	 */
	private String city;
    private String newtwork;
    private String checkin_date;
    private String checkout_date;
    private String pax;
    private String property_id;
    /**
     * Starts as an empty string, but onCreate overwrites it with Bundle.getString, which yields
     * null when the "hotel_name" extra is absent.
     */
    private String hotel_name = "";
	/**
	 * Task for a full or refreshed load; it is cancelled before being replaced, so a stale
	 * response finds itself cancelled on the UI thread and drops its rows.
	 */
	private RoomsListRestAsyncTask roomsTask;
	
	private ChangeLocationView changeLocation;
	private LocationFilterItem locationFilter;
	private RoomsListArrayAdapter mRoomsListArrayAdapter;
	/**
	 * Separate task for the next page, kept apart from roomsTask so a refresh can cancel both; the
	 * cancelled branch in doInBackground uses identity with this field to release isDataLoading.
	 */
	private RoomsListRestAsyncTask loadMoreTask;
	
	/**
	 * Latest non-null data set delivered by onPrePostExecute, replaced as a whole on each response
	 * rather than merged.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	
	/**
	 * Attached to the inherited spinner in onCreateContentView; tapping it opens the category
	 * popup built by showPopup.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(RoomsListActivity.this);	

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate so the flag is already in place while the superclass
		// initialises.
		skipTraditionalHeader = true;
        super.onCreate(savedInstanceState);
        
        // Requires the launching intent to carry an extras bundle; each missing key leaves its
        // field null.
        city = getIntent().getExtras().getString("city");
        newtwork = getIntent().getExtras().getString("network");
        checkin_date = getIntent().getExtras().getString("checkin_date");
        checkout_date = getIntent().getExtras().getString("checkout_date");
        pax = getIntent().getExtras().getString("pax");
        property_id = getIntent().getExtras().getString("property_id");
        hotel_name = getIntent().getExtras().getString("hotel_name");
        // Called directly here after the parameters are read, because the first request started
        // inside it reads property_id, dates and pax.
        onCreateContentView();
	}
	
	/**
	 * Replaces the table header with a single red title bar. It is called at the end of
	 * onCreateContentView, after the header branches there have run.
	 */
	private void setHeaderTitle()
	{
		TextView header = new TextView(mContext);
    	header.setId(43423); 
    	 // Padding is converted from dp to pixels with the screen's display metrics: 10dp on the
    	 // left, 5dp on top and bottom, none on the right.
    	 LinearLayout.LayoutParams header_c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	 header.setLayoutParams(header_c);
    	
    	 header.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                 10, this.getApplication().getResources().getDisplayMetrics()),
                 (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                 5, this.getApplication().getResources().getDisplayMetrics()), 0,
                 (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                 5, this.getApplication().getResources().getDisplayMetrics()));
    	 header.setTextColor(Color.WHITE);
    	 header.setBackgroundColor(ColorParser.parseColor("#ba0d20"));
    	 header.setText(R.string.book_room_available_rooms);
    	 header.setTextSize(22.0f);
    	 
    	 // The inflated layout is emptied and reused only as a container for the title view.
    	 tableHeader =  (LinearLayout) getLayoutInflater().inflate(
 				R.layout.cc_table_header, null);
         tableHeader.removeAllViews();
         
         tableHeader.addView(header);
         tableHeader.setVisibility(View.VISIBLE);
         // Added as a non-selectable header, so taps on the title produce no item click.
         mListView.addHeaderView(tableHeader,null,false);
	}

    /**
     * Restarts a full load, for example after the retry tap or a location change. Connectivity
     * only updates the flags here; the request is started even when haveNet is false.
     */
    protected void onViewRestart() 
    {
    	if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			ptrTriggered = false;
		} else {
			haveNet = false;	
		}
        
        if(roomsTask!=null)
        	roomsTask.cancel(true);

        if(offlineBody!=null)
            offlineBody.setVisibility(View.GONE);

        if(loadingDialog != null)
            showProgressDialog();

        // setupRequest returns an empty string, and doInBackground builds the whole request from
        // the activity's fields instead.
        roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
        roomsTask.run(roomsTask.setupRequest());
    }
    
    @SuppressWarnings("deprecation")
	@Override    
    public void onCreateContentView() 
    {   	
		
		// Wiring of the location switcher depends on a header already being set when this runs.
		// Its visibility is switched on only when the app setting "app_std_is_multilocation_app"
		// equals "YES", ignoring case.
		if(this.tableHeader != null) {
			changeLocation =  (ChangeLocationView) this.tableHeader.findViewById(R.id.changePlace);
			
			if (IPConstants.getKeySafely("app_std_is_multilocation_app") != null
					&& IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0)
            {
				changeLocation.setVisibility(View.VISIBLE);
            }
			
			changeLocation.setmAppPreference(mAppPreference);
			changeLocation.setmDatabaseHelper(mDatabaseHelper);
			changeLocation.setParentActivity(this);
			changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {
				
				@Override
				public void onLocationChanged(Cursor currentLocation) {
					// A new location reloads the rooms through the same path as the retry button.
					onViewRestart();
					
				}
			});		
		}

        if(getIntent() != null) {
        	if(getIntent().hasExtra("section_uniqueid")) {
            }  
        } 

        try 
        {       	
            row = getRowLayout(); 
            
            if(IPConstants.app_settings.containsKey("app_custom_news_bg")) {
            	bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
            }
            
            if(wantGPS && mappa != null){        		
        		mappa.setVisibility(View.VISIBLE);
        		mappa.setOnClickListener(mapListener);
        	}
            
            if(spinner != null)
            {
            	spinner.setVisibility(View.VISIBLE);
            	spinner.setOnClickListener(changeCategoryListener);
            }
           
            tvRetry.setOnClickListener(new View.OnClickListener() {           	
				@Override
				public void onClick(View v) 
				{
					onViewRestart();
				}
			});            

            // Header styling and title apply only when "app_has_header" is "yes"; otherwise the
            // header view is detached from the list, and any failure there is ignored.
            if(IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) 
            {            	
            	 try 
                 {            		
                 	if(IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes"))
                 	{
                 		tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "news");
                 	} else 
                 	{
                 		tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                 	}
                 } catch (Exception e) {
         			e.printStackTrace();
         		}
            	
            	try 
                 {
                 	// Uncategorised lists take the title from the "app_std_news_view_title"
                 	// setting, while categorised ones use component, upper-cased in the device
                 	// locale when "app_std_title_header_uppercase" is "yes".
                 	if(!isCategorised)
                 	{
                 		if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) 
                 		{
                 			tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title").toUpperCase(Locale.getDefault()));
                 		} else {
                 			tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title"));
                 		}
                 	} else {
                 		if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) 
                 		{
                 			tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
                 		} else 
                 		{
                 			tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
                 		}
                 	}		            	
                 } catch (Exception e2) {}
            	
            } else 
            {
            	try {
            		mListView.removeHeaderView(tableHeader);
            	} catch (Exception e) {}
            }

            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) 
				{
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
			                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			        // Update the LastUpdatedLabel
			        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			        // resetParams below clears genericLoad and loadMore, so ptrTriggered is what
			        // makes onPrePostExecute drop the old adapter and rebuild it from the fresh
			        // response.
			        ptrTriggered = true;
			        resetParams();
			        
			        if(roomsTask!=null)
			        	roomsTask.cancel(true);

			        if(loadMoreTask!=null)
			        	loadMoreTask.cancel(true);
			        
			        // Both tasks were cancelled first, so a page load still in flight cannot
			        // append its rows after the refreshed list.
			        roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
		        	roomsTask.run(roomsTask.setupRequest());
				}
			});

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{

				}
			});
            
            offlineBody.setBackgroundColor(Color.WHITE);
            
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// When every row already fits on screen there is nothing to page to, so the footer
				// spinner is hidden.
				if(visibleItemCount == totalItemCount)
					tableFooter.setVisibility(View.GONE);
				
				// load the next page once the list is scrolled to its end
				boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
			
				// Triggers only during an active scroll and while no page is loading. Example:
				// first=5, visible=5, total=10 gives 11 > 10, so loading starts once the last row
				// is visible; first=4 with the same counts gives 10, which is not greater than 10.
				if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) 
		        {       
					
					// A page load appends rows, so genericLoad is cleared; onPrePostExecute then
					// keeps the existing adapter instead of replacing it.
					genericLoad = false;
					
		        	try 
		    		{        		    		
		        		haveNet = haveNetConnection(); 
		    		
			        	// Paging also needs the activity's loadMore flag, which resetParams clears
			        	// on every refresh.
			        	if(RoomsListActivity.this.loadMore)
			        	{
			        		try 
			    			{
			    				final Calendar cal = Calendar
			    						.getInstance(RoomsListActivity.this.getApplication()
			    								.getResources().getConfiguration().locale);
			    				
			    				tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

				    			// An empty nextDataUrl or the marker "EOF" means there are no more
				    			// pages. In that case isDataLoading stays false, and the footer is
				    			// still shown by the line after this block.
				    			if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
				    			{
				    				// Set before the task starts so further scroll events cannot
				    				// launch a second page request; onPrePostExecute or the
				    				// cancelled branch in doInBackground clears it again.
				    				isDataLoading = true;
				    				
				    				if(loadMoreTask!=null)
				    					loadMoreTask.cancel(true);
				    				
				    				loadMoreTask = new RoomsListRestAsyncTask(category_id, genericLoad);
				    				loadMoreTask.run(nextDataUrl);
				    			} 

				    			setFooterVisible(true);
			    			}
			    			catch(RejectedExecutionException e)
			    			{
			    				setFooterVisible(false);
			    			}
			    			catch (Exception e) 
			    			{
			    				setFooterVisible(false);
			    			}
			        	}
		    		} 
		        	catch (IllegalStateException e) 
		        	{
		        		e.printStackTrace();
		        		tableFooter.setVisibility(View.GONE);
		        	} 
		        }		
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
								
				// Recorded so that onScroll ignores the scroll callbacks that arrive while the
				// list is idle, such as those after layout changes.
				mCurrentScrollState = scrollState;
			}
		});
            
            // A first load is a full load: genericLoad makes onPrePostExecute hide the offline
            // body, replace any adapter and scroll to the top.
            genericLoad = true;
			ptrTriggered = false;
			
			if(roomsTask != null)
				roomsTask.cancel(true);
			
			if(loadMoreTask != null)
				loadMoreTask.cancel(true);
			
           	haveNet = haveNetConnection();

           	// genericLoad was set to true just above, so the branch depends only on isDataLoading.
           	// While a page load is still marked as running, cached rows are shown instead of
           	// starting a network request.
           	if(genericLoad && !isDataLoading)
           	{
				// The list stays hidden until the response arrives; the second UI runnable in
				// onPrePostExecute decides whether to show it or show the "nodata" state.
				mListView.setVisibility(View.GONE);  
				roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
				roomsTask.run(roomsTask.setupRequest());
	    	}
	    		else 
	    	{   
	    	   offlineListView();
	    	}
        } catch (NumberFormatException e) 
        {
        	e.printStackTrace();       	
        	handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        	
        } catch(Resources.NotFoundException e) 
        {
        	e.printStackTrace();        	
        	handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch(Exception e) 
        {
        	e.printStackTrace();        	
        	handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }

		// Runs after the try block, so the title bar is added even when setup failed.
		setHeaderTitle();
    }
    
    @Override
    public void resetParams()
    {  
    	// Clears both load modes. The next response then replaces rows only when ptrTriggered or
    	// genericLoad is set again, and never appends.
    	genericLoad = false;
    	loadMore = false;

    	// The old adapter is dropped only when there is a connection; without one the rows stay
    	// visible. haveNet becomes false whenever no adapter exists, even when online.
    	if(mRoomsListArrayAdapter != null && haveNetConnection()) {
    		haveNet = true;
    		mRoomsListArrayAdapter.clear();
        	mRoomsListArrayAdapter = null;
    	}
    	else
    		haveNet = false;
      	
    	removePushExtras();
    	// Empties the next-page link, so scrolling cannot request another page until a response
    	// sets a new one.
    	nextDataUrl = "";

    }
    
    /**
     * Fills the list from the local database. Rows are filtered by category_id only when the
     * intent carries "category" and the id is non-empty.
     */
    @Override
	public void offlineListView() 
	{
    	haveNet = false;
    	Cursor c = null;
    	
    	try 
    	{
    		if(getIntent() != null && getIntent().hasExtra("category") && Utils.isNotEmpty(category_id))
    		{
    			c = mDatabaseHelper.getNewsByCategory(category_id);
    		} else
    		{
    			c = mDatabaseHelper.getFilteredNews("");
    		}    		
    		
    		// A null cursor fails here and ends in the catch below as "nodata"; an empty one picks
    		// "nodata" or "nonet" depending on current connectivity.
    		if(c.getCount()>0)
        	{  
    			offlineBody.setVisibility(View.GONE);
    			// The cursor is converted twice, once for mOfflineDataSet and once for the
    			// adapter's rows.
    			mOfflineDataSet = converter(c);
    			mRoomsListArrayAdapter = new RoomsListArrayAdapter(getActivity(),
    					RoomsListActivity.this, row, converter(c), wantGPS, haveNet,  gps);

    			mListView.setAdapter(mRoomsListArrayAdapter);
    			
				// The footer is detached only when it is hidden and no paging is in progress, so a
				// pending page keeps its spinner.
				if(tableFooter.getVisibility()==View.GONE && !loadMore){
					try 
					{
						mListView.removeFooterView(tableFooter);	
					} catch (Exception e) { e.printStackTrace();	}				
   				}
				
    			mListView.setVisibility(View.VISIBLE);    
    			
    			// The toast appears only when a pull-to-refresh led here, letting the user know
    			// the rows come from the cache.
    			if(ptrTriggered)
    				showOfflineToast();
        	} else {
        		if(haveNetConnection())
        		{
            		handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        		} else {
        			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}       

    	// Runs on every path, including after an exception, since the cursor is handed over
    	// outside the try block.
    	Utils.manageCursor(c);
    	
    	hideProgressDialog();
    	mPullRefreshListView.onRefreshComplete();
	}
    
	/**
	 * No-op: rows reach the list through RoomsListRestAsyncTask.onPrePostExecute instead.
	 */
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) 
	{
	
	}

	@Override
	public void setVariablesForDataSets() 
	{

	}

	/**
	 * Row layout stored in the inherited row field by onCreateContentView and passed to every
	 * RoomsListArrayAdapter built here.
	 */
	@Override
	public int getRowLayout() 
	{

		return R.layout.rooms_list_row;
	}
    
    /**
     * Both tasks are cancelled before teardown, so their posted UI runnables see isCancelled and
     * touch no views.
     */
    @Override
    protected void onDestroy() 
    {    
    	if(changeLocation != null) 
    	{
    		changeLocation.setVisibility(View.GONE);
    	}  
    	
    	if(roomsTask != null)
    		roomsTask.cancel(true);
    	
    	if(loadMoreTask != null)
    		loadMoreTask.cancel(true);

        super.onDestroy();          
    }
    
    /**
     * Ends the Flurry session opened in onStart, keeping analytics calls paired with the visible
     * lifetime.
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
     * Runs one room-availability request. doInBackground does the network and parse work, then
     * posts onPrePostExecute to the UI thread unless the task was cancelled in the meantime.
     */
    private class RoomsListRestAsyncTask extends AsyncTask 
	{	
		private String categoryName = "";
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		/**
		 * The genericLoad argument is not stored; the outer activity's genericLoad field is read
		 * when the response arrives.
		 */
		RoomsListRestAsyncTask(String categoryName, boolean genericLoad) {
			super(getActivity(), false);			
			
			this.categoryName = categoryName;
		}


		/**
		 * Runs on a worker thread. It POSTs the fields below to the room base URL, and any read or
		 * parse failure leaves mDataSet as the empty list it was created with.
		 */
		@Override
		protected Void doInBackground(String... urls) 
		{
			HTTPConnection httpConn = new HTTPConnection();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("method",
                    "getAvailableRoomByProperty"));

            nameValuePairs.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
            nameValuePairs.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
            nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
            
            // The session token is read from the session store on every request, so a renewed
            // token is picked up by the next load.
            nameValuePairs.add(new BasicNameValuePair("token", (String) SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN)));
            nameValuePairs.add(new BasicNameValuePair("lang", LocaleUtils.getInstance().getLocale(mContext).getLanguage()));
            nameValuePairs.add(new BasicNameValuePair("property_id", RoomsListActivity.this.property_id));
            nameValuePairs.add(new BasicNameValuePair("checkin_date", RoomsListActivity.this.checkin_date));
            nameValuePairs.add(new BasicNameValuePair("checkout_date", RoomsListActivity.this.checkout_date));
            nameValuePairs.add(new BasicNameValuePair("pax", RoomsListActivity.this.pax));
			
			InputStream responseStream = httpConn.doPost(UrlsFactory.getRoomBaseUrl(), nameValuePairs).getInputStream();
			String json = "";
			try 
			{
				json = Utils.inputStreamToString(responseStream);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			
        	try
        	{      
        		Gson g = new Gson();    		
        		// The response must be a JSON object; its "data" member is either a single object
        		// or an array of objects, and any other shape leaves mDataSet empty.
        		HashMap response = g.fromJson(json, HashMap.class);
        		
        		if(response.get("data") instanceof LinkedTreeMap) {
        			LinkedTreeMap data = (LinkedTreeMap) response.get("data");
        			
        			@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = Utils.parseLinkedTreeMapToHashMap(data);
        			
        			mDataSet = Utils.hashmapToCOWAL(dataMap); 
        		}
        		
        		if(response.get("data") instanceof ArrayList) {
        			ArrayList dataList = (ArrayList) response.get("data");        		
        			// Each array element is cast to a map, so an element that is not a JSON object
        			// throws and is swallowed by the catch below.
        			LinkedTreeMap rows[] = new LinkedTreeMap[dataList.size()];
        			
        			for (int i = 0; i < dataList.size(); i++) {
						LinkedTreeMap object = (LinkedTreeMap) dataList.get(i);
						rows[i] =  object;
					}
        			
        			mDataSet = Utils.hashmapToCOWAL(rows);
        		}
        		
        		
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        
	 		// The cancellation check happens on the UI thread, after any cancel made there by a
	 		// refresh or onDestroy. A cancelled page task must still clear isDataLoading, or no
	 		// later scroll could load another page.
	 		runOnUiThread(new Runnable() 
		 	{
	 		    public void run() 
	 		    {
	 		    	if (RoomsListRestAsyncTask.this.isCancelled())
	 		    	{
	 		    		if (RoomsListRestAsyncTask.this == loadMoreTask)
	 		    			isDataLoading = false;
	 		    		return;
	 		    	}
	 		    	onPrePostExecute(mDataSet);
	 		    }
	 		});
			return null;
		}

		/**
		 * Once locationFilter is set, later calls do nothing. If the response stream is null the
		 * field stays null, and the next call tries again.
		 */
		private void downloadLocations()
		{
			if(locationFilter == null)
			{
				String url = UrlsFactory.getNewsLocationUrl(getResources().getString(R.string.user_id));
				HTTPConnection conn = new HTTPConnection();
				InputStream is = conn.doGet(url).getInputStream();
				if(is != null)
				{
					Gson parse = new Gson();
					InputStreamReader isr = new InputStreamReader(is);
					// The stored filter is always this one, built from an empty Filter array,
					// whatever the JSON parse returns or throws.
					LocationFilterItem emptyFilter = new LocationFilterItem(new LocationFilterItem.Filter[] {});
					try {
						parse.fromJson(isr, LocationFilterItem.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JsonIOException e) {
						e.printStackTrace();
					}
					locationFilter = emptyFilter;
					// The reader is closed before the stream it wraps, and each close failure is
					// only printed.
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// setFilters is posted to the UI thread from the background task.
					final LocationFilterItem filter = locationFilter;
					// The view must be updated on the UI thread, and the null check covers a
					// screen whose header had no location switcher.
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if (changeLocation != null) changeLocation.setFilters(filter);
						}
					});
					
				}
			}
		}

		@Override
		protected void onPostExecute(Void unused) 
		{
			super.onPostExecute(unused);
			
			
		}
		

		/**
		 * Returns the value that run receives for full loads; the request itself is built in
		 * doInBackground.
		 */
		@Override
		public String setupRequest() 
		{
			return "";
		}
		
		/**
		 * Applies a response. Example: on a refresh with genericLoad or ptrTriggered set, an
		 * adapter holding 3 rows is cleared and replaced by one built from the 5 new rows, and on
		 * a generic load the list jumps to row 0. A page load instead adds each new item to the
		 * existing adapter.
		 */
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
		{
			try 
			{
				// A null result skips the adapter update but still ends the refresh spinner and
				// the progress dialog in the second runnable.
				if(result != null)
				{
					RoomsListActivity.this.result = result;

					RoomsListActivity.this.runOnUiThread(new Runnable() 
					{
			    	    public void run() 
			    	    {
			            	if((ptrTriggered || genericLoad) && mRoomsListArrayAdapter != null)
			            	{
			            		mRoomsListArrayAdapter.clear();
			            		mRoomsListArrayAdapter = null;
			            	}
			            	   
				               // With an existing adapter and loadMore clear, the new rows are not
				               // added and the old ones are shown again.
				               if (mRoomsListArrayAdapter == null) 
				               {
				            	   mRoomsListArrayAdapter = new RoomsListArrayAdapter(getActivity(),
				            			   RoomsListActivity.this, row, result, wantGPS, haveNet, gps);

				               } 
				               else if (RoomsListActivity.this.loadMore) 
				               {
				            	   for (ConcurrentHashMap<String, String> item : result) {
				            		   mRoomsListArrayAdapter.add(item);
				            	   }
				               } 
				               
				               if(genericLoad)
				            	   offlineBody.setVisibility(View.GONE);

				               mListView.setAdapter(mRoomsListArrayAdapter);
				               
				               mRoomsListArrayAdapter.notifyDataSetChanged();

				               // The footer is hidden only when no further paging is expected.
				               if(!RoomsListActivity.this.loadMore){
				            	   setFooterVisible(false);
				            	   
				            	   if(genericLoad)
				            		   mListView.setSelection(0);
				               }
			    	    }
			    	});				
				}	
				
				runOnUiThread(new Runnable()
				{
					public void run() 
					{

						mPullRefreshListView.onRefreshComplete();
						hideProgressDialog();
						
						try {
				        	if(tableFooter.getVisibility()==View.GONE && !RoomsListActivity.this.loadMore)
								mListView.removeFooterView(tableFooter);
							
				        } catch(Exception e){}
						
						String multilocation = IPConstants.getKeySafely("app_std_is_multilocation_app");
						
						// Multilocation apps show the list even when it is empty, while other apps
						// switch to the "nodata" state on an empty result.
						if(multilocation != null && multilocation.compareToIgnoreCase("yes") == 0){
							mListView.setVisibility(View.VISIBLE);
						} else {
							if(result != null && result.size() > 0)
		                		mListView.setVisibility(View.VISIBLE);
		                	else
		                	{
		                		handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		                	}	
						}
						
					}
				});					
			} catch (Exception e) {
				e.printStackTrace();
				
				isDataLoading = false;
				
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			} 
			
			// Cleared on every path, and after the posted runnables, because onPrePostExecute
			// already runs on the UI thread where runOnUiThread executes them at once.
			isDataLoading = false;
		}
	}
    
    /**
     * Builds a category picker from the database. When it is dismissed, the list is rebuilt from
     * cached rows matching the chosen category.
     */
    private void showPopup(final RoomsListActivity ctx) 
    {
        if (ctx != null) 
        {
            Cursor cursor;
            try {
                cursor = mDatabaseHelper.getNewsCategory();

                window = new CategoryPopup(ctx, cursor);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() 
                {
                    public void onDismiss() 
                    {
                        if (window != null) 
                        {
                            try {
                                
                                String category_name = window.getCategory();
                                
                                if(Utils.isNotEmpty(category_name))
                                {
                                    // The "all categories" label is mapped to an empty filter, the
                                    // same argument offlineListView uses when no category applies.
                                    if (category_name.equalsIgnoreCase(getString(R.string.all_categories)))
                                    {
                                        category_name = "";
                                    }
                                        
                                    Cursor c = mDatabaseHelper.getFilteredNews(category_name);
                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(c);
                                    
                                    // When the conversion yields null, the previous mOnlineDataSet
                                    // is reused for the new adapter.
                                    if(mOfflineData != null) 
                                    {
                                        mOnlineDataSet = mOfflineData;
                                    }
                                    
                                    mRoomsListArrayAdapter = new RoomsListArrayAdapter(getActivity(),
                                    		RoomsListActivity.this, row, mOnlineDataSet, wantGPS, haveNet,  gps);
                                    mListView.setAdapter(mRoomsListArrayAdapter);
                                    
                                    Utils.manageCursor(c);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                
                Utils.manageCursor(cursor);
                
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

	/**
	 * Starts the payment screen for the tapped room. The search parameters and hotel name are
	 * forwarded, together with the room's title and its price.
	 */
	@Override
	public void onReservationClick(Map<String, String> currentItem) {
		Intent intent_credit_card_activity = new Intent(this.mContext, CreditCardFormActivity.class);  
		String room_id = (String) currentItem.get("room_id");
		String prices = (String) currentItem.get("prices");
		Gson parser = new Gson();
		// "prices" must hold a JSON object keyed by currency; only the "EUR" entry is forwarded,
		// cast to a String.
		HashMap<Object, Object> prices_h = (HashMap<Object, Object>) parser.fromJson(prices, HashMap.class);
		String price = (String) prices_h.get("EUR");
		

		intent_credit_card_activity.putExtra("room_id", room_id);
		intent_credit_card_activity.putExtra("property_id", this.property_id);
		intent_credit_card_activity.putExtra("checkin_date", this.checkin_date);
		intent_credit_card_activity.putExtra("checkout_date", this.checkout_date);
		intent_credit_card_activity.putExtra("price", price);
		intent_credit_card_activity.putExtra("pax", this.pax);
		intent_credit_card_activity.putExtra("hotel_name", this.hotel_name);
		intent_credit_card_activity.putExtra("room_name", (String) currentItem.get("title"));
		
		// Request code 200 is matched in onActivityResult to recognise the payment screen's
		// answer.
		startActivityForResult(intent_credit_card_activity, 200);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only result code 200 from the payment screen counts as a completed booking; the code is
    	// passed back to the caller and this list closes too, while any other result leaves it
    	// open.
    	if (requestCode == 200 && resultCode == 200) {
    		setResult(resultCode);
    		finish();
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
}

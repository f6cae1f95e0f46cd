/*
 * Shows a list of courses grouped into sections by location name. When online the list comes from
 * the "getcourses" request; otherwise it comes from the local course table. onCreate reads the
 * details flag, then onCreateContentView wires the retry, pull-to-refresh and row-click listeners
 * and either starts a LoadCoursesTask or calls offlineListView. The task parses the response,
 * posts populateListView to the UI thread and saves the rows to "app_courses"; a failed parse or
 * no network falls back to offlineListView. Inherited flags such as haveNet, genericLoad,
 * ptrTriggered and isDataLoading decide which path each load takes.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public final class CoursesGroupedListActivity extends ZenteTixListActivity implements ISectionedList{
	
	/**
	 * Holds the load in progress. Every new load cancels the previous task before replacing it,
	 * and onDestroy cancels it as well.
	 */
	private LoadCoursesTask coursesTask;
	private CopyOnWriteArrayList<SectionListItem> mCourseNamesArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flag changes only when the extra is present: a null or blank value becomes "YES",
		// and an absent extra leaves hasDetails at its inherited value.
		if(getIntent().hasExtra("hasDetailViewActivity")){
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");
			if(hasDetails==null||hasDetails.trim().equals("")){
				hasDetails = "YES";
			}
		}  
		gps = new GPSTracker(getActivity());
		
		// Runs after hasDetails is set, because the offline path can call populateListView at
		// once, and that passes hasDetails to the row adapter.
		onCreateContentView();
	}
	 
	@Override
	public void onCreateContentView() {
		
		

        try {
        	if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg"))
    		{
    			bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true,null);
    		}

        	if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg"))
    		{
    			bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true,null);
    		}
        	
        	((Button)headerContainer.findViewById(R.id.btn_change_location)).setVisibility(View.GONE);

        	
        	// Retry acts only when a connection exists. It marks the load as generic and not
        	// pull-triggered, hides the offline panel and starts a fresh task after cancelling any
        	// running one. Without a connection it only records haveNet as false.
        	tvRetry.setOnClickListener(new View.OnClickListener() {
       			
       			@Override
       			public void onClick(View v) {
       				
       				if(haveNetConnection()){
       					haveNet = true;
       	        		genericLoad = true;
       	        		ptrTriggered=false;
       	        		if(offlineBody!=null) offlineBody.setVisibility(View.GONE);
       	        		if(loadingDialog!=null) showProgressDialog();
       					
       	        		if(coursesTask!=null) coursesTask.cancel(true);	        		
       					coursesTask =  new LoadCoursesTask(genericLoad);
       					coursesTask.run(coursesTask.setupRequest());	
       				}else{
       					haveNet  = false;
       				}        				
       				
       			}
       		});
	        setTableHeaderTitle("activities");
	        /**Set a listener to be invoked when the list should be refreshed.*/
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	            @Override
	            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	            	String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
	            			DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	    			// This is set before the task starts so that a fallback to cached data shows
	    			// the offline toast in offlineListView.
	    			ptrTriggered=true;
	        		// resetParams clears genericLoad, so populateListView will not hide the
	        		// offline panel after a pull-to-refresh.
	        		resetParams();
	        		if(coursesTask!=null) coursesTask.cancel(true);	        		
	        		coursesTask =  new LoadCoursesTask(genericLoad);
	        		coursesTask.run(coursesTask.setupRequest());
	            }
	        });
			
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> adapterView, View view,
    					int position, long id)  {

					 try {
						
						// The row id is narrowed to an int and mapped to the course's unique id;
						// an empty id opens nothing.
						int iid = NumberUtils.safeLongToInt(id); 
						String uniqueID = getUniqueId(iid); 

						if(StringUtils.isNotEmpty(uniqueID)){
							
							// The detail screen's class is looked up by its controller name and is
							// not referenced directly.
							Intent intent = new Intent(CoursesGroupedListActivity.this, 
									Factory.of(Controller.class).getControllerClass("CourseDetailViewController"));
							intent.putExtra("uniqueid", uniqueID);            
							intent.putExtra("full_detail", false);
							intent.putExtra("fromGropView","yes");
							intent.putExtra("adMap",adMap);
							intent.putExtra("isChild", true);
			    			startActivity(intent);
							 
							// An ad is requested after opening the detail screen only when the
							// third ad flag is set and a manager exists.
							if(adBools[2]) if(mManager!=null) mManager.requestAdAndShow(2000);
						}
						
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}	
    			}
			});     
        	
			// The first load is always generic and not pull-triggered; any earlier task is
			// cancelled first.
			genericLoad = true;
			ptrTriggered=false;
			if(coursesTask!=null) coursesTask.cancel(true);
			
			// A network load starts only when online and no load is already marked as running. The
			// list stays hidden behind the progress dialog until results arrive; otherwise cached
			// rows are shown.
			if(haveNet  && genericLoad && !isDataLoading){
				haveNet = true;
				mListView.setVisibility(View.GONE);
				showProgressDialog();

				coursesTask =  new LoadCoursesTask(genericLoad);
				coursesTask.run(coursesTask.setupRequest());	
				
			}else{
				offlineListView();
			}
		} catch (NumberFormatException e) {
			 e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
	@Override
	public void resetParams() {
		// Clears generic-load and paging state and the push extras before a pull-to-refresh
		// reload.
		genericLoad = false;
		loadMore = false;
		nextDataUrl = StringUtils.EMPTY;
		removePushExtras();

	}

	@Override
	public void offlineListView() {
		
		haveNet = false;
		Cursor c = null;
		
		c = mDatabaseHelper.getAllCourses();
		
		// Cached rows are converted to the same list-of-maps shape the network path uses. The
		// offline toast appears only for a pull-to-refresh. With no cached rows, the empty state
		// is "nodata" if a connection exists and "nonet" if not.
		if(c.getCount()>0){
			
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(c); 
			if(mOfflineDataSet !=null) populateListView(mOfflineDataSet);
			if(ptrTriggered) showOfflineToast();
			
		}else if(haveNetConnection()){			
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}else{	
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		
		// These steps run on every branch: the progress dialog is hidden, the cursor is passed to
		// manageCursor and the refresh spinner is stopped.
		hideProgressDialog();		
		Utils.manageCursor(c);
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void setVariablesForDataSets() {
		
	}
	
	/**
	 * The constructor ignores its genericLoad argument, so populateListView reads the activity's
	 * genericLoad field instead.
	 */
	private class LoadCoursesTask extends AsyncTask {
		
		LoadCoursesTask(boolean genericLoad) {
			super(getActivity(), false);
		}
		
		@Override
		public String setupRequest() {
			// The URL built here is what run receives as urls[0].
			return getBaseUrl("getcourses");
		}
		
		@Override
		protected Void doInBackground(final String ...urls) {

			Log("URL CALLED: "+urls[0]);
			boolean exceptionCase = false;
			
			if(haveNet){

				// A null result means the request or the parse failed, and that routes to the
				// cached-data fallback below.
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCourseDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
				
				if(mCourseDataSet != null){
					
					// Only the list update is posted to the UI thread. The database writes below
					// continue on this thread, so the list is filled from the in-memory result,
					// not from the table.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onPrePostExecute(mCourseDataSet);
						}
					});
					
					mDatabaseHelper.createOrUpdate(mCourseDataSet,null,"app_courses","NO");
					// After the upsert, removes the rows listed in the inherited mDeleteSet from
					// the same table.
					mDatabaseHelper.deleteData(mDeleteSet, "app_courses");
					
				}else{
					// handle exceptions
					exceptionCase = true;
				}
			}
			
			// With no network or a failed fetch, cached courses are shown on the UI thread.
			if(!haveNet || exceptionCase){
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
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result){

			try{

				populateListView(result);
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();

			} catch (Exception e) {
				e.printStackTrace(); isDataLoading=false;
			}
			isDataLoading=false;
		}
		
	}
	
	@Override
	public int getRowLayout() {
		return R.layout.courses_list_row;
	}

	@Override
	public int getHeaderRowLayout()
	{
		return R.layout.section_view;
	}
	
	@Override
	public View getSectionHeaderView(String gravity)
	{
		View headerView = mLayoutInflater.inflate(getHeaderRowLayout(), null);
	
		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
				
		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		try
		{
			
			ImageView iconView=(ImageView) headerView.findViewById(R.id.section_icon);
			TextView titleView=(TextView)headerView.findViewById(R.id.section_title);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			
			// The real layout work happens here. Both views are centred vertically and the icon
			// gets 5-pixel side margins.
			ImageView iv=(ImageView) headerView.findViewById(R.id.section_icon);
			TextView tv=(TextView)headerView.findViewById(R.id.section_title);			
			ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			ivParams.setMargins(5, 0, 5, 0);
			
			// "left" and "center" give the same result: icon at the left edge and title to its
			// right. Any other non-empty value, such as "right", puts the icon at the right edge
			// and the title to its left. An empty gravity adds no horizontal rule.
			if(StringUtils.isNotEmpty(gravity)){
				
				if(gravity.equals("left")){
					ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					tvParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);	
				}else if(gravity.equals("center")){
					ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					tvParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);	
				}else{
					ivParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					tvParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);					
				}
	
			}		
			
			
			iv.setLayoutParams(ivParams);
			tv.setLayoutParams(tvParams);
		}
		
		return headerView;
	}

	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap <String, String>> dataSet)
	{
		if(dataSet!=null)
		{
			// Gravity defaults to "right" when the setting is missing or empty, and is then passed
			// to the sectioned adapter.
			String gravity = "right";
			if(IPConstants.app_settings.containsKey("app_std_courses_section_header_gravity"))
			{
				gravity = IPConstants.app_settings.get("app_std_courses_section_header_gravity");
				if(Utils.isEmpty(gravity))gravity = "right";
			}
		    // Rows are grouped into sections by their "location_name" value.
		    CourseListGroupedViewAdapter courseAdapter = new CourseListGroupedViewAdapter(mContext, getRowLayout(), getSectionHeaderListData(dataSet, "location_name"), hasDetails);
		 
		    SectionedListAdapter sectionAdapter =  new SectionedListAdapter(mLayoutInflater, "course",gravity, courseAdapter);
		  
		    
			if(genericLoad) offlineBody.setVisibility(View.GONE);
			mListView.setAdapter(sectionAdapter);
			// Any footer is removed, and a failure to remove it is ignored.
			if(tableFooter!=null) {try{ mListView.removeFooterView(tableFooter); } catch(Exception e){}}
			// An empty list still gets its adapter set but shows the "nodata" state instead of the
			// list.
			if(dataSet!=null && dataSet.size()!=0) {
				mListView.setVisibility(View.VISIBLE);
			}else{				
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}		
			
		}else{			
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}			
	}

	/**
	 * Returns one SectionListItem per row, grouped by section in the order sortMap returns. Each
	 * item keeps only "name" and "image" plus its section name. For example, rows with
	 * location_ids 1, 2 and 1 give two sections, and the one for id 1 holds both of its rows in
	 * input order.
	 */
	private CopyOnWriteArrayList<SectionListItem> getSectionHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap <String, String>> mJSONData, String sectionKey)
	{
	      CopyOnWriteArrayList<SectionListItem> listData=new CopyOnWriteArrayList();

	      HashMap<String,String> groupItemMap=new HashMap<String, String>();
	      for(ConcurrentHashMap<String, String> map : mJSONData)
	      {
	    	  // Keyed by location_id, so a repeated id keeps the last section name seen for it.
	    	  groupItemMap.put(map.get("location_id"),map.get(sectionKey));
	      }

	      Map<String, String> sortedMap = ManipulateDataSets.sortMap(groupItemMap, "byValue");
	      for (Map.Entry<String,String> entry : sortedMap.entrySet())
	      {
	    	 // Sorting by value swaps each entry, so the key is the section name and the value is
	    	 // the location_id.
	    	 String location_name = entry.getKey();
	    	 String location_id = entry.getValue();
	         for(Map<String,String> map : mJSONData)
	         {
	            // Every row is scanned once per section, so the cost grows with sections times
	            // rows.
	            if((map.get("location_id").equals(location_id)))
	            {
	        	Map<String,String> newmap=new HashMap<String, String>();
	        	newmap.put("name", map.get("name"));
	        	newmap.put("image", map.get("image"));
	        	SectionListItem item=new SectionListItem(newmap, location_name);
	        	listData.add(item);
	            }
	         }
	      }

	      return listData;
	}
	

	@Override
	protected void onDestroy() {
		// Cancels any pending load when the activity is destroyed.
		if(coursesTask!=null) coursesTask.cancel(true);
		
		super.onDestroy();		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session that onStart registered, so the two calls stay paired.
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Utils.registerFlurryAgent(this);
	}

}

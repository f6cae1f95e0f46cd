/*
 * Shows a pull-to-refresh grid of photo thumbnails for a gallery and opens a paging viewer when
 * one is tapped. Images come either from an "imageList" extra passed in, or from the server by
 * gallery id through ImageLoadTask, which parses a JSON array into mDataSet. setupGallery then
 * binds mDataSet to a new PhotoGridViewAdapter. The gallery id, the data set and the single
 * current imageLoadTask are shared by the lifecycle callbacks, the refresh and retry listeners and
 * the task, and each new load first cancels the previous task.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGalleryGridActivity extends  ZenteTixActivity implements IApis {
    /**
     * One map per image, holding at least "url" (GRID_URL plus the file name) and "image" (the
     * bare file name). It is replaced with a new list on every load rather than cleared.
     */
    private ArrayList<HashMap<String, String>> mDataSet = new ArrayList<HashMap<String,String>>();
    /**
     * Filled only from the "imageList" extra; when non-empty it is forwarded to the viewer instead
     * of the gallery id.
     */
    private ArrayList<String>  mImages = new ArrayList<String>();
    private String gid = "";
    private GridView mGridView;
    private PhotoGridViewAdapter mAdapter;
    private PullToRefreshGridView mPullRefreshGridView;
    /**
     * Only one load is tracked; every place that starts a new one cancels this reference first.
     */
    private ImageLoadTask imageLoadTask;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	     // The layout is in place before onCreateContentView looks up the grid and offline views.
	     detailView = setContentView(R.layout.photo_gallery_grid_view, R.id.grid_view_container);
	     onCreateContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reload the gallery whenever a gallery id is known and no image list was passed in
		if(gid != null && gid.length() > 0 && !getIntent().hasExtra("imageList")) {
			if(imageLoadTask != null) {
				imageLoadTask.cancel(true);
			}
			imageLoadTask = new ImageLoadTask(gid);
			imageLoadTask.run(imageLoadTask.setupRequest());
		}
	}
	
	@Override
	public void onCreateContentView(){
		
	     try{
	         
			ContextManager contextManager = ContextManager.getFromIntent(getIntent());
			
			JSONObject context = contextManager.get();
			// The context JSON is flattened into the intent extras, so the lookups below see both
			// the original extras and the context values.
			HashMap<String, Object> hash = JSONUtils.JSONObjectToHashMap(context);
			
			// Copy the context values into the intent extras
			Utils.copyBundleValues(hash, getIntent());
			
			// Retrieve the gallery id from one of the possible extras
			gid = getIntent().getStringExtra("gid");
			// The id is taken from "gid", then "uniqueid", then "uniqid", using the first one that
			// is neither null nor empty.
			if(gid == null || gid.equalsIgnoreCase("")) {
				gid = getIntent().getStringExtra("uniqueid");
			}
			if(gid == null || gid.equalsIgnoreCase("")) {
				gid = getIntent().getStringExtra("uniqid");
			}
			
			// Get a reference to the Pull-To-Refresh Grid View
			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			// Get a reference to the Grid View
			mGridView = mPullRefreshGridView.getRefreshableView();
			mGridView.setPadding(8,8,5,8);
			// Set the Listener to invoke when the list should be refreshed.
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					// Cancel the Pull-To-Refresh Background Async Task if it is running.
					if(imageLoadTask != null) {
						imageLoadTask.cancel(true);
					}
					
					imageLoadTask = new ImageLoadTask(gid);
					imageLoadTask.run(imageLoadTask.setupRequest());
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				}

			});
			
			// Set the Listener to invoke when user clicks on a Gallery Images.
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);

					Utils.copyBundleValue("parent_view",
							"GridView",intent);
					Utils.copyBundleValues(
							Utils.getBundleValues(getIntent()),
							intent);
					// The viewer gets the same images: the passed-in list if there is one,
					// otherwise the gallery id under "Gid", plus the tapped position and all
					// current extras.
					if(mImages != null && mImages.size() > 0) {
					  Utils.copyBundleValue("imageList", mImages, intent);
					}
					else{
					  if(StringUtils.isNotEmpty(gid)){
				       Utils.copyBundleValue("Gid", gid, intent);
					  }
					}
					
					Utils.copyBundleValue("position", position, intent);
					Utils.copyBundleValue("isChild", true, intent);

					startActivity(intent);
				}
			});
			
			// Set the grid selector
			mGridView.setSelector(R.drawable.list_selector);
			
			// A passed-in list is displayed directly without a network call. Each entry gets an
			// empty name, e.g. "a.jpg" becomes url GRID_URL + "a.jpg" and image "a.jpg".
			if(getIntent().hasExtra("imageList")){
			  mDataSet = new ArrayList<HashMap<String,String>>();
		      mImages = getIntent().getStringArrayListExtra("imageList"); 
	          for(String image: mImages)
	          {
	              HashMap<String,String> imageEntry = new HashMap<String,String>();
	              imageEntry.put("name", "");
	              imageEntry.put("url", GRID_URL + image);
	              imageEntry.put("image", image);
	              mDataSet.add(imageEntry);
	          }
	      
	          setupGallery();
	          // Hides the progress dialog here because no task will run to hide it in
	          // onPostExecute.
	          if(loadingDialog != null) {
	        	  hideProgressDialog();
	          }
			}
			else if(Utils.hasBundleValue(getIntent(), "gid")){
				
				// Overrides the id worked out above with the value stored under "gid", if one
				// exists.
				gid = Utils.getBundleValue(getIntent(), "gid").toString();
				if(Utils.isNotEmpty(gid)){
					if(imageLoadTask != null) {
						imageLoadTask.cancel(true);
					}
					imageLoadTask = new ImageLoadTask(gid);
		        	imageLoadTask.run(imageLoadTask.setupRequest());
				}
			}
			// The offline panel starts hidden and is shown only through handleExceptions.
			offlineBody.setVisibility(View.GONE);
		
			tvRetry = (Button)offlineBody.findViewById(R.id.tvButtonRetry);
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v!=null){
						
						
						// The retry button restarts the load only when a connection is available;
						// otherwise it marks haveNet false and keeps the no-network state on
						// screen.
						if(haveNetConnection()){
							haveNet=true;
							if(offlineBody != null) {
								offlineBody.setVisibility(View.GONE);
							}
							if(loadingDialog != null) {
								showProgressDialog();
							}
							if(imageLoadTask != null) {
	        	            	imageLoadTask.cancel(true);
							}
	        	            imageLoadTask = new ImageLoadTask(gid);
	        	        	imageLoadTask.run(imageLoadTask.setupRequest());
		 	        	
	        	}else{
	 	
	        	    //we will remain on the page and alert them that we are having trouble. 
	        	    haveNet=false;
	        	    handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,"nonet");
					}
				}
			}});
			
	     }
	     
	     catch (Exception e){
	         // Any failure while setting up the screen shows the no-network state.
	         handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,"nonet");
	         e.printStackTrace();
	     }

	     // "title" is preferred over "name" for the navigation text.
	     if(Utils.hasBundleValue(getIntent(), "title")){
	    	 try{ 
	    		 ableNavText(Utils.getBundleValue(getIntent(), "title").toString());
	    	 } catch(Exception e) {
	    		 e.printStackTrace();
	    	 }
	    	 
	     }
	     else if (Utils.hasBundleValue(getIntent(), "name"))
	     {
	    	 try{ 
		    	 ableNavText(Utils.getBundleValue(getIntent(), "name").toString());
		     } catch(Exception e){
		    	 e.printStackTrace();
		     }
	    	 
	     }

		
	}

    /**
     * Fetches one gallery by id on a background thread and then updates the grid on the UI thread.
     */
    private class ImageLoadTask extends AsyncTask
    {
        private final String mGid;
        
        ImageLoadTask(String gid)
        {
        	super(PhotoGalleryGridActivity.this, false);
        	mGid = gid;
        }
 
        @Override
        public String setupRequest()
        {
            // The id is appended as an extra query parameter, e.g. id 42 gives the getgalleries
            // base URL followed by "&uniqid=42".
            return getBaseUrl("getgalleries")+"&uniqid=" + mGid;
        }

		@Override
		protected Void doInBackground(String... uris) {
			
			Log("TEST URL CALLED: "+uris[0]);
			
			try {
				// If gid is not empty, then proceed
				if(Utils.isNotEmpty(mGid)){
				
			  parseJSON(queryRESTurl(getActivity(), uris[0], offlineBody, loadingDialog));
			  
			  // haveNet is checked after the query, so the result decides whether the grid is
			  // rebuilt or the no-network state is shown; both run on the UI thread because they
			  // touch views.
			  if(haveNet) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setupGallery();							
						}
					});
					
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			   	        	handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,"nonet");							
						}
					});
				}
				}
			} catch (Exception e) {
				
				e.printStackTrace();
				handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,"nonet");				
			}

			return null;
			
		}
		
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			
		}


		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshGridView.onRefreshComplete();
	        if(loadingDialog != null) {
	        	hideProgressDialog();
	        }
		}
		
        /**
         * Expects a top-level JSON array of objects and copies every non-empty key of each object
         * as a string. For example {"image":"a.jpg","name":"X"} gives url GRID_URL + "a.jpg",
         * image "a.jpg" and name "X". An empty response leaves the previous mDataSet in place.
         * Returns false on a parse error, after showing the no-network state.
         */
        private boolean parseJSON(final String JSONResultsString)
        {
            boolean status = true;

            try
            {
                if (Utils.isNotEmpty(JSONResultsString))
                {
                    mDataSet = new ArrayList<HashMap<String, String>>();

                    JSONArray jArray=new JSONArray(JSONResultsString);

                    int numJSONObjects = jArray.length();

                    for(int i=0; i < numJSONObjects; i++)
                    {
                        JSONObject jObject   = jArray.getJSONObject(i);
                        HashMap<String, String> imageEntry = new HashMap<String, String>();

                        for (Iterator<String> iter = jObject.keys();iter.hasNext();)
                        {
                            // Copy each key of the object into the map
                            String currKey= iter.next();

                            // Skip empty keys
                            if (Utils.isNotEmpty(currKey))
                            {
                            	
                            	// The image key is matched without regard to case, and its value
                            	// is stored twice: once prefixed with GRID_URL as "url" and once
                            	// bare as "image".
                            	if(currKey.equalsIgnoreCase("image")){
                                  imageEntry.put("url", IApis.GRID_URL+jObject.getString("image"));
                                  imageEntry.put("image", jObject.getString("image"));
                            	}else {
                                  imageEntry.put(currKey, jObject.getString(currKey));
                            	}
                            }
                        }
                        mDataSet.add(imageEntry);
                    }
                }

                // Runs even when the response was empty, but not after a parse error.
                setAd();

            }
            catch (Exception e)
            {
                e.printStackTrace();
                status = false;
                handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,"nonet");
            }
            return status;
        }
    }

	private void setupGallery()
	{
        // An empty or null data set shows the "nodata" state instead of an empty grid.
        if (mDataSet != null && mDataSet.size() > 0) {
        	offlineBody.setVisibility(View.GONE);
        	mPullRefreshGridView.setVisibility(PullToRefreshGridView.VISIBLE);
            // A fresh adapter is made on each load because mDataSet is a new list each time.
            mAdapter = new PhotoGridViewAdapter(this, mDataSet);
            mGridView.setAdapter(mAdapter);
        }
        else{
        	handleExceptions(mPullRefreshGridView, offlineBody, loadingDialog,"nodata");
        }
	}
	
	public void noPhotoToast() {
		UXUtils.showSimpleSnackBar(this, getString(R.string.std_nessuna_photos_toast));
	}
	
	@Override
    public void onBackPressed() {

        super.onBackPressed();
        
    }
	
	@Override
    protected void onStop()
    {
        // The analytics session ends in onStop, paired with its start in onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	Utils.registerFlurryAgent(this);
    }
    
    @Override
    public void onDestroy(){
    			
    		// Asks any running load to stop before the activity and its views are torn down.
    		if(imageLoadTask != null) {
        		imageLoadTask.cancel(true);
    		}
    		
        super.onDestroy();
    }
	
}

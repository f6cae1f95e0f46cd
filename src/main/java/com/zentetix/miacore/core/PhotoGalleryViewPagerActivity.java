/*
 * Shows a list of photos as swipeable full-screen pages, with a header that holds share, grid and
 * back buttons. onCreate puts "isChild" into the intent and then calls onCreateContentView. That
 * method builds the header and fills mDataSet from the first intent extra it finds among
 * "imageList", "Gid", "imageUrls" and "images". Each entry is a map with "name", "url" and "image"
 * keys. For "Gid" the list arrives later from ImageLoadTask. setupGallery hands mDataSet to
 * PhotoGalleryViewPagerAdapter and picks the starting page. The share button merges intent extras
 * with the current page's map, and the grid button opens PhotoGalleryGridActivity.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoGalleryViewPagerActivity extends ZenteTixActivity implements IApis {
	private ImageLoadTask imageLoadTask;
	private ArrayList<HashMap<String,String>> mDataSet = new ArrayList<HashMap<String,String>>();
	private PhotoGalleryViewPagerAdapter mAdapter;
	private HackyViewPager mPager;
	private String gid="";
	private Button btnGridView;
	private AwesomeTextView btnShare;
	private ArrayList<String> imagesList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Placed before super.onCreate, so the intent already carries "isChild" while the base
        // class's onCreate runs.
        Utils.copyBundleValue("isChild", true, getIntent());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_gallery_viewpager_layout);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView(){
		try{
            headerContainer = (LinearLayout)findViewById(R.id.generic_header_container);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
            // The header is fixed at 56dp converted to pixels; at a display density of 2.0 that is
            // 112 px.
            layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0f, getActivity().getResources().getDisplayMetrics());
            headerContainer.setLayoutParams(layoutParams);

            // main header
            header = mLayoutInflater.inflate(R.layout.main_navbar, null, false);

            header.setBackgroundResource(0);
            header.setBackgroundColor(Color.TRANSPARENT);
            BitmapDrawable drawable = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_navbar_image_bg"), getActivity());

            header.setBackgroundDrawable(drawable);

            headerContainer.addView(header);

			btnShare = (AwesomeTextView) headerContainer.findViewById(R.id.share);
			btnShare.setBackgroundColor(Color.TRANSPARENT);
			btnShare.setVisibility(View.VISIBLE);
            // Html.fromHtml turns the character entity into a single glyph, which is then drawn
            // with the webFont typeface set below.
            btnShare.setText(Html.fromHtml("&#xf1e0"));
            btnShare.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            btnShare.setTextSize(18);
            btnShare.setTypeface(webFont);
			btnShare.setOnClickListener(shareListener);


			btnGridView = (Button) headerContainer.findViewById(R.id.gallery_gridview);
			btnGridView.setBackgroundColor(Color.TRANSPARENT);
			btnGridView.setVisibility(View.VISIBLE);
            btnGridView.setText(Html.fromHtml("&#xf009"));
            btnGridView.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            btnGridView.setTextSize(18);
            btnGridView.setTypeface(webFont);
			String parentView = "";
			// A missing extra becomes "", so the equalsIgnoreCase check below never runs on null.
			if(getIntent().getStringExtra("parent_view")==null){
				parentView="";
			}else{
				parentView = getIntent().getStringExtra("parent_view");
			}

			// gridViewListener is the default; when this screen was opened from the grid view
			// ("gridview", in any case), backListener replaces it.
			btnGridView.setOnClickListener(gridViewListener);
			if(Utils.isNotEmpty(parentView) && parentView.equalsIgnoreCase("gridview")){
				btnGridView.setOnClickListener(backListener);

			}

			if(Utils.hasBundleValue(getIntent(),"hide_grid_button")){
				btnGridView.setVisibility(View.GONE);
			}
			mPager = (HackyViewPager) findViewById(R.id.galley_view_pager);

			// The pager fills the rest of the screen below the header container.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.generic_header_container);
			mPager.setLayoutParams(params);

			// Only the first of these extras found is used; an intent with both "imageList" and
			// "Gid" never fetches by gid.
			if(getIntent().hasExtra("imageList")){
				imagesList = getIntent().getStringArrayListExtra("imageList");

				mDataSet = new ArrayList<HashMap<String, String>>();
				for (String s : imagesList) {
					HashMap<String, String> map = new HashMap<>();
					map.put("name","");
					// "url" is PAGER_URL plus the bare name, while "image" keeps the bare name so
					// setupGallery can match the "image" extra against it.
					map.put("url",PAGER_URL+s);
					map.put("image",s);
					mDataSet.add(map);
				}

				if (mDataSet != null && mDataSet.size() > 0){
					setupGallery();
				}

			}else if(getIntent().hasExtra("Gid")){
				// This path is asynchronous: setupGallery runs later from ImageLoadTask, on the UI
				// thread.
				gid = getIntent().getStringExtra("Gid");
				populateByGid(gid);
			}else if(getIntent().hasExtra("imageUrls")){
				imagesList = getIntent().getStringArrayListExtra("imageUrls");

				mDataSet = new ArrayList<HashMap<String, String>>();
				for (String s : imagesList) {
					HashMap<String, String> map = new HashMap<>();
					map.put("name","");
					map.put("url",s);
					try {
						// The last path segment becomes the "image" key, so "a/b/pic.jpg" gives
						// "pic.jpg". A string made only of slashes splits into an empty array; the
						// index then throws, and the catch leaves the full string in place.
						String[] pathSegments = s.split("\\/");
						s = pathSegments[pathSegments.length-1];
					} catch (Exception e) {
						e.printStackTrace();
					}
					map.put("image",s);
					mDataSet.add(map);
				}
				if (mDataSet != null && mDataSet.size() > 0){
					setupGallery();
				}
			}else if(getIntent().hasExtra("images")){

				String images = getIntent().getStringExtra("images");

				// The "images" extra is a JSON array of URLs; "image" stays empty, so a selected
				// "image" extra never matches these entries.
				ArrayList<String>  list = (ArrayList<String>) JSONParser.getInstance().parse(images, ArrayList.class);

				if(list!=null && list.size()>0){
					for (int i = 0; i < list.size(); i++) {
						String value = list.get(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("name","");
						map.put("url",value);
						map.put("image","");
						mDataSet.add(map);
					}
				}

				if (mDataSet != null && mDataSet.size() > 0){
					setupGallery();
					// The header is hidden only when this path produced at least one photo.
					headerContainer.setVisibility(View.GONE);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// Runs outside the try block, so the back button is set up even if loading above threw, as
		// long as headerContainer was assigned.
		mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);
		mBackButton.setBackgroundColor(Color.TRANSPARENT);
		mBackButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mBackButton.setVisibility(View.VISIBLE);

		String back_icon = NavigationHelper.getLeftIcon(getActivity());
		mBackButton.setIcon(back_icon);

		// "title" takes precedence over "name" as the navbar text.
		if (Utils.hasBundleValue(getIntent(), "title")) {
			try {
				ableNavText(Utils.getBundleValue(getIntent(), "title").toString(), ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (Utils.hasBundleValue(getIntent(), "name")) {
			try {
				ableNavText(Utils.getBundleValue(getIntent(), "name").toString(), ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

    }

	/**
	 * Fills contents first from the intent extras and then from the current page's map, so page
	 * values overwrite intent values under the same key. Keys "name", "url" and "id" (any case)
	 * become "Title", "Url" and "Id". Null, empty and "[]" values are skipped: an intent name
	 * "Trip" with an empty page name keeps Title "Trip".
	 */
	private View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# SHARE BUTTON ON PHOTO-GALLERY-VIEW-PAGER-ACTIVITY SELECTED.");
			try {
				HashMap<String,Object> contents = new HashMap<String,Object>();

					try {
						Map<String, Object> extras = Utils.getBundleValues(getIntent());
						for (Map.Entry<String, Object> entry : extras.entrySet()) {
							if (entry.getValue()!=null && entry.getValue().toString().length()>0 && !entry.getValue().toString().equalsIgnoreCase("[]")) {
								if(entry.getKey().equalsIgnoreCase("name")){
									contents.put("Title", entry.getValue());
								}else if(entry.getKey().equalsIgnoreCase("url")){
									contents.put("Url", entry.getValue());
								}else if(entry.getKey().equalsIgnoreCase("id")){
									contents.put("Id", entry.getValue());
								}else{
									contents.put(entry.getKey(), entry.getValue());
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}

					try {
						// The pager's current index is used as an index into mDataSet; with an
						// empty list get throws, and the catch leaves only the intent values.
						HashMap<String,String> object = mDataSet.get(mPager.getCurrentItem());
							for (Map.Entry<String, String> entry : object.entrySet()) {
								if (entry.getValue()!=null && entry.getValue().length()>0 && !entry.getValue().equalsIgnoreCase("[]")) {
									if(entry.getKey().equalsIgnoreCase("name")){
										contents.put("Title", entry.getValue());
									}else if(entry.getKey().equalsIgnoreCase("url")){
										contents.put("Url", entry.getValue());
									}else if(entry.getKey().equalsIgnoreCase("id")){
										contents.put("Id", entry.getValue());
									}else{
										contents.put(entry.getKey(), entry.getValue());
									}
								}
							}
					}catch(Exception e){
						e.printStackTrace();
					}
				contents.put("sectionId", "photo");
				// contentId is null when neither source supplied an id.
				contents.put("contentId", contents.get("Id"));

				HashMapUtils.printObjectMap(contents);
				sharePanel = new SharePanel(PhotoGalleryViewPagerActivity.this);
				sharePanel.updateContents(contents);
				sharePanel.open();

			} catch (Exception e) {
				e.printStackTrace();
			}


		}
	};

	/**
	 * Passes the gallery id when it is non-empty and the image name list when it is non-empty;
	 * when neither holds anything, no activity is started.
	 */
	private View.OnClickListener gridViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try{
				Intent intent = new Intent(getActivity(), PhotoGalleryGridActivity.class);

				if(Utils.isNotEmpty(gid)) {
					intent.putExtra("Gid", gid);
					intent.putExtra("isChild", true);
					startActivity(intent);
				}
				if(imagesList.size() > 0){
					intent.putExtra("imageList",imagesList);
					intent.putExtra("isChild", true);
					startActivity(intent);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	/**
	 * Fetches the gallery for one gid in the background. On success parseJSON replaces mDataSet
	 * and setupGallery is posted to the UI thread; with no network or a parse failure,
	 * handleExceptions shows "nodata" instead.
	 */
	private class ImageLoadTask extends AsyncTask {
		private final String mGid;

		ImageLoadTask(String gid) {
			super(PhotoGalleryViewPagerActivity.this, false);
			mGid = gid;
		}

		@Override
		protected Void doInBackground(String... urlString) {
			try{
				// The && short-circuits, so with haveNet false no request is made at all.
				if (PhotoGalleryViewPagerActivity.this.haveNet
						&& parseJSON(queryRESTurl(PhotoGalleryViewPagerActivity.this.getActivity(), urlString[0],
						PhotoGalleryViewPagerActivity.this.offlineBody, PhotoGalleryViewPagerActivity.this.loadingDialog))) {
					PhotoGalleryViewPagerActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							PhotoGalleryViewPagerActivity.this.setupGallery();
						}
					});

				} else {
					PhotoGalleryViewPagerActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							PhotoGalleryViewPagerActivity.this.handleExceptions(PhotoGalleryViewPagerActivity.this.offlineBody,
									PhotoGalleryViewPagerActivity.this.loadingDialog, "nodata");
						}
					});
				}

			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PhotoGalleryViewPagerActivity.this.hideProgressDialog();
		}

		@Override
		public String setupRequest() {
			// With gid "42" the request ends in "&uniqid=42", appended to the base URL for
			// "getgalleries".
			return getBaseUrl("getgalleries") + "&uniqid=" + mGid;
		}

		/**
		 * Empty JSON returns true without touching mDataSet, so setupGallery runs on the old list.
		 * Each object becomes a map of all its keys as strings, except "image", which is stored as
		 * "url" with PAGER_URL prefixed. No "image" key is kept, so the "image" extra cannot
		 * select a start page here.
		 */
		private boolean parseJSON(String json) {
			boolean result = true;
			try {
				if (Utils.isNotEmpty(json)) {
					// The new list is assigned before parsing, so a failure partway leaves a
					// partly filled list and returns false.
					PhotoGalleryViewPagerActivity.this.mDataSet = new ArrayList<HashMap<String, String>>();
					JSONArray jArray = new JSONArray(json);
					for(int i=0; i< jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i);
						HashMap<String,String> map = new HashMap<String,String>();

						for(Iterator<String> it = jObject.keys(); it.hasNext(); ){
							String key = it.next();

							if(StringUtils.isNotEmpty(key)){
								if(key.equalsIgnoreCase("image")){
									map.put("url",IApis.PAGER_URL+jObject.getString("image"));
								}else{
									map.put(key, jObject.getString(key));
								}
							}
						}

						PhotoGalleryViewPagerActivity.this.mDataSet.add(map);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arrList) {
			PhotoGalleryViewPagerActivity.this.hideProgressDialog();
		}
	}

	/**
	 * An empty gid does nothing; otherwise any earlier task is cancelled before a new one starts.
	 */
	private void populateByGid(String gid){
		if(StringUtils.isNotEmpty(gid)){
			if(imageLoadTask!=null){
				imageLoadTask.cancel(true);
			}

			imageLoadTask = new ImageLoadTask(gid);
			imageLoadTask.run(imageLoadTask.setupRequest());
		}
	}

	public void noPhotoToast(){
		UXUtils.showSimpleSnackBar(this, getString(R.string.std_nessuna_photos_toast));
	}

	/**
	 * The offline toast does not stop setup; the gallery is still built from whatever mDataSet
	 * holds.
	 */
	private void setupGallery(){
		if(!haveNetConnection()){
			showOfflineToast3();
		}

		if(mDataSet!=null && mDataSet.size()>0){
			// The adapter is created only once; later calls just notify it to refresh.
			if(mPager.getAdapter()==null){
				mAdapter = new PhotoGalleryViewPagerAdapter(getSupportFragmentManager(), mDataSet);
				mPager.setAdapter(mAdapter);
			}else{
				mPager.getAdapter().notifyDataSetChanged();
			}

			// "position" and then "imageNumber" are read as strings and parsed with
			// Integer.parseInt. Failing those, "image" is matched case-insensitively against each
			// entry's "image", and the first match wins. For example, "b.jpg" against entries
			// "a.jpg" and "B.JPG" selects page 1.
			if(getIntent().hasExtra("position")){
				mPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("position")), true);
			}else if(getIntent().hasExtra("imageNumber")){
				mPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("imageNumber")), true);

			}else if(getIntent().hasExtra("image")  && !getIntent().hasExtra("position") && !getIntent().hasExtra("imageNumber")){
				String selectedImage = getIntent().getStringExtra("image");
				if(StringUtils.isNotEmpty(selectedImage)){
					int position = 0;
					for(HashMap<String, String> map : mDataSet){
						String key = "image";
						String value = map.get(key);
						if(map.containsKey(key) && StringUtils.isNotEmpty(value) && value.equalsIgnoreCase(selectedImage)){
							mPager.setCurrentItem(position, true);
							break;
						}
						position++;
					}
				}
			}
		}else{
			noPhotoToast();
		}
		// Runs on both branches, so the progress dialog closes whether or not there were photos.
		hideProgressDialog();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session that onStart registers.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(PhotoGalleryViewPagerActivity.this);
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending gid load before the activity goes away.
		if(imageLoadTask!=null){
			imageLoadTask.cancel(true);
		}

		hideProgressDialog();
		super.onDestroy();
	}
}

/*
 * Shows the user's saved staff favorites as a list with a configurable title header, and opens a
 * staff detail screen when a row is tapped. onCreate and onResume both run onCreateContentView.
 * That method sets the tap handler, adds the header a single time and calls query, which delegates
 * to requery to read "staff" favorites and bind them with StaffsArrayAdapter. onRestart calls
 * requery so the list is refreshed after coming back to the screen. onStart and onStop start and
 * end the Flurry analytics session.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class FavoritesStaffListActivity extends FavoritesListActivity {
	 
	
	/**
	 * Runs on every resume, including right after onCreate, so the first launch builds the content
	 * and queries favorites twice. Errors, including any thrown from requery, are printed before
	 * super.onResume runs.
	 */
	@Override protected void onResume()
	{
        try {
	    mainContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
	    onCreateContentView();
	    } catch (Exception e) {
		e.printStackTrace();
	}
	    super.onResume();
	}
	

	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		activity = this;
		mContext = this;
				
		onCreateContentView();
		
		hideProgressDialog();
	}
	
	
	/**
	 * It handles the rendering of the offline content
	 * since we execute a DB Query over this content
	 */
	@SuppressWarnings("deprecation")
	@Override public void onCreateContentView(){

		mainContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				
		// get intent
		try{
			getIntent().getStringExtra("name");
		} catch(Exception e){
			e.printStackTrace();
		}
				
		disableNavText();
		
		// Each call installs a fresh listener that replaces the old one, so resumes do not pile up
		// handlers.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				try{
					// The row id is narrowed to int and mapped to the favorite's unique id.
					// ItemNotFoundException is printed and the tap is dropped.
					final String uniQueID = getUniqueId(NumberUtils.safeLongToInt(id));	
					// A detected swipe sends the id to onCancelAlert rather than opening the
					// detail screen.
					if(swipeDetector.swipeDetected())
					{
						onCancelAlert(uniQueID);
					} else{
						if(StringUtils.isNotEmpty(uniQueID)){
							// The detail activity class comes from the Controller factory by name.
							// The extras carry the favorites origin flag, the unique id and the
							// child flag. Nothing starts for an empty id.
							final Intent detailIntent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
							detailIntent.putExtra("from_favorite", "yes");
							detailIntent.putExtra("uniqueid", uniQueID);
							detailIntent.putExtra("isChild", true);						
							startActivity(detailIntent);	
						}
					}	
				} catch(ItemNotFoundException infe){
					infe.printStackTrace();
				}
			}
		});
				
		// The header goes in before query sets the adapter, because older Android ListView
		// versions refuse header views once an adapter is set.
		addHeaderView();
		query();
	}	

	
	/**
	 * Handles the design and customized data attributes of the table HEADER
	 */
	@Override public void addHeaderView()
	{
		// headerAdded limits header creation to once per instance, although this runs again on
		// each resume.
		if(!headerAdded)
		{
			headerAdded = true;
			tableHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.cc_table_header, null);
			tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);

			// show header settings
			tableHeader.setVisibility(View.VISIBLE);
			tvHeaderTitle.setVisibility(View.VISIBLE);

			// check for key settings
			if(IPConstants.app_settings.containsKey("app_has_header")
					&& IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")){

				// handle the background and image for the header
				if(IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")){
					// The custom header uses the "staffs" section key, which differs from the
					// "staff" key used for the favorites query. Without a custom header, null is
					// passed.
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "staffs");

				} else {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
				}				
				
				// title			
				if(!isCategorised){
					if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")){
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_staff_view_title").toUpperCase(Locale.getDefault())); // staff header name	 							
					} else {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_staff_view_title")); // staff header name	
					}
				} else {
					// categorised intent and header
					if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")){
						tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));						
					} else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}
				}
					
				// A non-empty "title_header" intent extra wins over the title taken from settings
				// or component.
				if(Utils.isNotEmpty(getIntent().getStringExtra("title_header"))){
					tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));	
				}

				// check translatable
				try{
					// The lowercased title is looked up as a string resource; for example, "Staff"
					// becomes "staff". With no match, getIdentifier gives 0, getString throws, and
					// the title is left as set.
					tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));	
				} catch(Exception e){
					e.printStackTrace();
				}				

				// general props
				try {	
					String app_std_title_header_font = IPConstants.getKeySafely("app_std_title_header_font");
					// One try covers font, size and color, so a size such as "wide" makes parseInt
					// throw and none is applied. "20" yields 20sp.
					int app_std_title_header_size = Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size"));
					int app_std_title_header_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));

					tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(app_std_title_header_font));
					tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, app_std_title_header_size);
					tvHeaderTitle.setTextColor(app_std_title_header_color);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With the header setting off, the header is hidden but still added to the list
				// below.
				tableHeader.setVisibility(View.GONE);
				try {
					mListView.removeHeaderView(tableHeader);
				} catch (Exception e){
					e.printStackTrace();
				}

			}
			mListView.addHeaderView(tableHeader);
		}
	}

	

	@Override public void onRestart(){
		super.onRestart();

		activity = this;
		mContext = this;
		// Refreshes favorites when the activity returns from the stopped state.
		requery();
	}
	
	
	@Override protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
		
	@Override protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Loads the favorites by requerying the database
	 */
	@Override public void query()
	{
		// query simply calls requery, so the first load and refreshes share one path.
		requery();
	}
	
	@Override public void requery()
	{
		Cursor cursor = mDatabaseHelper.getFavorites("staff");
		// An empty cursor hides the list and shows the "nofavorite" state via handleExceptions.
		// Since getCount is never negative, the second branch handles every non-empty cursor.
		if (cursor.getCount() == 0) {
			mListView.setVisibility(View.GONE);
			handleExceptions(offlineBody, loadingDialog, "nofavorite");
			     	
		} else if (cursor.getCount() > 0) {        
                    // converter builds mOfflineDataSet from the rows, and a new StaffsArrayAdapter
                    // replaces the old one on each requery.
                    mOfflineDataSet = converter(cursor);
                    mListView.setVisibility(View.VISIBLE);
                    offlineBody.setVisibility(View.GONE);
                
                    // INIT ADAPTER
                    mListView.setAdapter(new StaffsArrayAdapter(getActivity(), R.layout.staffs_list_row, mOfflineDataSet));
                
        }
        
        // manageCursor runs whichever branch was taken. Exceptions are not caught here and reach
        // the caller; only the onResume path catches them.
        Utils.manageCursor(cursor);

	}

}

/*
 * Prepares and binds the rating widget of a list item. createView builds the rating controls from
 * the options' "rating_control_build_params", and bindView later passes each item, with those same
 * parameters, into that control. Both steps first look up the ratingControl view, so a layout
 * without it is left untouched by both steps.
 */
package com.zentetix.miacore.components.viewmodels;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAViewModelComponent;
import com.zentetix.miacore.widgets.RatingControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentRatingsViewModel extends MIABaseViewModel{
    
	public ContentRatingsViewModel(){
		
	}
	
	public ContentRatingsViewModel(MIAViewModelComponent mvmc) {
		super(mvmc);
	}

	
	public View createView(View v, JSONObject miaOptions, JSONObject data) {

		if( v.findViewById(R.id.ratingControl) != null ){
			RatingControl rctrl = (RatingControl) v.findViewById(R.id.ratingControl);
			rctrl.createRatingControls(miaOptions
					.optJSONObject("rating_control_build_params"));
		}
		
		return v;
	}

	
	public void bindView(final View v, final JSONObject miaOptions, final JSONObject item,JSONArray miaContentStyles,JSONArray miaBindingStyles) {
		if( v.findViewById(R.id.ratingControl) != null ){
			RatingControl rctrl = (RatingControl) v.findViewById(R.id.ratingControl);
			rctrl.bindRatingControl(miaOptions.optJSONObject("rating_control_build_params"), item);
		}
	}	
	

}

/*
 * Sets up list items that show a rating control and a favourite toggle. createView builds the
 * rating controls. bindView binds the rating, lazily opens the favourites storage, labels the
 * favourite button from the stored state and attaches a click listener. A click goes through
 * createAlert, which shows a yes/no dialog on the UI thread. On yes, it adds or removes the item
 * in the storage and then tells the owning component.
 */
package com.zentetix.miacore.components.viewmodels;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAViewModelComponent;
import com.zentetix.miacore.components.favorites.FavoritesStorage;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.widgets.RatingControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationListItemsViewModel extends MIABaseViewModel{

	public LocationListItemsViewModel() {
	}

	public LocationListItemsViewModel(MIAViewModelComponent mvmc) {
		super(mvmc);
	}

	/**
	 * Shared by every bind of this view model, and null until a bind whose options contain
	 * "favourite_storage".
	 */
	private FavoritesStorage favoritesStorage;
	
	
	public View createView(View v, JSONObject miaOptions, JSONObject data) {
		if( v.findViewById(R.id.ratingControl) != null ){
			RatingControl rctrl = (RatingControl) v.findViewById(R.id.ratingControl);
			rctrl.createRatingControls(miaOptions
					.optJSONObject("rating_control_build_params"));
		}
		
		return v;
	}

	public void bindView(final View v, final JSONObject miaOptions, final JSONObject item,JSONArray miaContentStyles,JSONArray miaBindingStyles) {
		// Storage is created lazily on the first bind whose options carry the storage entry and
		// reused for every later item, so the storage path from the options of that bind is kept.
		if (favoritesStorage == null && miaOptions != null && miaOptions.optJSONObject("favourite_storage") != null) {
			favoritesStorage = new FavoritesStorage(v.getContext(), 
					miaOptions.optJSONObject("favourite_storage").optString("path"),
					"uniqueid"

					);
		}
		
		if( v.findViewById(R.id.ratingControl) != null ){
			RatingControl rctrl = (RatingControl) v.findViewById(R.id.ratingControl);
			rctrl.bindRatingControl(miaOptions.optJSONObject("rating_control_build_params"), item);
		}
		TextView favouriteButton = (TextView) v.findViewById(R.id.favouriteButton);
		// Skips the favourite logic when the button is missing from the layout, when the
		// options or the item are null, or when the options lack the favourite storage entry.
		if (!(favouriteButton == null || miaOptions == null || item == null || miaOptions.optJSONObject("favourite_storage") == null)  )
		{
			 // The options name which item field identifies the item. For example,
			 // uniqueness_field "id" with item {"id":"42"} gives uniqueId "42", and a missing
			 // field gives an empty string.
			 String uniquenessField = miaOptions.optJSONObject("favourite_storage").optString("uniqueness_field");
			 final String uniqueId = item.optString(uniquenessField);
			 
			 final String path = miaOptions.optJSONObject("favourite_storage").optString("path").replace("fav_", "");
			 
			 // The state is read once per bind and captured by the listener. The button text and
			 // the action chosen on click therefore reflect the storage at bind time, not at click
			 // time.
			 final boolean isFavorite = favoritesStorage.isFavoriteById(uniqueId);
			 
			 if (isFavorite)
			 {
				 String val = miaOptions.optString("is_fav_string");
				 favouriteButton.setText(val);
			 }
			 else 
			 {
				 String val = miaOptions.optString("is_not_fav_string");
				 favouriteButton.setText(val);
			 }
			 
			 favouriteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A non-favourite item asks to be added, and a favourite asks to be removed.
					createAlert(item, uniqueId, path,isFavorite == false);
				}
			});
			 
			 
		}

	}

		
		/**
		 * isAdded picks both the dialog message and the storage call. The dialog is posted through
		 * runOnUiThread, so it can be requested from any thread.
		 */
		private void createAlert(final JSONObject item,final String unique,final String path,final boolean isAdded)
		{
			miaViewModelComponent.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					UXUtils.showYesNoDialog(miaViewModelComponent.getActivity(), 
							miaViewModelComponent.getActivity().getResources().getString(R.string.favorite_cancel_alert_title), 
							miaViewModelComponent.getActivity().getResources().getString(isAdded ?  R.string.really_add_to_favorites : R.string.really_remove_from_favorites), 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the positive answer changes storage and notifies the
									// component, in that order, so the component sees the updated
									// state. The negative answer just closes the dialog.
									if (isAdded)
									{
										favoritesStorage.addFavorite(item);
									}
									else 
									{
										favoritesStorage.removeFavoriteByObject(item);
										
									}
									miaViewModelComponent.onFavoriteButtonClicked();
									
									dialog.dismiss();
									
								}
							}, 
							
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}
							});
					
				}
			});
		}
	
	
}

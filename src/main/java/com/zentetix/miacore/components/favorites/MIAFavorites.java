/*
 * Non-visual component that keeps favorites in FavoritesStorage and reports them to other
 * components through signals. onCreate reads its settings from the component's "args" and finds
 * its sibling components. onStart and each onComponentsReady reload the stored array into data.
 * onComponentsReady also fires "onFaves", pushes data to the list unless behaviour is passive, and
 * sends "onDictionaries" half a second later. Receptor calls toggle, delete or look up favorites.
 */
package com.zentetix.miacore.components.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataSource;
import com.zentetix.miacore.components.MIADetailSegueComponent;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIASegueToInstanceComponent;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerViewComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each pair names an incoming key and the private method of this class with the second name;
 * updateList is also called directly.
 */
@Receptors({
		@Receptor({"update_list", "updateList"}),
		@Receptor({"fav.emit_faves_dictionaries", "emitDictionaries"}),
		@Receptor({"fav.perform_action", "performAction"}),
		@Receptor({"fav.delete_item_at_index", "deleteItemAt"}),
		@Receptor({"fav.action_from_content", "actionFromContent"}),
		@Receptor({"r_contains_id", "onContainsId"})
})
@Signals({
		@Signal({"fav.container_did_load", "onDidLoad"}),
		@Signal({"fav.data_saved", "onDataSaved"}),
		@Signal({"fav.faves", "onFaves"}),
		@Signal({"fav.dictionaries", "onDictionaries"}),
		@Signal({"s_queried_fave", "onQueriedFave"}),
		@Signal({"s_updated", "onUpdated"})
})
public class MIAFavorites extends MIABaseComponent {

	private MIARecyclerViewComponent miaRecyclerViewComponent;
	private MIADataSource miaDataSource;
	private MIANoDataViewComponent miaNoDataViewComponent;
	private MIADetailSegueComponent miaDetailSegueComponent;
	private MIASegueToInstanceComponent miaSegueToInstanceComponent;

	// These settings are read from args in onCreate, and each keeps its default when its key is
	// missing or unreadable.
	private String list_component_id = "";
	private String data_source_id = "";
	private String behaviour = "";
	private String no_result_director_id = "";
	private String fave_removed_message = "";
	private String uniqueness_field = "";
	// Parsed as a float and truncated, so "3.0" and "3.7" both give 3, while an empty or
	// non-numeric value leaves 0.
	private int save_action_tag = 0;
	private String fave_saved_message = "";
	private String detail_segue_id = "";
	private String storage_path = "";

	// Parsed the same way; its decimal string, e.g. "0", is the id used for the lookup.
	private int segue_to_instance_id = 0;
	// Cached favorites array shared by the receptors and the delayed dictionaries signal;
	// updateFavorites sets it to null instead of leaving an empty array.
	private JSONArray data = null;

	// Set by the first onComponentsReady; until then, resume and pager activation skip the
	// refresh.
	private boolean alreadyStarted = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	private FavoritesStorage favoritesStorage;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each setting has its own try, so a missing "args" object or a bad value loses only that
		// setting.
		try {
			list_component_id = getComponent().optJSONObject("args").optString("list_component_id");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			data_source_id = getComponent().optJSONObject("args").optString("data_source_id");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			behaviour = getComponent().optJSONObject("args").optString("behaviour");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			no_result_director_id = getComponent().optJSONObject("args").optString("no_result_director_id");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			fave_removed_message = getComponent().optJSONObject("args").optString("fave_removed_message");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			uniqueness_field = getComponent().optJSONObject("args").optString("uniqueness_field");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			save_action_tag = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("save_action_tag"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			fave_saved_message = getComponent().optJSONObject("args").optString("fave_saved_message");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			detail_segue_id = getComponent().optJSONObject("args").optString("detail_segue_id");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			storage_path = getComponent().optJSONObject("args").optString("storage_path");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			segue_to_instance_id = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("segue_to_instance_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		alreadyStarted = false;

		miaRecyclerViewComponent = (MIARecyclerViewComponent) getMiaBaseComponentContainer().getComponentById(list_component_id);
		miaDataSource = (MIADataSource) getMiaBaseComponentContainer().getComponentById(data_source_id);
		miaNoDataViewComponent = (MIANoDataViewComponent) getMiaBaseComponentContainer().getComponentById(no_result_director_id);
		miaDetailSegueComponent = (MIADetailSegueComponent) getMiaBaseComponentContainer().getComponentById(detail_segue_id);
		miaSegueToInstanceComponent = (MIASegueToInstanceComponent) getMiaBaseComponentContainer().getComponentById("" + segue_to_instance_id);

		favoritesStorage = new FavoritesStorage(getContext(), storage_path, uniqueness_field);

		componentIsReady();

		fireSignal("onDidLoad", null);
	}

	@Override
	public void onStart() {
		super.onStart();
		updateFavorites();
	}

	@Override
	public Object onMessageReceived(String sender_uid, String key, Object message) {
		MessageModel request = new MessageModel();

		if (message instanceof MessageModel)
			request = (MessageModel) message;

		String trigger_event = request.getTrigger_event();
		// "removeFav" needs the id as a String in extra_info; data is reloaded, but unlike in
		// updateFavorites an emptied array stays non-null.
		if (trigger_event.equalsIgnoreCase("removeFav")) {
			if (request.getExtra_info() != null && request.getExtra_info() instanceof String) {
				String uniqueid = request.getExtra_info().toString();
				favoritesStorage.removeFavoriteById(uniqueid);
				data = favoritesStorage.getFavorites();
			}
		} else if (trigger_event.equalsIgnoreCase("isFavorites")) {
			return "YES";
		}

		return null;
	}


	@Override
	public void onActiveFromPager() {
		super.onActiveFromPager();
		if (alreadyStarted) {
			onComponentsReady();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (alreadyStarted) {
			onComponentsReady();
		}
	}

	@Override
	public void onComponentsReady() {
		updateList(null);

		if(miaRecyclerViewComponent != null){
			// Any behaviour other than "passive", including the default empty string, pushes data
			// into the list, which receives null when there are no favorites.
			if (!behaviour.equalsIgnoreCase("passive")){
				miaRecyclerViewComponent.setDataExternally(data);
			}
		}

		alreadyStarted = true;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	private void updateFavorites() {
		try {
			//Get the favorites, they are ordered as they have been set by the user
			data = favoritesStorage.getFavorites();

			// An empty array becomes null, so the list and the "onFaves" and "onDictionaries"
			// listeners see null when there are no favorites.
			if(data != null && data.length() == 0){
				data = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		fireSignal("onUpdated", null);
	}

	private void updateList(Object object) {
		updateFavorites();

		fireSignal("onFaves", data);
		// The argument is ignored. Every call posts another delayed runnable, so two calls within
		// 500 ms send "onDictionaries" twice, each with data as it is when the runnable runs.
		handler.postDelayed(runnable, 500);
	}

	private void emitDictionaries(Object object) {
		updateFavorites();

		handler.postDelayed(runnable, 500);
	}

	// Always throws ReceptorNotImplementedException, so calls through "fav.perform_action" fail.
	private void performAction(Object object) {
		throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "performAction");
	}

	private void actionFromContent(Object object) {
		//We need to check if object is favorite or not.
		//If it is favorite, we need to remove it
		//else, we need to add it.
		if (object != null && object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;

			// For an object without the field, optString yields an empty string; isFavoriteById
			// returns false for it, so the object goes to addFavorite.
			if (jsonObject.optString(uniqueness_field) != null) {
				boolean isFavorite = favoritesStorage.isFavoriteById(jsonObject.optString(uniqueness_field));

				if (isFavorite) {
					favoritesStorage.removeFavoriteById(jsonObject.optString(uniqueness_field));
					onRemoved(jsonObject);

				} else {
					favoritesStorage.addFavorite(jsonObject);
					onAdded(jsonObject);
				}
			}
		}
	}

	private void deleteItemAt(Object object) {
		if (object != null) { // delete the item

			//An Integer is the index of the item in the list,
			//a JSONObject is the item itself
			if (object instanceof Integer) {
				int index = Integer.parseInt("" + object);

				// A negative index returns before the list refresh, unlike other inputs.
				if (index < 0)
					return;

				// The index points into the cached data. With three cached items, 1 removes the
				// stored entry matching the second item's uniqueness field, and 5 removes nothing.
				if (data != null && data.length() > index) {

					//Off the favorites
					favoritesStorage.removeFavoriteByObject(data.optJSONObject(index));
				}
			} else if (object instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) object;

				//Off the favorites
				favoritesStorage.removeFavoriteByObject(jsonObject);
			}

			// Runs for an out-of-range index and for any other non-null type too, reloading data
			// and re-sending both signals.
			updateList(object);
		}
	}

	// Non-String input is ignored with no signal; otherwise the stored favorite, or null, is sent.
	private void onContainsId(Object object) {
		if (object != null && object instanceof String) {
			JSONObject fav = favoritesStorage.getFavoriteById(object.toString());
			fireSignal("onQueriedFave", fav);
		}
	}

	// The signals fire only when the user presses OK, after the favorite is already stored:
	// "onQueriedFave" gets the added object, then "onDataSaved" fires.
	private void onAdded(final JSONObject jsonObject) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				String fave_saved_message_resolved = StringUtils.localizeRaw(getContext(), fave_saved_message);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(fave_saved_message_resolved);

				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fireSignal("onQueriedFave", jsonObject);
						fireSignal("onDataSaved", jsonObject);

						dialog.dismiss();
					}
				});

				builder.show();
			}
		});

	}

	// "onQueriedFave" with null reports that the item is no longer a favorite, and it fires only
	// once OK is pressed.
	private void onRemoved(final JSONObject jsonObject) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				String fave_removed_message_resolved = StringUtils.localizeRaw(getContext(), fave_removed_message);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(fave_removed_message_resolved);

				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fireSignal("onQueriedFave", null);

						dialog.dismiss();
					}
				});

				builder.show();
			}
		});
	}


	// Runs on the main looper and reads data when it runs rather than when it is posted, so it
	// sends the cache as last set by updateFavorites or removeFav.
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			fireSignal("onDictionaries", data);
		}
	};
}

package com.zentetix.miacore.components.favorites;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesStorage {

	/**
	 * Prepended to path to form the store key, e.g. path "faves" is kept under "storage_faves".
	 */
	static final String PREFIX = "storage_";

	/**
	 * Context of the application 
	 */
	Context context;

	/**
	 * Path of the favorites array in the ObjectStore
	 */
	String path;

	/**
	 * Attribute that will be set as identifier of the favorite
	 */
	String uniquenessField;

	/**
	 * The ObjectStore in which the storage will be saved and retrieved
	 */
	ObjectStore objectStore;

	/**
	 * Constructor
	 * @param context Context of the application 
	 * @param path Path of the favorites array in the ObjectStore
	 * @param uniquenessField Attribute that will be set as identifier of the favorite
	 */
	public FavoritesStorage(Context context, String path, String uniquenessField) {
		this.context = context;
		this.path = path;
		this.uniquenessField = uniquenessField;
		objectStore = new ObjectStore(context);
	}

	/**
	 * Internal method to retrieve the JSONArray from ObjectStore
	 * @return The JSONArray with the favorites
	 */
	private JSONArray retrieveArray(){
		// Never returns null: a missing key or unparsable text both give an empty array, so stored
		// text that does not parse is dropped at the next store.
		JSONArray r = null;

		if (objectStore != null && objectStore.contains(PREFIX + path)){
			String objAsString = objectStore.get(PREFIX + path, String.class);

			try {
				r = new JSONArray(objAsString);
			} catch (JSONException e) {
				r = new JSONArray();
			}
		} else {
			r = new JSONArray();
		}

		return r;
	}

	/**
	 * Internal method to save the array of favorites in the ObjectStore
	 * @param favorites The JSONArray to save in the ObjectStore
	 */
	private void storeArray(JSONArray favorites) {
		// Storing null writes an empty array, which clears the favorites.
		if (favorites == null)
			favorites = new JSONArray();
		if (objectStore == null)
			objectStore = new ObjectStore(context);

		String arrAsString = favorites.toString();

		// The whole array is rewritten on each change, so concurrent writers on the same path can
		// lose each other's updates.
		objectStore.remove(PREFIX + path);
		objectStore.store(PREFIX + path, arrAsString);
	}

	/**
	 * Adding a new favorite by putting it last in the array
	 * @param jsonObject The JSONObject we want to add as a favorite
	 */
	public void addFavorite(JSONObject jsonObject) {
		// A null object is ignored. The favorite is appended with no duplicate check, so adding an
		// already stored id stores a second copy.
		if (jsonObject != null) {
			JSONObject newFav = new JSONObject();

			//Copy all elements except attributesets
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object val = jsonObject.opt(key);
				// Any key spelled "attributeset" in any case is left out of the stored copy.
				if (!key.equalsIgnoreCase("attributeset")) {
					try {
						newFav.put(key, val);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}

			JSONArray favorites = retrieveArray();

			favorites.put(newFav);

			storeArray(favorites);
		}
	}

	/**
	 * Removing a favorite from the array. The object can be reduced to contain just the uniqueness_field.
	 * @param jsonObject JSONObject to remove (identified by uniqueness_field)
	 */
	public void removeFavoriteByObject(JSONObject jsonObject) {
		if (jsonObject != null && jsonObject.has(uniquenessField))
			removeFavoriteById(jsonObject.optString(uniquenessField));
	}


	/**
	 * Removing a favorite from the array, identified by its id.
	 * @param id The id of the object to remove (identified by uniqueness_field)
	 */
	public void removeFavoriteById(String id) {
		// Null or empty ids are ignored and nothing is written.
		if (id == null || id.equalsIgnoreCase("") || id.length() == 0)
			return;

		int position = -1;

		JSONArray favorites = retrieveArray();

		// Ids are compared ignoring case, and only the first match is removed; later duplicates
		// stay.
		for (int i = 0; i < favorites.length(); i++) {
			if (favorites.opt(i) != null && favorites.opt(i) instanceof JSONObject) {
				JSONObject fav = favorites.optJSONObject(i);
				if (fav != null && fav.has(uniquenessField)) {
					if (fav.optString(uniquenessField) != null && fav.optString(uniquenessField).equalsIgnoreCase(id)) {
						position = i;
						break;
					}
				}
			}
		}

		if (position != -1)
			favorites = JSONUtils.removeFromJSONArray(favorites, position);

		// Writes even when nothing matched, which rewrites the same array.
		storeArray(favorites);
	}

	/**
	 * Determining if a JSONObject is a favorite based on it's uniqueness_field attribute
	 * @param jsonObject JSONObject to look for
	 * @return Returns true if the object identified by the uniqueness_field is a favorite or false if not. 
	 */
	public boolean isFavoriteByObject(JSONObject jsonObject) {
		// An object lacking the uniqueness field is never a favorite.
		if (jsonObject != null && jsonObject.has(uniquenessField)) {
			return isFavoriteById(jsonObject.optString(uniquenessField));
		}
		return false;
	}

	/**
	 * Determining if an id belongs to a favorite based on the uniqueness_field attribute
	 * @param id The id to look for
	 * @return Returns true if the object identified by the uniqueness_field is a favorite or false if not. 
	 */
	public boolean isFavoriteById(String id) {
		if (id == null || id.equalsIgnoreCase("") || id.length() == 0)
			return false;

		boolean r = false;
		JSONArray favorites = retrieveArray();

		for (int i = 0; i < favorites.length(); i++) {
			if (favorites.opt(i) != null && favorites.opt(i) instanceof JSONObject) {
				JSONObject fav = favorites.optJSONObject(i);
				if (fav != null && fav.has(uniquenessField)) {
					if (fav.optString(uniquenessField) != null && fav.optString(uniquenessField).equalsIgnoreCase(id)) {
						r = true;
						break;
					}
				}
			}
		}

		return r;
	}

	/**
	 * Retrieving a favorite based on its uniqueness_field attribute
	 * @param id The id to look for
	 * @return Returns null if the object identified by uniqueness_field is not a favorite or 
	 * a JSONObject in the favorites contained inside the uniqueness_field
	 */
	public JSONObject getFavoriteById(String id) {
		if (id == null || id.equalsIgnoreCase("") || id.length() == 0)
			return null;

		JSONObject r = null;
		JSONArray favorites = retrieveArray();

		// Returns the first match ignoring case; it comes from a freshly parsed array, so editing
		// it does not change storage.
		for (int i = 0; i < favorites.length(); i++) {
			if (favorites.opt(i) != null && favorites.opt(i) instanceof JSONObject) {
				JSONObject fav = favorites.optJSONObject(i);
				if (fav != null && fav.has(uniquenessField)) {
					if (fav.optString(uniquenessField) != null && fav.optString(uniquenessField).equalsIgnoreCase(id)) {
						r = fav;
						break;
					}
				}
			}
		}

		return r;
	}


	/**
	 * Getting a JSONArray with all favorites
	 * @return Returns a JSONArray with all favorites, empty if favorites storage is empty
	 */
	public JSONArray getFavorites() {
		return retrieveArray();
	}
}

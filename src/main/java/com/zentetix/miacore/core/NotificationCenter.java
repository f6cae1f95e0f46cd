package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * NotificationCenter keeps the stored actions in the shared
 * preferences, keyed by their action id.
 */
public class NotificationCenter {

	private static NotificationCenter instance;

	private static String ACTIONS_LIST = "act_ls";

	private SharedPreferences pref;
	private Gson gsonParser;

	private NotificationCenter(Context context) {
		pref = context.getSharedPreferences(ACTIONS_LIST, Context.MODE_PRIVATE);
		gsonParser = new Gson();
	}

	public void addAction(HashMap<String, Object> action) {

		// Create an action string representing the json action
		String action_id = null;

		// Cast and extract the action id
		try {
			// The action id must sit under "args" as a String; if "args" is missing or not a
			// LinkedTreeMap the action is dropped silently.
			action_id = (String) ((LinkedTreeMap<String, Object>) action.get("args")).get("action_id");
		} catch (Exception e) {
			return;
		}

		String json = gsonParser.toJson(action);

		// Save the json
		pref.edit().putString(action_id, json).commit();
	}

	public void removeAction(String action_id) {
		pref.edit().remove(action_id).commit();
	}

	public ArrayList<HashMap<String, Object>> getAllActions() {

		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		
		// Retrieve the result. There can be several items so
		// we have to retrieve the hashmap and iterate
		@SuppressWarnings("unchecked")
		HashMap<String, Object> all = (HashMap<String, Object>) pref.getAll();

		Iterator<Map.Entry<String, Object>> iterator = all.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			@SuppressWarnings("unchecked")
			HashMap<String, Object> action = gsonParser.fromJson((String) next.getValue(), HashMap.class);
			ret.add(action);
		}

		return ret;
	}

	public static NotificationCenter getInstance(Context context) {
		// A new instance is returned on every call because the field is never assigned; each
		// instance reads the same preferences file, so stored actions are shared anyway.
		return instance == null ? new NotificationCenter(context) : instance;
	}

}

/*
 * Keeps a mutable JSON object of named values for a component container and carries it between
 * activities as a string extra named "components_context". Instance methods edit the held object
 * in place. The static helpers either serialize the container's manager into an Intent or rebuild
 * a manager from one.
 */
package com.zentetix.miacore.components.context;

import android.content.Intent;

import com.zentetix.miacore.components.base.MIABaseComponentContainer;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class ContextManager {
	private JSONObject context;
	
	public ContextManager() {
		this.context = new JSONObject();
	}
	
	public ContextManager(JSONObject context) {
		this.context = context;
	}
	
	/**
	 * Returns true unless put throws, because JSONObject.put returns the object itself rather than
	 * a previous value.
	 */
	public boolean add(String name, Object value) {
		boolean success = false;
		try {
			if (context.put(name, value) != null)
				success = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Keys already present are overwritten, and a null argument is ignored.
	 */
	public void addAll(JSONObject other) {
		if (other != null) {
			Iterator<String> keys = other.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = other.opt(key);
				add(key, value);
			}
		}
	}
	
	/**
	 * True only when the key existed, since remove returns the previous value or null.
	 */
	public boolean remove(String name) {
		boolean success = context.remove(name) != null;
		return success;
	}
	
	public boolean has(String name) {
		return context.has(name);
	}
	
	/**
	 * Swaps in a new object, so an object obtained earlier from get() keeps its old entries.
	 */
	public void clear() {
		this.context = new JSONObject();
	}
	
	/**
	 * Returns the live object, not a copy, so edits to it change this manager.
	 */
	public JSONObject get() {
		return this.context;
	}
	
	public static void save(MIABaseComponentContainer miaBaseComponentContainer) {
		saveToIntent(miaBaseComponentContainer, miaBaseComponentContainer.getActivity().getIntent());
	}
	
	
	public static void load(MIABaseComponentContainer miaBaseComponentContainer) {
		loadFromIntent(miaBaseComponentContainer, miaBaseComponentContainer.getActivity().getIntent());
	}
	
	public static void saveToIntent(MIABaseComponentContainer miaBaseComponentContainer, Intent i) {
		String context_data = miaBaseComponentContainer.getContextManager().get().toString();

		Utils.copyBundleValue("components_context", context_data, i);
	}
	
	/**
	 * A null extra or any exception, such as malformed JSON, installs an empty manager, so the
	 * container always ends up with one.
	 */
	public static void loadFromIntent(MIABaseComponentContainer miaBaseComponentContainer, Intent i) {
		try {
			Object bundleValue = Utils.getBundleValue(i, "components_context");	
			String context_data = bundleValue != null ? bundleValue.toString() : null;
			
			if (context_data != null ) {
				miaBaseComponentContainer.setContextManager(new ContextManager(new JSONObject(context_data)));
			} else {
				miaBaseComponentContainer.setContextManager(new ContextManager());
			}
		} catch (Throwable t) { //Just in case (parsing error)
			miaBaseComponentContainer.setContextManager(new ContextManager());
		}
	}
	
	/**
	 * Uses the same parsing as loadFromIntent but returns the result instead of installing it, and
	 * never returns null.
	 */
	public static ContextManager getFromIntent(Intent i) {
		ContextManager r = null;
		try {
			Object bundleValue = Utils.getBundleValue(i, "components_context");	
			String context_data = bundleValue != null ? bundleValue.toString() : null;
			
			if (context_data != null ) {
				r = new ContextManager(new JSONObject(context_data));
			} else {
				r = new ContextManager();
			}
		} catch (Throwable t) { //Just in case (parsing error)
			r = new ContextManager();
		}
		
		return r;
	}
}

package com.zentetix.miacore.components.viewmodels;

import android.view.View;

import com.zentetix.miacore.components.MIAViewModelComponent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view model registered in {@link com.zentetix.miacore.provider.providers.MIAViewModelProvider}:
 * it prepares the view of a cell once and binds each item's data to it.
 */
public abstract class MIABaseViewModel {

	protected MIAViewModelComponent miaViewModelComponent;

	/**
	 * With this constructor the component stays null until setMiaViewModelComponent is called.
	 */
	public MIABaseViewModel() {
	}

	/**
	 * Binds the view model to its component at creation.
	 */
	public MIABaseViewModel(MIAViewModelComponent miaViewModelComponent) {
		this.miaViewModelComponent = miaViewModelComponent;
	}

	public void setMiaViewModelComponent(MIAViewModelComponent miaViewModelComponent) {
		this.miaViewModelComponent = miaViewModelComponent;
	}

	public MIAViewModelComponent getMiaViewModelComponent() {
		return miaViewModelComponent;
	}

	/**
	 * Prepares the view v of a cell; returns the view to use.
	 */
	public abstract View createView(View v, JSONObject miaOptions, JSONObject data);

	/**
	 * Binds the item data to the view v.
	 */
	public abstract void bindView(View v, JSONObject miaOptions, JSONObject data, JSONArray miaContentStyles, JSONArray miaBindingStyles);
}

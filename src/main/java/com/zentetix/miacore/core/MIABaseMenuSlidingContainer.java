package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for a sliding menu container
 * */
public abstract class MIABaseMenuSlidingContainer {
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	private Activity activity;
	private int selectedPosition = 0;
	private OnMenuListener menuListener;
	

	public MIABaseMenuSlidingContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, Activity activity, OnMenuListener listener, int selectedOption) {
		this.controllers = controllers;
		this.activity = activity;
		this.menuListener = listener;
		this.selectedPosition = selectedOption;
	}
	
	public abstract void onMenuClosed();
	public abstract void onMenuVisible();
	
	/**
	 * This methods return the main view of the menu. This method should overrided to build a container
	 * */
	public abstract View createView();
	/** 
	 * This method fires up all styles that should be aplied to the container
	 * */
	public abstract void styleContainerView(View container);
	/**
	 * This mehtod fires up all item styles that should be aplied to the container
     * */
	public abstract void styleItemView(View v, int position);
	/** 
	 * This method fires up all styles that should be aplied to a section
	 * */
	public abstract void styleSectionView(View view);
	/**
	 * This method fires up all views styling
	 * */
	public abstract void styleView();
	/**
	 * Styles all login views
	 * */
	public abstract void styleLoginViews();
	/**
	 * Gets the container controllers
	 * */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers() {
		return controllers;
	}
	/**
	 * Sets the container controllers
	 * */
	public void setControllers(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {
		this.controllers = controllers;
	}
	/**
	 * Gets the container Activity
	 * */
	public Activity getActivity() {
		return activity;
	}
	/**
	 * Sets the container activity
     * */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	/**
	 * Gets the selected position
	 * */
	public int getSelectedPosition() {
		return selectedPosition;
	}
	/**
	 * Sets the selected position
     * */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	/**
	 * Gets the menu listener
	 * */
	public OnMenuListener getMenuListener() {
		return menuListener;
	}
	
	/**
	 * Checks if the controller bound to the given view is the one the activity shows
	 * */
	public boolean isCurrentController(Activity paramActivity, View v) {
		boolean isCurrent = false;
		
		try {
			// Only a view tagged with a HashMap whose "item" entry is a ConcurrentHashMap can
			// match.
			if (v != null && v.getTag() != null && v.getTag() instanceof HashMap && ((HashMap<?, ?>) v.getTag()).get("item") != null 
					&& ((HashMap<?, ?>) v.getTag()).get("item") instanceof ConcurrentHashMap) {
				
				String componentInstanceId = (String) ((ConcurrentHashMap<?, ?>)((HashMap<?, ?>) v.getTag()).get("item")).get("instance_id");
				Object instanceId = Utils.getBundleValue(paramActivity.getIntent(), "instance_id");
				
				if (instanceId != null) {
					String instance = instanceId.toString();
					// The compare ignores case, and a missing instance_id in the intent gives
					// false.
					isCurrent =  instance.equalsIgnoreCase(componentInstanceId);
				}
			}
		} catch (Exception e) { }

		
		return isCurrent;
	}
	
	/**
	 * Container item callback implementation
	 * */
	interface OnMenuListener {
		/**
		 * Menu closed callback
		 * */
		abstract void onMenuClosed();
		/**
		 * Close menu callback
         * */
		abstract void onCloseMenu();
		/**
		 * On section selection delegate
		 * */
		abstract void onSectionSelected(String sectionClass, String instanceId,  int position, Intent extras);
	}
	

}

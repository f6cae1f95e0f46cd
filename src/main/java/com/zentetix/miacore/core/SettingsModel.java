/*
 * Holds the settings payload that SettingsLoader parses from JSON. It carries the settings
 * entries, keys to delete, booking flags, beacon and controller records, the image-pack URL, a
 * timestamp and offline cache descriptors. SettingsLoader reads these through the getters and
 * writes them into SettingsManager and the offline cache service.
 */
package com.zentetix.miacore.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class SettingsModel implements Parcelable {
	/**
	 * Exposed through getTimestamp and setTimestamp, and passed to SettingsManager.setLastUpdate.
	 */
	private long dbtimestamp;
	private OfflineCache [] offline_caches;

	private String images_package;
	/**
	 * Each map is read for its "key" and "type" entries.
	 */
	private HashMap<String, String> [] deleted_settings;
	/**
	 * Read for "in4u_integration" and "edilab_integration".
	 */
	private Hashtable<String, String> booking_settings;
	private HashMap<String, Object> [] ibeacons_settings;
	private HashMap<String, Object> [] controllers;
	/**
	 * Each entry needs "key" and "value"; "type" is optional when saved by
	 * SettingsManager.saveAllSettings.
	 */
	private ArrayList<Hashtable<String, String> > settings;
	
	public SettingsModel() {

	}

	/**
	 * The mia_settings argument fills ibeacons_settings, and off_cache fills offline_caches.
	 */
	public SettingsModel(Hashtable<String, String> booking_settings, ArrayList<Hashtable<String, String>> settings, HashMap<String, Object>[] mia_settings, String images_package, long timestamp,
			HashMap<String, Object>[] controllers, HashMap<String, String>[] deleted_settings,OfflineCache[] off_cache) {
		this.booking_settings = booking_settings;
		this.settings = settings;
		this.ibeacons_settings = mia_settings;
		this.images_package = images_package;
		this.dbtimestamp = timestamp;
		this.controllers = controllers;
		this.deleted_settings = deleted_settings;
		this.offline_caches = off_cache;
	}

	public Hashtable<String, String> getBooking_settings() {
		return booking_settings;
	}

	public void setBooking_settings(Hashtable<String, String> booking_settings) {
		this.booking_settings = booking_settings;
	}

	public ArrayList<Hashtable<String, String>> getSettings() {
		return settings;
	}

	public void setSettings(ArrayList<Hashtable<String, String>> settings) {
		this.settings = settings;
	}

	public String getImages_package() {
		return images_package;
	}

	public void setImages_package(String images_package) {
		this.images_package = images_package;
	}

	public long getTimestamp() {
		return dbtimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.dbtimestamp = timestamp;
	}

	public HashMap<String, Object>[] getControllers() {
		return controllers;
	}

	public void setControllers(HashMap<String, Object>[] controllers) {
		this.controllers = controllers;
	}

	public HashMap<String, String>[] getDeleted_settings() {
		return deleted_settings;
	}

	public void setDeleted_settings(HashMap<String, String>[] deleted_settings) {
		this.deleted_settings = deleted_settings;
	}

	public HashMap<String, Object>[] getIbeacons_settings() {
		return ibeacons_settings;
	}

	public void setIbeacons_settings(HashMap<String, Object>[] ibeacons_settings) {
		this.ibeacons_settings = ibeacons_settings;
	}

	public void setOffline_caches(OfflineCache[] offline_caches) {
		this.offline_caches = offline_caches;
	}

	public OfflineCache[] getOffline_caches() {
		return offline_caches;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

	/**
	 * Non-static inner class, so instantiating it needs an enclosing SettingsModel instance. The
	 * channel field is set from the constructor's instance argument. The timestamp stays "-1"
	 * unless one is given.
	 */
	public class OfflineCache {
		private String channel = null;
		private String url = null;
		private String timestamp = "-1";
		
		public OfflineCache() {}
		
		public OfflineCache(String instance, String url,
				String timestamp) {
			this.channel = instance;
			this.url = url;
			this.timestamp = timestamp;
		}
		
		public String getChannel() {
			return channel;
		}
		public void setChannel(String instance) {
			this.channel = instance;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
	}
}

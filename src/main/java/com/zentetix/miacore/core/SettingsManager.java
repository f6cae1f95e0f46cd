/*
 * Process-wide singleton that keeps app settings in several named SharedPreferences files and
 * reads controller records through SQLiteHelper. createInstance must be called before getInstance.
 * Settings are saved as two parallel preference files keyed by setting key: one holds values, the
 * other holds types. Controller queries turn cursors into lists of maps and tag each map with the
 * controller navigation type. Beacons are kept as one Gson JSON string, and the booking flags go
 * through AppPreference.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager {
	static private SettingsManager instance = null;
	private Context context = null;
	private static final String COMMENT_LOCATIOM_STATUS_TIME = null;
	/**
	 * Suffix appended to every preference file name and inner key below.
	 */
	private static String EXT = "_";
	
	private static String FIRST_UPDATE_SETTING_NAME = "f_updt_m" + EXT;
	private static String COMMENTS_SETTING_NAME = "comments_settings" + EXT;
	private static String LAST_UPDATE_SETTING_NAME = "l_updt_m" + EXT;
	private static String IN4U_NAME = "in4u_m" + EXT;
	private static String UPDT_IMG_PACK_NAME = "img_pack_updt_m" + EXT;
	private static String SETTINGS_LIST_NAME = "settings_m" + EXT;
	private static String BEACONS_SETTINGS_LIST_NAME = "beacons_m" + EXT;
	private static String SETTINGS_TYPE_ALL_NAME = "settings_a_am" + EXT;
	
	// inner settings
	// long - last update timestamp
	private static String LASTUPDATE_NAME = "last_updt" + EXT;
	
	private static String IMAGEPACKURL_NAME = "img_updt" + EXT;
	private static String COMMENT_LOCATIOM_STATUS = "comm_loc_sta" + EXT;
	private static String ACTION_EXECUTION_LIST = "ac_e_l" + EXT;

	/**
	 * Each of these is a separate preference file, opened once in the constructor.
	 */
	private SharedPreferences last_update_setting = null;
	private SharedPreferences first_update_setting = null;
	private SharedPreferences update_img_pack = null;
	private SharedPreferences in4u_setting = null;
	private SharedPreferences settings_list = null;
	private SharedPreferences beacons_settings_list = null;
	private SharedPreferences settings_type_list = null;
	private SharedPreferences comments_settings = null;
	
	private SettingsManager(Context context) {
		this.context = context;
		// Every file is opened from the application context of the given context.
		this.last_update_setting = context.getApplicationContext().getSharedPreferences(LAST_UPDATE_SETTING_NAME, Context.MODE_PRIVATE);
		this.first_update_setting = context.getApplicationContext().getSharedPreferences(FIRST_UPDATE_SETTING_NAME, Context.MODE_PRIVATE);
		this.update_img_pack = context.getApplicationContext().getSharedPreferences(UPDT_IMG_PACK_NAME, Context.MODE_PRIVATE);
		this.in4u_setting = context.getApplicationContext().getSharedPreferences(IN4U_NAME, Context.MODE_PRIVATE);
		this.settings_list = context.getApplicationContext().getSharedPreferences(SETTINGS_LIST_NAME, Context.MODE_PRIVATE);
		this.beacons_settings_list = context.getApplicationContext().getSharedPreferences(BEACONS_SETTINGS_LIST_NAME, Context.MODE_PRIVATE);
		this.settings_type_list  = context.getApplicationContext().getSharedPreferences(SETTINGS_TYPE_ALL_NAME, Context.MODE_PRIVATE);
		this.comments_settings = context.getApplicationContext().getSharedPreferences(COMMENTS_SETTING_NAME, Context.MODE_PRIVATE);
	}

	public boolean is_comment_location_active() {
		// Reads false until set_comment_location_active has stored a value.
		return this.comments_settings.getBoolean(COMMENT_LOCATIOM_STATUS, false);
	}

	public void set_comment_location_active(boolean status) {
		this.comments_settings.edit().putBoolean(COMMENT_LOCATIOM_STATUS, status).commit();
	}

	public boolean is_comment_location_first_time() {
		// Reads true until a false value is stored, so a fresh install counts as the first time.
		return this.comments_settings.getBoolean(COMMENT_LOCATIOM_STATUS_TIME, true);
	}

	public void set_comment_location_first_time(boolean status) {
		this.comments_settings.edit().putBoolean(COMMENT_LOCATIOM_STATUS_TIME, status).commit();
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(boolean visible, boolean active) {
		Cursor c = SQLiteHelper.getInstance(context).getControllers(visible, active);
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// The freshly created list is discarded. The result is whatever parseDataFromCursor
		// returns, and a null or empty result is returned unchanged.
		mDataSet = Utils.parseDataFromCursor(c);
		
		if (mDataSet != null && mDataSet.size() > 0){
			for(ConcurrentHashMap<String, String> concurrentHashMap : mDataSet){
				// Tags each row so navigation code can tell controller entries apart.
				concurrentHashMap.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		return mDataSet;
	}

	public String getControllerParam(String instance, String field) {
		Cursor c = SQLiteHelper.getInstance(context).getControllerParam(instance, field);
		String val = "";
		c.moveToFirst();
		// Returns the first column of the first row, or "" when the query matched nothing. The
		// cursor goes to Utils.manageCursor in both branches.
		if (c.getCount() > 0) {
			val = c.getString(0);
			Utils.manageCursor(c);
		} else {
			Utils.manageCursor(c);		
		}
		
		return val;
	}
	
	public String getActionLastExecute(String action_id) {
		SharedPreferences action_exec =  this.context.getSharedPreferences(ACTION_EXECUTION_LIST, Context.MODE_PRIVATE);
		// Returns the stored timestamp as a string, or "0" for an action that was never recorded.
		return action_exec.getString(action_id, "0");
	}

	public void setActionLastExecute(String action_id, long timestamp) {
		SharedPreferences action_exec =  this.context.getSharedPreferences(ACTION_EXECUTION_LIST, Context.MODE_PRIVATE);
		String timestamp_s = "0";
		try {
			// Stored as text: a timestamp of 12345 is saved as "12345".
			timestamp_s = String.valueOf(timestamp);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// apply writes in the background, unlike the commit calls used by most setters here.
		action_exec.edit().putString(action_id, timestamp_s).apply();
	}

	public ConcurrentHashMap<String, String> getControllerByNameFromDB(String instance) {
		ConcurrentHashMap<String, String> ctr = SQLiteHelper.getInstance(context).getControllerByName(instance);
		if(ctr != null) {
			// Same lookup as getControllerByName, plus the controller navigation tag. A null
			// result is returned without a tag.
			ctr.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
		}
		return ctr;
	}

	public ConcurrentHashMap<String, String> getControllerByName(String instance) {
		return SQLiteHelper.getInstance(context).getControllerByName(instance);
	}

	public ConcurrentHashMap<String, String> getControllerByInstance(String instance) {
		return SQLiteHelper.getInstance(context).getControllerByInstanceId(instance);
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllers(){
		// Same conversion and tagging as getControllers, but over every controller row.
		Cursor c = SQLiteHelper.getInstance(context).getAllControllers();
		c.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mDataSet = Utils.parseDataFromCursor(c);
		if (mDataSet != null && mDataSet.size() > 0){
			for(ConcurrentHashMap<String, String> concurrentHashMap : mDataSet){
				concurrentHashMap.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		return mDataSet;
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllersFromDB(){
		// Like getAllControllers, but uses SQLiteHelper's unfiltered getControllers query.
		Cursor c = SQLiteHelper.getInstance(context).getControllers();
		c.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mDataSet = Utils.parseDataFromCursor(c);
		if (mDataSet != null && mDataSet.size() > 0){
			for(ConcurrentHashMap<String, String> concurrentHashMap : mDataSet){
				concurrentHashMap.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		return mDataSet;
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getFavoritesControllers() {
		return SQLiteHelper.getInstance(context).getFavoritesControllers();
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getCategoriesControllersWidthComponentsFromDB(){
		// Same conversion and tagging over the categories-with-components query.
		Cursor c = SQLiteHelper.getInstance(context).getCategoriesControllersWithComponents();
		c.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mDataSet = Utils.parseDataFromCursor(c);
		if (mDataSet != null && mDataSet.size() > 0){
			for(ConcurrentHashMap<String, String> concurrentHashMap : mDataSet){
				concurrentHashMap.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		return mDataSet;
		
	}

	public boolean has_in4you() {
		// True unless the stored value is empty or equals "0" ignoring case. For example, "1"
		// gives true, while "" and "0" give false. This reads in4u_setting, written by set_in4you,
		// not the AppPreference value used by hasInForYou.
		return this.in4u_setting.getString("in4u_integration", "").length() == 0 ? false : this.in4u_setting.getString("in4u_integration", "").compareToIgnoreCase("0") == 0 ? false : true;
	}

	public void set_in4you(String in4u, String ediLab) {
		this.in4u_setting.edit().
			putString("in4u_integration", in4u).
			putString("edilab_integration", ediLab).commit();
	}

	public void saveControllers(HashMap<String, Object>[] hashmap) {
		SQLiteHelper.getInstance(this.context).insertControllers(hashmap);
	}

	public void deleteControllers() {
		SQLiteHelper.getInstance(this.context).deleteAllControllers();
	}

	/**
	 * Adds or overwrites entries and never clears keys absent from the list. Returns true for any
	 * non-empty list, even if every entry was skipped.
	 */
	public boolean saveAllSettings(ArrayList<Hashtable<String, String>> settings_h) {
		if (settings_h == null || settings_h.size() == 0)
			return false;

		SharedPreferences.Editor settings_editor = settings_list.edit();
		SharedPreferences.Editor settings_type_editor = settings_type_list.edit();

		for (Hashtable<String, String> settings_h_s : settings_h) {

			String key = settings_h_s.get("key");
			String value = settings_h_s.get("value");
			String type = settings_h_s.get("type");

			// An entry is kept only when both key and value are non-empty. Its type, which may be
			// null, is stored under the same key in the type file.
			if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                settings_editor.putString(key, value);
                settings_type_editor.putString(key, type);
            }
		}
		// Types are committed before values.
		settings_type_editor.commit();
		settings_editor.commit();
		return true;
	}

	public HashMap<String, String> getControllerById(String id_) {

		Cursor c1 = SQLiteHelper.getInstance(this.context).getControllerById(id_);
		HashMap<String, String> ctr = new HashMap<String, String>();
		// Copies every column of each row into one map. With several rows, later rows overwrite
		// same-named columns, so the last row wins. No rows gives an empty map.
		if (c1.getCount() > 0) {

			while (c1.moveToNext()) {
				String colname;
				String value;
				int c;
				for (c = 0; c < c1.getColumnCount(); c++) {
					colname = c1.getColumnName(c);
					value = c1.getString(c);
					ctr.put(colname, value);
				}
				ctr.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		c1.close();
		return ctr;
	}

	/**
	 * The values of the deleted map are ignored. Each key's currently saved value is treated as an
	 * image file name under the image directory. That file is deleted, then the key is removed and
	 * committed, one entry at a time.
	 */
	public void removeDeletedSettings(HashMap<String, String> deleted) {
		if (deleted != null && deleted.size() > 0) {
			SharedPreferences.Editor settings_editor = this.settings_list.edit();
			HashMap<String, String> allSavedSettings = getAllSavedSettings();
			
			
			Iterator<Map.Entry<String, String>> setts = deleted.entrySet().iterator();
			while (setts.hasNext()) {
				Map.Entry<String, String> entry = setts.next();
				String key_deleted = entry.getKey();
				// search file image in disk
				String img_path = allSavedSettings.get(key_deleted);
				removeDeletedImages(context, img_path);
				settings_editor.remove(key_deleted);
				settings_editor.commit();
			}
		}
	}

	/**
	 * Any exception, such as an unreadable path, is swallowed. If the immediate delete fails,
	 * deleteOnExit asks for removal when the VM exits.
	 */
	private void removeDeletedImages(Context context, String img_path) {
		String IMG_DIR = PathManager.getInstance(context).getImgDir();
		try {
			
			File dir_img = new File(IMG_DIR);
			if (dir_img.exists() && dir_img.isDirectory()) {
				File imgDeleted = new File(dir_img, img_path);
				boolean deleted = false;
				if(imgDeleted.exists()) {
					deleted = imgDeleted.delete();
					if(!deleted)
						imgDeleted.deleteOnExit();
				}
			}
		} catch (Exception e) {
			return;
		}
		
	}

	public HashMap<String, String> getAllSavedSettings() {
		// Unchecked cast. Values are expected to be strings, since saveAllSettings stores only
		// strings in this file.
		return (HashMap) this.settings_list.getAll();
	}

	public void saveBeacons(HashMap<String, Object>[] beacons) {
		// A null or empty array leaves the previously stored beacon JSON in place.
		if (beacons == null || beacons.length == 0) {
			return;
		}
		// The old entry is removed and committed before the new JSON is written in a second
		// commit.
		this.beacons_settings_list.edit().remove("beacon").commit();
		Gson g = new Gson();
		String json = g.toJson(beacons);
		this.beacons_settings_list.edit().putString("beacon", json).commit();
	}

	public HashMap<String, Object>[] getBeaconsSettings() {
		String json = this.beacons_settings_list.getString("beacon", "");
		Gson g = new Gson();
		// With nothing stored, the JSON is "" and Gson returns null, so callers must handle a null
		// array.
		HashMap<String, Object>[] beacons = g.fromJson(json, HashMap[].class);
		return beacons;
	}
	
	public int size(){
		return getAllSavedSettings().size();
	}
	
	public String get(String key) {
		// Missing keys read as "". containsKey relies on this, treating an empty value as absent;
		// saveAllSettings never stores empty values anyway.
		return this.settings_list.getString(key, "");
	}

	public String getSettingType(String key) {
		return this.settings_type_list.getString(key, "");
	}
	
	public boolean containsKey(String key){			
		return get(key).length() == 0 ? false : true;
	}

	// GETTER - SETTER
	public void setLastUpdate(long timestamp) {
		this.last_update_setting.edit().putLong(LASTUPDATE_NAME, timestamp).commit();
	}

	/**
	 * 
	 * @return lastUpdate
	 */
	public long getLastUpdate() {
		return this.last_update_setting.getLong(LASTUPDATE_NAME, 0);
	}
	
	/**
	 * 
	 * @return ImageUrl String
	 */
	public String getImagePackUrl() {
		return this.update_img_pack.getString(IMAGEPACKURL_NAME, "");
	}

	public void setImagePackUrl(String url) {
		// A null or empty URL is ignored, so the previously stored URL stays.
		if (url == null || url.length() == 0)
			return;
		this.update_img_pack.edit().putString(IMAGEPACKURL_NAME, url).commit();
	}

	public void setInForYou(String v) {
		AppPreference.getInstance(this.context).putString("in4u_integration", v);
	}

	public void setEdilab(String v) {
		AppPreference.getInstance(this.context).putString("edilab_integration", v);
	}

	public boolean hasInForYou() {
		String val = AppPreference.getInstance(this.context).getString("in4u_integration");
		// Only "1", ignoring case, counts as enabled. SettingsLoader stores "0" when the payload
		// has no booking section.
		if (val != null && val.equalsIgnoreCase("1")) 
			return true;
		return false;
	}
	
	public boolean hasEdilab() {
		String val = AppPreference.getInstance(this.context).getString("edilab_integration");
		if (val != null && val.equalsIgnoreCase("1")) 
			return true;
		return false;
	}

	static public void createInstance(Context context) {
		// Only the first call creates the instance; later calls are ignored whatever context they
		// pass.
		if (instance == null)
			instance = new SettingsManager(context.getApplicationContext());
	}

	static public SettingsManager getInstance() {
		if (instance == null) {
			// When no instance exists, a stack trace is logged and null is still returned.
			try {
				throw new Exception("instance of SettingsManager is null!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

}

/*
 * Stores user profile fields as strings in the private SharedPreferences file "usr_dta", through
 * one shared instance created lazily by getInstance(). Writers go through an editor and apply(),
 * getUserData reads a single field, getAllUserData returns everything and deleteUserData wipes the
 * whole file.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class UserData{
	
	/**
	 * The singleton instance
	 */
	public static UserData				instance;
	
	/**
	 * Fields of the file.
	 */
	public static String				KEY_UNIQUEID							=			"uniqid";
	/**
	 * Preference keys for each profile field; they are public and not final, so reassigning one
	 * changes the key used by every later read and write.
	 */
	public static String				KEY_USERNAME 							= 			"username";
	public static String				KEY_USER_FIRST_NAME 					= 			"name";
	public static String				KEY_USER_SURNAME						= 			"surname";
	public static String				KEY_USER_NICK_NAME						= 			"nickname";
	public static String				KEY_IMAGE_URL							= 			"image_url";
	public static String				KEY_EMAIL								= 			"email";
	public static String				KEY_FB_TOKEN				 			= 			"fb_token";
	public static String				KEY_TOKEN				 				= 			"token";
	public static String				KEY_GENDER				 				= 			"gender";
	public static String				KEY_PHONE				 				= 			"phone";
	public static String				KEY_PROFILE				 				= 			"profile";
	public static String				KEY_MOBILE								=			"mobile";
	public static String				KEY_BDATE								=			"bdate";
	public static String				KEY_SEX									=			"sex";
	public static String				KEY_CITY								=			"city";
	public static String				KEY_CCODE								=			"ccode";
	public static String				REG_WITH_FB								= 			"registered_with_facebook";
	/**
	 * Name of the SharedPreferences file opened by the constructor.
	 */
	private static String				USER_DATA				 				= 			"usr_dta";

	private SharedPreferences 			pref 									= 			null;
	private Context 					context 								= 			null;


	/**
	 * Private so instances come only from getInstance(), which passes the application context, so
	 * the singleton does not keep an activity alive.
	 */
	private UserData(Context context){
		this.context 		= 			context;
		pref 				= 			context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
	}

	/**
	 * An existing key is removed before being written; apply() updates the in-memory preferences
	 * at once and writes to disk in the background, and the image_url key, matched
	 * case-insensitively, is also logged at debug level.
	 */
	public void save(String field, String data){
		SharedPreferences.Editor editor = pref.edit();
		if(pref.contains(field)){
			editor.remove(field);
		}
		editor.putString(field, data);
		if(field.equalsIgnoreCase("image_url")){
			Logger.onChannel(Channel.DEBUG,"# SETTING USER IMAGE WITH VALUE : "+data);
		}
		editor.apply();
	}
	
	/**
	 * A null or empty map returns without opening an editor; otherwise all entries are written by
	 * a single apply().
	 */
	public void saveUserData(HashMap<String,String> userData){
		if(userData==null || userData.size()==0){
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		for(Map.Entry<String, String> entry : userData.entrySet()){
			if(pref.contains(entry.getKey())){
				editor.remove(entry.getKey());
			}
			editor.putString(entry.getKey(), entry.getValue());
			if(entry.getKey().equalsIgnoreCase("image_url")){
				Logger.onChannel(Channel.DEBUG,"# SETTING USER IMAGE WITH VALUE : "+entry.getValue());
			}
		}
		editor.apply();
	}

	public HashMap<String,String> getAllUserData(){
		return (HashMap<String,String>)pref.getAll();
	}

	/**
	 * A field that was never saved returns an empty string, not null.
	 */
	public String getUserData(String field){
		if (pref==null) return null;
		return pref.getString(field,"");
	}
	
	/**
	 * Clears every key in the file, not only the KEY_ fields.
	 */
	public void deleteUserData(){
		Logger.onChannel(Channel.DEBUG,"# DELETING ALL USER DATA");
		pref.edit().clear().apply();
	}

	
    /**
     * The first call creates the instance from the context's application context; later calls
     * return that instance and ignore their argument.
     */
    public static UserData getInstance(Context context){
        if(instance == null)
        {
        	instance = new UserData(context.getApplicationContext());
        }
        return instance;
    }
}

/*
 * Fetches the settings payload from a URL and parses it into a SettingsModel. It then writes each
 * part into the SettingsManager singleton, creating that singleton first. After that it hands the
 * offline cache descriptors to the offline cache service and closes the HTTP connection. The
 * boolean result is true only when a non-empty settings list was saved.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.services.MIAServiceLocator;

import java.util.HashMap;

public class SettingsLoader {
	private Context context = null;
	private String url = null;

	public SettingsLoader(Context context, String url) {
		this.context = context;
		this.url = url;
	}
 
	public boolean updateSettings() {
		HTTPConnection conn = null;
		boolean have_new_settings = false;
		SettingsModel sett = null;
		try {

			conn = new HTTPConnection();
			ResponseObject res = conn.doGet(this.url);
			
			if (res != null) {
				
				JSONParser jparser = JSONParser.getInstance();
				sett = (SettingsModel) jparser.parse(res.getInputStream(),SettingsModel.class);
				// createInstance has to run before getInstance, because getInstance returns null
				// when no instance exists.
				SettingsManager.createInstance(context);
				SettingsManager sm_i = SettingsManager.getInstance();
				if (sett.getSettings() != null && sett.getSettings().size() > 0) {
					sm_i.setImagePackUrl(sett.getImages_package());
					sm_i.setLastUpdate(sett.getTimestamp());
					
					HashMap<String, String>[] deleted_settings = sett.getDeleted_settings();
					if (deleted_settings != null && deleted_settings.length > 0) {
						for (HashMap<String, String> settings_h : deleted_settings) {
							// Records each deleted setting in a shared static map, keyed by
							// setting key with its type as the value. Nothing in this method
							// removes those keys from storage.
							IPConstants.app_settings_deleted.put(settings_h.get("key"), settings_h.get("type"));
						}
					}
					sm_i.saveAllSettings(sett.getSettings());
					// The result turns true only on this path. A response with no settings list
					// still updates the booking flags, controllers and beacons below, but returns
					// false.
					have_new_settings = true;
				}
				
				if(sett.getBooking_settings() != null) {
					// A missing booking section stores "0" for both flags, so hasInForYou and
					// hasEdilab then report false.
					sm_i.setInForYou(sett.getBooking_settings().get("in4u_integration"));
					sm_i.setEdilab(sett.getBooking_settings().get("edilab_integration"));
				} else {
					sm_i.setInForYou("0");
					sm_i.setEdilab("0");
				}
				
				HashMap<String, Object>[] controllers = sett.getControllers();
				if (controllers != null && controllers.length > 0) {
					// Replaces the whole controller table rather than merging. A missing or empty
					// array leaves the stored controllers untouched.
					sm_i.deleteControllers();
					sm_i.saveControllers(controllers);
				}

				if (sett.getIbeacons_settings() != null && sett.getIbeacons_settings().length > 0) {
					sm_i.saveBeacons(sett.getIbeacons_settings());
				}

			} else {
				// no response: report and give up right away
				try {
					throw new Exception("Something run in update thread , InputStream is null");
				} catch (Exception exc) {
					exc.printStackTrace();
					// Returns false at once, so the offline-cache update and connection closing
					// below do not run for a null response.
					return false;
				}
			}
		} catch (Exception exc) {
			// A parse or save failure is only logged. Execution continues below, and the result
			// keeps whatever value it held when the failure happened.
			exc.printStackTrace();
		}
		try {
			MIAServiceLocator locator = MIAServiceLocator.getInstance(context);
			// This step runs even after a failure above. Any exception here, including one raised
			// because sett is still null, is logged only.
			locator.getMIAOfflineCacheService().update(sett.getOffline_caches());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (conn != null) {
			try {
				// Each close is wrapped on its own, so a failure closing the GET side does not
				// skip closing the POST side.
				conn.closeGetConnection();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			try {
				conn.closePostConnection();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		return have_new_settings;
	}
}

/*
 * Picks and builds the side-menu container for the app from saved settings, loading those settings
 * first when the shared map is missing or empty.
 */
package com.zentetix.miacore.core;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MIAMenuContainerFactory {
	
	/**
	 * 
	 * instantiate and initialize the right SlidingMenu container for the current project
	 * 
	 * 
	 * */
	
	public static MIABaseMenuSlidingContainer getContent(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers,
			MIABaseMenuSlidingContainer.OnMenuListener onMenuListener,
			Activity activity, 
			int selected_position
			)
	{
		MIABaseMenuSlidingContainer ret;

		// Settings are loaded lazily from the activity's SettingsManager; once the shared map
		// holds entries, later calls reuse it.
		if(IPConstants.app_settings == null || IPConstants.app_settings.size() == 0) {
			SettingsManager.createInstance(activity);
			IPConstants.app_settings = SettingsManager.getInstance().getAllSavedSettings();
		}

		String app_std_sidemenu_expand_login_button = IPConstants.getKeySafely("app_std_sidemenu_expand_login_button");
		// Precedence: the expand-login flag, matched as "YES" in any case, wins over the root
		// controller type. "sidemenu_tmpl1" selects the shareable container, and any other value
		// selects the categorized one.
		if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES"))
		{
			ret = new MIAMenuExpandedContainer(controllers, onMenuListener, activity, selected_position);
			return ret;
		}
		else if(IPConstants.getKeySafely("app_std_root_controller_type").equalsIgnoreCase("sidemenu_tmpl1"))
		{
			ret = new MIAMenuShareableContainer(controllers, onMenuListener, activity, selected_position);			
		}
		else
		{
			ret = new MIAMenuCategorizedContainer(controllers, onMenuListener, activity, selected_position);
		}
		
		
		return ret;
	}
}

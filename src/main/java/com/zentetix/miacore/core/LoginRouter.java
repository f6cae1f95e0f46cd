package com.zentetix.miacore.core;

/**
 * Picks the login activity from settings; the Edilab check comes first.
 */
public class LoginRouter {
	
	public Class<?> getLoginClass() {
		
		Class<?> activityName = null;
		
		if (SettingsManager.getInstance().hasEdilab()) {
			activityName = EdilabLoginActivity.class;
		} else if (SettingsManager.getInstance().hasInForYou()) {
			activityName = In4YouLoginActivity.class;
		} else {
			// Every case except Edilab uses the same In4You login activity.
			activityName = In4YouLoginActivity.class;
		}
		
		return activityName;
	}
}

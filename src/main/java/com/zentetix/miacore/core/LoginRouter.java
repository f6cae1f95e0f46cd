/*
 * Chooses the login activity from SettingsManager flags: EdilabLoginActivity when hasEdilab is
 * true, otherwise In4YouLoginActivity.
 */
package com.zentetix.miacore.core;

public class LoginRouter {
	
	public Class<?> getLoginClass() {
		
		Class<?> loginClass = null;
		
		if (SettingsManager.getInstance().hasEdilab()) {
			loginClass = EdilabLoginActivity.class;
		} else if (SettingsManager.getInstance().hasInForYou()) {
			loginClass = In4YouLoginActivity.class;
		} else {
			loginClass = In4YouLoginActivity.class;
		}
		
		return loginClass;
	}
}

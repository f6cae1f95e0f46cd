package com.zentetix.miacore.core;

/**
 * Tells whether the app's booking runs through the In4You integration (stored from the
 * backend's booking settings by SettingsLoader).
 */
public class InforYouLoginHelper {

	public static boolean hasInForYouLogin() {
		return SettingsManager.getInstance().hasInForYou();
	}
}

package com.zentetix.miacore.core;

/**
 * Whether the app logs in through InForYou (the "in4u_integration" preference, read through
 * SettingsManager): then the booking login goes to In4YouLoginActivity, the account shows the
 * InForYou box, and passwords are posted as typed rather than MD5-encoded.
 */
public class InforYouLoginHelper {

	public static boolean hasInForYouLogin() {
		return SettingsManager.getInstance().hasInForYou();
	}
}

package com.zentetix.miacore.core;

/**
 * The registration screen that the login screen opens for a Facebook user the backend does not
 * know yet (UserData.KEY_PROFILE in the extras); it shows the app view of ZenteTixActivity.
 */
public class FacebookRegistrationActivity extends ZenteTixActivity {

	/**
	 * Empty: this screen adds no views to the base app view.
	 */
	@Override
	public void onCreateContentView() {
	}
}

package com.zentetix.miacore.core;

/**
 * The registration screen that the login screen opens when the app does not register through a
 * form; it shows the app view of ZenteTixActivity.
 */
public class RegistrationViewActivity extends ZenteTixActivity {

	@Override
	public void onCreateContentView() {
	}
}

package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIACodeViewController (and "loyaltycodeactivity"): the user's loyalty code. Like LoyaltyAwardRedeemableActivity, the screen is a ComponentContainer built from its
 * controller's JSON; it adds nothing beyond its onCreate.
 */
public class LoyaltyCodeActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
}

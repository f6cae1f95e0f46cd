package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIALoyaltyHomeViewController: the loyalty home (the user's points and what leads on to awards, codes and summary). Like LoyaltyAwardRedeemableActivity, the screen is a ComponentContainer built from its
 * controller's JSON; it adds nothing beyond its onCreate.
 */
public class LoyaltyHomeActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
}

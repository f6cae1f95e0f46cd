package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIALoyaltyAwardDetailViewController: one award's detail. Like LoyaltyAwardRedeemableActivity, the screen is a ComponentContainer built from its
 * controller's JSON; it adds nothing beyond its onCreate.
 */
public class LoyaltyAwardsDetailActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
}

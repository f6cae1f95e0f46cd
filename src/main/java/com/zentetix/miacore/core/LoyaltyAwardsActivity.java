package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIALoyaltyAwardsViewController: the list of loyalty awards. Like LoyaltyAwardRedeemableActivity, the screen is a ComponentContainer built from its
 * controller's JSON; it adds nothing beyond its onCreate.
 */
public class LoyaltyAwardsActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
}

package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIAAwardsAchievedViewController: the awards the user has achieved. Like LoyaltyAwardRedeemableActivity, the screen is a ComponentContainer built from its
 * controller's JSON; it adds nothing beyond its onCreate.
 */
public class LoyaltyAwardsAchievedActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
}

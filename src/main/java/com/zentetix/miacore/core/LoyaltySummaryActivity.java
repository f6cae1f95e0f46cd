package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * MIAAwardSummaryViewController: the award summary form (MIAAwardSummaryFormData). Like LoyaltyAwardRedeemableActivity, the screen is a ComponentContainer built from its
 * controller's JSON; it adds nothing beyond its onCreate.
 */
public class LoyaltySummaryActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
}

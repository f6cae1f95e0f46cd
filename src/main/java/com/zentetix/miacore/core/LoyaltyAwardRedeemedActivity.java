/*
 * Activity whose screen comes wholly from ComponentContainer; onCreate adds nothing to it.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;

public class LoyaltyAwardRedeemedActivity extends ComponentContainer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * Component container screen: the layout comes from its section's JSON, as in ComponentContainer.
 */
public class MIAInfoComponentContainer extends ComponentContainer {

	/**
	 * All setup is ComponentContainer's; this override only passes the saved state on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

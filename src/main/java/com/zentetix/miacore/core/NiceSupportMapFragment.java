package com.zentetix.miacore.core;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the detail screens, placed in their layouts (id mapView) inside a scrolling
 * view; the map view itself is the one of SupportMapFragment.
 */
public class NiceSupportMapFragment extends SupportMapFragment {

	/**
	 * Public no-argument constructor, which the system needs to recreate the fragment from a
	 * layout or a saved state.
	 */
	public NiceSupportMapFragment() {
	}
}

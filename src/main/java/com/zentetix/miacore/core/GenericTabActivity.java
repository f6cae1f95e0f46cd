package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import com.zentetix.miacore.utils.Utils;

/**
 * Base of the tab bar root: a TabActivity that keeps the context, density, GPS tracker and
 * preferences its subclasses use. While a tab bar is alive, activity holds it, so screens shown
 * inside a tab can run calls and permission requests from the tab bar; otherwise it is null.
 */
@SuppressWarnings("deprecation")
public class GenericTabActivity extends TabActivity {

	public static TabActivity activity;

	protected Context mContext;

	protected float density;

	protected GPSTracker gps;

	protected AppPreference mAppPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The newest tab bar replaces any earlier one held here.
		activity = this;
		mContext = this;
		density = Utils.getDensity(this);
	}

	@Override
	protected void onDestroy() {
		// Clears only if this is still the held tab bar, so an older one destroyed late leaves the
		// newer in place.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	/**
	 * The tab bar activity, or null when no tab bar is running.
	 */
	public static Activity getActivity() {
		return activity;
	}

	public int getDeviceWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		// Width in pixels. Display.getWidth is deprecated, which the class-level suppression
		// covers.
		return display.getWidth();
	}
}

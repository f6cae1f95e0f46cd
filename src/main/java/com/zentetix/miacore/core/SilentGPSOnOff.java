package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;

/**
 * Ends the app's GPS use without asking or telling the person; the device's own location setting
 * is left as it is.
 */
public class SilentGPSOnOff {

	/**
	 * Stops the GPSTracker service if it runs; a tracker that a screen holds itself is stopped by
	 * that screen.
	 */
	public static void quitGPS(Context context) {
		// stopService on a service that is not running does nothing and returns false.
		context.stopService(new Intent(context, GPSTracker.class));
	}
}

/*
 * A WakefulBroadcastReceiver whose onReceive returns at once, starting no service and holding no
 * wake lock.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class UpdateApplicationReceiver extends WakefulBroadcastReceiver {

	// Broadcasts are received but ignored.
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

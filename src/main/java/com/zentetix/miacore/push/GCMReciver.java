/*
 * Tells the GCM broadcast receiver which service to start, built as package plus simple name,
 * giving com.zentetix.miacore.push.GCMIntentService.
 */
package com.zentetix.miacore.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Main PUSH Reciever of this application.
 *
 */
public class GCMReciver extends GCMBroadcastReceiver {
	  @Override
	  protected String getGCMIntentServiceClassName(Context context) {
	    return GCMIntentService.class.getPackage().getName() + "." + GCMIntentService.class.getSimpleName();
	  }
}

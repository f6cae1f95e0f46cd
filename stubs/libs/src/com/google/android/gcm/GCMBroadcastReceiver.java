// Stand-in for com.google.android.gcm.GCMBroadcastReceiver (GCM push client library, not served here).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the registration and message intents and hands each one to the app's intent service
 * (named by getGCMIntentServiceClassName), whose onRegistered / onMessage then run.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike the GCM library, no wake lock is held.
        context.startService(service);
    }

    /** The app's intent service: by default GCMIntentService in the app's package. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}

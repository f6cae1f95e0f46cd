// Stand-in for com.google.android.gcm.GCMRegistrar (GCM push client library, not served here).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

/**
 * Registers the device for push. There is no GCM server behind the stand-in: register makes a
 * registration id on the device and hands it, as GCM would, in a registration intent to the app's
 * GCMBroadcastReceiver, which passes it on to the app's GCMIntentService (onRegistered). The id and
 * the "registered on the app server" flag are kept in shared preferences.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * @throws IllegalStateException when the app declares no receiver for the registration and
     *                               message intents
     */
    public static void checkManifest(Context context) {
        // Unlike the GCM library, which also requires the app's C2D_MESSAGE permission and
        // receivers guarded by the GCM send permission, only the receivers' presence is checked.
        for (String action : new String[]{ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (receivers == null || receivers.isEmpty())
                throw new IllegalStateException("No receiver allowed to receive " + action);
        }
    }

    public static void register(Context context, String... senderIds) {
        // as GCM does, a device registered before keeps its registration id
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty())
            registrationId = "standin-" + UUID.randomUUID();
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

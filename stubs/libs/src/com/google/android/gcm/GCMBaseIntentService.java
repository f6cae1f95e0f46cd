// Stand-in for com.google.android.gcm.GCMBaseIntentService (GCM push client library, not served here).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * The app's push service: turns the intents that GCMBroadcastReceiver hands over into calls of
 * onRegistered / onError (registration intents) and onMessage /
 * onDeletedMessages (message intents).
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    private static final String EXTRA_TOTAL_DELETED = "total_deleted";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** @return whether the failed registration may be retried */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            // Unlike the GCM library, this stub never calls onUnregistered for an unregistration
            // intent, and never retries a failed registration through onRecoverableError.
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                onDeletedMessages(context, total != null ? Integer.parseInt(total) : 0);
            } else {
                onMessage(context, intent);
            }
        }
    }
}

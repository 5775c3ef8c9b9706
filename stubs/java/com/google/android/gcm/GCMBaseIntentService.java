// Stand-in for the push-service client library (base service): an IntentService that turns
// the push service's REGISTRATION and RECEIVE intents into the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Return true to try registering again, false to give up. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                int total = 0;
                String count = intent.getStringExtra("total_deleted");
                if (count != null) {
                    try {
                        total = Integer.parseInt(count);
                    } catch (NumberFormatException e) {
                        total = 0;
                    }
                }
                onDeletedMessages(context, total);
            } else {
                onMessage(context, intent);
            }
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                // The stored id is left alone and the extra's value is passed on, unlike the real
                // library, which clears the stored id here and passes that old id.
                onUnregistered(context, unregistered);
            } else if (error != null) {
                if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                    if (onRecoverableError(context, error)) {
                        // The retry starts at once and with no limit, unlike the real library,
                        // which schedules it with a growing backoff delay.
                        GCMRegistrar.register(context, senderIds);
                    }
                } else {
                    onError(context, error);
                }
            }
        }
    }
}

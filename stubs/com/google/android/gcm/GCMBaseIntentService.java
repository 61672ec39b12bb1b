/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no package registry serves.
 * Written from this project's callers: it turns the GCM service's intents, which a test or the
 * start command delivers, into the four callbacks, storing or clearing the registration id first.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onRegistered(Context ctx, String registrationId);

    protected abstract void onUnregistered(Context ctx, String registrationId);

    protected abstract void onError(Context ctx, String errorId);

    protected abstract void onMessage(Context ctx, Intent intent);

    /**
     * Public so that the GCM service's part can hand an intent over directly.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(ctx, registrationId);
                onRegistered(ctx, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(ctx);
                GCMRegistrar.setRegistrationId(ctx, "");
                onUnregistered(ctx, old);
            } else if (error != null) {
                // Every error goes straight to onError here; the library retries
                // SERVICE_NOT_AVAILABLE with backoff and calls onRecoverableError.
                onError(ctx, error);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(ctx, intent);
        }
    }
}

// Stand-in for the GCM client library's base intent service (push messages). The app's
// <package>.GCMIntentService extends it; GCMRegistrar hands it the registration results, and
// deliver() hands it a push message, through onHandleIntent as the library's broadcast receiver does.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistered(context, intent.getStringExtra("registration_id"));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    /** Runs the app's <package>.GCMIntentService on this intent with the given context as its base. */
    static void handle(Context context, Intent intent) {
        GCMBaseIntentService service = create(context);
        service.attachBaseContext(context.getApplicationContext());
        service.onHandleIntent(intent);
    }

    /** Delivers a push message (its data as extras) to the app's GCMIntentService.onMessage. */
    public static void deliver(Context context, Bundle data) {
        handle(context, new Intent(ACTION_RECEIVE).putExtras(data));
    }

    private static GCMBaseIntentService create(Context context) {
        String name = context.getPackageName() + ".GCMIntentService";
        try {
            return (GCMBaseIntentService) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No GCMIntentService in " + context.getPackageName(), e);
        }
    }

    static boolean exists(Context context) {
        try {
            create(context);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}

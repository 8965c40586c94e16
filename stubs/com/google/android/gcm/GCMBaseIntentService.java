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

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext() != null ? getApplicationContext() : getBaseContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else {
                onRegistered(context, intent.getStringExtra("registration_id"));
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    /** Runs the app's <package>.GCMIntentService on this intent with the given context as its base. */
    static void handle(Context context, Intent intent) {
        GCMBaseIntentService service = create(context);
        service.attachBaseContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        service.onHandleIntent(intent);
    }

    /** Delivers a push message (its data as extras) to the app's GCMIntentService.onMessage. */
    public static void deliver(Context context, Bundle data) {
        handle(context, new Intent(ACTION_RECEIVE).putExtras(data));
    }

    private static GCMBaseIntentService create(Context context) {
        String[] names = {context.getPackageName() + ".GCMIntentService",
                context.getApplicationContext().getClass().getPackage().getName() + ".GCMIntentService"};
        for (String name : names) {
            try {
                return (GCMBaseIntentService) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next place
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }
        throw new IllegalStateException("No GCMIntentService in " + context.getPackageName());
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

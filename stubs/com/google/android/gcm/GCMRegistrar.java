// Stand-in for the GCM client library's registrar (push registration). No push service here:
// register() makes a registration id itself, stores it and hands it to the app's
// <package>.GCMIntentService.onRegistered at once, on the calling thread.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String REG_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Throws UnsupportedOperationException on a platform without GCM (before Android 2.2). */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException when the app has no GCMIntentService to receive the results. */
    public static void checkManifest(Context context) {
        if (!GCMBaseIntentService.exists(context)) {
            throw new IllegalStateException("No GCMIntentService for " + context.getPackageName());
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString(REG_ID, regId).commit();
        GCMBaseIntentService.handle(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra("registration_id", regId));
    }
}

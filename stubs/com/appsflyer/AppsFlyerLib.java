// Stand-in for the AppsFlyer SDK (install attribution): keeps the dev key and user id and logs the
// launch events it would send.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static String _key;
    private static String _userId;

    public static synchronized void setAppsFlyerKey(String key) {
        _key = key;
    }

    public static synchronized void setAppUserId(String userId) {
        _userId = userId;
    }

    /** Sends a launch event; without a dev key nothing is sent. */
    public static synchronized void sendTracking(Context context) {
        if (_key == null) {
            Log.w("AppsFlyer", "No dev key set, tracking not sent");
        } else {
            Log.i("AppsFlyer", "Launch tracked for user " + _userId);
        }
    }
}

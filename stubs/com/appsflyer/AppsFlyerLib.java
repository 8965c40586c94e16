// Stand-in for the AppsFlyer SDK (install attribution): keeps the dev key and user id and counts
// the tracking (launch) events sent.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static String _key;
    private static String _userId;
    private static int _trackingSent;

    public static synchronized void setAppsFlyerKey(String key) {
        _key = key;
    }

    public static synchronized void setAppUserId(String userId) {
        _userId = userId;
    }

    public static synchronized String getAppUserId() {
        return _userId;
    }

    /** Sends a launch event; without a dev key nothing is sent. */
    public static synchronized void sendTracking(Context context) {
        if (_key == null) {
            android.util.Log.w("AppsFlyer", "No dev key set, tracking not sent");
            return;
        }
        _trackingSent++;
    }

    public static synchronized int getTrackingSentCount() {
        return _trackingSent;
    }
}

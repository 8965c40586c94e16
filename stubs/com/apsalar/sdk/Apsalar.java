// Stand-in for the Apsalar SDK (install and session analytics): logs the sessions started.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public class Apsalar {
    private static String _fbAppId;

    public static synchronized void setFBAppId(String fbAppId) {
        _fbAppId = fbAppId;
    }

    public static synchronized void startSession(Context context, String apiKey, String secret) {
        Log.i("Apsalar", "Session started for key " + apiKey + " (Facebook app " + _fbAppId + ")");
    }
}

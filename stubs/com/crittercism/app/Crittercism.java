// Stand-in for the Crittercism SDK (crash and handled-exception reporting): logs the handled
// exceptions with the app id and user name set.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    private static String _appId;
    private static String _username;

    public static synchronized void init(Context context, String appId) {
        _appId = appId;
    }

    public static synchronized void setUsername(String username) {
        _username = username;
    }

    public static synchronized void logHandledException(Throwable t) {
        Log.w("Crittercism", "handled exception (app " + _appId + ", user " + _username + ")", t);
    }
}

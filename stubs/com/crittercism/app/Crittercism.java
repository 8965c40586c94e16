// Stand-in for the Crittercism SDK (crash and handled-exception reporting): logs and keeps the
// handled exceptions reported after init, with the user name set.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crittercism {
    private static final String TAG = "Crittercism";
    private static String _appId;
    private static String _username;
    private static final List<Throwable> _handled = new ArrayList<Throwable>();

    public static synchronized void init(Context context, String appId) {
        if (context == null || appId == null) {
            throw new IllegalArgumentException("Crittercism needs a context and an app id");
        }
        _appId = appId;
    }

    public static synchronized void setUsername(String username) {
        _username = username;
    }

    public static synchronized String getUsername() {
        return _username;
    }

    /** Logged always; kept for the report only once init has run, as the SDK drops them before. */
    public static synchronized void logHandledException(Throwable t) {
        Log.w(TAG, "handled exception (user " + _username + ")", t);
        if (_appId != null) {
            _handled.add(t);
        }
    }

    public static synchronized List<Throwable> getHandledExceptions() {
        return new ArrayList<Throwable>(_handled);
    }
}

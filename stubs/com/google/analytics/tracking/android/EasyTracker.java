// Stand-in for Google Analytics v2's EasyTracker: the app-wide helper bound to a context, which
// sets up the GoogleAnalytics instance.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static EasyTracker _instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (_instance == null) {
            _instance = new EasyTracker();
        }
        return _instance;
    }

    public void setContext(Context context) {
        GoogleAnalytics.getInstance(context);
    }
}

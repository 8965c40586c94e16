// Stand-in for Google Analytics v2's EasyTracker: the app-wide helper bound to a context, which
// sets up the GoogleAnalytics instance and its default tracker.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static EasyTracker _instance;
    private Tracker _tracker;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (_instance == null) {
            _instance = new EasyTracker();
        }
        return _instance;
    }

    public synchronized void setContext(Context context) {
        if (context == null) {
            return;
        }
        _tracker = GoogleAnalytics.getInstance(context).getDefaultTracker();
    }

    public synchronized Tracker getTracker() {
        return _tracker;
    }
}

// Stand-in for Google Analytics v2: one instance per app holding its default tracker.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    private final Tracker _default = new Tracker();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public Tracker getDefaultTracker() {
        return _default;
    }
}

// Stand-in for Google Analytics v2: one instance per app holding its trackers. The default tracker
// uses the tracking id of the string resource "ga_trackingId" (as the v2 library's config), if any.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    private final Context _context;
    private final Map<String, Tracker> _trackers = new HashMap<String, Tracker>();
    private Tracker _default;

    private GoogleAnalytics(Context context) {
        _context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return _instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker t = _trackers.get(trackingId);
        if (t == null) {
            t = new Tracker(trackingId);
            _trackers.put(trackingId, t);
        }
        if (_default == null) {
            _default = t;
        }
        return t;
    }

    public synchronized Tracker getDefaultTracker() {
        if (_default == null) {
            int id = _context.getResources().getIdentifier("ga_trackingId", "string", _context.getPackageName());
            getTracker(id != 0 ? _context.getString(id) : null);
        }
        return _default;
    }
}

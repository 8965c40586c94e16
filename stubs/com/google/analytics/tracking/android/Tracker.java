// Stand-in for Google Analytics v2's tracker: logs the events sent ("category|action|label|value").
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    public void sendEvent(String category, String action, String label, Long value) {
        Log.i("GAV2", "event " + category + "|" + action + "|" + label + "|" + value);
    }
}

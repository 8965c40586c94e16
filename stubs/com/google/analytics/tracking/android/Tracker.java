// Stand-in for Google Analytics v2's tracker: records the events sent ("category|action|label|value").
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final String _trackingId;
    private final List<String> _events = new ArrayList<String>();

    Tracker(String trackingId) {
        _trackingId = trackingId;
    }

    public String getTrackingId() {
        return _trackingId;
    }

    public synchronized void sendEvent(String category, String action, String label, Long value) {
        _events.add(category + "|" + action + "|" + label + "|" + value);
    }

    public synchronized List<String> getSentEvents() {
        return new ArrayList<String>(_events);
    }
}

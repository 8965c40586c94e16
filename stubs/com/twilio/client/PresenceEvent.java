// Stand-in for the Twilio Client SDK: presence of another client (name, available).
package com.twilio.client;

public class PresenceEvent {
    private final String _name;
    private final boolean _available;

    PresenceEvent(String name, boolean available) {
        _name = name;
        _available = available;
    }

    public String getName() {
        return _name;
    }

    public boolean isAvailable() {
        return _available;
    }
}

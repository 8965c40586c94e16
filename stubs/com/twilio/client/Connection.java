// Stand-in for the Twilio Client SDK: one call. Outgoing calls go CONNECTING -> CONNECTED; incoming
// ones wait PENDING until accept (CONNECTED), reject or disconnect (DISCONNECTED). The listener is
// called on the main looper. Parcelable like Device (the id is parcelled, the instance is kept).
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Connection implements Parcelable {
    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    private final int _id = Device.IDS.incrementAndGet();
    private final Device _device;
    private final boolean _incoming;
    private final Map<String, String> _parameters;
    private ConnectionListener _listener;
    private State _state;
    private boolean _muted;
    private boolean _ignored;
    private final StringBuilder _digits = new StringBuilder();

    Connection(Device device, Map<String, String> parameters, ConnectionListener listener, boolean incoming) {
        _device = device;
        _incoming = incoming;
        _listener = listener;
        _parameters = new HashMap<String, String>();
        if (parameters != null) {
            _parameters.putAll(parameters);
        }
        if (!_parameters.containsKey("CallSid")) {
            _parameters.put("CallSid", "CA" + UUID.randomUUID().toString().replace("-", ""));
        }
        _state = incoming ? State.PENDING : State.CONNECTING;
        Device.REGISTRY.put(_id, this);
    }

    void startOutgoing() {
        notifyState(State.CONNECTING);
        change(State.CONNECTING, State.CONNECTED);
    }

    private synchronized boolean change(State from, State to) {
        if (_state != from) {
            return false;
        }
        _state = to;
        notifyState(to);
        return true;
    }

    private void notifyState(final State state) {
        final ConnectionListener l = _listener;
        if (l == null) {
            return;
        }
        Twilio.post(new Runnable() {
            public void run() {
                if (state == State.CONNECTING) {
                    l.onConnecting(Connection.this);
                } else if (state == State.CONNECTED) {
                    l.onConnected(Connection.this);
                } else if (state == State.DISCONNECTED) {
                    l.onDisconnected(Connection.this);
                }
            }
        });
    }

    public Device getDevice() {
        return _device;
    }

    public boolean isIncoming() {
        return _incoming;
    }

    public synchronized State getState() {
        return _state;
    }

    public Map<String, String> getParameters() {
        return _parameters;
    }

    public synchronized void setConnectionListener(ConnectionListener listener) {
        _listener = listener;
    }

    public void accept() {
        change(State.PENDING, State.CONNECTED);
    }

    public void reject() {
        change(State.PENDING, State.DISCONNECTED);
    }

    /** Stops alerting; the call stays PENDING until the caller hangs up or it is disconnected. */
    public synchronized void ignore() {
        if (_state == State.PENDING) {
            _ignored = true;
        }
    }

    public synchronized boolean isIgnored() {
        return _ignored;
    }

    public synchronized void disconnect() {
        if (_state != State.DISCONNECTED) {
            _state = State.DISCONNECTED;
            notifyState(State.DISCONNECTED);
        }
    }

    /** Digits are sent only on a connected call. */
    public synchronized void sendDigits(String digits) {
        if (_state == State.CONNECTED && digits != null) {
            _digits.append(digits);
        }
    }

    /** The DTMF digits sent on this call so far. */
    public synchronized String getSentDigits() {
        return _digits.toString();
    }

    public synchronized void setMuted(boolean muted) {
        _muted = muted;
    }

    public synchronized boolean isMuted() {
        return _muted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
    }

    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        public Connection createFromParcel(Parcel in) {
            return (Connection) Device.REGISTRY.get(in.readInt());
        }

        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}

// Stand-in for the Twilio Client SDK: one call. Outgoing calls go CONNECTING -> CONNECTED; incoming
// ones wait PENDING until accept (CONNECTED), reject or disconnect (DISCONNECTED). The listener is
// called on the main looper.
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Connection extends Parcelled {
    public enum State { PENDING, CONNECTING, CONNECTED, DISCONNECTED }

    private final Map<String, String> _parameters;
    private ConnectionListener _listener;
    private State _state;
    private final StringBuilder _digits = new StringBuilder();

    Connection(Map<String, String> parameters, ConnectionListener listener, boolean incoming) {
        _listener = listener;
        _parameters = new HashMap<String, String>();
        if (parameters != null) {
            _parameters.putAll(parameters);
        }
        if (!_parameters.containsKey("CallSid")) {
            _parameters.put("CallSid", "CA" + UUID.randomUUID().toString().replace("-", ""));
        }
        _state = incoming ? State.PENDING : State.CONNECTING;
    }

    void startOutgoing() {
        notifyState(State.CONNECTING);
        change(State.CONNECTING, State.CONNECTED);
    }

    private synchronized void change(State from, State to) {
        if (_state == from) {
            _state = to;
            notifyState(to);
        }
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

    /** Stops alerting (the stand-in makes no sound); the call stays PENDING until it is disconnected. */
    public void ignore() {
        Log.i("TwilioConnection", "Incoming call " + _parameters.get("CallSid") + " ignored");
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
            // The digits are only kept in this buffer here; Twilio Client's sendDigits plays them
            // as DTMF tones to the other party on the call.
            _digits.append(digits);
        }
    }

    /** The DTMF digits sent on this call so far. */
    public synchronized String getSentDigits() {
        return _digits.toString();
    }

    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        public Connection createFromParcel(Parcel in) {
            return (Connection) read(in);
        }

        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}

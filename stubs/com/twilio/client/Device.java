// Stand-in for the Twilio Client SDK: a Device built from a capability token. It reads the token's
// capabilities (a JWT whose payload has "scope" = "scope:client:incoming?.. scope:client:outgoing?.."
// and "exp" in epoch seconds), makes outgoing Connections, and delivers incoming ones through the
// PendingIntent set with setIncomingIntent (extras EXTRA_DEVICE and EXTRA_CONNECTION).
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device extends Parcelled {
    private static final String EXTRA_DEVICE = "com.twilio.client.Device";
    private static final String EXTRA_CONNECTION = "com.twilio.client.Connection";

    public enum Capability { INCOMING, OUTGOING, EXPIRATION }

    private static final String TAG = "TwilioDevice";
    private static final List<Device> LIVE = new ArrayList<Device>();

    private final Context _context;
    private final DeviceListener _listener;
    private Map<Capability, Object> _capabilities;
    private boolean _listening;
    private boolean _incomingSound = true, _outgoingSound = true, _disconnectSound = true;
    private PendingIntent _incomingIntent;
    private final List<Connection> _connections = new ArrayList<Connection>();

    Device(Context context, String capabilityToken, DeviceListener listener) {
        _context = context;
        _listener = listener;
        _capabilities = parseToken(capabilityToken);
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    static List<Device> live() {
        synchronized (LIVE) {
            return new ArrayList<Device>(LIVE);
        }
    }

    /** The most recently created device that is not released, or null. */
    public static Device latest() {
        synchronized (LIVE) {
            return LIVE.isEmpty() ? null : LIVE.get(LIVE.size() - 1);
        }
    }

    private static Map<Capability, Object> parseToken(String token) {
        Map<Capability, Object> caps = new HashMap<Capability, Object>();
        try {
            JSONObject payload = new JSONObject(new String(Base64.decode(token.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            if (payload.has("exp")) {
                caps.put(Capability.EXPIRATION, payload.getLong("exp"));
            }
            boolean in = false, out = false;
            for (String scope : payload.optString("scope", "").split(" ")) {
                if (scope.startsWith("scope:client:incoming")) {
                    in = true;
                } else if (scope.startsWith("scope:client:outgoing")) {
                    out = true;
                }
            }
            caps.put(Capability.INCOMING, in);
            caps.put(Capability.OUTGOING, out);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid capability token", e);
        }
        return caps;
    }

    public Map<Capability, Object> getCapabilities() {
        return _capabilities;
    }

    public void updateCapabilityToken(String capabilityToken) {
        _capabilities = parseToken(capabilityToken);
    }

    public void setIncomingSoundEnabled(boolean enabled) {
        _incomingSound = enabled;
    }

    public void setOutgoingSoundEnabled(boolean enabled) {
        _outgoingSound = enabled;
    }

    public void setDisconnectSoundEnabled(boolean enabled) {
        _disconnectSound = enabled;
    }

    public void setIncomingIntent(PendingIntent intent) {
        _incomingIntent = intent;
    }

    public synchronized boolean isListening() {
        return _listening;
    }

    public void listen() {
        setListening(true);
    }

    public void unlisten() {
        setListening(false);
    }

    private void setListening(final boolean listening) {
        synchronized (this) {
            if (_listening == listening) {
                return;
            }
            _listening = listening;
        }
        if (_listener != null) {
            Twilio.post(new Runnable() {
                public void run() {
                    if (listening) {
                        _listener.onStartListening(Device.this);
                    } else {
                        _listener.onStopListening(Device.this);
                    }
                }
            });
        }
    }

    /** Returns null when the token grants no outgoing calls. */
    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        if (!Boolean.TRUE.equals(_capabilities.get(Capability.OUTGOING))) {
            Log.w(TAG, "Capability token does not allow outgoing calls");
            return null;
        }
        Connection c = new Connection(parameters, listener, false);
        add(c);
        c.startOutgoing();
        return c;
    }

    /**
     * Stand-in entry for a call arriving from the network: makes a pending incoming Connection with
     * these parameters (a CallSid is added when missing) and sends the incoming PendingIntent with
     * EXTRA_DEVICE and EXTRA_CONNECTION. Returns null when the device is not listening, has no
     * incoming capability or has no incoming intent (the call does not reach the device).
     */
    public Connection receiveIncoming(Map<String, String> parameters) {
        if (!isListening() || !Boolean.TRUE.equals(_capabilities.get(Capability.INCOMING))
                || _incomingIntent == null) {
            Log.w(TAG, "Incoming call not delivered: device not listening or not allowed");
            return null;
        }
        Connection c = new Connection(parameters, null, true);
        add(c);
        Intent fillIn = new Intent().putExtra(EXTRA_DEVICE, this).putExtra(EXTRA_CONNECTION, c);
        try {
            _incomingIntent.send(_context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "Incoming intent cancelled", e);
            c.disconnect();
            return null;
        }
        return c;
    }

    private synchronized void add(Connection c) {
        _connections.add(c);
    }

    /** The latest connection made on this device (outgoing or incoming), or null. */
    public synchronized Connection getLastConnection() {
        return _connections.isEmpty() ? null : _connections.get(_connections.size() - 1);
    }

    /** Drops its calls and stops listening; the device cannot be used afterwards. */
    public void release() {
        List<Connection> calls;
        synchronized (this) {
            calls = new ArrayList<Connection>(_connections);
        }
        for (Connection c : calls) {
            c.disconnect();
        }
        unlisten();
        synchronized (LIVE) {
            LIVE.remove(this);
        }
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return (Device) read(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}

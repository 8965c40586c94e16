/*
 * Runs the screen of a call in progress through the AllerenPhone singleton. Two paths update it: a
 * one-second ticker, active while the screen is resumed, calls updateState, and CallListener
 * reacts to connection events from the phone. _hadConnection records that a connection was seen,
 * so a later absence of one means the call is over. Every ending path goes through callEnded,
 * which sets RESULT_OK and finishes only if the screen is not already finishing.
 */
package com.alleren.base.activities.numbers.calls;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.alleren.base.AllerenPhone;
import com.alleren.base.ContactsIdx;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.Contact;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.services.DataService;
import com.twilio.client.Connection;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * The call in progress, incoming (opened by CallIncoming before it accepts) or outgoing. It drives
 * the call through AllerenPhone: hang-up, touch-tone digits and speaker, shows the state and the
 * time talked, and closes with RESULT_OK when the call ends.
 */
public class CallOnCall extends BaseActivity {
    private static final String TAG = CallOnCall.class.getName();

    private AllerenPhone _phone;
    private String _otherNumber;
    /**
     * Main-thread handler that runs the ticker.
     */
    private final Handler _handler = new Handler();
    /**
     * Time of the first update that found the call connected; 0 means not connected yet.
     */
    private long _connectedAt;
    /**
     * Set once a connection has been seen, either by the listener or by updateState.
     */
    private boolean _hadConnection;

    private TextView _tvState;
    private TextView _tvDigits;
    private View _loDialpad;

    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            updateState();
            // Re-posts itself, giving one update a second until onPause or onDestroy removes it.
            _handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_on_call);
        // Keeps the screen on and shows the call above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            setNumber((PhoneNumber) b.getSerializable("XTRAS_NUMBER"));
            _otherNumber = b.getString("XTRAS_OTHER_NUMBER");
        }

        _phone = AllerenPhone.getInstance();
        // Only the connection listener is set; the other two slots get null.
        _phone.setListeners(null, new CallListener(), null);
        // The phone keeps the speaker setting between calls; each call starts on the earpiece,
        // as the toggle shows.
        _phone.setSpeakerEnabled(false);

        // An interview call has a title instead of a contact.
        String name = b != null ? b.getString("XTRAS_TITLE") : null;
        if (name == null) {
            // Looks up the other number in the contacts index. A contact without an id counts as
            // unknown, and the raw number is shown instead of a name.
            Contact contact = ContactsIdx.getInstance(this).findContact(_otherNumber);
            name = contact != null && contact.getId() != null ? contact.getName() : _otherNumber;
        }
        ((TextView) findViewById(R.id.callOnCall_tvName)).setText(name);
        ((TextView) findViewById(R.id.callOnCall_tvNumber)).setText(_otherNumber);
        if (getNumber() != null) {
            ((TextView) findViewById(R.id.callOnCall_tvUserNumber)).setText(getNumber().getNumber());
        }

        _tvState = (TextView) findViewById(R.id.callOnCall_tvState);
        _tvDigits = (TextView) findViewById(R.id.callOnCall_tvDigits);
        _loDialpad = findViewById(R.id.callOnCall_loDialpad);

        ((Button) findViewById(R.id.callOnCall_btnHangup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hang-up ends the screen right away instead of waiting for the disconnect event;
                // callEnded's isFinishing check stops the later event from finishing it again.
                _phone.disconnect();
                callEnded();
            }
        });

        ((ToggleButton) findViewById(R.id.callOnCall_btnSpeaker)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        _phone.setSpeakerEnabled(isChecked);
                    }
                });

        ((ToggleButton) findViewById(R.id.callOnCall_btnDialpad)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        _loDialpad.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

        // Wires every button inside the dialpad layout, at any depth.
        bindDigits((ViewGroup) _loDialpad);
        updateState();
    }

    /**
     * Every button on the dialpad sends its own label as a touch tone.
     */
    private void bindDigits(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Nested layouts are walked recursively, so buttons in rows are found too.
                bindDigits((ViewGroup) child);
            } else if (child instanceof android.widget.Button) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A button labelled "5" sends "5" as a tone and appends it to the shown
                        // digits.
                        String digit = ((android.widget.Button) v).getText().toString();
                        _phone.sendDigits(digit);
                        _tvDigits.append(digit);
                    }
                });
            }
        }
    }

    /**
     * Shows the state, and the minutes talked once connected. A call that had a connection and
     * has none any more is over.
     */
    private void updateState() {
        Connection.State state = _phone.getConnectionState();
        if (_phone.isConnected()) {
            // The timer starts at the first update that sees the call connected;
            // onConnectionConnected triggers such an update at once.
            if (_connectedAt == 0) {
                _connectedAt = System.currentTimeMillis();
            }
            // 125 seconds shows as 2:05, minutes unpadded and seconds padded to two digits.
            long s = (System.currentTimeMillis() - _connectedAt) / 1000;
            _tvState.setText(String.format("%d:%02d", s / 60, s % 60));
        } else if (state == Connection.State.DISCONNECTED) {
            // A DISCONNECTED state before any connection existed still reads as connecting.
            _tvState.setText(_hadConnection ? R.string.callOnCall_ended : R.string.callOnCall_connecting);
        } else {
            _tvState.setText(R.string.callOnCall_connecting);
        }

        // The call counts as over only when a connection existed and is gone, so an outgoing call
        // still being set up keeps the screen open.
        if (_phone.hasConnection()) {
            _hadConnection = true;
        } else if (_hadConnection) {
            callEnded();
        }
    }

    private void callEnded() {
        // Hang-up, listener events and the ticker can all end the call; this check lets only the
        // first of them set the result and finish.
        if (!isFinishing()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticker runs only while the screen is in front; its first tick comes one second after
        // resume.
        _handler.postDelayed(_ticker, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        _handler.removeCallbacks(_ticker);
    }

    @Override
    protected void onDestroy() {
        // Removes any queued tick so none runs after destroy.
        _handler.removeCallbacks(_ticker);
        super.onDestroy();
    }

    /**
     * Connection events from AllerenPhone. Connecting and disconnecting only change the label;
     * connected refreshes the state, and the failed and disconnected events end the screen.
     */
    private class CallListener implements AllerenPhone.BasicConnectionListener {
        @Override
        public void onConnectionConnecting() {
            _tvState.setText(R.string.callOnCall_connecting);
        }

        @Override
        public void onConnectionConnected() {
            _hadConnection = true;
            updateState();
        }

        @Override
        public void onConnectionDisconnected() {
            // The ended call shows up in the history after the next events sync.
            new DataService.SynchronizeEventsThread(CallOnCall.this).start();
            callEnded();
        }

        @Override
        public void onConnectionFailed(Exception e) {
            Log.e(TAG, "onConnectionFailed => " + e.getMessage());
            // The phone's error message is shown to the user, and the screen then ends as for a
            // normal hang-up.
            Toast.makeText(CallOnCall.this, e.getMessage(), Toast.LENGTH_LONG).show();
            callEnded();
        }

        @Override
        public void onIncomingConnectionDisconnected() {
            // The caller hung up before the call was accepted.
            if (!_phone.hasConnection()) {
                callEnded();
            }
        }

        @Override
        public void onConnectionDisconnecting() {
            _tvState.setText(R.string.callOnCall_ended);
        }

        @Override
        public void onConnectionFailedConnecting(Exception e) {
            Log.e(TAG, "onConnectionFailedConnecting => " + e.getMessage());
            // A failure while connecting is handled like any other failure: the message is shown
            // and the screen ends.
            Toast.makeText(CallOnCall.this, e.getMessage(), Toast.LENGTH_LONG).show();
            callEnded();
        }
    }
}

/*
 * Shows an incoming interview call over the lock screen and rings until it is answered, rejected
 * or dropped. onCreate registers this screen's connection listener with the shared phone object,
 * hands the intent to it, and builds the screen only when that succeeds. Ringing starts in onStart
 * and stops in onStop, on either button and on each connection event. Accepting opens the call
 * screen for a result before accepting the connection; when that screen returns, this one finishes
 * with RESULT_OK, while rejecting finishes it with RESULT_CANCELED.
 */
package com.alleren.base.activities.numbers.calls.interviews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alleren.base.AllerenPhone;
import com.alleren.base.R;
import com.alleren.base.activities.numbers.calls.CallOnCall;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.Interview;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * Incoming interview call, handed over by CallIncoming with the Twilio Device and Connection and
 * the Interview (XTRAS_OBJECT). It rings with the interview's own ringtone and can be accepted
 * (opening CallOnCall, request code 3111) or rejected.
 */
public class CallInterviewIncoming extends BaseActivity {
    private static final String TAG = CallInterviewIncoming.class.getName();

    /**
     * Shared phone singleton; onCreate points its connection listener at this screen's listener.
     */
    private AllerenPhone _phone;
    private Interview _interview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        _phone = AllerenPhone.getInstance();
        // The listener is set before the intent is handled, so it is in place for the connection
        // events that follow; the first and third listener slots are passed as null.
        _phone.setListeners(null, new InterviewCallListener(), null);

        _interview = (Interview) intent.getSerializableExtra("XTRAS_OBJECT");

        // A false result means there is no connection to answer, so the screen finishes before any
        // layout is set or any ringing starts.
        if (!_phone.handleIncomingIntent(intent, false)) {
            Log.e(TAG, "COULD NOT ACCEPT INCOMING INTERVIEW CALL");
            Toast.makeText(this, "Could not accept incoming call.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The ringtone is normally fetched when interviews are synced; one still missing is
        // fetched now for the next ring.
        if (!new File(_interview.getRingtonePath()).exists()) {
            _interview.downloadCustomRingtone(false);
        }

        setContentView(R.layout.activity_call_interview_incoming);
        // These flags let the call screen wake the device and show over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((TextView) findViewById(R.id.callInterviewIncoming_tvTitle)).setText(_interview.getTitle());
        ((TextView) findViewById(R.id.callInterviewIncoming_tvPartner)).setText(_interview.getPartner());
        if (_interview.getPhotoImage() != null) {
            ImageLoader.getInstance().displayImage(_interview.getPhotoImage(),
                    (ImageView) findViewById(R.id.callInterviewIncoming_ivPhoto));
        }

        ((Button) findViewById(R.id.callInterviewIncoming_btnAccept)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call screen is started for a result so this activity stays beneath it;
                // whatever result comes back, onActivityResult finishes this screen.
                startActivityForResult(new Intent(CallInterviewIncoming.this, CallOnCall.class)
                        .putExtra("XTRAS_OTHER_NUMBER", _interview.getTwilioCallerId())
                        .putExtra("XTRAS_TITLE", _interview.getTitle()), 3111);
                _phone.stopRinging();
                _phone.acceptConnection();
            }
        });

        ((Button) findViewById(R.id.callInterviewIncoming_btnReject)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _phone.stopRinging();
                _phone.rejectConnection();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen that is already finishing gets no ringtone.
        if (!isFinishing()) {
            _phone.startRinging(_interview.getRingtonePath());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This also covers accepting: once the call screen covers this one, onStop runs and the
        // ringer is silenced there too.
        _phone.stopRinging();
    }

    /**
     * The call screen has closed: so does this one, and with it CallIncoming.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private class InterviewCallListener implements AllerenPhone.BasicConnectionListener {
        @Override
        public void onIncomingConnectionDisconnected() {
            // The caller hung up before an answer, so the screen closes; the other events only
            // silence the ringer and leave the screen open.
            _phone.stopRinging();
            finish();
        }

        @Override
        public void onConnectionConnecting() {
            Log.d(TAG, "onConnectionConnecting");
        }

        @Override
        public void onConnectionConnected() {
            _phone.stopRinging();
        }

        @Override
        public void onConnectionDisconnected() {
            _phone.stopRinging();
        }

        @Override
        public void onConnectionFailed(Exception e) {
            Log.e(TAG, "onConnectionFailed => " + e.getMessage());
            _phone.stopRinging();
        }

        @Override
        public void onConnectionDisconnecting() {
            _phone.stopRinging();
        }

        @Override
        public void onConnectionFailedConnecting(Exception e) {
            Log.e(TAG, "onConnectionFailedConnecting => " + e.getMessage());
            _phone.stopRinging();
        }
    }
}

/*
 * Runs the incoming-call screen for a Twilio client connection carried in the intent. onCreate
 * reads the connection's parameters to pick a call type. A number call builds this screen, an
 * interview call hands the intent to CallInterviewIncoming, and any exception is logged to
 * Crittercism before the activity closes. For a number call, bindData registers a PhoneListener on
 * the AllerenPhone singleton and passes it the intent; it then rejects at once if the number sends
 * calls to voicemail, or else starts a once-a-second timer that rejects after 30 ticks. Accept
 * opens CallOnCall; reject, a remote hang-up or the timer end the call, and ringing is started in
 * onStart and stopped in onStop.
 */
package com.alleren.base.activities.numbers.calls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.alleren.base.BitmapLoader;
import com.alleren.base.ContactsIdx;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.AllerenPhone;
import com.alleren.base.R;
import com.alleren.base.activities.numbers.calls.interviews.CallInterviewIncoming;
import com.alleren.base.components.RoundedImageView;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.Contact;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.services.DataService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.twilio.client.Connection;

import java.util.Map;

import org.holoeverywhere.widget.Toast;

public class CallIncoming extends BaseActivity {
    private final static String TAG = CallIncoming.class.getName();
    /**
     * Created with the activity, so it posts to the main thread. It runs timerRunnable and is the
     * handler whose callbacks are removed to cancel it.
     */
    private Handler handler = new Handler();

    private Button _btnAccept;
    private Button _btnReject;

    private TextView _tvName;
    private RoundedImageView _ivPhoto;
    private TextView _tvMessage;
    private TextView _tvUserNumber;
    private TextView _tvUserNumberName;

    /**
     * Counts timer ticks, one per second; when it reaches 30 the call is rejected.
     */
    private int time = 0;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private AllerenPhone _phone;
    private AllerenPhone.IncomingCallTypes _callType;
    private String _otherNumber;
    private String _sid;
    private PhoneListener _phoneListener;

    /**
     * True when the call was refused because the number sends calls to voicemail. The disconnect
     * callbacks then skip finish, since handleTheCall has already called it.
     */
    private Boolean didRejectVoicemail;

    private CallIncomingClickListener _callIncomingClickListener;

    private void proceedWithCall() {
        // CallOnCall receives the called number and the caller's number. Request code 3111 is also
        // used for the interview screen, and onActivityResult closes this screen whatever comes
        // back.
        Intent intent = new Intent(this, CallOnCall.class)
                .putExtra("XTRAS_NUMBER", getNumber())
                .putExtra("XTRAS_OTHER_NUMBER", _otherNumber);

        startActivityForResult(intent, 3111);
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run comes 1 s after the call is handled and sets time to 1, so the 30th
            // run, about 30 s in, rejects and posts nothing more. Accept, reject and a remote
            // hang-up remove it sooner.
            time++;
            if (time >= 30) {
                _phone.rejectConnection();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void handleTheCall(Intent intent, Boolean needsLock) {
        // When the phone refuses the intent, the screen closes and the extras are never read. The
        // callers then notice through isFinishing or through the null numbers.
        if (!_phone.handleIncomingIntent(intent, needsLock)) {
            Log.e(TAG, "COULD NOT ACCEPT INCOMING CALL");
            Toast.makeText(this, "Could not accept incoming call.", Toast.LENGTH_LONG).show();
            finish();

        } else {

            Bundle b = intent.getExtras();

            setNumber((PhoneNumber) b.getSerializable("XTRAS_NUMBER"));
            _otherNumber = b.getString("XTRAS_OTHER_NUMBER");
            _sid = b.getString("XTRAS_SID");
            // The flag is set before rejecting, so the disconnect callbacks that follow see it and
            // do not finish a second time.
            if (getNumber().isSendToVoicemail()) {
                didRejectVoicemail = true;
                _phone.rejectConnection();
                finish();

            } else {
                didRejectVoicemail = false;
                // Otherwise the auto-reject timer starts; its first tick is one second later.
                handler.postDelayed(timerRunnable, 1000);
            }


        }
    }

    private void bindData() {
        Intent intent = getIntent();
        didRejectVoicemail = false;
        Bundle b = intent.getExtras();

        _phone = AllerenPhone.getInstance();
        _phoneListener = new PhoneListener();
        // One PhoneListener object serves as the login, connection and device listener.
        _phone.setListeners(_phoneListener, _phoneListener, _phoneListener);
        _phoneListener.setOnLockscreen(false);

        // On a locked device the intent is handled with the lock flag. Ringing and vibration start
        // here whatever the number's flags, and the intent goes on to the lockscreen. None of this
        // screen's views are filled in this branch.
        if (AllerenApp.needsToLock()) {
            _phone.login();
            _phoneListener.setOnLockscreen(true);
            handleTheCall(intent, true);
            // A call refused or sent to voicemail has finished the screen: nothing rings.
            if (isFinishing()) {
                return;
            }
            _phone.startRinging(null);
            _phone.startVibrating();
            GoTo.Lockscreen(intent, true);

        }else{

            // if we're auto logging in then don't set onlockscreen to true
            if (b.getSerializable("XTRAS_ACTION") == null) {
                _phone.login();
                _phoneListener.setOnLockscreen(false);
            }

            handleTheCall(intent, false);

            // With neither number known, the screen has nothing to show and closes.
            if(_otherNumber == null && getNumber() == null){
                finish();
                return;
            }
            Contact contact = ContactsIdx.getInstance(this).findContact(_otherNumber);

            _ivPhoto = (RoundedImageView) findViewById(R.id.contact_ivPhoto);
            if (contact.hasPhoto()) {
                String uriString = contact.getPhoto().toString();
                // A photo URI that contains the app icon's resource id, written as decimal digits,
                // shows the bundled icon. Any other URI goes through the image loader, and a
                // contact with no photo gets the default avatar.
                if (uriString.contains(String.valueOf(R.drawable.app_contact_icon))) {
                    _ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.app_contact_icon));
                } else {
                    loadPhotoForUri(uriString);
                }
            } else {
                _ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
            }

            _tvName = (TextView) findViewById(R.id.contact_tvName);
            // A contact with a null id counts as unknown, so the raw caller number is shown
            // instead of a name.
            _tvName.setText((contact.getId() != null) ? contact.getName() : _otherNumber);

            _tvMessage = (TextView) findViewById(R.id.callOutgoing_tvMessage);
            _tvMessage.setText("is calling");

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helveticaneue.ttf");

            _tvUserNumber = (TextView) findViewById(R.id.callscreen_tvUserNumber);
            // These two labels show the number that received the call and its name, both in the
            // asset font.
            _tvUserNumber.setText(getNumber().getNumber());
            _tvUserNumber.setTypeface(font);

            _tvUserNumberName = (TextView) findViewById(R.id.callscreen_tvUserNumberName);
            _tvUserNumberName.setText(getNumber().getName());
            _tvUserNumberName.setTypeface(font);
        }
    }

    private void bindListeners() {
        _callIncomingClickListener = new CallIncomingClickListener();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helveticaneue.ttf");

        // Both buttons share one click listener that tells them apart by view id, and they are
        // made visible only here.
        _btnAccept = (Button) findViewById(R.id.callIncoming_btnAccept);
        _btnAccept.setOnClickListener(_callIncomingClickListener);
        _btnAccept.setVisibility(View.VISIBLE);
        _btnAccept.setTypeface(font);

        _btnReject = (Button) findViewById(R.id.callIncoming_btnReject);
        _btnReject.setOnClickListener(_callIncomingClickListener);
        _btnReject.setVisibility(View.VISIBLE);
        _btnReject.setTypeface(font);
    }

    private void loadPhotoForUri(String uriString) {
        // Loading runs asynchronously. On failure the view falls back to the default avatar, and a
        // cancel leaves whatever image the view already had.
        imageLoader.loadImage(BitmapLoader.getImageLoaderProperContactPhotoURI(uriString), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                _ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                _ivPhoto.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ONCREATE CALLINCOMING");


        // _phone is null on a fresh instance, so the singleton is fetched before the call type can
        // be read from it.
        if (_phone == null) {
            _phone = AllerenPhone.getInstance();
        }

        try {
            Intent intent = getIntent();


            // The connection arrives as a parcelable extra under the SDK's class name. If it is
            // missing, getParameters throws, and the catch turns that into finish.
            Connection inConnection = intent.getParcelableExtra("com.twilio.client.Connection");

            Map<String, String> params = inConnection.getParameters();
            _callType = _phone.getIncomingCallType(params);


            Log.d(TAG, "INCOMING CALL TYPE " + _callType);
            // A type outside the three cases throws; like any failure here, it is logged as a
            // handled exception and the screen closes.
            switch (_callType) {
                case NUMBER:
                    handleNumberCall(intent);
                    break;
                case INTERVIEW:
                    handleInterviewCall(intent);
                    break;
                case ALLEREN2ALLEREN:
                    handleAlleren2AllerenCall(intent);
                    break;
                default:
                    throw new Exception("Incoming Call has no Type!");

            }

        } catch (Exception e) {
            Crittercism.logHandledException(e);
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result from the call or interview screen, both
        // started with 3111, closes this screen too.
        finish();
    }

    private void handleNumberCall(Intent intent) {

        // The layout must be set first, because bindData and bindListeners look up views in it.
        setContentView(R.layout.activity_call_incoming);
        bindData();
        bindListeners();
    }

    private void handleInterviewCall(Intent intent) {
        Log.d(TAG, "HANDLE INTERVIEW CALL");

        // Only a non-null interview opens the interview screen; that screen gets every original
        // extra plus the interview under XTRAS_OBJECT.
        Interview currentInterview = _phone.handleIncomingEventIntent(intent);

        if (currentInterview != null) {

            Bundle b = intent.getExtras();

            Intent interviewIntent = new Intent(this, CallInterviewIncoming.class);

            // Copy all extras, whatever their type
            interviewIntent.putExtras(b);

            interviewIntent.putExtra("XTRAS_OBJECT", currentInterview);

            startActivityForResult(interviewIntent, 3111);
        }

    }

    private void handleAlleren2AllerenCall(Intent intent) {

    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getWindow();
        // These flags let the call screen show over the keyguard, turn the display on and keep it
        // on while the call waits.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Only number calls ring here, and only as far as the number's ring and vibrate flags
        // allow.
        if (_callType == AllerenPhone.IncomingCallTypes.NUMBER)
            ringThePhone();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key silences the ringer and consumes the event; other keys return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                _phone.stopRinging();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release is consumed and super is never called, so the base class sees no
        // key-up events.
        return true;
    }

    private void ringThePhone() {
        if (_phone == null) {
            _phone = AllerenPhone.getInstance();
        }

        // Ring and vibrate are independent: a number with rings true and vibrates false only
        // rings.
        if (getNumber() != null && _phone != null) {
            if (getNumber().isRings())
                _phone.startRinging(null);

            if (getNumber().isVibrates())
                _phone.startVibrating();
        } else {
            AllerenApp.handleError("Number or Phone is null. Cannot ring phone");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart, so ringing stops whenever the screen leaves view.
        if (_callType == AllerenPhone.IncomingCallTypes.NUMBER)
            _phone.stopRinging();
    }


    /**
     * Most callbacks only log. The connection callbacks stop the ringer, and both disconnect
     * callbacks close the screen unless the call was sent to voicemail.
     */
    private class PhoneListener implements AllerenPhone.LoginListener, AllerenPhone.BasicConnectionListener, AllerenPhone.BasicDeviceListener {
        public boolean onLockscreen;

        public void setOnLockscreen(boolean _onLockscreen) {
            this.onLockscreen = _onLockscreen;
        }

        @Override
        public void onDeviceStartedListening() {
            Log.e(TAG, "onDeviceStartedListening");
        }

        @Override
        public void onDeviceStoppedListening(Exception e) {
            Log.e(TAG, "onDeviceStoppedListening => " + e.getMessage());
        }

        @Override
        public void onIncomingConnectionDisconnected() {
            Log.e(TAG, "onIncomingConnectionDisconnected");
            _phone.stopRinging();
            // the caller hung up: the auto-reject timer must not reject a later call
            handler.removeCallbacks(timerRunnable, null);
            if (didRejectVoicemail == false) {
                finish();
            }
        }

        @Override
        public void onConnectionConnecting() {
            Log.e(TAG, "onConnectionConnecting");
        }

        @Override
        public void onConnectionConnected() {
            _phone.stopRinging();
            Log.e(TAG, "onConnectionConnected");
        }

        @Override
        public void onConnectionFailedConnecting(Exception e) {
            Log.e(TAG, "onConnectionFailedConnecting => " + e.getMessage());
            _phone.stopRinging();
        }

        @Override
        public void onConnectionDisconnecting() {
            Log.e(TAG, "onConnectionDisconnecting");
            _phone.stopRinging();
        }

        @Override
        public void onConnectionDisconnected() {
            _phone.stopRinging();
            // After a normal disconnect a SynchronizeEventsThread is started for this context
            // before the screen closes; a call rejected for voicemail skips both.
            if (didRejectVoicemail == false) {
                (new DataService.SynchronizeEventsThread(CallIncoming.this)).start();
                finish();
            }
        }

        @Override
        public void onConnectionFailed(Exception e) {
            Log.e(TAG, "onConnectionFailed => " + e.getMessage());
            _phone.stopRinging();
        }

        @Override
        public void onLoginStarted() {
            Log.e(TAG, "onLoginStarted");
        }

        @Override
        public void onLoginFinished() {
            Log.e(TAG, "onLoginFinished");
        }

        @Override
        public void onLoginError(Exception e) {
            Log.e(TAG, "onLoginError => " + e.getMessage());
        }


    }

    private class CallIncomingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Accept opens CallOnCall, then accepts the connection and cancels the timer so it
            // cannot reject a call that has been answered.
            if (view.getId() == R.id.callIncoming_btnAccept) {
                proceedWithCall();
                _phone.stopRinging();
                _phone.acceptConnection();
                handler.removeCallbacks(timerRunnable, null);
            } else if (view.getId() == R.id.callIncoming_btnReject) {
                _phone.stopRinging();
                _phone.rejectConnection();
                handler.removeCallbacks(timerRunnable, null);
                finish();
            }
        }
    }
}

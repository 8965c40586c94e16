/*
 * Keeps one shared Twilio Client device for the app and routes every call through it. Logging in
 * first initialises the Twilio SDK if needed. It then POSTs for a capability token on a worker
 * thread and builds the device with that token, or refreshes the existing device's token. Outgoing
 * connect() dials the numbers stored in default SharedPreferences, and queues itself until the SDK
 * is initialised and the token is unexpired. Incoming-call intents are classified and decoded from
 * the caller's "From" parameter, and the call is then held as the pending connection until
 * accepted, rejected or ignored. The SDK callbacks keep the connection fields, device listening
 * state and audio mode in step.
 */
package com.alleren.base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.crittercism.app.Crittercism;
import com.alleren.base.activities.numbers.calls.CallIncoming;
import com.alleren.base.helpers.http.SyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.models.server.Token;
import com.alleren.base.providers.DataProvider;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AllerenPhone implements DeviceListener, ConnectionListener {
	/**
	 * Lazily creates the one shared instance on first call and returns that same object on every
	 * later call; the constructor reads AllerenApp.getContext(), so the application context must
	 * exist before the first call.
	 */
	public static final AllerenPhone getInstance() {
		if (_phone == null) {
			_phone = new AllerenPhone();
		}
		return _phone;
	}

    private final static String                    TAG                                              = AllerenPhone.class.getName();

    private static AllerenPhone                     _phone;
    private final Context                          _context;
    private LoginListener                          _loginListener;
    private BasicConnectionListener                _basicConnectionListener;
    private BasicDeviceListener                    _basicDeviceListener;
    /**
     * Built by createDevice and kept across token refreshes; release(), logout() and a failing
     * createDevice set it back to null.
     */
    private Device                                 device;
    /**
     * The active call; cleared only when the SDK reports it disconnected, not when disconnect() is
     * asked.
     */
    private Connection                             connection;
    /**
     * An incoming call held by handleIncomingIntent until acceptConnection promotes it to
     * connection or onDisconnected clears it.
     */
    private Connection                             pendingIncomingConnection;
    private boolean                                speakerEnabled;
    /**
     * Nulled at the start of each refresh, set by the worker thread's success handler, then read
     * by createDevice on that same thread.
     */
    private String                                 capabilityToken;

    /**
     * Set when connect() cannot dial yet; createDevice clears it and replays connect() after the
     * next login finishes.
     */
    private boolean                                queuedConnect;
    /**
     * Counts logins that connect() triggered for an invalid token; a valid-token connect resets it
     * to 0.
     */
    private int                                    queuedConnectAttempts;

    /**
     * Static, so the flags describe the process-wide SDK rather than this instance; logout()
     * resets both so the next login initialises again.
     */
    private static boolean                         twilioSdkInited                                  = false;
    private static boolean                         twilioSdkInitInProgress                          = false;

    /**
     * Marks a caller "From" value as the NUMBER type and splits it into the number and the other
     * number.
     */
    final private String                           numberSeperator="00110101100";
    
    private AllerenPhone() {
        _context = AllerenApp.getContext();
    }

    public void onCreate() {
        queuedConnectAttempts = 0;
    }

    public void onDestroy() {

    }

    /**
     * Logs in only when there is no device or its token has expired; with a live token this does
     * nothing.
     */
    public void start() {
        if(!isCapabilityTokenValid()){
            Log.d(TAG, "Starting Phone");
            login();
        }
    }

    /**
     * Any listener may be null, since every callback in this class checks for null first; logout()
     * passes three nulls to detach the caller.
     */
    public void setListeners(LoginListener loginListener, BasicConnectionListener basicConnectionListener, BasicDeviceListener basicDeviceListener) {
        _loginListener = loginListener;
        _basicConnectionListener = basicConnectionListener;
        _basicDeviceListener = basicDeviceListener;
    }

    /**
     * The request runs on a new thread, and the handlers are invoked by SyncRestHelper on that
     * same thread, so createDevice runs off the caller's thread. The finish handler calls
     * createDevice without checking its errors flag, so a failed request still reaches
     * createDevice with capabilityToken left null.
     */
    private void refreshCapabilityToken() {
        capabilityToken = null;
        
        try {
        	new Thread() {
                @Override
                public void run() {
                	SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {
                        @Override
                        public void onSuccess(String content) {
							// The body is parsed as a SingleItemResponse wrapping a Token; an
							// error response only logs and leaves the token null.
							SingleItemResponse<Token> twilioTokenResponseObject = JSON.parseObject(content,
									new TypeReference<SingleItemResponse<Token>>() {});
					
							if(twilioTokenResponseObject.isError()) {
								Log.e(TAG, "Could not get token.");
							}
							else {
								Log.d(TAG, "token is refreshed");
								Token twilioToken = twilioTokenResponseObject.getData();						
								capabilityToken = twilioToken.getToken();
							}
                        }
                    };

                    SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                        @Override
                        public void onError(String message) {
                        	Log.e(TAG, "Could not get token.");
                            AllerenApp.handleError("Could not get token");
                        }
                    };

                    SyncRestHelper.FinishHandler finishHandler = new SyncRestHelper.FinishHandler() {
                        @Override
                        public void onTaskFinish(boolean errors, String errorMessage, SyncRestHelper task) {
                            createDevice();
                        }
                    };

                    SyncRestHelper restHelper = new SyncRestHelper(_context);
                    restHelper.from(AllerenApp.getpTel() + "/tokens").withMethod(SyncRestHelper.Method.POST).withCredentials().onSuccess(successHandler).onError(errorHandler).onFinish(finishHandler).execute();
                };
        	}.start();
			
		} catch (Exception e) {
			// Only catches exceptions from creating or starting the thread; anything thrown inside
			// run() is not caught here.
			e.printStackTrace();
		}
    }

    /**
     * Valid means a device exists and its EXPIRATION capability, in seconds since the epoch, is
     * later than now. Example: an expiry of 1000 with a clock of 999 500 ms gives 1000 - 999 = 1 >
     * 0, so true. A missing or non-Long value makes the cast throw; expTime stays 0 and the result
     * is false.
     */
    private boolean isCapabilityTokenValid(){
    	boolean retVal = false;
    	
    	if(device != null && device.getCapabilities() != null){
    		long expTime = 0;
    		
    		try{
    			expTime = (Long) device.getCapabilities().get(Device.Capability.EXPIRATION);
    		}
    		catch(Exception e){
    			Crittercism.logHandledException(e);
    		}
    		    		
    		if(((expTime)-(System.currentTimeMillis()/1000)) > 0){
    			retVal = true;
    		}
    	}
    	
    	return retVal;
    }

    /**
     * Applies the speaker flag and switches the mode to MODE_IN_COMMUNICATION; both onDisconnected
     * handlers set MODE_NORMAL again.
     */
    private void updateAudioRoute() {
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(speakerEnabled);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Stops listening and frees the call and device, then drops the listeners. It clears the
     * static init flags and the retry counter so a later login() starts from SDK initialisation.
     * Any exception is only logged.
     */
    public void logout() {
        try {
            Log.d(TAG, "LOGGING OUT TWILIO PHONE");
            if (device != null) {
                device.unlisten();
            }
            this.release();
            setListeners(null, null, null);
            twilioSdkInited = false;
            twilioSdkInitInProgress = false;
            queuedConnectAttempts = 0;
            Twilio.shutdown();
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Notifies onLoginStarted, then takes one of three paths. It either starts SDK initialisation
     * and leaves the token fetch to its callback, or goes straight to reallyLogin, or does nothing
     * while an initialisation is already running.
     */
    public void login() {
        Log.d(TAG, "logging in");
        if (_loginListener != null) {
            _loginListener.onLoginStarted();
        }

        if (!twilioSdkInited) {
            // While an initialisation is in progress no second one starts; its onInitialized
            // callback will call reallyLogin.
            if (!twilioSdkInitInProgress) {
                try {
                    // When the SDK is already initialised but this class's flag is not set, it
                    // adopts that state and continues without initialising again.
                    if (!Twilio.isInitialized()) {
                        twilioSdkInitInProgress = true;
                        Twilio.initialize(_context, new Twilio.InitListener() {

                            @Override
                            public void onInitialized() {
                                twilioSdkInited = true;
                                twilioSdkInitInProgress = false;
                                reallyLogin();
                            }

                            @Override
                            public void onError(Exception error) {
                                // Clears only the in-progress flag, so a later login() can retry;
                                // a connect queued during initialisation stays queued.
                                twilioSdkInitInProgress = false;
                                if (_loginListener != null) {
                                    _loginListener.onLoginError(error);
                                }

                            }

                        });
                    } else {
                        twilioSdkInited = Twilio.isInitialized();
                        twilioSdkInitInProgress = false;
                        reallyLogin();
                    }
                    // Logged once initialisation has been requested, which for the asynchronous
                    // path is before onInitialized has run.
                    Log.d(TAG, "initilization is done");
                } catch (Exception e) {
                    Log.e(TAG, "Problem occured while logging in.", e);
                }
            }
        } else {
            reallyLogin();
        }
    }

    /**
     * Builds the device only once; later refreshes just swap in the new token. On any exception
     * the device is released and nulled, so the next attempt builds a fresh one. Synchronized, so
     * two logins finishing together build one device.
     */
    private synchronized void createDevice() {
        try {
            // A second login with a device already present takes the update branch and keeps the
            // device's listeners and intent.
            if(device == null){
                Log.d(TAG, "CAPIBILITY TOKEN WHEN CREATING DEVICE : " + (capabilityToken != null ? "present" : "null"));
                device = Twilio.createDevice(capabilityToken, null);
                // The SDK's own call sounds are turned off; ringing and vibration are driven by
                // startRinging and startVibrating.
                device.setIncomingSoundEnabled(false);
                device.setOutgoingSoundEnabled(false);
                device.setDisconnectSoundEnabled(false);
                // An incoming call launches the CallIncoming activity; FLAG_UPDATE_CURRENT
                // replaces the extras of an existing matching PendingIntent.
                device.setIncomingIntent(PendingIntent.getActivity(_context, 0, new Intent(_context, CallIncoming.class), PendingIntent.FLAG_UPDATE_CURRENT));
                device.listen();
            }
            else{
                Log.d(TAG, "token is being updated");
                device.updateCapabilityToken(capabilityToken);
            }
            if (_loginListener != null) {
                _loginListener.onLoginFinished();
            }
            // A connect that was queued while the SDK initialised or the token was invalid is
            // replayed here, after the login listener has been told. The flag is cleared first, so
            // a replay that queues itself again stays queued; a replay that throws is a failed
            // connect, not a failed login.
            if (queuedConnect) {
                queuedConnect = false;
                try {
                    connect();
                } catch (RuntimeException e) {
                    if (_basicConnectionListener != null) {
                        _basicConnectionListener.onConnectionFailedConnecting(e);
                    }
                }
            }
        }  catch (Exception e) {
            Log.e(TAG, "Exception while logging in.", e);
            Crittercism.logHandledException(e);
            // A device that failed partway is released and dropped, so the next login builds it
            // from scratch.
            if (device != null) {
                device.release();
                device = null;
            }
            if (_loginListener != null) {
                _loginListener.onLoginError(e);
            }

        }
    }

    /**
     * Always fetches a fresh token, and the fetch ends in createDevice.
     */
    private void reallyLogin() {
        refreshCapabilityToken();
    }

    /**
     * Touches the audio route only when the value changes.
     */
    public void setSpeakerEnabled(boolean speakerEnabled) {
        if (speakerEnabled != this.speakerEnabled) {
            this.speakerEnabled = speakerEnabled;
            updateAudioRoute();
        }
    }

    /**
     * Checks in order: no stored number throws, SDK initialising queues, expired token queues and
     * logs in again, otherwise dials. Example: with no valid token, calls one to three raise the
     * counter to 1, 2 and 3 and each starts a login; the fourth call finds 3, resets it to 0 and
     * throws. The queued flag is already set by then, so a later successful login still replays
     * the connect.
     */
    public void connect() {

        final PhoneNumber number = getNumber();
        if (number == null) {
            Log.d(TAG, "number null");
            throw new RuntimeException("Number cannot be null");
        } 
        else if (twilioSdkInitInProgress) {
            queuedConnect = true;
        }
        else if(!isCapabilityTokenValid()){
            queuedConnect = true;
            if (queuedConnectAttempts >= 3) {
                queuedConnectAttempts = 0;
                Log.d(TAG, "Could not get Capability token");
                throw new RuntimeException("Could not get capability token");
            } 
            else{    
                queuedConnectAttempts++;        
                this.login();
            }
        } else {

            // A dial attempt with a valid token starts the retry count over.
            queuedConnectAttempts = 0;
            if (device == null) {
                throw new RuntimeException("Device is null.");
            }
            
            // Missing outgoing capability is reported through the listener instead of thrown.
            if(!canMakeOutgoing()){
            	Log.d(TAG, "can'tmake outgoung");
            	if (_basicConnectionListener != null) {
            		_basicConnectionListener.onConnectionFailedConnecting(new Exception("Cannot make outgoing calls."));
            	}
            	return;
            }
            
            // Ends any current call before dialing, so at most one outgoing connection is started
            // at a time.
            this.disconnect();


            try {
                // The anonymous HashMap passes "number" and "otherNumber" as call parameters; this
                // instance is registered as the connection's listener.
                connection = device.connect(new HashMap<String, String>() {{
                    put("number", number.getNumber());
                    put("otherNumber", getOtherNumber());
                }}, this);

                if (connection == null) {
                    if (_basicConnectionListener != null) {
                        _basicConnectionListener.onConnectionFailedConnecting(new Exception("Couldn't create new connection"));
                    }
                }

            } catch (Exception e) {
                if (_basicConnectionListener != null) {
                    _basicConnectionListener.onConnectionFailedConnecting(new Exception("Couldn't create new connection"));
                }
            }

        }
    }
  

    
   /**
    * Sends DTMF digits on the active call; with no call the digits are dropped.
    */
   public void sendDigits(String digits){
    	if(connection != null){
    		connection.sendDigits(digits);
    	}
    }

    /**
     * Only asks the SDK to hang up and tells the listener; the connection field is cleared later
     * in onDisconnected.
     */
    public void disconnect() {
        Log.d(TAG, "DISCONNECT TWILIO PHONE");
        if (connection != null) {
            connection.disconnect();
            if (_basicConnectionListener != null) {
                _basicConnectionListener.onConnectionDisconnecting();
            }
        }
    }

    /**
     * Ends the current call first, then accepts the pending call and moves it into connection, so
     * the two fields never refer to the same call.
     */
    public void acceptConnection() {
        Log.d(TAG, "ACCEPT CONNECTION");
        if (pendingIncomingConnection != null) {
            if (connection != null) {
                Log.d(TAG, "DISCONNECTING CURRENT CONNECTION");
                this.disconnect();
            }
            pendingIncomingConnection.accept();
            connection = pendingIncomingConnection;
            pendingIncomingConnection = null;
        }
    }

    /**
     * The pending reference stays set until the SDK reports the disconnect through onDisconnected.
     */
    public void rejectConnection() {
        Log.d(TAG, "REJECT CONNECTION");
        if (pendingIncomingConnection != null) {
            pendingIncomingConnection.reject();
        }
    }

    /**
     * Like reject, leaves pendingIncomingConnection set; only onDisconnected clears it.
     */
    public void ignoreIncomingConnection() {
        Log.d(TAG, "IGNORE CONNECTION");
        if (pendingIncomingConnection != null) {
            pendingIncomingConnection.ignore();
        }
    }

    public boolean hasConnection() {
        return connection != null;
    }

    public boolean isConnected() {
        return (connection != null && connection.getState() == Connection.State.CONNECTED);
    }

    /**
     * Reports DISCONNECTED when there is no connection rather than returning null.
     */
    public Connection.State getConnectionState() {
        return connection != null ? connection.getState() : Connection.State.DISCONNECTED;
    }

    public boolean hasPendingConnection() {
        return pendingIncomingConnection != null;
    }

    /**
     * Stores both numbers in default SharedPreferences; commit() writes synchronously, so
     * getNumber sees them straight away. Incoming NUMBER calls overwrite these values.
     */
    public void setupNumbers(String number, String otherNumber) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllerenApp.getContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("onCallNumber", number);
        editor.putString("onCallOtherNumber", otherNumber);
        editor.commit();

    }

    /**
     * Looks up the stored number through DataProvider; connect() treats a null result as an error
     * and throws.
     */
    public PhoneNumber getNumber() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllerenApp.getContext());
        String preferedNumber = sharedPreferences.getString("onCallNumber", null);

        return DataProvider.Numbers.find(_context, preferedNumber);
    }

    public String getOtherNumber() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AllerenApp.getContext());
        return sharedPreferences.getString("onCallOtherNumber", null);
    }
    
    public enum IncomingCallTypes { NUMBER, INTERVIEW, ALLEREN2ALLEREN};
    
    /**
     * Requires a "From" parameter, since contains() on null throws. The interview check runs
     * first, so a value with both "interviews_" and the separator is an INTERVIEW. Example:
     * "client:interviews_42" gives INTERVIEW and "client:alleren_7" gives ALLEREN2ALLEREN; any
     * other unmatched value gives null.
     */
    public IncomingCallTypes getIncomingCallType(Map<String, String> parameters) {
        String from = parameters.get("From");
        Log.d(TAG, "From : " + from);
        if (from.contains("client:") && from.contains("interviews_")) {
            return IncomingCallTypes.INTERVIEW;
        }
        else if(from.contains(numberSeperator)) {
            return IncomingCallTypes.NUMBER;
        }
        else if (from.contains("client:") && from.contains("alleren_")) {
        	return IncomingCallTypes.ALLEREN2ALLEREN;
        }
        
        return null;
    }
    
    /**
     * Splits "From" on the separator, so "A", separator, "B" yields ["A", "B"]; callers accept
     * only two parts.
     */
    public String[] getDecodedNumbers(Map<String, String> parameters){
    	return parameters.get("From").split(numberSeperator);
    }

    /**
     * Example: "client:interviews_42" becomes "interviews_42", which splits into ["", "42"], so
     * the interview id is always at index 1.
     */
    public String[] getDecodedInterview(Map<String, String> parameters){
    	return parameters.get("From").replace("client:","").split("interviews_");
    }
    
    /**
     * Decodes the interview id from the intent's Connection extra and returns the matching
     * Interview, or null when the shape is wrong or no record matches. It does not change any
     * connection state.
     */
    public Interview handleIncomingEventIntent(Intent intent) {
    	Connection extraIncomingConnection = intent.getParcelableExtra("com.twilio.client.Connection");
    	
    	Map<String, String> parameters = extraIncomingConnection.getParameters();
    	
    	Interview currentInterview=null; 
    	
    	final String[] decodedResult=getDecodedInterview(parameters);
    	
    	// The exception is thrown and caught on the spot only to send a stack trace to
    	// Crittercism; the method still returns normally.
    	if(  decodedResult.length != 2    ) {
            try {
            	throw new Exception("The hack to encode a twilio number in the 'From'-field does not work anymore.");
            } 
            catch (Exception e) {
            	Crittercism.logHandledException(e);
            }
        }
    	else{
	    	String fromInterviewId = decodedResult[1];
	        currentInterview = DataProvider.Interviews.find(_context, fromInterviewId);
    	}
        
    	return currentInterview;
    }

    /**
     * Validates an incoming-call intent and adds the decoded data as extras. It returns true only
     * when the call is stored as the pending connection. Both the Device and Connection extras
     * must be present.
     */
    public boolean handleIncomingIntent(Intent intent, Boolean isIntialiseConnection) {
        Device extraDevice = intent.getParcelableExtra("com.twilio.client.Device");
        Connection extraIncomingConnection = intent.getParcelableExtra("com.twilio.client.Connection");

        if (extraDevice == null || extraIncomingConnection == null) {
            if(extraDevice == null){
                Log.e(TAG, "DEVICE IS NULL");
            }
            if(extraIncomingConnection == null){
                Log.e(TAG, "INCONNECTION IS NULL");
            }
            return false;
        } 
        else {
            // When not initialising, the SDK extras are removed from the intent; the INTERVIEW
            // branch later puts them back.
            if(!isIntialiseConnection){
                Log.d(TAG, "REMOVING");
                intent.removeExtra("com.twilio.client.Device");
                intent.removeExtra("com.twilio.client.Connection");
            }
        }

        // Without an authorised user the call is rejected outright.
        if(!AllerenApp.isAuthorized()){
            Log.i(TAG, "Not Logged In");
            extraIncomingConnection.reject();
            return false;
        }

        // While initialising, only one pending call is kept; a second incoming call is ignored and
        // disconnected.
        if (hasPendingConnection() && isIntialiseConnection) {
            Log.i(TAG, "A pending connection already exists");
            extraIncomingConnection.ignore();
            extraIncomingConnection.disconnect();
            
            return false;
        }

        //check who calls me
        Map<String, String> parameters = extraIncomingConnection.getParameters();
        
        IncomingCallTypes callerType = getIncomingCallType(parameters);
        
        if(callerType == null) {
            try {
            	throw new Exception("The hack to encode a twilio number in the 'From'-field does not work anymore.");
            } 
            catch (Exception e) {
            	Crittercism.logHandledException(e);
            }
        	
        	return false;
        }
        else{        	 
            Interview currentInterview=null; 
            
            switch (callerType) {
				case NUMBER:
					//this is a number
					final String[] decodedResultNumber=getDecodedNumbers(parameters);
	            	if(  decodedResultNumber.length != 2    ) {
	                    try {
	                    	throw new Exception("The hack to encode a twilio number in the 'From'-field does not work anymore.");
	                    } 
	                    catch (Exception e) {
	                    	Crittercism.logHandledException(e);
	                    }
	                	
	                	return false;
	                }
	            	
	            	String sNumber = decodedResultNumber[0];
	            	String sOtherNumber = decodedResultNumber[1];
	            	
	                // Saves the decoded pair, so a later outgoing connect() uses the caller's
	                // numbers.
	                setupNumbers(sNumber,
	                		sOtherNumber);
	                PhoneNumber number = DataProvider.Numbers.find(_context, sNumber);
	
	                if (number == null) {
	                    try {
	                        throw new Exception("Could not find number #" + sNumber + ".");
	                    } catch (Exception e) {
	                        Crittercism.logHandledException(e);
	                    }
	                    return false;
	                }
	                
	    	        // The resolved PhoneNumber and the raw other number travel to the receiving
	    	        // screen as extras.
	    	        intent.putExtra("XTRAS_NUMBER", number);
	    	        intent.putExtra("XTRAS_OTHER_NUMBER", sOtherNumber);
	            	break;
				case INTERVIEW: 
					//this is an interview
					final String[] decodedResult=getDecodedInterview(parameters);
					 
		        	if(  decodedResult.length != 2    ) {
		                try {
		                	throw new Exception("The hack to encode a twilio number in the 'From'-field does not work anymore.");
		                } 
		                catch (Exception e) {
		                	Crittercism.logHandledException(e);
		                }
		            	
		            	return false;
		            }
		        	
		        	String fromInterviewId = decodedResult[1];
		        	
		            currentInterview = DataProvider.Interviews.find(_context, fromInterviewId);
		            
		            if (currentInterview == null) {
                        try {
                            throw new Exception("Could not find interview id #" + fromInterviewId + ".");
                        } catch (Exception e) {
                            Crittercism.logHandledException(e);
                        }
                        return false;
                	}
		            
		            intent.putExtra("XTRAS_OBJECT", currentInterview);
		            // Puts back this instance's own device field, not the device taken from the
		            // intent.
		            intent.putExtra("com.twilio.client.Device", device);
		            intent.putExtra("com.twilio.client.Connection", extraIncomingConnection);
		            
		            break;
				// ALLEREN2ALLEREN adds no extras but still becomes the pending connection.
				default:
					
					break;
			}
	        
        }
        // Every accepted call type reaches this point, so the call SID extra is always set when
        // the method returns true.
        intent.putExtra("XTRAS_SID", parameters.get("CallSid"));
        pendingIncomingConnection = extraIncomingConnection;
        // Registering this instance means onDisconnected will clear the pending reference when the
        // caller hangs up.
        pendingIncomingConnection.setConnectionListener(this);
        return true;
    }
    
    /**
     * True only when the device has the OUTGOING capability and its value is true; a missing key
     * gives false, not an exception.
     */
    public boolean canMakeOutgoing() {
    	boolean retVal = false;
    	
    	if(device != null) {
    		Map<Device.Capability, Object> caps = device.getCapabilities();
    		retVal = caps.containsKey(Device.Capability.OUTGOING) && (Boolean) caps.get(Device.Capability.OUTGOING);
    	}
    	return retVal;
    }

    /**
     * Same rule as canMakeOutgoing, applied to the INCOMING capability.
     */
    public boolean canAcceptIncoming() {
    	boolean retVal = false;
    	
    	if(device != null) {
    		Map<Device.Capability, Object> caps = device.getCapabilities();
    		retVal = caps.containsKey(Device.Capability.INCOMING) && (Boolean) caps.get(Device.Capability.INCOMING);
    	}
    	return retVal;
    }

    @Override
    public void onStartListening(Device inDevice) {
        if (_basicDeviceListener != null) {
            _basicDeviceListener.onDeviceStartedListening();
        }
    }

    @Override
    public void onStopListening(Device inDevice) {
        if (_basicDeviceListener != null) {
            _basicDeviceListener.onDeviceStoppedListening(null);
        }
    }

    @Override
    public void onStopListening(Device inDevice, int inErrorCode, String inErrorMessage) {
        if (_basicDeviceListener != null) {
            _basicDeviceListener.onDeviceStoppedListening(new Exception(inErrorMessage));
        }
    }

    @Override
    public boolean receivePresenceEvents(Device inDevice) {
        Log.d(TAG, "App was asked whether it wants to know about the presence of others. Oooooh my.");
        // Return true to receive presence events of others.
        return true;
    }

    @Override
    public void onPresenceChanged(Device inDevice, PresenceEvent inPresenceEvent) {
        Log.d(TAG, "PRESENCE CHANGED");
        Log.d(TAG, "PRESENCE AVAILABLE " + inPresenceEvent.isAvailable());
        Log.d(TAG, "PRESENCE NAME " + inPresenceEvent.getName());
    }

    @Override
    public void onConnecting(Connection inConnection) {
        if (_basicConnectionListener != null) {
            _basicConnectionListener.onConnectionConnecting();
        }
    }

    /**
     * Applies the audio route once media is live, then stops listening so no new incoming call
     * arrives during this one.
     */
    @Override
    public void onConnected(Connection inConnection) {
        updateAudioRoute();
        if (_basicConnectionListener != null) {
            _basicConnectionListener.onConnectionConnected();
        }

        if (device != null) {
            device.unlisten();
        }
    }

    /**
     * Matches by reference, so only the field holding this call is cleared. The device then
     * listens again and the audio mode returns to normal, reversing onConnected.
     */
    @Override
    public void onDisconnected(Connection inConnection) {
        if (inConnection == connection) {
            Log.d(TAG, "CONNECTION = NULL");
            connection = null;
            if (_basicConnectionListener != null) {
                _basicConnectionListener.onConnectionDisconnected();
            }
        }
        if (inConnection == pendingIncomingConnection) {
            Log.d(TAG, "PENDING INCOMING CONNECTION = NULL");
            pendingIncomingConnection = null;
            if (_basicConnectionListener != null) {
                _basicConnectionListener.onIncomingConnectionDisconnected();
            }
        }
        if (device != null) {
            device.listen();
        }
        ((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * An error disconnect of the active call is reported as a failed connection, even for a call
     * that was already established; any exception here is only logged.
     */
    @Override
    public void onDisconnected(Connection inConnection, int inErrorCode, String inErrorMessage) {
        try {
            if (inConnection == connection) {
                connection = null;
                if (_basicConnectionListener != null) {
                    _basicConnectionListener.onConnectionFailedConnecting(new Exception(inErrorMessage));
                }
            }
            if (inConnection == pendingIncomingConnection) {
                pendingIncomingConnection = null;
                if (_basicConnectionListener != null) {
                    _basicConnectionListener.onIncomingConnectionDisconnected();
                }
            }
            if (device != null) {
                device.listen();
            }

            ((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }

    }

    MediaPlayer  mp;
    Vibrator    vibrator;

    /**
     * Android pattern timings in ms: wait 0, buzz 1200, pause 1825, buzz 1200. Repeat index 2
     * loops from the 1825 pause, so after the first buzz it alternates pause 1825 and buzz 1200
     * until cancelled.
     */
    public void startVibrating() {
        long[] pattern = {0, 1200, 1825, 1200};
        vibrator = (Vibrator) AllerenApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(pattern, 2);
    }

    private void stopVibrating(){
        if(vibrator != null){
            vibrator.cancel();

        }
        // Cleared even when null, so a later stop does nothing.
        vibrator = null;
    }

    /**
     * Plays the bundled outgoing sound unless the custom path names an existing file. When a
     * player already exists, setup is skipped and start() is called on it again. The sound loops
     * on the ring stream until stopRinging.
     */
    public void startRinging(String customRingerUrl) {
        String ringtoneUrl = "android.resource://" + AllerenApp.getContext().getPackageName() + "/" + R.raw.outgoing;
        if (customRingerUrl != null) {
            try {
                File test = new File(customRingerUrl);
                if (test.exists()) {
                    ringtoneUrl = customRingerUrl;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading custome ringer");
                Crittercism.logHandledException(e);
            }
        }

        if (mp == null) {
            mp = new MediaPlayer();
            try {
                mp.setDataSource(AllerenApp.getContext(), Uri.parse(ringtoneUrl));
                mp.setAudioStreamType(AudioManager.STREAM_RING);
                mp.setLooping(true);
                mp.setVolume(100.0f, 100.0f);
                mp.prepare();
            } catch (Exception e) {
                Log.e(TAG, "Error Ringing. " + e.getMessage());
                // a player that could not be prepared can't start, and isn't kept
                mp.release();
                mp = null;
                return;
            }

        }
        mp.start();
    }

    /**
     * Stops vibration as well, so one call ends both ring effects.
     */
    public void stopRinging() {
    	stopVibrating();
        
        try {
            
            if (mp != null) {
                // The player is released and nulled, so the next startRinging builds and prepares
                // a new one.
                mp.stop();
                mp.release();
                mp = null;
            }
           } catch (Exception e) {
               Crittercism.logHandledException(e);
           }
    }

    /**
     * Hangs up and frees the device; the connection field is cleared only when the SDK reports the
     * disconnect.
     */
    public void release() {
        Log.d(TAG, "RELEASING TWILIO CLIENT");
        disconnect();
        if (device != null) {
            device.release();
            device = null;
        }

    }

    /**
     * Runs release() if the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() {
        Log.d(TAG, "Finalizing phone. ---------- ---------- ---------- ---------- ----------");
        release();
    }




    /**
     * Started is sent at each login(); finished and error come from createDevice, and error also
     * from a failed SDK initialisation.
     */
    public interface LoginListener {
        public void onLoginStarted();

        public void onLoginFinished();

        public void onLoginError(Exception e);
    }

    /**
     * Callbacks forwarded from the connection listener methods and from connect(), disconnect()
     * and createDevice; they may run on non-UI threads.
     */
    public interface BasicConnectionListener {
        public void onConnectionConnecting();

        public void onConnectionConnected();

        public void onConnectionDisconnected();

        public void onConnectionFailed(Exception e);

        public void onIncomingConnectionDisconnected();

        public void onConnectionDisconnecting();

        public void onConnectionFailedConnecting(Exception e);
    }

    /**
     * Receives the device's listening state; a stop with an SDK error carries that message as an
     * Exception.
     */
    public interface BasicDeviceListener {
        public void onDeviceStartedListening();

        public void onDeviceStoppedListening(Exception e);
    }
}

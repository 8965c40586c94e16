/*
 * Holds one phone line of the account as a serializable model of settings, pricing and status,
 * plus static helpers that turn a formatted number into digits and back into E.164 text. Unread
 * state is read and written through DataProvider.Events, keyed by this line's number. markRead
 * also reports the change to the server using the line's id.
 */
package com.alleren.base.models.server;

import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.providers.DataProvider;

import java.io.Serializable;
import java.util.Locale;

public class PhoneNumber implements Serializable {
    /**
     * Fixed so that serialized instances keep matching this class; changing it makes streams
     * written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = -4345562064494012240L;

    /**
     * Integer codes accepted by setStatus(int); only STATUS_ACTIVE maps to true, so any other
     * value, such as 2, counts as inactive.
     */
    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_ACTIVE = 1;

    private static final String TAG = PhoneNumber.class.getName();

    public enum Type {
        phone,
        twilio
    }

    private String _id, _acc;
    private String _number;
    private String _name;
    private String _voicemail;
    private boolean _status;
    private Type _type;
    private String _forwardTo;
    private long _timestamp;
    /**
     * Compared with System.currentTimeMillis in isActive, so it is read as epoch milliseconds; a
     * value of 0 makes the line inactive.
     */
    private long _expiresAt;
    private String _country;
    private boolean _rings;
    private boolean _vibrates;
    private boolean _notifications;
    private boolean _sendToVoicemail;
    private boolean _onDemand;
    private boolean _isSubscription;
    private double _balance;
    private double _priceVoice;
    private double _priceText;

    /**
     * Strips every non-digit and parses the rest, so "+1 (555) 010-0199" becomes 15550100199. Null
     * gives null, but a string with no digits, or with more than 19 digits, makes parseLong throw
     * NumberFormatException.
     */
    public static Long encodeNumber(String number) {
        if (number == null) return null;
        return Long.parseLong(number.replaceAll("[^0-9]",""));
    }

    /**
     * Reverses encodeNumber by prefixing "+". Unless the digits start with 1000, it parses the
     * result with the device's default country as the fallback region and reformats it as E.164,
     * so 15550100199 gives "+15550100199". On any parse or format failure it logs and returns the
     * plain "+"-prefixed string.
     */
    public static String reverseNumber(long number) {
        String tmpNumber = "+" + String.valueOf(number);
        if (!tmpNumber.startsWith("+1000")) {
            try {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(tmpNumber, Locale.getDefault().getCountry());
                tmpNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (Exception e) {
                Log.e(TAG, "Could not parse or format phone-number.");
            }
        }
        return tmpNumber;
    }

    /**
     * Asks the local event store whether this line has unread events; the overload below limits
     * the check to one other party.
     */
    public boolean hasUpdates() {
        return DataProvider.Events.hasUnread(AllerenApp.getContext(), getNumber());
    }
    public boolean hasUpdates(String _otherNumber) {
        return DataProvider.Events.hasUnread(AllerenApp.getContext(), getNumber(), _otherNumber);
    }

    /**
     * Marks the conversation read locally first, then posts the same change to the server. Both
     * handlers only log, so a failed request leaves the local rows marked read with no retry.
     */
    public void markRead(String _otherNumber) {
        DataProvider.Events.markRead(AllerenApp.getContext(), getNumber(), _otherNumber);
        AsyncRestHelper.SuccessHandler successHandler = new AsyncRestHelper.SuccessHandler() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "Marked Events as Read on Server");
            }
        };
        AsyncRestHelper.ErrorHandler errorHandler = new AsyncRestHelper.ErrorHandler() {
            @Override
            public void onError(String result) {
                Log.d(TAG, "Marked Events as Read on Server -- FAILED");
            }
        };
        // The path is built from getId and the other number, so the id must be set before this
        // call.
        AllerenApp.startTask(new AsyncRestHelper(AllerenApp.getContext())
                .from(AllerenApp.getApi() + "/phones/"+getId()+"/events/read/"+_otherNumber)
                .withMethod(AsyncRestHelper.Method.POST)
                .withCredentials()
                .onSuccess(successHandler)
                .onError(errorHandler), new Void[0]);
    }

    /**
     * Texting is allowed only for active numbers starting with +1 or +44. _number must be
     * non-null, or startsWith throws.
     */
    public boolean isText() {
        return (_number.startsWith("+1") || _number.startsWith("+44")) && getStatus();
    }

    public boolean isVoice() {
        return getStatus();
    }

    /**
     * Needs both the status flag and an expiry that is still in the future.
     */
    public boolean isActive() {
        return getStatus() && getExpiresAt() > System.currentTimeMillis();
    }

    public boolean isSubscription() {
        return _isSubscription;
    }

    public void setIsSubscription(boolean subscribed) {
        this._isSubscription = subscribed;
    }

    public boolean isOnDemand() {
        return _onDemand;
    }

    /**
     * Derived from the on-demand flag, so a line is always exactly one of prepaid or on-demand.
     */
    public boolean isPrepaid() {
        return !_onDemand;
    }

    public void setOnDemand(boolean onDemand) {
        this._onDemand = onDemand;
    }

    public String getAcc() {
        return _acc;
    }

    public void setAcc(String acc) {
        this._acc = acc;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getCountry() {
        return _country;
    }

    public void setCountry(String country) {
        _country = country;
    }

    public String getVoicemail() {
        return _voicemail;
    }

    public void setVoicemail(String voicemail) {
        this._voicemail = voicemail;
    }

    public boolean isSendToVoicemail() {
        return _sendToVoicemail;
    }

    public void setSendToVoicemail(boolean _sendToVoicemail) {
        this._sendToVoicemail = _sendToVoicemail;
    }

    public boolean getStatus() {
        return _status;
    }

    public void setStatus(boolean status) {
        this._status = status;
    }

    public void setStatus(int status) {
        this._status = (status == STATUS_ACTIVE);
    }

    /**
     * Lazily defaults a missing type to twilio and stores it, so later calls and serialization see
     * the same value.
     */
    public Type getType() {
        if (_type == null)
            _type = Type.twilio;
        return _type;
    }

    /**
     * Type.valueOf is case-sensitive: only "phone" or "twilio" work. Any other name throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void setType(String type) {
        _type = Type.valueOf(type);
    }

    public String getForwardTo() {
        return _forwardTo;
    }

    public void setForwardTo(String _callForward) {
        this._forwardTo = _callForward;
    }

    public void setType(Type type) {
        _type = type;
    }

    public long getExpiresAt() {
        return _expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this._expiresAt = expiresAt;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(long timestamp) {
        this._timestamp = timestamp;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setNumber(String number) {
        _number = number;
    }

    public String getNumber() {
        return _number;
    }

    public boolean isRings() {
        return _rings;
    }

    public void setRings(boolean rings) {
        this._rings = rings;
    }

    public void setVibrates(boolean vibrates) {
        this._vibrates = vibrates;
    }

    public boolean isVibrates() {
        return _vibrates;
    }

    public boolean isNotifications() {
        return _notifications;
    }

    public void setNotifications(boolean notifications) {
        this._notifications = notifications;
    }

    public double getBalance() {
        return _balance;
    }

    public void setBalance(double balance) {
        this._balance = balance;
    }

    public double getPriceVoice() {
        return _priceVoice;
    }

    public void setPriceVoice(double priceVoice) {
        this._priceVoice = priceVoice;
    }

    public double getPriceText() {
        return _priceText;
    }

    public void setPriceText(double priceText) {
        this._priceText = priceText;
    }


}

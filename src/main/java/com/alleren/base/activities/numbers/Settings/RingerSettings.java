/*
 * Edits the ring, vibrate and send-to-voicemail flags of the phone number passed in
 * "XTRAS_NUMBER". onCreate loads the ringer_setting preferences and reads the number. Only when
 * the number is present does bindControls copy its flags into the checkboxes and bindListeners
 * attach change handlers. Each toggle writes the new boolean to the shared PhoneNumber and sends
 * the whole object at once. Back and home return to the number's settings screen with that same
 * object, so the edited flags travel with it.
 */
package com.alleren.base.activities.numbers.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.layouts.BasePreferenceActivity;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.Toast;

public class RingerSettings extends BasePreferenceActivity {

    /**
     * Shared by the three listeners and by both back paths; null when the extra is missing.
     */
    private PhoneNumber _phoneNumber;
    private CheckBoxPreference _chkSound;
    private CheckBoxPreference _chkVibrate;
    private CheckBoxPreference _chkVoicemail;


    private void bindData() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        // Either missing value reports the same error and leaves _phoneNumber null, so onCreate
        // skips control and listener setup.
        if (b == null) {
            AllerenApp.handleError("XXX", "Phone-number not set.", this);

        } else {
            _phoneNumber = (PhoneNumber) b.getSerializable("XTRAS_NUMBER");
            if(_phoneNumber == null){
                AllerenApp.handleError("XXX", "Phone-number not set.", this);
            }
        }
    }

    private void bindControls() {
        // The keys must match the ringer_setting XML; each box starts in the state held by the
        // number.
        _chkSound = (CheckBoxPreference) findPreference("setting_sound");
        _chkSound.setChecked(_phoneNumber.isRings());

        _chkVibrate = (CheckBoxPreference) findPreference("setting_vibrate");
        _chkVibrate.setChecked(_phoneNumber.isVibrates());

        _chkVoicemail = (CheckBoxPreference) findPreference("setting_calls_to_voicemail");
        _chkVoicemail.setChecked(_phoneNumber.isSendToVoicemail());
    }

    private void bindListeners() {


        // newValue is the checkbox's new state as a Boolean, and returning true lets the box take
        // it. Each toggle sends at once, so flipping two boxes sends two PUTs, each carrying the
        // object as it stands then.
        _chkSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _phoneNumber.setRings((Boolean) newValue);
                sendUpdatedPhoneNumberSettings();

                return true;
            }
        });

        _chkVibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _phoneNumber.setVibrates((Boolean) newValue);
                sendUpdatedPhoneNumberSettings();
                return true;
            }
        });

        _chkVoicemail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                _phoneNumber.setSendToVoicemail((Boolean) newValue);
                sendUpdatedPhoneNumberSettings();
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showNavDrawer = false;
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ringer_setting);
        bindData();
        // bindControls reads _phoneNumber's flags, so both steps wait until it is known.
        if (_phoneNumber != null) {
            bindControls();
            bindListeners();
        }
    }

    @Override
    public void onBackPressed() {
        // Passes the same object, with any toggled flags, back to the number screen.
        GoTo.NumberSettings(_phoneNumber);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Only home is handled; other items return false without asking the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                GoTo.NumberSettings(_phoneNumber);
                return true;
        }
        return false;
    }

    /**
     * Sends a PUT with the whole object to "/phones/<id>". The local store is updated only when the
     * reply has success true.
     */
    private void sendUpdatedPhoneNumberSettings() {
        final PhoneNumber updatedNumber = _phoneNumber;
        AsyncRestHelper.SuccessHandler sHandler = new AsyncRestHelper.SuccessHandler() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = JSON.parseObject(result);
                if (!obj.getBoolean("success")) {
                    if (obj.getString("message") != null) {
                        Toast.makeText(RingerSettings.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    DataProvider.Numbers.update(RingerSettings.this, updatedNumber);
                }
            }


        };
        // The URL is the API base plus "/phones/" and the id, so id 7 gives <api>/phones/7.
        AllerenApp.startTask(
                new AsyncRestHelper(this)
                        .from(AllerenApp.getApi() + "/phones/"+_phoneNumber.getId())
                        .withMethod(AsyncRestHelper.Method.PUT)
                        .withCredentials()
                        .withObject(_phoneNumber)
                        .onSuccess(sHandler));
    }
}

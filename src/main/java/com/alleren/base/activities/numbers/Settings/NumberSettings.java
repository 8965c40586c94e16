/*
 * Lets the user edit one phone number, which is passed as the PhoneNumber extra "XTRAS_NUMBER".
 * onCreate loads the number_settings preferences, then bindData reads the number and looks up each
 * row. Listeners are attached only when a number was found. Renaming changes the shared
 * PhoneNumber and sends the whole object to the server in a PUT. The voicemail, ringer and
 * forwarding rows open other screens with that same object, and delete asks for confirmation
 * first. Back and the home button both lead to the general settings screen.
 */
package com.alleren.base.activities.numbers.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.layouts.BasePreferenceActivity;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.Toast;

public class NumberSettings extends BasePreferenceActivity {

    private EditTextPreference _etName;
    /**
     * The one object every listener edits and the request body sent to the server; it stays null
     * when the extra is missing, and then no listener is attached.
     */
    private PhoneNumber _phoneNumber;
    private Preference _pVoicemail;
    private Preference _pRinger;
    private Preference _pForward;
    private Preference _pDelete;

    private void bindControls() {
    }

    private void bindData() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        // A missing bundle and a missing number both end in the same error call, and every
        // preference field is then left null.
        if (b == null) {
            AllerenApp.handleError("XXX", "Phone-number not set.", this);

        } else {
            _phoneNumber = (PhoneNumber) b.getSerializable("XTRAS_NUMBER");

            if(_phoneNumber == null){
                AllerenApp.handleError("XXX", "Phone-number not set.", this);

            }else{
                // These keys must match those in the number_settings XML loaded in onCreate, since
                // findPreference returns null for an unknown key. The summary is set to the name
                // so the current name shows under the row.
                _etName = (EditTextPreference) findPreference("setting_numberName");
                _etName.setText(_phoneNumber.getName());
                _etName.setSummary(_phoneNumber.getName());
                _pDelete = findPreference("setting_delete");
                _pVoicemail = findPreference("setting_voicemail");
                _pRinger = findPreference("setting_ringer");
                _pForward = findPreference("setting_forward");
            }
        }
    }

    private void bindListeners() {

        // Returning true lets the preference keep the new value; text and summary are set here
        // too, so the new name shows at once.
        _etName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newName = (String) newValue;
                _etName.setText(newName);
                _etName.setSummary(newName);

                // The name must be set on _phoneNumber before sending, because the request body is
                // that object.
                _phoneNumber.setName(newName);
                sendUpdatedPhoneNumberSettings();

                return true;
            }
        });

        // Each target screen receives the same PhoneNumber object, not a copy made here.
        _pVoicemail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GoTo.NumberVoicemail(_phoneNumber);
                // Return true to handle click event
                return true;
            }
        });

        _pRinger.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GoTo.NumberSettingsRingerSettings(_phoneNumber);
                return true;
            }
        });

        _pForward.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GoTo.NumberCallforward(_phoneNumber);
                return true;
            }
        });

        _pDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Deletion runs only from the Yes button; No has a null listener, so it just
                // dismisses the dialog.
                AlertDialog.Builder alertbox = new AlertDialog.Builder(NumberSettings.this);
                alertbox.setTitle("Delete Number").setMessage("Are you sure you want delete this number? This will delete and disconnect the number.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                BaseActivity.deleteNumber(_phoneNumber, NumberSettings.this);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                return true;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showNavDrawer = false;
        super.onCreate(savedInstanceState);
        TextView tvSubTitle = (TextView) findViewById(R.id.settings_tvSubTitle);
        tvSubTitle.setText(R.string.numbersettings_tvSubTitle);
        // The preferences must exist before bindData, whose findPreference calls look them up.
        addPreferencesFromResource(R.xml.number_settings);
        bindControls();
        bindData();
        // without a number only the error handler runs (bindData), and there is nothing to listen to
        if (_phoneNumber != null) bindListeners();
    }

    private void sendUpdatedPhoneNumberSettings() {
        // updatedNumber is the same reference as _phoneNumber, so the store receives the object's
        // state when the reply arrives, including any later edits.
        final PhoneNumber updatedNumber = _phoneNumber;
        AsyncRestHelper.SuccessHandler sHandler = new AsyncRestHelper.SuccessHandler() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj = JSON.parseObject(result);
                // A failure shows the server's message, when it gives one, and leaves the local
                // store as it is.
                if (!obj.getBoolean("success")) {
                    if (obj.getString("message") != null) {
                        Toast.makeText(NumberSettings.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    DataProvider.Numbers.update(NumberSettings.this, updatedNumber);
                }
            }


        };
        // The URL is the API base plus "/phones/" and the number's id, so id 42 gives
        // <api>/phones/42. Credentials are added and the whole object is the body; only a success
        // handler is registered here.
        AllerenApp.startTask(
                new AsyncRestHelper(this)
                        .from(AllerenApp.getApi() + "/phones/"+_phoneNumber.getId())
                        .withMethod(AsyncRestHelper.Method.PUT)
                        .withCredentials()
                        .withObject(_phoneNumber)
                        .onSuccess(sHandler));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default finish does not run here; GoTo.Settings navigates
        // instead.
        GoTo.Settings();
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Home navigates to settings but returns false. Any other item returns whatever the base
        // class returns.
        boolean success = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                GoTo.Settings();
                break;
            default :
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

}

package com.alleren.base.activities.numbers.Settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BasePreferenceActivity;

/**
 * The app's general preferences: the app lock and the defaults AllerenApp sets (address book sync,
 * notifications, VIP events). The drawer stays on, so back opens it (BasePreferenceActivity).
 */
public class Settings extends BasePreferenceActivity
{
    private CheckBoxPreference _cbPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.settings_tvSubTitle)).setText(R.string.base_settings_subTitle);
        addPreferencesFromResource(R.xml.settings);

        _cbPassword = (CheckBoxPreference) findPreference("pwdProtect");
        // Turning the lock on asks for the PIN; the dialog stores it and checks the box only when
        // a valid PIN is entered. Turning it off is saved as it is.
        _cbPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if ((Boolean) newValue)
                {
                    AllerenApp.showChangePasswordDialog(Settings.this, _cbPassword, false);
                    return false;
                }
                return true;
            }
        });

        findPreference("blockedNumbers").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                GoTo.BlockedNumbers();
                return true;
            }
        });
    }
}

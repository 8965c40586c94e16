package com.alleren.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's acceptance of countries' terms of service (CountryCode.confirmTermsOfService), kept
 * in its own preferences file, so reset, on sign-out, makes the next user accept them again.
 */
public class AllerenTerms {
    private static final String PREFS = "terms_of_service";
    private final SharedPreferences _prefs;

    public AllerenTerms(Context context) {
        // the application's: a Holo activity's own getSharedPreferences needs HoloEverywhere's preference addon
        _prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAccepted(String country) {
        return _prefs.getBoolean(country, false);
    }

    public void accept(String country) {
        _prefs.edit().putBoolean(country, true).commit();
    }

    public void reset() {
        _prefs.edit().clear().commit();
    }
}

package com.alleren.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which countries' terms of service the user has accepted (a country whose CountryCode has
 * confirmTermsOfService set asks before a number is bought). Kept in its own preferences file, so
 * reset, on sign-out, makes the next user accept them again.
 */
public class AllerenTerms {
    private static final String PREFS = "terms_of_service";
    private final SharedPreferences _prefs;

    public AllerenTerms(Activity activity) {
        _prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAccepted(String countryCode) {
        return _prefs.getBoolean(countryCode, false);
    }

    public void accept(String countryCode) {
        _prefs.edit().putBoolean(countryCode, true).commit();
    }

    public void reset() {
        _prefs.edit().clear().commit();
    }
}

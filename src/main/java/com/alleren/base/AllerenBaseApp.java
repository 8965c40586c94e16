/*
 * Copies each settings string resource into AllerenApp through its setters, then runs AllerenApp's
 * own start-up. All nineteen values are set before that call, and they come from resources, so
 * another build can change them through its own settings.xml without touching this code.
 */
package com.alleren.base;

/**
 * The application of this build: hands AllerenApp the settings of res/values/settings.xml before
 * AllerenApp starts, since its start-up already talks to the server and the SDKs.
 */
public class AllerenBaseApp extends AllerenApp {

    @Override
    public void onCreate() {
        setNamespace(getString(R.string.settings_namespace));
        setPREFERENCES_ID(getString(R.string.settings_preferencesId));
        setApi(getString(R.string.settings_api));
        setIvApi(getString(R.string.settings_ivApi));
        setpTel(getString(R.string.settings_pTel));
        setS3Endpoint(getString(R.string.settings_s3Endpoint));
        setSupportUrl(getString(R.string.settings_supportUrl));
        setPartnerId(getString(R.string.settings_partnerId));
        setfBAppId(getString(R.string.settings_fbAppId));
        set_mixpanelToken(getString(R.string.settings_mixpanelToken));
        set_appsflyerToken(getString(R.string.settings_appsflyerToken));
        set_spAppId(getString(R.string.settings_spAppId));
        set_spToken(getString(R.string.settings_spToken));
        setApsalarApiKey(getString(R.string.settings_apsalarApiKey));
        setApsalarSecret(getString(R.string.settings_apsalarSecret));
        set_tjAppId(getString(R.string.settings_tjAppId));
        set_tjSecret(getString(R.string.settings_tjSecret));
        set_tjCurrencyId(getString(R.string.settings_tjCurrencyId));
        setCrittercismKey(getString(R.string.settings_crittercismKey));

        // Kept last: with this call above the setters, AllerenApp's start-up would run before any
        // of these values were set.
        super.onCreate();
    }
}

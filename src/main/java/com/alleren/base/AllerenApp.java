/*
 * Base application class: it keeps app-wide static configuration (namespace, API base, analytics
 * and offer-wall keys) that a subclass fills in, then in onCreate migrates old preferences and
 * contacts, writes default settings, starts crash reporting, analytics, the image loader, push
 * registration and the phone service. Static helpers share the default preferences in _settings to
 * run a four-digit lock screen with a one-minute timeout and two sign-out flows that clear
 * per-account keys and return to authorization. Content URIs are built from the namespace, so it
 * must be set before onCreate registers the account observer; otherwise getAccountsUrl throws.
 */
package com.alleren.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.apsalar.sdk.Apsalar;
import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.SyncRestHelper;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.providers.SecurityProvider;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sponsorpay.sdk.android.SponsorPay;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

/**
 * Abstract, so the concrete subclass supplies the configuration through the static setters before
 * the code below depends on it.
 */
public abstract class AllerenApp extends Application {

    /**
     * Splash screen time length in milliseconds
     */
    public static final int SPLASH_DELAY = 3000; //ms

    /**
     * The class name serves as the log tag for every Log call here, including the one logged from
     * the sign-out threads.
     */
    private static final String TAG = AllerenApp.class.getName();
    /**
     * Application context captured at the start of onCreate; the version lookups, GCM calls and
     * migrations read it, so none of them work before onCreate.
     */
    private static Context _context;
    /**
     * Name of the older preferences file that fixPreferencesForOldVersions copies from; it is
     * separate from the default preferences held in _settings.
     */
    private static String PREFERENCES_ID = "Hush'd";
    /**
     * Package-like identifier that picks the app flavour in the is...App checks and forms the
     * content provider authority "<namespace>.DataProvider".
     */
    private static String _namespace;
    private static String _ivApi;
    private static String _api;
    private static String _fBAppId;
    private static String _mixpanelToken;
    private static String _appsflyerToken;

    private static String _spAppId;
    private static String _spToken;

    private static String _apsalarApiKey;
    private static String _apsalarSecret;

    private static String _partnerId;
    private static String _pTel;
    /**
     * Default endpoint; setS3Endpoint can replace it.
     */
    private static String _s3Endpoint = "https://s3.amazonaws.com";
    private static String _tjAppId;
    private static String _tjSecret;
    private static String _tjCurrencyId;
    private static String supportUrl;
    private static String crittercismKey;
    /**
     * Default SharedPreferences of the app, assigned in onCreate; every static lock, password and
     * sign-out helper writes here, so they fail if called before onCreate.
     */
    public static SharedPreferences _settings;
    public static MixpanelAPI _mMixpanel;
    /**
     * Read after the notification ping; nothing in this class sets it to true, so the warning
     * dialog is skipped only if other code sets it within 120 seconds.
     */
    public static boolean isNotificationEnabled = false;
    public static boolean didCheckNotificationEnabled = false;
    /**
     * False until the first needsToLock call in this process, which makes that first call lock
     * whenever protection is on; every needsToLock call then sets it true.
     */
    private static boolean appFirstLockLaunch = false;
    /**
     * Set by activities through setCurrentActivity; used as the host for the notification warning
     * dialog and for SponsorPay.start, and stays null until an activity sets it.
     */
    private Activity mCurrentActivity = null;

    public static String get_tjCurrencyId() {
        return _tjCurrencyId;
    }

    public static void set_tjCurrencyId(String _tjCurrencyId) {
        AllerenApp._tjCurrencyId = _tjCurrencyId;
    }

    public static String get_tjAppId() {
        return _tjAppId;
    }

    public static void set_tjAppId(String _tjAppId) {
        AllerenApp._tjAppId = _tjAppId;
    }

    public static String get_tjSecret() {
        return _tjSecret;
    }

    public static void set_tjSecret(String _tjSecret) {
        AllerenApp._tjSecret = _tjSecret;
    }

    public static void setApsalarApiKey(String key) {
        _apsalarApiKey = key;
    }

    public static String getApsalarApiKey() {
        return _apsalarApiKey;
    }

    public static void setApsalarSecret(String secret) {
        _apsalarSecret = secret;
    }

    public static String getApsalarSecret() {
        return _apsalarSecret;
    }

    /**
     * Each of these flavour checks compares the namespace with a fixed package string, so the
     * namespace must be set first; a null namespace makes equals throw NullPointerException.
     */
    public static boolean isAllerenApp() {
        return _namespace.equals("com.alleren.release")
                || _namespace.equals("com.alleren.staging")
                || _namespace.equals("com.alleren.debug");
    }

    public static boolean isFreestyleApp() {
        return _namespace.equals("com.alleren.freestyle");
    }

    public static boolean isBootsNAllApp() {
        return _namespace.equals("com.alleren.bootsnall");
    }

    public static boolean isCallswingApp() {
        return _namespace.equals("com.alleren.call_swing");
    }

    public static boolean isProPhoneApp() {
        return _namespace.equals("com.alleren.prophone");
    }

    public static boolean isBlackbookApp() {
        return _namespace.equals("com.alleren.blackbook");
    }

    public static String getPREFERENCES_ID() {
        return PREFERENCES_ID;
    }

    public static void setPREFERENCES_ID(String _preferencesId) {
        PREFERENCES_ID = _preferencesId;
    }

    public static String getSupportUrl() {
        return supportUrl;
    }

    public static void setSupportUrl(String url) {
        supportUrl = url;
    }

    public static String getCrittercismKey() {
        return crittercismKey;
    }

    public static void setCrittercismKey(String key) {
        crittercismKey = key;
    }

    public static String getNamespace() {
        return _namespace;
    }

    public static void setNamespace(String namespace) {
        _namespace = namespace;
    }

    public static String getIvApi() {
        return _ivApi;
    }

    public static void setIvApi(String ivApi) {
        _ivApi = ivApi;
    }

    public static String getApi() {
        return _api;
    }

    public static void setApi(String api) {
        _api = api;
    }

    public static String getfBAppId() {
        return _fBAppId;
    }

    public static void setfBAppId(String fBAppId) {
        _fBAppId = fBAppId;
    }

    public static String get_mixpanelToken() {
        return _mixpanelToken;
    }

    public static void set_mixpanelToken(String _mixpanelToken) {
        AllerenApp._mixpanelToken = _mixpanelToken;
    }

    public static String get_appsflyerToken() {
        return _appsflyerToken;
    }

    public static void set_appsflyerToken(String _token) {
        _appsflyerToken = _token;
    }

    public static String get_spAppId() {
        return _spAppId;
    }

    public static void set_spAppId(String _spAppId) {
        AllerenApp._spAppId = _spAppId;
    }

    public static String get_spToken() {
        return _spToken;
    }

    public static void set_spToken(String _spToken) {
        AllerenApp._spToken = _spToken;
    }

    public static String getpTel() {
        return _pTel;
    }

    public static void setpTel(String pTel) {
        _pTel = pTel;
    }

    /** Base address of the S3 storage that uploads go to (a bucket is its first path segment). */
    public static String getS3Endpoint() {
        return _s3Endpoint;
    }

    public static void setS3Endpoint(String s3Endpoint) {
        _s3Endpoint = s3Endpoint;
    }

    public static String getPartnerId() {
        return _partnerId;
    }

    public static void setPartnerId(String partnerId) {
        _partnerId = partnerId;
    }

    /**
     * Asks the PackageManager for this package's info and returns versionCode as a string; on any
     * failure it logs to Crittercism and returns null.
     */
    public static String getVersionCode() {
        String s = null;
        try {

            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            s = String.valueOf(pInfo.versionCode);
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }
        return s;
    }

    /**
     * Same lookup as getVersionCode but returns versionName, or null when the lookup fails.
     */
    public static String getVersionName() {
        String version = null;
        try {

            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }
        return version;
    }

    /**
     * Records the current time in milliseconds as a string under "lockscreen_date", and only while
     * "pwdProtect" is on; needsToLock measures elapsed time from this stamp.
     */
    public static void startLockscreenCountdown() {
        if (_settings.getBoolean("pwdProtect", false)) {
            _settings.edit().putString("lockscreen_date", String.valueOf(new Date().getTime())).commit();
        }
    }

    /**
     * Locks only when "pwdProtect" is on and a stored password is non-empty. Under those terms the
     * first call in the process returns true; later calls return true once more than one minute
     * has passed since "lockscreen_date", e.g. stamp 10:00:00 and now 10:01:05 gives 65000 ms >
     * 60000 ms, so it locks.
     */
    public static boolean needsToLock() {
        if (_settings.getBoolean("pwdProtect", false) && _settings.getString("screenlock_pwd", "").length() > 0) {
            if (!appFirstLockLaunch) {
                appFirstLockLaunch = true;
                return true;
            }
            if (!_settings.getString("lockscreen_date", "").equals("")) {

                // The stamp was written by String.valueOf(long), so it is parsed back as a long of
                // epoch milliseconds.
                Date d = new Date(Long.valueOf(_settings.getString("lockscreen_date", "")));
                Date now = new Date();
                long timeDif = now.getTime() - d.getTime();
                Log.d(TAG, "Lockscreen Time Difference : " + (timeDif / DateUtils.SECOND_IN_MILLIS) + " seconds");

                // DateUtils.MINUTE_IN_MILLIS is 60000, so a gap of exactly one minute still does
                // not lock.
                if (timeDif > DateUtils.MINUTE_IN_MILLIS) {
                    appFirstLockLaunch = true;
                    return true;
                }
            } else {
                Log.d(TAG, "Lockscreen Date is not defined");
            }
        }
        // Reached when protection is off, no stamp is stored, or the minute has not passed;
        // marking the first launch as done keeps later calls on the timed path.
        appFirstLockLaunch = true;
        return false;
    }

    /**
     * With the stamp removed, needsToLock no longer locks until startLockscreenCountdown or
     * onTerminate writes a new one.
     */
    public static void resetLockscreenCountdown() {
        _settings.edit().remove("lockscreen_date").commit();
    }

    private AccountObserver _accountObserver;

    /**
     * Registers with notifyForDescendants true, so changes to any URI under the accounts URI also
     * trigger AccountObserver.onChange; requires the namespace to be set because getAccountsUrl
     * throws otherwise.
     */
    private void registerAccountObserver() {
        _accountObserver = new AccountObserver(new Handler());
        getContentResolver().registerContentObserver(getAccountsUrl(), true, _accountObserver);
    }

    /**
     * Clears the field after unregistering so a second call does nothing.
     */
    private void unregisterAccountObserver() {
        if (_accountObserver != null) {
            getContentResolver().unregisterContentObserver(_accountObserver);
            _accountObserver = null;
        }
    }

    /**
     * Prompts for a numeric PIN capped at four characters by the length filter. On Ok it encrypts
     * the entry; if encryption yields null or the plain text is not exactly four characters,
     * protection is switched off and the checkbox unchecked. Otherwise the encrypted PIN and
     * "pwdProtect" true are stored. Cancel always switches protection off. The checkbox may be
     * null, which is why each update is guarded.
     */
    private static void showPasswordDialog(final Context ctx, final CheckBoxPreference _swPassword) {
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
        input.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        input.setGravity(Gravity.CENTER_HORIZONTAL);

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.settings_changePasswordTitle)
                .setMessage(R.string.settings_changePasswordMessage)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String newPassword = null;
                        try {
                            // Encrypting first means a failed encryption leaves newPassword null,
                            // which the finally block treats as a failure and turns protection
                            // off.
                            newPassword = SecurityProvider.encrypt("secure", input.getText().toString());
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Failed to encrypt", e);
                        } finally {
                            if (newPassword != null)
                            {
                                String unencrypted = input.getText().toString();
                                // The length filter only caps input at four, so shorter entries
                                // such as "12" reach here and are rejected.
                                if (unencrypted.length() != 4) {
                                    _settings.edit().putBoolean("pwdProtect", false).commit();
                                    if (_swPassword != null) _swPassword.setChecked(false);
                                    // 4000 is passed as the toast duration argument.
                                    Toast toast = Toast.makeText(ctx, "Password is invalid. Password needs to be 4 digits.", 4000);
                                    toast.show();
                                    return;
                                }
                                // Stores the encrypted value, not the typed digits, under
                                // "screenlock_pwd"; needsToLock only checks that this string is
                                // non-empty.
                                _settings.edit().putString("screenlock_pwd", newPassword).commit();
                                _settings.edit().putBoolean("pwdProtect", true).commit();
                                if (_swPassword != null) _swPassword.setChecked(true);
                            } else {
                                _settings.edit().putBoolean("pwdProtect", false).commit();
                                if (_swPassword != null)
                                    _swPassword.setChecked(false);
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        _settings.edit().putBoolean("pwdProtect", false).commit();
                        if (_swPassword != null) _swPassword.setChecked(false);
                    }
                }).show();
        // Sets the window to show the soft keyboard at once; this must follow show(), because
        // getWindow is used after the dialog exists.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Runs when the user has never been asked, or whenever firstSetup is false. First it removes
     * the account's "<id>_pwdchange" key. With firstSetup false it goes straight to the PIN
     * dialog; with firstSetup true it records that the question was asked, so it appears once, and
     * offers Yes (PIN dialog) or No Thanks (protection off).
     */
    public static void showChangePasswordDialog(final Context ctx, final CheckBoxPreference _swPassword, boolean firstSetup) {
        if (!_settings.getBoolean("askedForPasswordProtect", false) || !firstSetup) {
            // Remove password change date
            Account acc = AllerenApp.getAccount();
            if (acc != null)
                _settings.edit().remove(acc.getId() + "_pwdchange").commit();

            if (!firstSetup) {
                showPasswordDialog(ctx, _swPassword);
            } else {
                _settings.edit().putBoolean("askedForPasswordProtect", true).commit();
                new AlertDialog.Builder(ctx)
                        .setTitle(R.string.settings_changePasswordTitle)
                        .setMessage(R.string.settings_changePasswordAskMessage)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showPasswordDialog(ctx, _swPassword);
                            }
                        }).setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Default preferences from the passed context; for this app's own
                                // context it is the same file as _settings.
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                                prefs.edit().putBoolean("pwdProtect", false).commit();
                            }
                        }).show();
            }
        }
    }

    /**
     * Treats the user as signed in when the accounts table holds at least one row; the signed-in
     * flag on the row is not checked.
     */
    public static boolean isAuthorized() {
        return DataProvider.Accounts.count(getContext()) > 0;
    }

    public static boolean hasEvents() {
        return DataProvider.Events.count(getContext()) > 0;
    }

    /**
     * Returns whatever DataProvider.Accounts.find gives; callers here check for null before using
     * it, except signoutUnauthorized.
     */
    public static Account getAccount() {
        return DataProvider.Accounts.find(AllerenApp.getContext());
    }

    /**
     * Forced sign-out when stored credentials are rejected; does nothing unless an account row
     * exists. It logs out the phone on a background thread, marks the account signed out, clears
     * per-account and lock settings, clears GCM's on-server flag, resets the terms and the free
     * number, then after a delay dismisses the dialog and opens authorization.
     */
    public static void signoutUnauthorized(Context activityCtx) {
        if (AllerenApp.isAuthorized()) {
            ProgressDialog progressDialog = null;
            if (activityCtx instanceof Activity) {
                // A progress dialog is only shown for an Activity that is not finishing; otherwise
                // progressDialog stays null and the shorter delay below applies.
                if (!((Activity) activityCtx).isFinishing()) {
                    progressDialog = ProgressDialog.show(activityCtx,
                            "Signing Out", "Your account credentials are no longer valid. Please login.", true, false);
                }
            }
            final ProgressDialog progress = progressDialog;
            // Phone logout runs off the calling thread; the local cleanup below does not wait for
            // it.
            new Thread() {
                public void run() {
                    AllerenPhone phone = AllerenPhone.getInstance();
                    if (phone != null)
                        phone.logout();
                }
            }.start();

            final Account account = AllerenApp.getAccount();
            account.setSignedIn(false);

            DataProvider.Accounts.update(activityCtx, account);
            GoTo.setSynced(false);
            // Per-account keys are formed as "<accountId>_suffix", so the account id must be read
            // before these removals.
            _settings.edit().remove(account.getId() + "_pwdchange").commit();
            _settings.edit().remove(account.getId() + "_eventSync").commit();
            _settings.edit().remove("pwdProtect").commit();
            _settings.edit().remove("askedForPasswordProtect").commit();
            _settings.edit().putBoolean("syncedAccount", false).commit();

            // Setting the flag false makes registerNotificationService register again after the
            // next sign-in.
            GCMRegistrar.setRegisteredOnServer(AllerenApp._context, false);

            AllerenTerms t = new AllerenTerms(activityCtx);
            t.reset();
            NoNumber._freeNumber = null;

            Timer timer = new Timer();
            // The navigation runs on the Timer's thread after 100 ms with no dialog, or 2000 ms
            // with one so the message stays visible about two seconds.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AllerenApp.dismissDialog(progress);
                    GoTo.gotoAuthorization();
                }
            }, progressDialog == null ? 100 : 2000);
        }
    }

    /**
     * Dismisses only a non-null dialog that is still showing; any exception from dismiss is logged
     * rather than thrown, so sign-out navigation continues.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            }
        }
    }

    /**
     * User-initiated sign-out. The calling thread clears settings, terms and sync state at once; a
     * background thread logs out the phone and, when an account exists, deletes the server session
     * keyed by the stored GCM token. Both the success and error handlers mark the account signed
     * out, dismiss the dialog and open authorization, so navigation happens whether or not the
     * server call succeeds.
     */
    public static void signout(final Context activityCtx) {
        ProgressDialog progressDialog = null;
        if (activityCtx instanceof Activity) {
            progressDialog = ProgressDialog.show(activityCtx,
                    "Signing Out", "Please wait while we sign you out.", true, false);
        }

        // Read on the calling thread before the worker starts, so the worker and the cleanup below
        // use the same account.
        final Account account = AllerenApp.getAccount();
        final ProgressDialog progress = progressDialog;
        new Thread() {
            public void run() {
                AllerenPhone phone = AllerenPhone.getInstance();
                if (phone != null)
                    phone.logout();
                // With no account there is no session to delete, so the flow goes straight to
                // authorization.
                if (account == null) {
                    AllerenApp.dismissDialog(progress);
                    GoTo.gotoAuthorization();
                } else {

                    SyncRestHelper.SuccessHandler successHandler = new SyncRestHelper.SuccessHandler() {
                        @Override
                        public void onSuccess(String result) {
                            Log.i(TAG, "Signed out account completely on the server.");

                            account.setSignedIn(false);
                            DataProvider.Accounts.update(activityCtx, account);

                            AllerenApp.dismissDialog(progress);
                            GoTo.gotoAuthorization();
                        }
                    };
                    SyncRestHelper.ErrorHandler errorHandler = new SyncRestHelper.ErrorHandler() {
                        @Override
                        public void onError(String result) {
                            Log.e(TAG, "Could not signout account completely on the server.");

                            if (account != null) {
                                account.setSignedIn(false);
                                DataProvider.Accounts.update(activityCtx, account);
                            }
                            AllerenApp.dismissDialog(progress);
                            GoTo.gotoAuthorization();
                        }
                    };
                    // DELETE <api>/sessions/<GCM_Token> with credentials; an empty token gives a
                    // path ending in "/sessions/". The GCM token itself is not removed by this
                    // method.
                    new SyncRestHelper(activityCtx)
                            .from(AllerenApp.getApi() + "/sessions/" + AllerenApp._settings.getString("GCM_Token", ""))
                            .withMethod(SyncRestHelper.Method.DELETE)
                            .withCredentials()
                            .onSuccess(successHandler)
                            .onError(errorHandler)
                            .execute();
                }
            }
        }.start();
        // Account-specific keys are only removed when an account exists; the shared keys below are
        // cleared in either case.
        if (account != null) {
            _settings.edit().remove(account.getId() + "_eventSync").commit();
        }

        if (account != null) {
            _settings.edit().remove(account.getId() + "_pwdchange").commit();
        }
        _settings.edit().remove("pwdProtect").commit();
        _settings.edit().remove("askedForPasswordProtect").commit();
        _settings.edit().putBoolean("syncedAccount", false).commit();

        GCMRegistrar.setRegisteredOnServer(AllerenApp._context, false);

        AllerenTerms t = new AllerenTerms(activityCtx);
        t.reset();
        NoNumber._freeNumber = null;
        GoTo.setSynced(false);
    }

    /**
     * Registers for GCM push only while an account exists. checkDevice and checkManifest throw on
     * an unsupported device or manifest, which the catch logs to Crittercism. Registration is
     * requested when the device is not registered, the server flag is false, or no "GCM_Token" is
     * stored (the "NOT SET" default).
     */
    public static void registerNotificationService() {
        try {
            if (isAuthorized()) {

                // Make sure the device has the proper dependencies.
                GCMRegistrar.checkDevice(_context);

                GCMRegistrar.checkManifest(_context);

                String currentToken = _settings.getString("GCM_Token", "NOT SET");

                if (!GCMRegistrar.isRegistered(_context)
                        || !GCMRegistrar.isRegisteredOnServer(_context)
                        || currentToken.equalsIgnoreCase("NOT SET")) {

                    GCMRegistrar.register(_context, "YOUR_GCM_SENDER_ID");
                }
            }
        } catch (Exception ex) {
            Crittercism.logHandledException(ex);
        }
    }

    public static Uri getContactsUrl() {

        if (getNamespace() == null) {
            throw new RuntimeException("Namespace is NULL. Probably issue with initialization of application.");
        }

        return Uri.parse("content://" + getNamespace() + ".DataProvider/contacts");
    }

    public static Uri getAccountsUrl() {
        if (getNamespace() == null) {
            throw new RuntimeException("Namespace is NULL. Probably issue with initialization of application.");
        }
        return Uri.parse("content://" + getNamespace() + ".DataProvider/accounts");
    }

    public static Uri getNumbersUrl() {
        if (getNamespace() == null) {
            throw new RuntimeException("Namespace is NULL. Probably issue with initialization of application.");
        }

        return Uri.parse("content://" + getNamespace() + ".DataProvider/numbers");
    }

    public static Uri getEventsUrl() {
        if (getNamespace() == null) {
            throw new RuntimeException("Namespace is NULL. Probably issue with initialization of application.");
        }

        return Uri.parse("content://" + getNamespace() + ".DataProvider/events");
    }

    public static Uri getBlockedNumbersUrl() {
        if (getNamespace() == null) {
            throw new RuntimeException("Namespace is NULL. Probably issue with initialization of application.");
        }

        return Uri.parse("content://" + getNamespace() + ".DataProvider/blockednumbers");
    }

    public static Uri getInterviewsUrl() {
        if (getNamespace() == null) {
            throw new RuntimeException("Namespace is NULL. Probably issue with initialization of application.");
        }

        return Uri.parse("content://" + getNamespace() + ".DataProvider/interviews");
    }

    /**
     * Unlike the URI getters this does not check the namespace; a null namespace yields
     * "null.DataProvider".
     */
    public static String getAuthority() {
        return getNamespace() + ".DataProvider";
    }

    /**
     * The instance is stored in the public static _mMixpanel for other classes to use.
     */
    private void setupMixpanel() {
        _mMixpanel = MixpanelAPI.getInstance(this, AllerenApp.get_mixpanelToken());
    }

    /**
     * Sets the key and, when an account exists, its username as the user id; the account observer
     * calls this again so the id follows account changes.
     */
    private void setupAppsFlyer() {
        com.appsflyer.AppsFlyerLib.setAppsFlyerKey(AllerenApp.get_appsflyerToken());
        Account acc = AllerenApp.getAccount();
        if (acc != null)
            AppsFlyerLib.setAppUserId(acc.getUsername());
    }

    /**
     * Apsalar starts only when both the API key and the secret were configured; otherwise it is
     * skipped.
     */
    private void setupApsalar() {
        if (AllerenApp.getApsalarApiKey() != null && AllerenApp.getApsalarSecret() != null) {
            Apsalar.setFBAppId(AllerenApp.getfBAppId());
            Apsalar.startSession(this, AllerenApp.getApsalarApiKey(), AllerenApp.getApsalarSecret());
        }
    }

    /**
     * Initialises crash reporting and tags it with the current username when there is an account;
     * failures are only logged, so startup continues.
     */
    private void setupCrittercism() {
        try {
            Crittercism.init(this.getApplicationContext(), getCrittercismKey());
            Account acc = AllerenApp.getAccount();
            if (acc != null)
                Crittercism.setUsername(acc.getUsername());
        } catch (Exception e) {
            Log.d(TAG, "Failed to setup Crittercism");
        }
    }

    /**
     * Connects to Tapjoy with the configured app id and secret, then sets the user id from the
     * account when one exists; a RuntimeException is logged and startup continues.
     */
    public static void setupTapjoy() {
        try {
            TapjoyConnect.requestTapjoyConnect(AllerenApp.getContext(), AllerenApp.get_tjAppId(), AllerenApp.get_tjSecret());
            Account acc = AllerenApp.getAccount();
            if (acc != null)
                TapjoyConnect.getTapjoyConnectInstance().setUserID(acc.getUsername());
        } catch (RuntimeException e) {
            Crittercism.logHandledException(e);
            Log.d(TAG, "Failed to setup Tapjoy");
        }
    }

    /**
     * Starts SponsorPay only for an existing account, passing the current activity as set through
     * setCurrentActivity.
     */
    public void setupSponsorPay() {
        try {
            Account acc = AllerenApp.getAccount();
            if (acc != null)
                SponsorPay.start(AllerenApp.get_spAppId(), acc.getUsername(), AllerenApp.get_spToken(), AllerenApp.this.getCurrentActivity());
        } catch (RuntimeException e) {
            Crittercism.logHandledException(e);
            Log.d(TAG, "Failed to setup Sponsorpay");
        }
    }

    private void handleExceptionWithCrittercism(Throwable throwable) {
        Crittercism.logHandledException(throwable);
    }

    /**
     * Installs a process-wide handler that reports the crash to Crittercism, logs an extra line
     * for Twilio frames, passes the throwable on to the handler that was installed before, then
     * ends the process with System.exit(0).
     */
    private void setupExceptionHandler() {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Checks at most the top four stack frames: depth is tested after each frame and
            // breaks once it passes 2, i.e. after frames 0, 1, 2 and 3. String.matches needs the
            // whole class name to match the pattern.
            private boolean isTwilioException(Throwable throwable) {
                int depth = 0;
                for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                    if (stackTraceElement.getClassName().matches("com.twilio"))
                        return true;

                    if (depth++ > 2)
                        break;
                }

                return false;
            }

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleExceptionWithCrittercism(throwable);

                if (isTwilioException(throwable)) {
                    Log.e(TAG, "Issue with Twilio's client.", throwable);
                }

                defaultHandler.uncaughtException(thread, throwable);
                System.exit(0);
            }
        });
    }

    /**
     * Order matters: the context comes first for all helpers, the observer needs the namespace,
     * the migrations run before defaults are written, and analytics read the account. Push
     * registration runs on a new thread; the phone service starts only for a signed-in account.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        _context = getApplicationContext();

        setupExceptionHandler();

        registerAccountObserver();

        _settings = PreferenceManager.getDefaultSharedPreferences(_context);

        // The old-prefs migration runs before defaults are written, so migrated values for
        // "contactSync", "notification" or "interviews" win over the defaults below.
        fixPreferencesForOldVersions();

        fixAddressBookContactsForOldVersions();

        // Defaults are written only when the key is absent, so a stored false is kept across
        // launches.
        if (!_settings.getAll().containsKey("contactSync")) {
            _settings.edit().putBoolean("contactSync", true).commit();
        }

        if (!_settings.getAll().containsKey("notification")) {
            _settings.edit().putBoolean("notification", true).commit();
        }
        if (!_settings.getAll().containsKey("interviews")) {
            _settings.edit().putBoolean("interviews", true).commit();
        }

        setupCrittercism();
        setupApsalar();
        setupAppsFlyer();
        setupMixpanel();
        setupTapjoy();

        Log.e(AllerenApp.TAG, "Launched Application");

        indexContacts();

        initImageLoader(getApplicationContext());

        createWorkingDirectory();

        new Thread() {
            public void run() {
                registerNotificationService();
            }
        }.start();

        // AllerenPhone.getInstance is started without a null check here, unlike in the sign-out
        // paths.
        if (isAuthorized()) {
            AllerenPhone phone = AllerenPhone.getInstance();
            phone.start();
            checkNotificationEnabled(this);
        }

        AppsFlyerLib.sendTracking(getApplicationContext());
    }

    /**
     * One-time migration guarded by "fixed_addressbook": each old contact's photo moves into the
     * local-photo field, the photo is cleared, and the contact is tagged with the current account
     * id (empty string with no account) and saved. The flag is set only after the loop, so an
     * exception leaves it false and the migration runs again next launch; the cursor is closed in
     * every case.
     */
    private void fixAddressBookContactsForOldVersions() {
        if (!_settings.getBoolean("fixed_addressbook", false)) {
            Cursor cursor = null;
            try {
                cursor = DataProvider.Contacts.findAll_old(AllerenApp._context);

                Log.d(TAG, "Fixing Address Book (" + cursor.getCount() + ")");
                String accoundId = "";
                if (AllerenApp.getAccount() != null) {
                    accoundId = AllerenApp.getAccount().getId();
                }


                while (cursor.moveToNext()) {
                    AddressBookContact c = DataProvider.parseContact(cursor);

                    c.setLocalPhoto(c.getPhoto());
                    c.setPhoto(null);

                    c.setAcc(accoundId);
                    DataProvider.Contacts.save(AllerenApp._context, c);
                }

                _settings.edit().putBoolean("fixed_addressbook", true).commit();

            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * One-time copy guarded by "fixed_preferences" from the legacy file into the default
     * preferences. Only String values are copied: "yes"/"true" (any case) become boolean true,
     * "no"/"false" become false, and anything else is kept as a string, e.g. "Yes" becomes true
     * and "abc" stays "abc". Non-string values are not copied.
     */
    private void fixPreferencesForOldVersions() {
        if (!_settings.getBoolean("fixed_preferences", false)) {
            SharedPreferences oldPrefs = _context.getSharedPreferences(AllerenApp.getPREFERENCES_ID(), Context.MODE_PRIVATE);
            HashMap<String, ?> oldSettings = (HashMap<String, ?>) oldPrefs.getAll();
            for (String currentKey : oldSettings.keySet()) {
                if (oldSettings.get(currentKey).getClass() == String.class) {
                    String currentVal = ((String) oldSettings.get(currentKey));

                    if (currentVal.equalsIgnoreCase("yes") || currentVal.equalsIgnoreCase("true")) {
                        _settings.edit().putBoolean(currentKey, true).commit();
                    } else if (currentVal.equalsIgnoreCase("no") || currentVal.equalsIgnoreCase("false")) {
                        _settings.edit().putBoolean(currentKey, false).commit();
                    } else {
                        _settings.edit().putString(currentKey, currentVal).commit();
                    }
                }
            }

            _settings.edit().putBoolean("fixed_preferences", true).commit();
        }
    }

    /**
     * POSTs to <api>/notificationPing on the thread pool, then after 1000 * 120 = 120000 ms shows
     * a warning over the current activity if isNotificationEnabled is still false. Errors building
     * or showing the dialog, such as no current activity, are ignored. The Handler is tied to the
     * calling thread's looper, so it must be called from a looper thread such as the main thread.
     */
    public void checkNotificationEnabled(final Context ctx) {
        didCheckNotificationEnabled = true;
        AsyncRestHelper http = new AsyncRestHelper(ctx)
                .from(AllerenApp.getApi() + "/notificationPing")
                .withCredentials()
                .withMethod(AsyncRestHelper.Method.POST);
        AllerenApp.startTask(http);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!AllerenApp.isNotificationEnabled) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AllerenApp.this.getCurrentActivity());
                        builder.setMessage(R.string.notification_disabled_message)
                                .setTitle(R.string.notification_disabled_title)
                                .setPositiveButton("Ok", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {

                    }
                }
            }
        }, 1000 * 120);

    }

    /**
     * When protection is on, the lock stamp is backdated by 70000 ms, more than the 60000 ms
     * threshold in needsToLock, so the next check locks straight away.
     */
    @Override
    public void onTerminate() {
        unregisterAccountObserver();

        if (_settings.getBoolean("pwdProtect", false)) {
            _settings.edit().putString("lockscreen_date", String.valueOf(new Date().getTime() - 70000)).commit();// just using a backdated the date to make it expire right away
        }

        super.onTerminate();
    }

    /**
     * Root folder on external storage: the external storage directory followed by the separator
     * and "Alleren".
     */
    public static String getWorkingDirectory() {
        return Environment.getExternalStorageDirectory() + File.separator + "Alleren";
    }

    /**
     * Creates the folder only when external storage is mounted; the result of mkdirs is not
     * checked.
     */
    private void createWorkingDirectory() {
		/*
         * Checks external SD Card Availability
		 */
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // not accessible
            Log.d(TAG, "No SDCARD Found!");
        } else {
            File directory = new File(getWorkingDirectory());
            directory.mkdirs();
        }
    }

    /**
     * Contact indexing runs on its own thread, so it does not block onCreate.
     */
    public static void indexContacts() {
        new Thread() {
            public void run() {
                ContactsIdx.getInstance(AllerenApp.getContext()).indexContacts();
            }
        }.start();
    }

    /**
     * Memory-cached bitmaps are limited to 200 dp square, e.g. 400 x 400 px at density 2.0; the
     * frequency-limited memory cache is capped at 1024 * 1024 * 2 = 2097152 bytes, while the disc
     * cache has no size limit. Only one size of each image is kept in memory.
     */
    public static void initImageLoader(Context context) {
        int maxImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());

        File cacheDir = StorageUtils.getCacheDirectory(context);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .memoryCacheExtraOptions(maxImageSize, maxImageSize)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(1024 * 1024 * 2))
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public static Context getContext() {
        return _context;
    }

    /**
     * Watches the accounts URI so that crash reporting and AppsFlyer pick up the current account's
     * username whenever the account table changes.
     */
    private class AccountObserver extends ContentObserver {
        public AccountObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            setupCrittercism();
            setupAppsFlyer();
        }

        /**
         * Returning true also delivers changes made by this process.
         */
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Wraps the message in an exception only to log it as handled in Crittercism; nothing is
     * thrown to the caller.
     */
    public static void handleError(String message) {
        try {
            throw new Exception(message);
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Logs "message (code)", shows a long toast such as "Not found (ERROR 404)" for message "Not
     * found" and code "404", then navigates home.
     */
    public static void handleError(String code, String message, Activity activity) {

        Log.e(TAG, String.format("%s (%s)", message, code));
        Toast.makeText(activity, message + " (ERROR " + code + ")",
                Toast.LENGTH_LONG).show();

        GoTo.Home();
    }

    /**
     * Scales by screen density and rounds half up by adding 0.5 before truncating, e.g. 10 dp at
     * density 1.5 gives 15.5, which becomes 15; 3 dp at 1.5 gives 5.0, which becomes 5.
     */
    public static int dpToPx(Context ctx, int dip) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        return (int) (dip * (displayMetrics.density) + 0.5);
    }

    /**
     * From Honeycomb on, AsyncTask.execute runs tasks one at a time, so this uses the thread pool
     * executor to let tasks run in parallel; older versions use plain execute.
     */
    public static <T> void startTask(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}

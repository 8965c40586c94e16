/*
 * Lets a user sign in. The button hands the typed values to signIn, which checks that neither is
 * empty, shows a progress dialog and runs the request on a background thread. The success handler
 * parses the reply and stores the account. The thread then returns to the UI thread, which closes
 * the dialog and either reports failure or routes on. A one-element array carries the stored
 * account from the handler to that UI step.
 */
package com.alleren.base.activities.accounts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.AllerenPhone;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.helpers.http.SyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.Account;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

/**
 * Sign-in screen. The username and password are checked with the account call of the sync
 * (GET {api}/ with basic auth); the account the server answers is stored signed in, with the
 * password typed here, and Home routing takes over.
 */
public class AuthorizeLogin extends BaseActivity {

    private static final String TAG = AuthorizeLogin.class.getName();

    private EditText _etUsername;
    private EditText _etPassword;
    private Button _btnSignIn;

    private void bindControls() {
        _etUsername = (EditText) findViewById(R.id.authorizeLogin_etUsername);
        _etPassword = (EditText) findViewById(R.id.authorizeLogin_etPassword);
        _btnSignIn = (Button) findViewById(R.id.authorizeLogin_btnSignIn);
    }

    private void bindListeners() {
        _btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed; the password is passed as typed, spaces included.
                signIn(_etUsername.getText().toString().trim(), _etPassword.getText().toString());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showNavDrawer = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize_login);
        bindControls();
        bindListeners();
    }

    private void signIn(final String username, final String password) {
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.authorizeLogin_empty, Toast.LENGTH_LONG).show();
            return;
        }

        // Indeterminate and not cancelable, so the user cannot leave the dialog while the request
        // runs; only the UI step below closes it.
        final ProgressDialog progress = ProgressDialog.show(this, null,
                getString(R.string.authorizeLogin_progress), true, false);

        new Thread() {
            public void run() {
                // An array, because the anonymous handler can only capture final locals yet must
                // hand back the account; it stays null unless the reply holds one.
                final Account[] signedIn = new Account[1];
                new SyncRestHelper(AuthorizeLogin.this)
                        .from(AllerenApp.getApi() + "/")
                        .withMethod(SyncRestHelper.Method.GET)
                        .withCredentials(username, password)
                        .onSuccess(new SyncRestHelper.SuccessHandler() {
                            @Override
                            public void onSuccess(String result) {
                                // The TypeReference keeps the generic type, so fastjson builds an
                                // Account for the data field rather than a plain map.
                                SingleItemResponse<Account> response = JSON.parseObject(result,
                                        new TypeReference<SingleItemResponse<Account>>() {
                                        });
                                if (!response.isError() && response.getData() != null) {
                                    // store runs here, on the background thread, so its database
                                    // writes and service starts stay off the UI thread.
                                    signedIn[0] = store(response.getData(), username, password);
                                }
                            }
                        })
                        .execute();

                // Reads signedIn after execute returns, so it relies on the handler having run by
                // then.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closed first in both outcomes, so the dialog does not outlive the
                        // attempt.
                        AllerenApp.dismissDialog(progress);
                        // Null covers an error reply, a reply without data, and a request that
                        // never reached the success handler; all end in the same toast.
                        if (signedIn[0] == null) {
                            Toast.makeText(AuthorizeLogin.this, R.string.authorizeLogin_wrong, Toast.LENGTH_LONG).show();
                        } else {
                            Log.i(TAG, "Signed in " + signedIn[0].getUsername());
                            // the push registered for this account is checked with a ping
                            if (!AllerenApp.didCheckNotificationEnabled) {
                                ((AllerenApp) getApplication()).checkNotificationEnabled(AuthorizeLogin.this);
                            }
                            GoTo.Home();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Keeps one row per username: an account signed out earlier is updated, a new one inserted.
     * The push registration and the phone start (and, after this, the ping) as AllerenApp.onCreate
     * starts them for an account that is already signed in.
     */
    private Account store(Account account, String username, String password) {
        // The reply may lack a username; the typed one fills it, so the lookup below finds the row
        // by it.
        if (account.getUsername() == null) {
            account.setUsername(username);
        }
        // The password typed here is stored, whatever the reply held.
        account.setPassword(password);
        account.setSignedIn(true);

        if (DataProvider.Accounts.find(this, account.getUsername()) == null) {
            DataProvider.Accounts.insert(this, account);
        } else {
            DataProvider.Accounts.update(this, account);
        }

        AllerenApp.registerNotificationService();
        AllerenPhone.getInstance().start();
        return account;
    }
}

/*
 * Stands in front of another screen until the stored PIN is entered. The entered PIN is passed
 * through SecurityProvider.encrypt and compared with the screenlock_pwd setting. A match marks the
 * app unlocked, restarts the lock countdown and relaunches the covered screen with its original
 * extras; a mismatch clears the field and asks again.
 */
package com.alleren.base.activities.security;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.Home;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.providers.SecurityProvider;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

/**
 * Covers a screen until the app's PIN is entered. GoTo.Lockscreen passes the covered screen's class
 * name in "class" with its extras; the right PIN reopens it with them.
 */
public class Lockscreen extends BaseActivity
{
    private static final String TAG = Lockscreen.class.getName();

    private EditText _etPin;

    public Lockscreen()
    {
        // No drawer: it would lead past the lock.
        showNavDrawer = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);

        _etPin = (EditText) findViewById(R.id.lockscreen_etPin);
        ((Button) findViewById(R.id.lockscreen_btnUnlock)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                unlock(_etPin.getText().toString());
            }
        });
    }

    private void unlock(String pin)
    {
        String entered = null;
        try
        {
            entered = SecurityProvider.encrypt("secure", pin);
        } catch (Exception e)
        {
            // A failed encryption leaves entered as null, which the check below treats as a wrong
            // PIN.
            Log.e(TAG, "Failed to encrypt", e);
        }

        if (entered == null || !entered.equals(AllerenApp._settings.getString("screenlock_pwd", "")))
        {
            _etPin.setText("");
            Toast.makeText(this, "Wrong PIN. Try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        GoTo.setUnlocked(true);
        AllerenApp.resetLockscreenCountdown();

        // The covered screen's extras are copied from this intent, and "class" is removed so it
        // does not travel on to the reopened screen.
        Intent covered = new Intent().putExtras(getIntent());
        String target = covered.getStringExtra("class");
        covered.removeExtra("class");
        // With no class name given, the user lands on Home.
        covered.setClassName(this, target != null ? target : Home.class.getName());
        startActivity(covered);
        // Finishing takes the lockscreen off the back stack, so Back from the reopened screen
        // cannot return to it.
        finish();
    }

    /** Back leaves the app rather than uncovering the screen. */
    @Override
    public void onBackPressed()
    {
        GoTo.Android();
    }
}

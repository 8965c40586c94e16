package com.alleren.base.activities;

import android.os.Bundle;
import android.os.Handler;

import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;

/**
 * The launcher: shows the splash for AllerenApp.SPLASH_DELAY, then routes through GoTo.Home,
 * which replaces this screen with the one the app's state calls for.
 */
public class Splash extends BaseActivity {

    private final Handler _handler = new Handler();

    private final Runnable _goHome = new Runnable() {
        @Override
        public void run() {
            // GoTo starts from this screen (the base screen set it) and finishes it, so the
            // splash leaves the back stack.
            GoTo.Home();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showNavDrawer = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        _handler.postDelayed(_goHome, AllerenApp.SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        _handler.removeCallbacks(_goHome);
        super.onDestroy();
    }
}

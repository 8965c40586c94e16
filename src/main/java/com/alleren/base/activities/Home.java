package com.alleren.base.activities;

import android.os.Bundle;

import com.alleren.base.GoTo;
import com.alleren.base.layouts.BaseActivity;

/**
 * No screen of its own: the target to return to (e.g. after unlock). It hands on to GoTo.Home's
 * routing and finishes.
 */
public class Home extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showNavDrawer = false;
        super.onCreate(savedInstanceState);
        GoTo.Home();
        finish();
    }
}

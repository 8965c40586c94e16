// Stand-in for the AppsFlyer SDK's install-referrer receiver: keeps the last broadcast and its referrer.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MultipleInstallBroadcastReceiver extends BroadcastReceiver {
    public static volatile Intent lastIntent;
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
        lastReferrer = intent.getStringExtra("referrer");
    }
}

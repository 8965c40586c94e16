// Stand-in for the Apsalar SDK's install-referrer receiver: keeps the last broadcast and its referrer.
package com.apsalar.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApsalarReceiver extends BroadcastReceiver {
    public static volatile Intent lastIntent;
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
        lastReferrer = intent.getStringExtra("referrer");
    }
}

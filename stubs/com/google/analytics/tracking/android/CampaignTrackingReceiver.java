// Stand-in for Google Analytics v2's campaign (install referrer) receiver: keeps the last broadcast and its referrer.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static volatile Intent lastIntent;
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
        lastReferrer = intent.getStringExtra("referrer");
    }
}

/*
 * Passes each install broadcast to four SDK receivers in turn. It creates a fresh instance of each
 * and calls its onReceive with the same context and intent, so every receiver sees the same
 * referrer data.
 */
package com.alleren.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.MultipleInstallBroadcastReceiver;
import com.apsalar.sdk.ApsalarReceiver;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {

    public static final String TAG = InstallReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without both a context and an intent, nothing is forwarded and the call only logs.
        if (context == null || intent == null) {
            Log.e(getClass().getName(), "Error with the Install Receiver, no intent or context");
            return;
        }

        // One try block covers all four calls, so an exception in one receiver skips every
        // receiver after it and is only logged, with the exception itself dropped.
        try {
            CampaignTrackingReceiver crcvr = new CampaignTrackingReceiver();
            crcvr.onReceive(context, intent);

            InstallReferrerReceiver spInstallReferrerReceiver = new InstallReferrerReceiver();
            if (spInstallReferrerReceiver != null) {
                spInstallReferrerReceiver.onReceive(context, intent);
            }

            MultipleInstallBroadcastReceiver appsflyerReceiver = new MultipleInstallBroadcastReceiver();
            if (appsflyerReceiver != null) {
                appsflyerReceiver.onReceive(context, intent);
            }

            ApsalarReceiver apsalarReceiver = new ApsalarReceiver();
            if (apsalarReceiver != null) {
                apsalarReceiver.onReceive(context, intent);
            }


        } catch (Exception e) {
            Log.e(getClass().getName(), "Error in InstallReceiver");
        }
    }
}

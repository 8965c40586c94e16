// Stand-in for the SponsorPay SDK (offer wall for free credits): keeps the app and user that
// start() is given; the publisher part builds the offer-wall intent from them.
package com.sponsorpay.sdk.android;

import android.app.Activity;

public class SponsorPay {
    private static String _appId;
    private static String _userId;

    public static synchronized void start(String appId, String userId, String securityToken, Activity activity) {
        _appId = appId;
        _userId = userId;
    }

    public static synchronized String getAppId() {
        return _appId;
    }

    public static synchronized String getUserId() {
        return _userId;
    }
}

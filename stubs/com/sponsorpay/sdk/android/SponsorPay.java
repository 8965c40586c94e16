// Stand-in for the SponsorPay SDK (offer wall for free credits): keeps the credentials that
// start() is given; the publisher part builds the offer-wall intent from them.
package com.sponsorpay.sdk.android;

import android.app.Activity;

public class SponsorPay {
    private static String _appId;
    private static String _userId;
    private static String _securityToken;

    /** Returns the credentials token (appId/userId) used by the other calls. */
    public static synchronized String start(String appId, String userId, String securityToken, Activity activity) {
        if (appId == null || appId.length() == 0) {
            throw new IllegalArgumentException("SponsorPay app id is missing");
        }
        _appId = appId;
        _userId = userId;
        _securityToken = securityToken;
        return appId + "/" + userId;
    }

    public static synchronized String getAppId() {
        return _appId;
    }

    public static synchronized String getUserId() {
        return _userId;
    }

    public static synchronized String getSecurityToken() {
        return _securityToken;
    }
}

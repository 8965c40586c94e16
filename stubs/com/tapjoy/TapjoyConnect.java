// Stand-in for the Tapjoy SDK (ads and offer wall). There is no ad network here: a full-screen ad
// request answers "no ad available" (getFullScreenAdResponseFailed) on the main looper, as the
// service does when it has nothing to fill; offer-wall openings are counted.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TapjoyConnect {
    /** Error code of a full-screen ad request that found no ad. */
    private static final int NO_AD_AVAILABLE = 1;

    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect _instance;

    private final String _appId;
    private String _userId;
    private String _adCurrencyId;
    private int _offersShown;

    private TapjoyConnect(String appId) {
        _appId = appId;
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        _instance = new TapjoyConnect(appId);
    }

    /** Null until requestTapjoyConnect has been called. */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return _instance;
    }

    public void setUserID(String userId) {
        _userId = userId;
    }

    public void getFullScreenAdWithCurrencyID(String currencyId, final TapjoyFullScreenAdNotifier notifier) {
        _adCurrencyId = currencyId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                notifier.getFullScreenAdResponseFailed(NO_AD_AVAILABLE);
            }
        });
    }

    /** No request here ever loads an ad, so there is nothing to show. */
    public void showFullScreenAd() {
        Log.w(TAG, "No full-screen ad loaded for currency " + _adCurrencyId);
    }

    public void showOffers() {
        _offersShown++;
        Log.i(TAG, "Offer wall of app " + _appId + " shown for user " + _userId);
    }

    public int getOffersShownCount() {
        return _offersShown;
    }
}

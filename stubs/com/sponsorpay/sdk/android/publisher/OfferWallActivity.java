// Stand-in for the SponsorPay SDK's offer-wall screen. With no offer service to load, it ends at
// once as a user closing the wall without completing an offer does: RESULT_CANCELED.
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.os.Bundle;

public class OfferWallActivity extends Activity {
    public static final String EXTRA_APP_ID = "EXTRA_APP_ID";
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static final String EXTRA_SHOULD_STAY_OPEN = "EXTRA_SHOULD_STAY_OPEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

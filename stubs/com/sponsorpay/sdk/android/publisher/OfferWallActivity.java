// Stand-in for the SponsorPay SDK's offer-wall screen. With no offer service to load, it ends at
// once as a user closing the wall without completing an offer does: RESULT_CANCELED.
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class OfferWallActivity extends Activity {
    static final String EXTRA_APP_ID = "EXTRA_APP_ID";
    static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("OfferWall", "No offers for user " + getIntent().getStringExtra(EXTRA_USER_ID)
                + " of app " + getIntent().getStringExtra(EXTRA_APP_ID));
        setResult(RESULT_CANCELED);
        finish();
    }
}

// Stand-in for the SponsorPay SDK's publisher part: the intent that opens the offer wall.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.SponsorPay;

public class SponsorPayPublisher {
    /** shouldStayOpen is accepted for the SDK's signature; the stand-in's wall closes at once. */
    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        return new Intent(context, OfferWallActivity.class)
                .putExtra(OfferWallActivity.EXTRA_APP_ID, SponsorPay.getAppId())
                .putExtra(OfferWallActivity.EXTRA_USER_ID, SponsorPay.getUserId());
    }
}

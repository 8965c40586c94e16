// Stand-in for the SponsorPay SDK's publisher part: the intent that opens the offer wall.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.SponsorPay;

public class SponsorPayPublisher {
    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        if (SponsorPay.getAppId() == null) {
            throw new IllegalStateException("SponsorPay.start must be called first");
        }
        return new Intent(context, OfferWallActivity.class)
                .putExtra(OfferWallActivity.EXTRA_APP_ID, SponsorPay.getAppId())
                .putExtra(OfferWallActivity.EXTRA_USER_ID, SponsorPay.getUserId())
                .putExtra(OfferWallActivity.EXTRA_SHOULD_STAY_OPEN, Boolean.TRUE.equals(shouldStayOpen));
    }
}

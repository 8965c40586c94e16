package com.alleren.base.adapters;

import android.content.Context;

import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.models.server.Account;

/**
 * The ways to earn free credits; each row is its freeCreditsMethod_* string, which is also what
 * getItem returns. Which sponsor wall is used follows the signed-in account's tests.
 */
public class FreeCreditsMethodsAdapter extends ServerListAdapter<String> {

    public boolean isSponsorpay;
    public boolean isTapjoy;

    public FreeCreditsMethodsAdapter(Context context) {
        super(context);
        Account account = AllerenApp.getAccount();
        if (account != null) {
            isSponsorpay = account.isDialpadSponsorpayTestEnabled();
            isTapjoy = account.isDialpadTapjoyTestEnabled();
        }
        _items.add(context.getString(R.string.freeCreditsMethod_referAFriend));
        // The wall row only when the account's tests name a wall to show.
        if (isSponsorpay || isTapjoy) {
            _items.add(context.getString(R.string.freeCreditsMethod_sponsorWall));
        }
        _items.add(context.getString(R.string.freeCreditsMethod_video));
    }

    @Override
    protected CharSequence getTitle(String item) {
        return item;
    }
}

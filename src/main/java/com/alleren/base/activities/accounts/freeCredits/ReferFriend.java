package com.alleren.base.activities.accounts.freeCredits;

import android.os.Bundle;
import android.widget.TextView;

import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;

/**
 * Shows the signed-in account's referral code, which friends enter to earn free credits.
 */
public class ReferFriend extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refer_friend);

		((TextView) findViewById(R.id.referFriend_tvCode)).setText(getAccount().getReferralCode());
	}

	/** Opened modally (XTRAS_MODAL, from freeCreditsSelect), back returns to the opener. */
	@Override
	public void onBackPressed()
	{
		if (getIntent().getBooleanExtra("XTRAS_MODAL", false))
		{
			finish();
		}
		else
		{
			super.onBackPressed();
		}
	}
}

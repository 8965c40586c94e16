package com.alleren.base.activities.numbers;

import android.os.Bundle;
import android.view.View;

import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;

/**
 * Activates a PIN (a coupon code) through the base screen's redeemCode dialog. Opened from the
 * no-number screen (XTRAS_ACTION "NoNumber"), back leads to that screen again.
 */
public class ActivatePin extends BaseActivity
{
	private boolean fromNoNumber = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_pin);
		fromNoNumber = "NoNumber".equalsIgnoreCase(getIntent().getStringExtra("XTRAS_ACTION"));
		findViewById(R.id.activatePin_btnEnter).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				redeemCode();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		if (fromNoNumber)
		{
			GoTo.gotoBuyNumberPackageSelectBuyPin();
		}
		else
		{
			super.onBackPressed();
		}
	}
}

/*
 * Shows the name and description of the Offer passed in TX_OFFER; continuing starts the number
 * purchase with that same offer.
 */
package com.alleren.base.activities.numbers;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.Offer;

/**
 * Shows the number offer of a redeemed code (TX_OFFER); going on starts the number purchase with
 * the offer.
 */
public class OfferDescription extends BaseActivity
{
	private Offer _offer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_description);
		// TX_OFFER must be set, because its name and description are read straight away.
		_offer = (Offer) getIntent().getSerializableExtra("TX_OFFER");

		((TextView) findViewById(R.id.offerDescription_tvName)).setText(_offer.getName());
		((TextView) findViewById(R.id.offerDescription_tvDescription)).setText(_offer.getDescription());
		findViewById(R.id.offerDescription_btnContinue).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoTo.gotoBuyNumberPackageStartWithOffer(_offer);
			}
		});
	}
}

package com.alleren.base.activities.packages.numbers;

import android.os.Bundle;

import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.Offer;

import java.util.List;

/**
 * A step of the number purchase (ChooseNumber, ChoosePackage): it reads the choices that GoTo's
 * gotoBuyNumberPackage* calls carry forward, to hand them on to the next step.
 */
abstract class PurchaseStep extends BaseActivity
{
	protected CountryCode _countryCode;
	protected AreaCode _areaCode;
	protected Offer _offer;
	protected List<CountryCode> countries;

	/** Reads the choices every step carries and returns the extras for the step's own. */
	@SuppressWarnings("unchecked")
	protected Bundle readChoices()
	{
		Bundle bundle = getIntent().getExtras();
		_countryCode = (CountryCode) bundle.get("TX_COUNTRY_CODE");
		_areaCode = (AreaCode) bundle.get("TX_AREA_CODE");
		_offer = (Offer) bundle.get("TX_OFFER");
		countries = (List<CountryCode>) bundle.get("countries");
		return bundle;
	}
}

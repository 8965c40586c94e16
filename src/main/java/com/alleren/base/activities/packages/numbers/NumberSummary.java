package com.alleren.base.activities.packages.numbers;

import android.os.Bundle;
import android.widget.TextView;

import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.NumberPackage;
import com.alleren.base.models.server.Offer;
import com.alleren.base.models.server.PhoneNumber;

/**
 * Sums up a number purchase ("buy", no XTRAS_ACTION), an extension (XTRAS_ACTION "extend", where
 * TX_NUMBER is the PhoneNumber) or a free number (XTRAS_ACTION "free", TX_NUMBER the number
 * string): number, name, country and area, package, subscription package and offer, as given.
 */
public class NumberSummary extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_numbers_number_summary);

		Bundle bundle = getIntent().getExtras();
		String action = bundle.getString("XTRAS_ACTION");
		String name = bundle.getString("TX_NAME");
		String number;
		// TX_NUMBER is the PhoneNumber being extended in the extend flow, and a number string in
		// the others.
		Object txNumber = bundle.get("TX_NUMBER");
		if (txNumber instanceof PhoneNumber)
		{
			setNumber((PhoneNumber) txNumber);
			number = ((PhoneNumber) txNumber).getNumber();
			name = ((PhoneNumber) txNumber).getName();
		}
		else
		{
			number = (String) txNumber;
		}
		CountryCode countryCode = (CountryCode) bundle.get("TX_COUNTRY_CODE");
		AreaCode areaCode = (AreaCode) bundle.get("TX_AREA_CODE");
		NumberPackage pkg = (NumberPackage) bundle.get("TX_PACKAGE");
		NumberPackage subPkg = (NumberPackage) bundle.get("TX_SUB_PACKAGE");
		Offer offer = (Offer) bundle.get("TX_OFFER");

		((TextView) findViewById(R.id.numberSummary_tvTitle)).setText("extend".equals(action) ? R.string.numberSummary_extend
				: "free".equals(action) ? R.string.numberSummary_free : R.string.numberSummary_buy);

		StringBuilder sb = new StringBuilder();
		line(sb, R.string.numberSummary_number, number);
		line(sb, R.string.numberSummary_name, name);
		if (countryCode != null)
		{
			line(sb, R.string.numberSummary_country, countryCode.getName() != null ? countryCode.getName() : countryCode.getCode());
		}
		if (areaCode != null)
		{
			line(sb, R.string.numberSummary_area, areaCode.getName() + " (" + areaCode.getCode() + ")");
		}
		if (pkg != null)
		{
			line(sb, R.string.numberSummary_package, String.format("%s, $%.2f", pkg.getName(), pkg.getPrice()));
			line(sb, R.string.numberSummary_description, pkg.getDescription());
		}
		if (subPkg != null)
		{
			line(sb, R.string.numberSummary_subscription, String.format("%s, $%.2f", subPkg.getName(), subPkg.getPrice()));
		}
		if (offer != null)
		{
			line(sb, R.string.numberSummary_offer, offer.getName() + " (" + offer.getPin() + ")");
		}
		((TextView) findViewById(R.id.numberSummary_tvDetails)).setText(sb);
	}

	private void line(StringBuilder sb, int label, String value)
	{
		if (value != null)
		{
			sb.append(getString(label)).append(": ").append(value).append('\n');
		}
	}
}

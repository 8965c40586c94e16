package com.alleren.base.activities.packages.numbers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.adapters.AvailableNumbersAdapter;
import com.alleren.base.models.server.AvailableNumber;
import com.alleren.base.models.server.NumberPackage;

/**
 * Lists the numbers on sale in the country (and area code, when one was chosen) passed in the
 * intent. A tap goes on to package choice with every earlier choice and the chosen number.
 */
public class ChooseNumber extends PurchaseStep
{
	private ListView _lvNumbers;
	private NumberPackage _package;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_numbers_choose_number);
		_lvNumbers = (ListView) findViewById(R.id.chooseNumber_lvNumbers);

		_package = (NumberPackage) readChoices().get("TX_PACKAGE");

		((TextView) findViewById(R.id.chooseNumber_tvLocation)).setText(_areaCode == null
				? _countryCode.getName() : _countryCode.getName() + ", " + _areaCode.getName() + " (" + _areaCode.getCode() + ")");
		_lvNumbers.setAdapter(new AvailableNumbersAdapter(this, _countryCode, _areaCode));
		_lvNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				AvailableNumber avail = (AvailableNumber) parent.getItemAtPosition(position);
				GoTo.gotoBuyNumberPackageChoosePackage(_package, _countryCode, _areaCode, (String) view.getTag(),
						avail.getLocation() != null ? avail.getLocation() : _countryCode.getName(), _offer, countries);
			}
		});
	}
}

package com.alleren.base.activities.packages.numbers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.adapters.ExtendPackagesAdapter;
import com.alleren.base.models.server.NumberPackage;

/**
 * Lists the number packages of the chosen country (or of the offer) for the chosen number. A tap goes on to the
 * summary with the package, its subscription package and every earlier choice.
 */
public class ChoosePackage extends PurchaseStep
{
	private ListView _lvPackages;
	private ExtendPackagesAdapter _adapter;
	private String _number;
	private String _name;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_numbers_choose_package);
		_lvPackages = (ListView) findViewById(R.id.choosePackage_lvPackages);

		Bundle bundle = readChoices();
		_number = bundle.getString("TX_NUMBER");
		_name = bundle.getString("TX_NAME");

		((TextView) findViewById(R.id.choosePackage_tvNumber)).setText(_number + "\n" + _name);
		// A redeemed offer brings its own packages; otherwise those of the country are loaded.
		_adapter = _offer != null && _offer.getPackages() != null ? new ExtendPackagesAdapter(this, _offer.getPackages())
				: new ExtendPackagesAdapter(this, _countryCode.getCode(), null);
		_lvPackages.setAdapter(_adapter);
		_lvPackages.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				NumberPackage pkg = (NumberPackage) view.getTag();
				GoTo.gotoBuyNumberPackageSummary(pkg, _adapter.getSubscriptionPackage(pkg.getSubscriptionId()),
						_countryCode, _areaCode, _number, _name, _offer, countries);
			}
		});
	}
}

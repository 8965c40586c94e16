/*
 * Lists the packages that can extend an existing phone number and opens the extension summary for
 * the one tapped. The number arrives in the intent and is stored through the inherited setNumber
 * before it is read back. The adapter is built from the number's country, and each chosen package
 * is paired with the subscription package the adapter finds by its subscription id.
 */
package com.alleren.base.activities.packages.numbers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.adapters.ExtendPackagesAdapter;
import com.alleren.base.layouts.PurchaseActivity;
import com.alleren.base.models.server.NumberPackage;
import com.alleren.base.models.server.PhoneNumber;

public class ChooseExtendPackage extends PurchaseActivity
{
	private ListView _lvPackages;
	private ExtendPackagesAdapter _adapter;
	private PhoneNumber _number;
	private NumberPackage _numberPackage;
	private NumberPackage _subscriptionPackage;
	
	private void bindControls()
	{
		_lvPackages = (ListView)findViewById(R.id.chooseExtendPackage_lvPackages);
	}
	
	private void bindData()
	{
		Intent intent = getIntent();
		setNumber((PhoneNumber)intent.getExtras().getSerializable("XTRAS_NUMBER"));
		_number = getNumber();
		if (_number == null)
		{
			// Without a number there is nothing to extend, so control goes home.
			GoTo.Home();
		}
		else
		{
			// The country is changed from UK to GB on the number object itself before the adapter
			// is built. The summary step therefore also receives GB.
			if (_number.getCountry().equalsIgnoreCase("UK"))
			{
				_number.setCountry("GB");
			}
			
			_adapter = new ExtendPackagesAdapter(this, _number.getCountry(), null);
			_lvPackages.setAdapter(_adapter);
		}
	}
	
	private void bindListeners()
	{
		_lvPackages.setOnItemClickListener(new PackageListClickListener());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_extend_package);
		
		bindControls();
		bindData();
		bindListeners();
		useCustomActionBar();
	}
	
	private class PackageListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			_numberPackage = (NumberPackage)v.getTag();
			_subscriptionPackage = _adapter.getSubscriptionPackage(_numberPackage.getSubscriptionId());
			GoTo.gotoExtendNumberPackageSummary(_numberPackage, _subscriptionPackage, _number);
		}	
	}
}

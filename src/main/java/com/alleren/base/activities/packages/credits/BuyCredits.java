/*
 * Lists the credit packages and, when a row is tapped, hands that row's package to the purchase
 * flow inherited from PurchaseActivity. onCreate must set the layout before binding, because the
 * list view is looked up in it.
 */
package com.alleren.base.activities.packages.credits;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alleren.base.R;
import com.alleren.base.adapters.CreditPackagesAdapter;
import com.alleren.base.layouts.PurchaseActivity;
import com.alleren.base.models.server.CreditPackage;

public class BuyCredits extends PurchaseActivity
{
	private ListView _lvPackages;
	
	private void bindControls()
	{
		_lvPackages = (ListView)findViewById(R.id.buyCredits_lvChoices);
	}
	
	private void bindData()
	{
		_lvPackages.setAdapter(new CreditPackagesAdapter(this));
	}
	
	private void bindListeners()
	{
		_lvPackages.setOnItemClickListener(new CreditPackageListClickListener());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_credits);
		setFooterView(R.layout.activity_buy_credits_footer);
		
		bindControls();
		bindData();
		bindListeners();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private class CreditPackageListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// The adapter must have stored a CreditPackage as the row view's tag; a tag of any
			// other type makes this cast throw.
			buyCreditPackageFromPlayStore((CreditPackage)v.getTag());
		}	
	}	
}

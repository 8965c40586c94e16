/*
 * First step of choosing a number: lists countries through an adapter built with the intent's
 * offer, and sends a tap to the area-code step or the number step depending on the country. A GPS
 * button replaces the list with numbers near the device and swaps the click listener, so rows then
 * lead to the package step. restoreOriginalAdapter switches back. Where Back goes depends on
 * whether the screen was opened with the NoNumber action.
 */
package com.alleren.base.activities.packages.numbers;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.crittercism.app.Crittercism;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.adapters.AvailableNumbersAdapter;
import com.alleren.base.adapters.CountryCodesAdapter;
import com.alleren.base.helpers.GPSTracker;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.AvailableNumber;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.Offer;

import java.util.List;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class ChooseCountryCode extends BaseActivity
{
	private ListView _lvCountries = null;
	private CountryCodesAdapter _adapter;
	private CountryCode _countryCode;
	private Offer _offer;
	private ImageButton _btnGPS;
	private GPSTracker _gpsTracker;
	/**
	 * Set when the intent's XTRAS_ACTION equals NoNumber in any letter case; it changes where Back
	 * goes.
	 */
	private boolean fromNoNumber = false;
	
	private void bindControls()
	{
		_lvCountries = (ListView) findViewById(R.id.chooseCountryCode_lvCountries);
		_btnGPS = (ImageButton) findViewById(R.id.choose_btnGps);
		_gpsTracker = new GPSTracker(this);
		if (!_gpsTracker.canGetLocation() || (_offer != null))
		{
			_btnGPS.setVisibility(View.INVISIBLE);
		}
	}
	
	private void bindData()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Extras must be present. The offer may be null, and then the GPS button keeps whatever
		// visibility bindControls gave it.
		_offer = (Offer) bundle.get("TX_OFFER");
		if (_offer != null)
		{
			_btnGPS.setVisibility(View.INVISIBLE);
		}
		
		String action = (String)bundle.get("XTRAS_ACTION");
		if (action != null && action.equalsIgnoreCase("NoNumber"))
        {
            fromNoNumber = true;
        }
		
		_adapter = new CountryCodesAdapter(this, _offer);
		_lvCountries.setAdapter(_adapter);
	}
	
	private void bindListeners()
	{
		_lvCountries.setOnItemClickListener(new CountryCodeClickListener());
		_btnGPS.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_gpsTracker.canGetLocation())
					{
						final ProgressDialog progressDialog = ProgressDialog.show(ChooseCountryCode.this, "Searching Available Numbers", "Please wait while we're searching for available numbers near you.", true, false);
						// Run 500 ms later through a Handler on the UI thread, so the dialog is
						// shown before the synchronous location and geocoder calls.
						new Handler().postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										Location loc = _gpsTracker.getLocation();
										Geocoder geocoder = new Geocoder(ChooseCountryCode.this);
										List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
										if (addresses.size() == 0)
										{
											Log.e(ChooseCountryCode.class.getName(), "Couldn't find address");
											Toast.makeText(ChooseCountryCode.this, "We could not find where you are!", Toast.LENGTH_LONG).show();
											throw new Exception("Couldn't find address");
										}
										Address closest = addresses.get(0);
										// The adapter maps the geocoded ISO country code to a
										// listed country. A null result is treated as a country
										// that is not offered.
										_countryCode = _adapter.getCountry(closest.getCountryCode()); 
										// For an unsupported country the dialog is closed and the
										// country list stays in place. No earlier country is
										// restored here.
										if (_countryCode == null)
										{
											AllerenApp.dismissDialog(progressDialog);
											Toast.makeText(ChooseCountryCode.this, "We do not offer numbers in your country!", Toast.LENGTH_LONG).show();
										}
										else
										{
											// The number adapter takes over the progress dialog.
											_lvCountries.setAdapter(new AvailableNumbersAdapter(ChooseCountryCode.this, _countryCode, loc.getLatitude(), loc.getLongitude(), progressDialog));
											_lvCountries.setOnItemClickListener(new NumberClickListener());
										}
									}
									catch (Exception ex)
									{
										AllerenApp.dismissDialog(progressDialog);
										restoreOriginalAdapter();
										Crittercism.logHandledException(ex);
									}
									finally
									{
										_gpsTracker.stopUsingGPS();
									}
								}
							}, 500);
					}
					
				}
			});
	}
	
	/**
	 * The adapter and the listener must be switched together. Otherwise taps would cast row tags
	 * to the wrong model type.
	 */
	public void restoreOriginalAdapter()
	{
		_lvCountries.setAdapter(_adapter);
		_lvCountries.setOnItemClickListener(new CountryCodeClickListener());
		_adapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_numbers_choose_country_code);
		
		bindControls();
		bindData();
		bindListeners();
	}
	
	@Override
	public void onBackPressed()
	{
        // When opened through the NoNumber action, Back calls gotoBuyNumberPackageSelectBuyPin
        // instead of the default back behavior.
        if (fromNoNumber)
        {
            GoTo.gotoBuyNumberPackageSelectBuyPin();
        }
        else
        {
            super.onBackPressed();
        }
	}
	
	private class CountryCodeClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			_countryCode = (CountryCode) view.getTag();
			// Countries with areas go through area-code selection, and the others skip to the
			// number list. Both steps receive the adapter's country list for later use.
			if (_countryCode.isHasAreas())
			{
				GoTo.gotoBuyNumberPackageChooseAreaCode(null, _countryCode, null, null, null, _offer, _adapter.getCountries());
			}
			else
			{
				GoTo.gotoBuyNumberPackageChooseNumber(null, _countryCode, null, null, null, _offer, _adapter.getCountries());
			}
		}
	}
	
	private class NumberClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String _number = (String)view.getTag();
			AvailableNumber _avail = (AvailableNumber)parent.getItemAtPosition(position);
			// When the list has no item at this position, the country name is used as the location
			// label. No area code is passed on this path.
			GoTo.gotoBuyNumberPackageChoosePackage(null, _countryCode, null, _number, _avail != null ? _avail.getLocation() : _countryCode.getName(), _offer, _adapter.getCountries());
		}
	}
}

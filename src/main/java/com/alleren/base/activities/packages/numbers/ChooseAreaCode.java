/*
 * Lets the user pick an area code in the country passed in the launching intent, or go straight to
 * phone numbers by a text search or a GPS lookup. The one list view swaps between the area-code
 * adapter and number adapters, and its click listener is swapped with it, so area-code rows lead
 * to the number step and number rows lead to the package step. A GPS lookup may switch the working
 * country. The previous country is kept so restoreOriginalAdapter can bring the list and the
 * country back together.
 */
package com.alleren.base.activities.packages.numbers;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.adapters.AreaCodesAdapter;
import com.alleren.base.adapters.AvailableNumbersAdapter;
import com.alleren.base.helpers.GPSTracker;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.AvailableNumber;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.Offer;

import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class ChooseAreaCode extends BaseActivity
{
	private ListView _lvAreas = null;
	private EditText _etSearch;
	private ImageButton _btnClear;
	private AreaCodesAdapter _adapter;
	private CountryCode _countryCode;
	private AreaCode _areaCode;
	private Offer _offer;
	/**
	 * The country in effect before a GPS lookup switched it. The area-code adapter was built for
	 * that country, so restoring the list also restores this value. It is null when no switch is
	 * pending.
	 */
	private CountryCode _oldCountryCode;
	private ImageButton _btnGPS;
	private GPSTracker _gpsTracker;
	private List<CountryCode> countries;
	
	private void bindControls()
	{
		_lvAreas = (ListView)findViewById(R.id.chooseAreaCode_lvAreaCodes);
		_etSearch = (EditText)findViewById(R.id.chooseAreaCode_etSearch);
		_btnClear = (ImageButton)findViewById(R.id.chooseArea_btnClear);
		_btnGPS = (ImageButton)findViewById(R.id.choose_btnGps);
		_gpsTracker = new GPSTracker(this);
		if (!_gpsTracker.canGetLocation() || (_offer != null))
		{
			_btnGPS.setVisibility(View.INVISIBLE);
		}
		
		_btnGPS.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_gpsTracker.canGetLocation())
					{
						final ProgressDialog progressDialog = ProgressDialog.show(ChooseAreaCode.this, "Searching Available Numbers", "Please wait while we're searching for available numbers near you.", true, false);
						_etSearch.setText("");
						
						// Posted 500 ms later through a Handler on the UI thread, so the dialog is
						// drawn before the synchronous location and geocoder calls run.
						new Handler().postDelayed(
							new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										Location loc = _gpsTracker.getLocation();
										Geocoder geocoder = new Geocoder(ChooseAreaCode.this);
										List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
										if (addresses.size() == 0)
										{
											Log.e(ChooseCountryCode.class.getName(), "Couldn't find address");
											Toast.makeText(ChooseAreaCode.this, "We could not find where you are!", Toast.LENGTH_LONG).show();
											// Throwing sends control to the catch block, which
											// closes the dialog and goes back to the area-code
											// list.
											throw new Exception("Couldn't find address");
										}
										Address closest = addresses.get(0);
										Iterator<CountryCode> iterator = countries.iterator();
										// The current country is saved before the field is
										// cleared, so a failed match can put it back.
										_oldCountryCode = _countryCode;
										_countryCode = null;
										
										while (iterator.hasNext())
										{
											CountryCode c = iterator.next();
											// Null entries are skipped, and ISO codes are compared
											// ignoring case. The first match wins, so a geocoded
											// "CA" matches an entry whose code is "ca".
											if ((c != null) && (c.getCode().equalsIgnoreCase(closest.getCountryCode())))
											{
												_countryCode = c;
												break;
											}
										}
										// When no listed country matches, the dialog is closed and
										// the previous country is restored. The list is left as it
										// was.
										if (_countryCode == null)
										{
											AllerenApp.dismissDialog(progressDialog);
											Toast.makeText(ChooseAreaCode.this, "We do not offer numbers in your country!", Toast.LENGTH_LONG).show();
											_countryCode = _oldCountryCode;
											_oldCountryCode = null;
										}
										else
										{
											// The dialog is passed to the number adapter instead
											// of being dismissed here.
											_lvAreas.setAdapter(new AvailableNumbersAdapter(ChooseAreaCode.this, _countryCode, loc.getLatitude(), loc.getLongitude(), progressDialog));
											_lvAreas.setOnItemClickListener(new NumberClickListener());
										}
									}
									catch (Exception ex)
									{
										// Any exception in the lookup, including a geocoder I/O
										// error, closes the dialog, returns to the area-code list
										// and is reported to Crittercism as handled.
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
	
	@SuppressWarnings("unchecked")
	private void bindData()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Without extras there is no country to list, so the flow goes back to the start of number
		// buying.
		if (bundle == null)
		{
			Log.e(ChooseAreaCode.class.getName(), "Country code is not set, cannot choose area code");
			GoTo.gotoBuyNumberPackageStart();
		}
		else
		{
			_countryCode = (CountryCode)bundle.getSerializable("TX_COUNTRY_CODE");
			_offer = (Offer)bundle.get("TX_OFFER");
			if (_offer != null)
			{
				_btnGPS.setVisibility(View.INVISIBLE);
			}
			countries = (List<CountryCode>)bundle.getSerializable("countries");
			_adapter = new AreaCodesAdapter(this, _countryCode);
			_lvAreas.setAdapter(_adapter);
			// Text search is offered only for the codes "CA" and "US". Elsewhere the search box
			// and the clear button are made invisible but still take up their space.
			boolean isSearchVisible = _countryCode.getCode().equals("CA") || _countryCode.getCode().equals("US");
			_etSearch.setVisibility(isSearchVisible ? View.VISIBLE : View.INVISIBLE);
			_btnClear.setVisibility(isSearchVisible ? View.VISIBLE : View.INVISIBLE);
			_lvAreas.setFastScrollEnabled(true);
		}
	}
	
	/**
	 * Puts back the area-code adapter together with its listener. If a GPS lookup switched
	 * countries, it also restores the earlier country, so taps match the area codes being listed.
	 */
	public void restoreOriginalAdapter()
	{
		if (_oldCountryCode != null)
		{
			_countryCode = _oldCountryCode;
			_oldCountryCode = null;
		}
		_lvAreas.setAdapter(_adapter);
		_lvAreas.setOnItemClickListener(new AreaCodeClickListener());
		_adapter.notifyDataSetChanged();
	}
		
	private void bindListeners()
	{
		_lvAreas.setOnItemClickListener(new AreaCodeClickListener());
		
		_btnClear.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					InputMethodManager imm = (InputMethodManager)ChooseAreaCode.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_etSearch.getWindowToken(), 0);
					_etSearch.setText("");
					// Clearing the text also leaves any number results and returns to the area
					// codes.
					restoreOriginalAdapter();
				}
			});
		
		_etSearch.setOnEditorActionListener(
			new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					// Both action ids start a search. Any other editor action returns false and
					// gets the default handling.
					if ((actionId == 233) || (actionId == EditorInfo.IME_ACTION_NEXT))
					{
						InputMethodManager imm = (InputMethodManager)ChooseAreaCode.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(_etSearch.getWindowToken(), 0);
						// Non-empty text becomes the query of a number adapter for the current
						// country. Empty text returns to the area-code list.
						if (_etSearch.length() > 0)
						{
							_lvAreas.setAdapter(new AvailableNumbersAdapter(ChooseAreaCode.this, _countryCode, _etSearch.getText().toString()));
							_lvAreas.setOnItemClickListener(new NumberClickListener());
						}
						else
						{
							restoreOriginalAdapter();
						}
						handled = true;
					}
					return handled;
				}
			});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_numbers_choose_area_code);
		
		bindControls();
		bindData();
		bindListeners();
	}
	
	@Override
	public void onBackPressed()
	{
		GoTo.gotoBuyNumberPackageChooseCountry(null, null, null, null, null, _offer);
	}
	
	private class AreaCodeClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The row tag must be an AreaCode. It is kept in _areaCode, which NumberClickListener
			// also forwards.
			_areaCode = (AreaCode)view.getTag();
			GoTo.gotoBuyNumberPackageChooseNumber(null, _countryCode, _areaCode, null, null, _offer, countries);
		}
	}
	
	private class NumberClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The number comes from the row tag and the location label from the adapter item.
			// _areaCode is still null here unless an area-code row was tapped earlier in this
			// activity.
			String _number = (String)view.getTag();
			AvailableNumber _avail = (AvailableNumber)parent.getItemAtPosition(position);
			GoTo.gotoBuyNumberPackageChoosePackage(null, _countryCode, _areaCode, _number, _avail != null ? _avail.getLocation() : _countryCode.getName(), _offer, countries);
		}
	}
}

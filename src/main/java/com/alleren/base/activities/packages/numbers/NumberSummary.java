/*
 * Sums up a number purchase, extension or free-number claim and, on confirm, sends it to the
 * server. onCreate reads each choice from the intent extras into fields and lists the ones
 * present. confirm asks for the country's terms when they are needed and then calls buy, which
 * builds one POST request from those fields and picks how it is paid. A successful response is
 * stored as a new or updated phone number and leads to the matching done screen.
 */
package com.alleren.base.activities.packages.numbers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.AllerenTerms;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.layouts.PurchaseActivity;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.FreeNumber;
import com.alleren.base.models.server.NumberPackage;
import com.alleren.base.models.server.Offer;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.Toast;

/**
 * Sums up a number purchase ("buy", no XTRAS_ACTION), an extension (XTRAS_ACTION "extend", where
 * TX_NUMBER is the PhoneNumber) or a free number (XTRAS_ACTION "free", TX_NUMBER the number
 * string): number, name, country and area, package, subscription package and offer, as given.
 * Confirm buys it: an offer and the free number need no payment, the rest is paid in the store.
 */
public class NumberSummary extends PurchaseActivity
{
	/**
	 * Null for a plain purchase; "extend" and "free" change the title, the request parameters and
	 * the success handling.
	 */
	private String _action;
	private String _number;
	private String _name;
	private CountryCode _countryCode;
	private AreaCode _areaCode;
	private NumberPackage _pkg;
	private NumberPackage _subPkg;
	private Offer _offer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_numbers_number_summary);

		Bundle bundle = getIntent().getExtras();
		_action = bundle.getString("XTRAS_ACTION");
		_name = bundle.getString("TX_NAME");
		// TX_NUMBER is the PhoneNumber being extended in the extend flow, and a number string in
		// the others.
		Object txNumber = bundle.get("TX_NUMBER");
		// In the extend flow the PhoneNumber is also stored on the base activity, where buy later
		// reads its id; its own number and name replace TX_NAME.
		if (txNumber instanceof PhoneNumber)
		{
			setNumber((PhoneNumber) txNumber);
			_number = ((PhoneNumber) txNumber).getNumber();
			_name = ((PhoneNumber) txNumber).getName();
		}
		else
		{
			_number = (String) txNumber;
		}
		_countryCode = (CountryCode) bundle.get("TX_COUNTRY_CODE");
		_areaCode = (AreaCode) bundle.get("TX_AREA_CODE");
		_pkg = (NumberPackage) bundle.get("TX_PACKAGE");
		_subPkg = (NumberPackage) bundle.get("TX_SUB_PACKAGE");
		_offer = (Offer) bundle.get("TX_OFFER");

		((TextView) findViewById(R.id.numberSummary_tvTitle)).setText("extend".equals(_action) ? R.string.numberSummary_extend
				: "free".equals(_action) ? R.string.numberSummary_free : R.string.numberSummary_buy);

		StringBuilder sb = new StringBuilder();
		line(sb, R.string.numberSummary_number, _number);
		line(sb, R.string.numberSummary_name, _name);
		if (_countryCode != null)
		{
			line(sb, R.string.numberSummary_country, _countryCode.getName() != null ? _countryCode.getName() : _countryCode.getCode());
		}
		if (_areaCode != null)
		{
			line(sb, R.string.numberSummary_area, _areaCode.getName() + " (" + _areaCode.getCode() + ")");
		}
		if (_pkg != null)
		{
			// The price is shown with two decimals: a package named Basic priced 4.5 reads "Basic,
			// $4.50".
			line(sb, R.string.numberSummary_package, String.format("%s, $%.2f", _pkg.getName(), _pkg.getPrice()));
			line(sb, R.string.numberSummary_description, _pkg.getDescription());
		}
		if (_subPkg != null)
		{
			line(sb, R.string.numberSummary_subscription, String.format("%s, $%.2f", _subPkg.getName(), _subPkg.getPrice()));
		}
		if (_offer != null)
		{
			line(sb, R.string.numberSummary_offer, _offer.getName() + " (" + _offer.getPin() + ")");
		}
		((TextView) findViewById(R.id.numberSummary_tvDetails)).setText(sb);
		findViewById(R.id.numberSummary_btnConfirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});
	}

	/** A country whose terms must be confirmed asks for them once; cancel buys nothing. */
	private void confirm()
	{
		final AllerenTerms terms = new AllerenTerms(this);
		// Terms are asked for only when a country is known, it requires confirmation, and its code
		// has not been accepted yet; otherwise buy runs at once.
		if (_countryCode == null || !_countryCode.isConfirmTermsOfService() || terms.isAccepted(_countryCode.getCode()))
		{
			buy();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.numberSummary_terms, _countryCode.getName()))
				.setPositiveButton("Accept", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Acceptance is recorded per country code, so that country does not ask
						// again.
						terms.accept(_countryCode.getCode());
						buy();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void buy()
	{
		// Read once here and captured by the success handler.
		final boolean extend = "extend".equals(_action);
		AsyncRestHelper request = new AsyncRestHelper(this)
				.from(AllerenApp.getApi() + "/buy/numberPackage")
				.withMethod(AsyncRestHelper.Method.POST)
				.withCredentials()
				.withParam("packageId", _pkg.getId())
				.withDialog("Buying Number", "Please wait while your number is set up.")
				.onSuccess(new AsyncRestHelper.SuccessHandler()
				{
					@Override
					public void onSuccess(String response)
					{
						SingleItemResponse<PhoneNumber> result = JSON.parseObject(response, new TypeReference<SingleItemResponse<PhoneNumber>>(){});
						// An error flag in the response shows the server's message, or a generic
						// one when it has none, and stores nothing.
						if (result.isError())
						{
							Toast.makeText(NumberSummary.this, result.getMessage() != null ? result.getMessage() : "Buying the number has failed.", Toast.LENGTH_LONG).show();
						}
						else if (extend)
						{
							DataProvider.Numbers.update(NumberSummary.this, result.getData());
							GoTo.gotoBuyNumberExtensionPackageDone();
						}
						else
						{
							if ("free".equals(_action))
							{
								// The free number held by the no-number screen has now been used,
								// so its static value is cleared.
								NoNumber._freeNumber = null;
							}
							DataProvider.Numbers.insert(NumberSummary.this, result.getData());
							GoTo.gotoBuyNumberPackageDone(result.getData());
						}
					}
				})
				.onError(new AsyncRestHelper.ErrorHandler()
				{
					@Override
					public void onError(String response)
					{
						Toast.makeText(NumberSummary.this, "Buying the number has failed. Try again later.", Toast.LENGTH_LONG).show();
					}
				});
		// Parameters are added after the handlers; the request only starts in the payment branch
		// at the end.
		if (_subPkg != null)
		{
			request.withParam("subscriptionPackageId", _subPkg.getId());
		}
		if (extend)
		{
			// An extension names the existing phone by id and sends no number, name or area code.
			request.withParam("phoneId", getNumber().getId());
		}
		else
		{
			request.withParam("number", _number).withParam("name", _name);
			if (_areaCode != null)
			{
				request.withParam("areaCode", _areaCode.getCode());
			}
		}

		// An offer takes precedence even in the free flow; its PIN forms the transaction id, so
		// PIN 1234 gives "REFERRAL;1234".
		if (_offer != null)
		{
			AllerenApp.startTask(request.withParam("transactionId", "REFERRAL;" + _offer.getPin()));
		}
		else if ("free".equals(_action))
		{
			FreeNumber free = (FreeNumber) getIntent().getSerializableExtra("XTRAS_NUMBER");
			// The free number's id forms the transaction id, so id 7 gives "FREE;7".
			AllerenApp.startTask(request.withParam("transactionId", "FREE;" + free.getId()));
		}
		else
		{
			// Only a purchase with neither an offer nor a free number is paid for: the package and
			// the unstarted request go to the inherited store purchase method.
			buyNumberPackageFromPlayStore(_pkg, request);
		}
	}

	private void line(StringBuilder sb, int label, String value)
	{
		// Null values are skipped, so a missing detail leaves no labelled line.
		if (value != null)
		{
			sb.append(getString(label)).append(": ").append(value).append('\n');
		}
	}
}

/*
 * Base class for screens that edit one text field of the number passed in XTRAS_NUMBER. Subclasses
 * supply only the layout and the getter and setter for their field. onCreate fills the text box
 * through getValue. Save writes the box back through setValue, sends the whole number to the
 * server, and only on acceptance updates the local copy and opens NumberSettings.
 */
package com.alleren.base.activities.numbers;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * Edits one text setting of the number passed in XTRAS_NUMBER (CallForward, Voicemail). Save sends
 * the whole number with PUT {api}/phones/{id} and stores it locally, as NumberSettings does, then
 * goes back to NumberSettings (GoTo closed it on the way here).
 */
abstract class NumberFieldEditor extends BaseActivity
{
	/**
	 * The number being edited. setValue changes it in place before the request, so it holds the
	 * new value even if the save fails.
	 */
	private PhoneNumber _phoneNumber;
	private EditText _etValue;

	protected abstract int getLayout();

	protected abstract String getValue(PhoneNumber number);

	protected abstract void setValue(PhoneNumber number, String value);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		// The intent must carry XTRAS_NUMBER; the name and number shown below are read from it
		// straight away.
		_phoneNumber = (PhoneNumber) getIntent().getSerializableExtra("XTRAS_NUMBER");
		setNumber(_phoneNumber);

		_etValue = (EditText) findViewById(R.id.numberField_etValue);
		((TextView) findViewById(R.id.numberField_tvNumber)).setText(_phoneNumber.getName() + "\n" + _phoneNumber.getNumber());
		_etValue.setText(getValue(_phoneNumber));
		findViewById(R.id.numberField_btnSave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
	}

	private void save()
	{
		setValue(_phoneNumber, _etValue.getText().toString());
		AsyncRestHelper.SuccessHandler sHandler = new AsyncRestHelper.SuccessHandler()
		{
			@Override
			public void onSuccess(String result)
			{
				JSONObject obj = JSON.parseObject(result);
				// A response with success false and a message shows that message. Every other
				// response, including success false with no message, is treated as saved.
				if (!obj.getBoolean("success") && obj.getString("message") != null)
				{
					Toast.makeText(NumberFieldEditor.this, obj.getString("message"), Toast.LENGTH_LONG).show();
				}
				else
				{
					// The local copy is updated only after the server answered, and NumberSettings
					// then opens with the changed number.
					DataProvider.Numbers.update(NumberFieldEditor.this, _phoneNumber);
					GoTo.NumberSettings(_phoneNumber);
				}
			}
		};
		AsyncRestHelper.ErrorHandler eHandler = new AsyncRestHelper.ErrorHandler()
		{
			@Override
			public void onError(String result)
			{
				Toast.makeText(NumberFieldEditor.this, "Could not save. Try again later.", Toast.LENGTH_LONG).show();
			}
		};
		// The PUT carries the whole number object, not just the edited field; a progress dialog is
		// shown while it runs.
		AllerenApp.startTask(new AsyncRestHelper(this)
				.from(AllerenApp.getApi() + "/phones/" + _phoneNumber.getId())
				.withMethod(AsyncRestHelper.Method.PUT)
				.withCredentials()
				.withObject(_phoneNumber)
				.withDialog("Saving", "Please wait while the number is being saved.")
				.onSuccess(sHandler)
				.onError(eHandler));
	}
}

package com.alleren.base.activities.numbers;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.FreeNumber;

/**
 * The screen of an account without numbers (XTRAS_ACTION "None", from Home routing) or of adding
 * one (XTRAS_ACTION "Add"): buy a number, or activate a PIN. It asks the server for the account's
 * free-number offer, which the side menu then shows.
 */
public class NoNumber extends BaseActivity
{
	/** A free number on offer; the side menu shows it first. Cleared on sign-out. */
	public static FreeNumber _freeNumber;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_number);

		((TextView) findViewById(R.id.noNumber_tvMessage)).setText(
				"Add".equals(getIntent().getStringExtra("XTRAS_ACTION")) ? R.string.noNumber_add : R.string.noNumber_none);
		findViewById(R.id.noNumber_btnBuy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoTo.gotoBuyNumberPackageStartFromNoNumber();
			}
		});
		findViewById(R.id.noNumber_btnPin).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GoTo.goToActivatePinFromNoNumber();
			}
		});

		if (_freeNumber == null)
		{
			AllerenApp.startTask(new AsyncRestHelper(this)
					.from(AllerenApp.getApi() + "/numbers/free")
					.withMethod(AsyncRestHelper.Method.GET)
					.withCredentials()
					.onSuccess(new AsyncRestHelper.SuccessHandler()
					{
						@Override
						public void onSuccess(String response)
						{
							SingleItemResponse<FreeNumber> result = JSON.parseObject(response, new TypeReference<SingleItemResponse<FreeNumber>>(){});
							if (result.isSuccess() && result.getData() != null)
							{
								_freeNumber = result.getData();
								onEventsChanged();
							}
						}
					}));
		}
	}
}

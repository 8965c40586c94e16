package com.alleren.base.activities.numbers;

import com.alleren.base.R;
import com.alleren.base.models.server.PhoneNumber;

/** Edits the number calls to this number are forwarded to (PhoneNumber.forwardTo). */
public class CallForward extends NumberFieldEditor
{
	@Override
	protected int getLayout()
	{
		return R.layout.activity_call_forward;
	}

	@Override
	protected String getValue(PhoneNumber number)
	{
		return number.getForwardTo();
	}

	@Override
	protected void setValue(PhoneNumber number, String value)
	{
		number.setForwardTo(value);
	}
}

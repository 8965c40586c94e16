/*
 * Gives NumberFieldEditor the voicemail layout and reads and writes the number's voicemail field;
 * the base class does the loading, saving and navigation.
 */
package com.alleren.base.activities.numbers;

import com.alleren.base.R;
import com.alleren.base.models.server.PhoneNumber;

/** Edits the number's voicemail setting (PhoneNumber.voicemail). */
public class Voicemail extends NumberFieldEditor
{
	@Override
	protected int getLayout()
	{
		return R.layout.activity_voicemail;
	}

	@Override
	protected String getValue(PhoneNumber number)
	{
		return number.getVoicemail();
	}

	@Override
	protected void setValue(PhoneNumber number, String value)
	{
		number.setVoicemail(value);
	}
}

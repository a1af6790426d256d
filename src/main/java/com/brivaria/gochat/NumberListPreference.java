package com.brivaria.gochat;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference stored as the number its readers take: a float when its entry values hold a
 * decimal point (conv_size_chats, read with getFloat), an int otherwise (light_color, read with
 * getInt).
 */
public class NumberListPreference extends ListPreference {

	public NumberListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isFloat() {
		return getEntryValues()[0].toString().indexOf('.') >= 0;
	}

	@Override
	protected boolean persistString(String value) {
		if (isFloat())
			return persistFloat(Float.parseFloat(value));
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (!getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		if (isFloat())
			return String.valueOf(getPersistedFloat(0));
		return String.valueOf(getPersistedInt(0));
	}
}

package com.brivaria.gochat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen of the app. Every preference it shows is stored in the shared preferences file
 * PREFERENCES, the same file the rest of the app reads. A protocol app supplies the preferences
 * XML through getPreferencesXmlResource.
 */
public abstract class PreferencesMenu extends PreferenceActivity {

	/**
	 * Name of the shared preferences file used throughout the app.
	 */
	public static final String PREFERENCES = "gochat_preferences";

	protected SharedPreferences mSharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPreferenceManager().setSharedPreferencesName(PREFERENCES);
		addPreferencesFromResource(getPreferencesXmlResource());

		mSharedPrefs = getPreferenceManager().getSharedPreferences();
	}

	protected abstract int getPreferencesXmlResource();
}

/*
 * Preference screen built from R.xml.preferences that adds handling for the "nudge" checkbox.
 * onCreate sets the box's checked state from the shared preference of the same key, which defaults
 * to true. Each change is written back under that key.
 */
package com.brivaria.gochat.yahoomessenger;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.tools.DebugLog;

public class GoChatYahooPreferences extends PreferencesMenu
{
	private CheckBoxPreference mVibrateBuzz;

	@Override
	protected void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );

		mVibrateBuzz =  ( CheckBoxPreference )findPreference( "nudge" );
		
		if( mSharedPrefs == null )
			DebugLog.addLog( "El mSharedPrefs es NULL !!!!!!!!!!!!!!!!!!!" );
		if( mVibrateBuzz == null )
			DebugLog.addLog( "El mVibrateBuzz es NULL !!!!!!!!!!!!!!!!!!!" );
		
		
		mVibrateBuzz.setChecked( mSharedPrefs.getBoolean( "nudge", true ) );
		
		mVibrateBuzz.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference preference, Object newValue )
			{
				// commit writes synchronously. Returning true lets the checkbox accept the new
				// Boolean value.
				GoChatYahooPreferences.this.mSharedPrefs.edit().putBoolean( "nudge", ( Boolean )newValue ).commit();
				return true;
			}
		} );

	}

	@Override
	protected int getPreferencesXmlResource()
	{
		return R.xml.preferences;
	}
}

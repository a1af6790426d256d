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

	/**
	 * Carries a change to the fields GtokApplication read the settings into at start. Offline
	 * contacts switched on while signed in are put back in the contact list.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			GtokApplication app = (GtokApplication) getApplication();
			GtokApplication.showThumbnails = prefs.getBoolean("show_thumbnails", true);
			app.mConversationTextSize = prefs.getFloat("conv_size_chats", 16f);
			app.setConversationDateSize();
			GtokApplication.showFavorites = prefs.getBoolean("favorites", true);
			GtokApplication.showOpenChats = prefs.getBoolean("open_chats", false);
			boolean offlineShown = GtokApplication.showOffline;
			GtokApplication.showOffline = prefs.getBoolean("show_offline", false);
			if (GtokApplication.showOffline && !offlineShown && app.mAuthenticated)
				app.restoreOfflineContacts();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPreferenceManager().setSharedPreferencesName(PREFERENCES);
		addPreferencesFromResource(getPreferencesXmlResource());

		mSharedPrefs = getPreferenceManager().getSharedPreferences();
		mSharedPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
	}

	@Override
	protected void onDestroy() {
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(mChangeListener);
		super.onDestroy();
	}

	protected abstract int getPreferencesXmlResource();
}

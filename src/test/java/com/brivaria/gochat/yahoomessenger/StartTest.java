/*
 * Checks the login screen that the launcher opens before any server exists. A user id and an
 * encrypted password stored in the preferences must come back filled in, and the status spinner
 * must offer its three states with Available selected.
 */
package com.brivaria.gochat.yahoomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;
import com.brivaria.gochat.yahoomessenger.utils.SimpleCrypto;

@RunWith(GoChatTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginWithRememberedUserAndInitialStates() throws Exception {
		// No AppDriver is built here, so no stub server runs; the launch only reads preferences.
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GoChatYahooApplication);
		// The password is stored encrypted with the same key the app reads it with, so the login
		// screen shows it decrypted as "secret".
		app.getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("last_session_uid", "alice")
				.putString("last_session_key", SimpleCrypto.encrypt(YahooMessengerConstants.crypto, "secret"))
				.commit();

		Activity login = AppDriver.launch();

		assertEquals("alice", ((TextView) login.findViewById(R.id.uid)).getText().toString());
		assertEquals("secret", ((TextView) login.findViewById(R.id.password)).getText().toString());
		Spinner states = (Spinner) login.findViewById(R.id.spinner_states);
		// Three states, with the first one, Available, selected and Busy at index 2.
		assertEquals(3, states.getCount());
		assertEquals("Available", states.getSelectedItem());
		assertEquals("Busy", states.getItemAtPosition(2));
	}
}

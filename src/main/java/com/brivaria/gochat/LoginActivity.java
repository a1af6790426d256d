/*
 * onCreate applies the theme, fills the subclass's layout, wires the login and clear buttons when
 * the layout has them, and listens for three service broadcasts. Initialization opens the friend
 * list; a wrong password or a failed connection shows a toast and leaves the form in place.
 * login() saves the credentials, raises the application's in-progress flag and sends ACTION_LOGIN
 * to the service. A session that is already authenticated skips the form.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;

/**
 * The login screen: the protocol's subclass fills the layout and calls login() from
 * authorize(); this class starts the service and follows its answer.
 */
public abstract class LoginActivity extends Activity {

	protected GtokApplication mApplication;
	protected SharedPreferences mPrefs;
	protected Resources mResources;

	private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GtokService.ACTION_GTOK_INIT.equals(action)) {
				openFriendList();
			} else if (GtokService.ACTION_INCORRECT_PASSWORD.equals(action)) {
				Toast.makeText(LoginActivity.this, R.string.incorrect_password, Toast.LENGTH_LONG).show();
			} else if (GtokService.ACTION_CONNECTION_FAILED.equals(action)) {
				Toast.makeText(LoginActivity.this, R.string.connection_failed, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme pack of the theme app, when there is one, else the built-in look
		if (ThemesHelper.checkThemeVersion())
			ThemesHelper.loadThemeDatabase(this);
		// These theme steps come before super.onCreate and setContentView, so the layout inflated
		// below is built with the resources they load.
		ThemesHelper.changeThemeActivity(this);
		GtokApplication.loadThemedResources(this);
		super.onCreate(savedInstanceState);
		mApplication = (GtokApplication) getApplication();
		mPrefs = getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);
		mResources = getResources();
		Report.init(this, mApplication.getApplicationId());
		setContentView(getLayoutResource());

		View password = findViewById(R.id.password);
		// GONE hides the field and frees its space when the protocol signs in without a password.
		if (password != null && !hasPasswordLogin()) {
			password.setVisibility(View.GONE);
		}
		View loginButton = findViewById(R.id.button_login);
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					authorize();
				}
			});
		}
		View clearButton = findViewById(R.id.button_clear_login);
		if (clearButton != null) {
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored login is removed before onClearLoginFinished runs, so the
					// subclass finds nothing to restore.
					clearLogin(mPrefs);
					onClearLoginFinished();
				}
			});
		}

		IntentFilter filter = new IntentFilter(GtokService.ACTION_GTOK_INIT);
		filter.addAction(GtokService.ACTION_INCORRECT_PASSWORD);
		filter.addAction(GtokService.ACTION_CONNECTION_FAILED);
		// The receiver stays registered for the activity's whole life, not only while it is
		// visible, so an answer that arrives in the background is still handled; onDestroy
		// unregisters it.
		registerReceiver(mLoginReceiver, filter);

		if (mApplication.mAuthenticated) {
			openFriendList();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mLoginReceiver);
		super.onDestroy();
	}

	/**
	 * Remembers the user id and the encrypted password, then starts the service's sign-in.
	 */
	protected void login() {
		// commit() writes synchronously, so both values are saved before the service is started;
		// the password is stored in the form the application holds it.
		mPrefs.edit().putString("last_session_uid", mApplication.uid)
				.putString("last_session_key", mApplication.password).commit();
		mApplication.mLoginInProgress = true;
		Intent intent = new Intent(this, mApplication.getGtokServiceClass());
		intent.setAction(GtokService.ACTION_LOGIN);
		startService(intent);
	}

	/** Forgets the remembered user id and password. */
	public static void clearLogin(SharedPreferences prefs) {
		prefs.edit().remove("last_session_uid").remove("last_session_key").commit();
	}

	private void openFriendList() {
		startActivity(new Intent(this, mApplication.getFriendListActivityClass()));
		// finish() takes the login screen off the back stack, so Back from the friend list does
		// not return here.
		finish();
	}

	/**
	 * Run by the login button; an implementation sets uid and password on the application before
	 * calling login(), which reads them from there.
	 */
	public abstract void authorize();

	protected abstract int getLayoutResource();

	protected abstract boolean hasPasswordLogin();

	protected abstract void onClearLoginFinished();
}

/*
 * Drives sign-in and log-out through the app's own screens against a stub chat server that each
 * test starts fresh in setUp and stops in tearDown. Most tests go from the launcher screen through
 * AppDriver.signIn, which also starts the service that the login asks for, and then run the main
 * looper until the stub server or the app reaches the awaited state. One test instead calls the
 * HTTP helper directly, to see how it treats a reply that breaks off.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.Person;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooFriendListActivity;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooLoginActivity;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;
import com.brivaria.gochat.yahoomessenger.utils.HttpRequestPerformer;

import stubs.ChatServer;

@RunWith(GoChatTestRunner.class)
public class SignInTest {

	/**
	 * A new driver for each test: its constructor clears the session singleton and points the
	 * app's URLs at a stub server on a free port.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() throws Exception {
		// Stopping ends the push channel's thread and clears the server property, so the next test
		// starts without this test's session or server.
		driver.stop();
	}

	@Test
	public void signInOpensFriendListWithRosterAndPushChannel() throws Exception {
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		assertTrue(friendList instanceof GoChatYahooFriendListActivity);

		ArrayList<String> ids = new ArrayList<String>();
		// The roster is compared as the string form of a list, so both the order and the members
		// must match.
		for (Person p : app().getContactListInstance().getRoster().getContacts()) {
			ids.add(p.getId());
		}
		assertEquals("[bob, carol, dave]", ids.toString());

		// A second user signing in reaches the app as a presence change over the push channel.
		new SecondUser(driver.server).signIn("bob", "bob123");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The push channel delivers the presence change on another thread, so the check is
				// polled while the main looper runs. The other tests also read state 0 as online.
				return app().getContactListInstance().getContact("bob").getState() == 0;
			}
		});
	}

	@Test
	public void logOutClosesSessionAndReturnsToLogin() throws Exception {
		// "Remember login" off: the next launch shows empty user id and password
		app().getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("remember_login", false).commit();
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		// Menu item 1 is log out, the same item that AppDriver.logOut clicks.
		shadowOf(friendList).clickMenuItem(1);
		// Robolectric does not run started services on its own, so the log-out request stays
		// queued until startServices hands it to the service.
		AppDriver.startServices();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the server side is awaited here; the app's flag is asserted after the wait.
				return driver.stub.users.get("alice").session == null;
			}
		});
		assertEquals(GoChatYahooLoginActivity.class.getName(),
				shadowOf(friendList).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().mAuthenticated);
		// A second launch reads the preference set at the top of the test. With remember_login
		// off, both fields come up empty.
		Activity login = AppDriver.launch();
		assertEquals("", ((TextView) login.findViewById(R.id.uid)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void unreachableServerShowsConnectionFailed() throws Exception {
		// The server property still names the stopped stub's port, so the sign-in request cannot
		// connect.
		driver.stub.stop();
		Activity login = AppDriver.launch();
		AppDriver.signIn(login, "alice", "alice123");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(login.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void replyCutShortIsAConnectionFailure() throws Exception {
		// The sign-in token's reply breaks off halfway, as when the connection drops.
		ChatServer.cutShort = "/WSLogin/V1/get_auth_token";
		try {
			// Only a TimeoutException passes the test. Any other exception propagates and fails
			// it, and a normal return reaches fail().
			HttpRequestPerformer.performHttpGet(YahooMessengerConstants.partTokenGetURL + "?login=alice&passwd=alice123");
			fail("half a reply was taken for the whole");
		} catch (TimeoutException e) {
		}
	}

	@Test
	public void wrongPasswordShowsErrorAndForgetsPassword() throws Exception {
		Activity login = AppDriver.launch();
		AppDriver.signIn(login, "alice", "wrong");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(login.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		// After a refused password, the preferences hold no saved password under last_session_key.
		assertNull(app().getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).getString("last_session_key", null));
		assertFalse(app().mAuthenticated);
	}
}

/*
 * Robolectric tests of how the Yahoo Messenger session is kept alive, renewed and ended. Each test
 * starts with alice signed in on the friend list against a stub chat server, and tearDown stops
 * the driver afterwards. keepAliveAlarm finds the repeating keep-alive alarm by its period. The
 * tests fire that alarm, expire the session, sign alice in from a second client, or drop and then
 * restore connectivity. They then use AppDriver.waitFor to poll the stub server's records or the
 * app's static state until the expected effect appears.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooFriendListActivity;

import stubs.ChatServer;

@RunWith(GoChatTestRunner.class)
public class ConnectionUpkeepTest {

	/**
	 * Made new for each test. Its stub field gives the tests the server's users and their
	 * sessions, and tearDown calls stop on it.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		AppDriver.openFriendList("alice", "alice123");
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	/**
	 * Scans every scheduled alarm and keeps the last one whose repeat interval equals
	 * KEEP_ALIVE_PERIOD. It returns null when none matches, and
	 * signingInElsewhereEndsThisSessionWithNotice relies on that null to show the keep-alive was
	 * cancelled.
	 */
	private static ShadowAlarmManager.ScheduledAlarm keepAliveAlarm() {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
			if (scheduled.getIntervalMs() == YahooMessengerConstants.KEEP_ALIVE_PERIOD) {
				alarm = scheduled;
			}
		}
		return alarm;
	}

	@Test
	public void keepAliveAlarmKeepsTheSessionOpen() throws Exception {
		// Sending the alarm's PendingIntent runs the keep-alive at once instead of waiting out the
		// interval. If no alarm matched, this line fails with a NullPointerException.
		keepAliveAlarm().operation.send();
		// The session is read once, before the wait, so the condition counts keep-alives on the
		// session that was open when the alarm fired.
		final ChatServer.Session session = driver.stub.users.get("alice").session;
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return session.keepAlives > 0;
			}
		});
	}

	@Test
	public void expiredSessionIsRenewedOnThePushChannel() throws Exception {
		final ChatServer.User alice = driver.stub.users.get("alice");
		// Kept so the assertNotSame below can show that a new session object replaced this one
		// rather than the old one coming back.
		final ChatServer.Session expired = alice.session;
		driver.stub.expireSession("alice");
		// Waits until alice has a session again on the server.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alice.session != null;
			}
		});
		assertNotSame(expired, alice.session);
	}

	@Test
	public void signingInElsewhereEndsThisSessionWithNotice() throws Exception {
		// A second client signing in with alice's own credentials is what ends this device's
		// session.
		new SecondUser(driver.server).signIn("alice", "alice123");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The push channel stops just after the notice is shown
				return ShadowToast.getLatestToast() != null && !YahooManager.getInstance().aliveNT;
			}
		});
		// The toast must show the app's own sign-in-elsewhere string resource.
		assertEquals(app().getString(R.string.yahoo_sign_other_device), ShadowToast.getTextOfLatestToast());
		// The friend list opened again shows the connection bar
		Activity again = Robolectric.buildActivity(GoChatYahooFriendListActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.connection_bar).getVisibility());
		// The keep-alive stops with the session: it would sign in again and throw the other device out
		assertNull(keepAliveAlarm());
	}

	@Test
	public void connectivityBackAfterThePushChannelEndedReconnects() throws Exception {
		// bob is signed in first so that, after reconnecting, his message can prove the new push
		// channel delivers.
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		// A broadcast with EXTRA_NO_CONNECTIVITY set to true reports that the network is lost.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// The push channel's poll returns and the thread ends before onConnectivityLost looks at it
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !NotificationThread.isRunning;
			}
		});
		// Runs main-looper tasks due within the next second, so the connectivity-loss handling
		// posted there has finished before the network comes back.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		// A connected Wi-Fi NetworkInfo in the extra makes the second broadcast report that
		// connectivity is back.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// The receiver's reaction on the main looper is run before startServices is called.
		ShadowLooper.idleMainLooper();
		AppDriver.startServices();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NotificationThread.isRunning;
			}
		});
		// This reaches alice's conversations only if the restarted push channel delivers. The wait
		// below succeeds once a conversation keyed "bob" exists.
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "Still there?"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getConversationCollectionInstance().get("bob") != null;
			}
		});
	}
}

package com.brivaria.gochat.yahoomessenger;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.tools.ServerUrl;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooService;

import stubs.ChatServer;

/**
 * Runs the app from its launcher against the stub server, doing the Android host's part:
 * services that the app starts are created and started here.
 */
public class AppDriver {

	public final ChatServer stub;
	public final String server;

	/** A new process: the session singleton starts anew with this test's application. */
	private static void newProcess() throws Exception {
		java.lang.reflect.Field instance = YahooManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		for (String dir : new String[] { "DIR_CACHE_AUDIO", "DIR_CACHE_VIDEO", "DIR_CACHE_AVATARS",
				"DIR_CACHE_IMAGES", "DIR_CACHE_THUMBNAILS", "DIR_DATA", "DIR_DATA_IMAGES" }) {
			java.lang.reflect.Field field = GtokApplication.class.getDeclaredField(dir);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public AppDriver() throws Exception {
		newProcess();
		// A device whose storage is mounted: the app keeps its database there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stub = new ChatServer(new File("stubs/data/users.json"));
		ChatServer.pollWaitMillis = 300;
		server = "http://127.0.0.1:" + stub.start(0);
		System.setProperty(ServerUrl.PROPERTY, server);
	}

	/**
	 * The app started again in a new process on the same device: a new application with the
	 * statics as declared; storage and preferences stay.
	 */
	public static void restart() throws Exception {
		newProcess();
		Context device = app().getBaseContext();
		GoChatYahooApplication application = new GoChatYahooApplication();
		shadowOf(application).callAttach(device);
		ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPackageInfo"), "mApplication", application);
		RuntimeEnvironment.application = application;
		application.onCreate();
	}

	public void stop() throws Exception {
		YahooManager.getInstance().aliveNT = false;
		stub.stop();
		// The push channel's thread ends before the next test's session starts.
		java.lang.reflect.Field thread = GoChatYahooApplication.class.getDeclaredField("t");
		thread.setAccessible(true);
		if (thread.get(app()) != null) {
			((Thread) thread.get(app())).interrupt();
		}
		for (int i = 0; i < 100 && NotificationThread.isRunning; i++) {
			Thread.sleep(50);
		}
		System.clearProperty(ServerUrl.PROPERTY);
	}

	public static GoChatYahooApplication app() {
		return (GoChatYahooApplication) RuntimeEnvironment.getApplication();
	}

	public static Activity launch() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** Types the user id and password on the login screen, taps log in and starts the service. */
	public static void signIn(Activity login, String uid, String password) {
		((TextView) login.findViewById(R.id.uid)).setText(uid);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		startServices();
	}

	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (GoChatYahooService.class.getName().equals(intent.getComponent().getClassName())) {
				if (app().mService == null) {
					Robolectric.buildService(GoChatYahooService.class, intent).create().startCommand(0, 1);
				} else {
					app().mService.onStart(intent, 1);
				}
			}
		}
	}

	/** The friend list that openFriendList opened, to pause and resume it. */
	public static ActivityController<? extends Activity> friendListScreen;

	/** Signs in from the launcher and opens the friend list that sign-in starts. */
	public static Activity openFriendList(String uid, String password) throws Exception {
		final Activity login = launch();
		signIn(login, uid, password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		friendListScreen = Robolectric.buildActivity(screen, next).setup();
		return friendListScreen.get();
	}

	/** Logs out from the friend list and waits until the user's session is closed. */
	public void logOut(Activity friendList, final String uid) throws Exception {
		shadowOf(friendList).clickMenuItem(1);
		startServices();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stub.users.get(uid).session == null && !app().mAuthenticated
						&& app().getContactListInstance() == null;
			}
		});
		shadowOf(friendList).getNextStartedActivity(); // the login screen that log out opens
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}

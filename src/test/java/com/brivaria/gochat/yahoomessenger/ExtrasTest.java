/*
 * Exercises features that sit around the chat core: the show-offline preference, a theme served by
 * a content provider, the last-status home-screen widget, the usage reports with the periodic
 * reconnect alarm, and the debug log file. Each test builds its own AppDriver and stops it
 * afterwards. Theme state lives in static fields, so it is reset both before and after every test.
 * The app does its work off the test thread, so results are polled with AppDriver.waitFor rather
 * than read at once. Some tests clear private static fields by reflection, so the code under test
 * behaves as in a new process.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.LastStatusWidgetProvider;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesColumns;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.DebugLog;

import stubs.ThemesProvider;

@RunWith(GoChatTestRunner.class)
public class ExtrasTest {

	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// Reset before the test as well as after, since an earlier test class may have left a
		// theme loaded in the static fields.
		resetTheme();
	}

	@After
	public void tearDown() throws Exception {
		// The driver is stopped first, and the theme is cleared after that.
		driver.stop();
		resetTheme();
	}

	/** Theme state is static and outlives a test: back to the built-in look. */
	private static void resetTheme() throws Exception {
		ThemesHelper.wasLoaded = false;
		ThemesHelper.themeId = 0;
		GtokApplication.currentTheme = -1;
		GtokApplication.currentDatabaseTheme = -1;
		// setAllNull is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		java.lang.reflect.Method setAllNull = ThemesHelper.class.getDeclaredMethod("setAllNull");
		setAllNull.setAccessible(true);
		setAllNull.invoke(null);
	}

	@Test
	public void showOfflineTickedOnPreferencesScreenBringsOfflineContacts() throws Exception {
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		// Before the preference is ticked, dave is not in alice's contact list at all; the wait at
		// the end is what shows the setting took effect.
		assertNull(app().getContactListInstance().getContact("dave"));

		// Menu item 2 must open the preferences screen, as the assertion on the started intent's
		// class checks.
		shadowOf(friendList).clickMenuItem(2);
		Intent open = shadowOf(friendList).getNextStartedActivity();
		assertEquals(app().getPreferencesMenuClass().getName(), open.getComponent().getClassName());
		// The activity is built from the very intent the menu started, so any extras it carries
		// reach the preference screen.
		@SuppressWarnings("unchecked")
		PreferenceActivity preferences = Robolectric.buildActivity(
				(Class<? extends PreferenceActivity>) app().getPreferencesMenuClass(), open).setup().get();
		ListAdapter items = preferences.getListView().getAdapter();
		// The row of the show_offline preference is found by comparing each adapter item with the
		// Preference object by identity. Clicking that row toggles it, and the position is also
		// passed as the row id.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == preferences.findPreference("show_offline")) {
				preferences.getListView().performItemClick(null, i, i);
			}
		}

		// The contact list refreshes asynchronously after the preference changes, so the test
		// polls until dave appears.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getContactListInstance().getContact("dave") != null;
			}
		});
	}

	@Test
	public void themeOfTheThemeAppIsApplied() throws Exception {
		// The provider is registered under the themes authority before launch, so the app finds a
		// theme as it starts.
		Robolectric.setupContentProvider(ThemesProvider.class, ThemesColumns.AUTHORITY);
		Activity login = AppDriver.launch();
		assertEquals(R.style.GoChatTheme_Protocol_Xmas, login.getThemeResId());
		assertEquals(12, ((BitmapDrawable) ThemesHelper.get_st_available()).getBitmap().getWidth());
	}

	@Test
	public void progressBarOfThemeWithoutFillImageFillsWithBuiltInFill() throws Exception {
		Robolectric.setupContentProvider(ThemesProvider.class, ThemesColumns.AUTHORITY);
		Activity login = AppDriver.launch();
		// The theme used here has no fill image. The progress layer must therefore be a plain
		// ColorDrawable in the app's own bg_progress_bar_full colour, or the cast fails.
		LayerDrawable bar = (LayerDrawable) ThemesHelper.get_bg_progress_bar(new ProgressBar(login));
		assertEquals(login.getResources().getColor(R.color.bg_progress_bar_full),
				((ColorDrawable) bar.findDrawableByLayerId(android.R.id.progress)).getColor());
	}

	@Test
	public void widgetShowsLastMessageAndEmptiesOnLogout() throws Exception {
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		// bob signs in and messages alice through the server, and the service records the message
		// as its last event description.
		new SecondUser(driver.server).signIn("bob", "bob123")
				.post("/v1/message/yahoo/alice", new JSONObject().put("message", "Hello alice"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Hello alice".equals(app().mService.getLastEventDescription());
			}
		});

		// The Robolectric shadow creates a widget instance bound to LastStatusWidgetProvider and
		// the given layout, then hands back its view. The name is polled because the provider
		// fills the view later.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		final View widget = widgets.getViewFor(widgets.createWidget(LastStatusWidgetProvider.class, R.layout.widget_last_status));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "bob".equals(((TextView) widget.findViewById(R.id.widget_name)).getText().toString());
			}
		});
		// The name matched, so the text is checked once, with no wait.
		assertEquals("Hello alice", ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());

		// Item 1 signs alice out, after which the widget has to fall back to the click_to_open
		// text instead of bob's message.
		shadowOf(friendList).clickMenuItem(1);
		AppDriver.startServices();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getString(R.string.click_to_open).equals(
						((TextView) widget.findViewById(R.id.widget_text)).getText().toString());
			}
		});
	}

	@Test
	public void reportsReachStatsServerAndSetPeriodicReconnect() throws Exception {
		// No usage report has gone out yet today in this process.
		Field lastSent = Report.class.getDeclaredField("mLastUsageReportSent");
		// The field is private and static, so it is opened by reflection and set on a null
		// instance.
		lastSent.setAccessible(true);
		lastSent.set(null, 0L);
		new SecondUser(driver.server).signIn("bob", "bob123");
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Looks for the alarm whose PendingIntent carries ACTION_PERIODIC_RECONNECT. The
				// delay is measured from now, so an alarm set 15 minutes ahead and read 2 seconds
				// later gives 14:58 and still falls in the window. If no such alarm exists yet,
				// the method returns false and the wait goes on.
				for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
					if (GtokService.ACTION_PERIODIC_RECONNECT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
						long period = alarm.triggerAtTime - System.currentTimeMillis();
						return period > 14 * 60000 && period <= 15 * 60000;
					}
				}
				return false;
			}
		});
		// The first report to reach the stats server after sign-in must carry code 0.
		assertEquals(0, driver.stub.stats.reports.get(0).getInt("code"));

		// A message sent from a conversation is the day's usage report.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getContactListInstance().getContact("bob") != null;
			}
		});
		// The conversation activity is built directly, with bob in the contact extra, instead of
		// being opened from the friend list.
		Activity chat = Robolectric.buildActivity(app().getConversationActivityClass().asSubclass(Activity.class),
				new Intent(friendList, app().getConversationActivityClass()).putExtra("contact", "bob")).setup().get();
		((TextView) chat.findViewById(R.id.input_message)).setText("hello");
		chat.findViewById(R.id.button_send).performClick();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The size check comes first, so get(1) is only read once a second report exists.
				return driver.stub.stats.reports.size() > 1 && driver.stub.stats.reports.get(1).getInt("code") == 1;
			}
		});
	}

	@Test
	public void debugLogWritesItsMessagesToTheLogFile() throws Exception {
		// A new process: the log opens anew in this test's data folder.
		Field instance = DebugLog.class.getDeclaredField("mInstance");
		// mInstance is private and static, so it is cleared by reflection before launch.
		instance.setAccessible(true);
		instance.set(null, null);
		AppDriver.launch();
		final File log = new File(app().getFilesDir(), DebugLog.LOG_FILE);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Passes once the log file exists in the app's files folder and holds the text
				// changeThemeActivity; until then the wait retries.
				return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("changeThemeActivity");
			}
		});
	}
}

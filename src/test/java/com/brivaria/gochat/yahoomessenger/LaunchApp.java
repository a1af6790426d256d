package com.brivaria.gochat.yahoomessenger;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.themes.ThemesColumns;
import com.brivaria.gochat.themes.ThemesHelper;

import stubs.ThemesProvider;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Starts the stub chat server and the app as its launcher does, on Robolectric (the Android host
 * here), and prints the texts and controls of the screen it shows. With -Duid=... -Dpassword=...
 * it signs in from that screen (bob signed in first) and prints the friend list once it shows
 * contacts; with -Dtheme the theme app's provider (stubs.ThemesProvider) is installed. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(GoChatTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		AppDriver driver = new AppDriver();
		System.out.println("Stub chat server: " + driver.server);
		if (System.getProperty("theme") != null) {
			// The theme app's provider, stand-in in stubs/
			Robolectric.setupContentProvider(ThemesProvider.class, ThemesColumns.AUTHORITY);
		}
		Activity activity = AppDriver.launch();
		System.out.println("Theme: " + (ThemesHelper.themeName != null ? ThemesHelper.themeName : "built-in"));
		System.out.println("Application: " + AppDriver.app().getClass().getName());
		show(activity);
		if (System.getProperty("uid") != null) {
			// bob, one of alice's contacts, is signed in first as a second user would be
			new SecondUser(driver.server).signIn("bob", "bob123").post("/v1/presence",
					new JSONObject().put("presenceState", 0).put("presenceMessage", "Hi"));
			final Activity friendList = AppDriver.openFriendList(System.getProperty("uid"), System.getProperty("password"));
			AppDriver.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ContactListTest.shown(friendList).matches(".*\\[[^\\]].*"); // a group shows a row
				}
			});
			show(friendList);
			System.out.println("Friend list: " + ContactListTest.shown(friendList));
		}
		driver.stop();
	}

	private static void show(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < spinner.getCount(); i++) {
				items.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
			}
			System.out.println(indent + "Spinner" + id + ": [" + items + "] selected: " + spinner.getSelectedItem());
		} else if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + id + ": \"" + ((TextView) view).getText() + "\"");
		} else if (!(view instanceof ViewGroup) || view.getId() != View.NO_ID) {
			System.out.println(indent + view.getClass().getSimpleName() + id);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}

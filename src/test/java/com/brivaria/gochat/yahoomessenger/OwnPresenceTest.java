/*
 * Tests alice's own presence features, reached from the friend list menu: state and status
 * message, display image, and automessages. bob signs in over HTTP before alice, so his push
 * channel receives her updates. driver.logOut followed by AppDriver.restart stands for signing out
 * and starting the app again. This shows what is kept per user across runs. Dialog results are
 * read either from bob's push channel or from the app's views and database.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;

@RunWith(GoChatTestRunner.class)
public class OwnPresenceTest {

	private AppDriver driver;
	private SecondUser bob;
	private Activity friendList;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		bob = new SecondUser(driver.server).signIn("bob", "bob123");
		friendList = AppDriver.openFriendList("alice", "alice123");
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	@Test
	public void stateAndStatusReachSecondUserAndHeader() throws Exception {
		// Menu item 3 opens the state list, and item 2 of that list must be the busy state that
		// bob then sees in buddyStatus.
		shadowOf(friendList).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(YahooMessengerConstants.BUSY, bob.await("buddyStatus").getInt("presenceState"));

		// Menu item 4 opens the status dialog, whose view is a single EditText. After OK,
		// idleMainLooper runs the work the dialog posted to the main thread.
		shadowOf(friendList).clickMenuItem(4);
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(status).getView()).setText("In a meeting");
		status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("In a meeting", bob.await("buddyStatus").getString("presenceMessage"));
		// The header updates on its own schedule, so it is polled.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "In a meeting".equals(((TextView) friendList.findViewById(R.id.header_status)).getText().toString());
			}
		});
	}

	@Test
	public void avatarIsSentAndReadBack() throws Exception {
		// A 20 by 20 PNG; its width is checked again after the restart, so the header is known to
		// show this image.
		File file = new File(app().getCacheDir(), "me.png");
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// Menu item 5 must start an ACTION_GET_CONTENT picker, and the picker's answer is the
		// file's URI.
		shadowOf(friendList).clickMenuItem(5);
		Intent pick = shadowOf(friendList).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(friendList).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The avatar must reach three places: bob's push channel as displayImage from alice, the
		// server's record for alice, and YahooManager's big avatar cache.
		assertEquals("alice", bob.await("displayImage").getString("sender"));
		assertNotNull(driver.stub.users.get("alice").avatar);
		assertNotNull(YahooManager.getInstance().getBigAvatar("alice"));

		// Started again and signed in, the header shows it.
		driver.logOut(friendList, "alice");
		AppDriver.restart();
		Activity again = AppDriver.openFriendList("alice", "alice123");
		ImageView header = (ImageView) again.findViewById(R.id.header_avatar);
		assertEquals(20, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void automessageAnswersWhileScreenIsOff() throws Exception {
		// With screenOn false, the automessage answers only while the screen is off.
		// idleMainLooper lets the dialog's posted work finish before the broadcast.
		enableAutomessage("Back soon", false);
		ShadowLooper.idleMainLooper();

		// The service must see the screen-off broadcast before bob writes, or he would get no
		// automatic reply.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app().mService.isScreenOn();
			}
		});
		assertEquals("Back soon", replyTo("are you there?"));
	}

	@Test
	public void automessagesComeBackAfterSigningInAgain() throws Exception {
		// With screenOn true, the automessage also answers while the screen is on. The wait
		// confirms it was saved under alice's name as automessage0 before she signs out.
		enableAutomessage("Back soon", true);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Back soon".equals(app().getDBContacts()
						.getConfigEntryByKey("alice", "automessage0"));
			}
		});
		driver.logOut(friendList, "alice");

		// Dave signs in on the same device; the dialog lists none of alice's.
		Activity dave = AppDriver.openFriendList("dave", "dave123");
		shadowOf(dave).clickMenuItem(6);
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		driver.logOut(dave, "dave");

		// Started again and signed in, with the screen on.
		AppDriver.restart();
		AppDriver.openFriendList("alice", "alice123");
		assertEquals("Back soon", replyTo("are you there?"));
	}

	/** Writes and enables an automessage in its dialog, for while the screen is on too if asked. */
	private void enableAutomessage(String text, boolean screenOn) {
		// The dialog's children are read by position: 0 is the text, 1 enables it, and 2 covers
		// the screen-on case. Reordering the dialog's layout breaks this.
		shadowOf(friendList).clickMenuItem(6);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		((EditText) view.getChildAt(0)).setText(text);
		((CheckBox) view.getChildAt(1)).setChecked(true);
		((CheckBox) view.getChildAt(2)).setChecked(screenOn);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Bob's message to alice, and the reply he gets. */
	private String replyTo(String message) throws Exception {
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", message));
		final JSONObject[] reply = new JSONObject[1];
		// bob.await blocks while it polls, so it runs on its own thread. On failure, reply[0] gets
		// an empty object, and getString then fails instead of the wait running on.
		Thread reader = new Thread() {
			public void run() {
				try {
					reply[0] = bob.await("message");
				} catch (Exception e) {
					reply[0] = new JSONObject();
				}
			}
		};
		reader.start();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		return reply[0].getString("msg");
	}
}

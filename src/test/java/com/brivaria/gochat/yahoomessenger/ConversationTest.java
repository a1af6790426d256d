/*
 * Robolectric tests of chatting with a contact. They cover sending and receiving messages with
 * smileys, buzzes, a message queued for an offline contact, and the notification for a message
 * already waiting at sign-in. Each test opens alice's friend list, signs other users in through
 * SecondUser clients, and opens the app's conversation activity with the contact's id in the
 * "contact" extra. waitForState polls a contact's presence state. waitForRow reuses
 * FileTransferTest's row lookup and returns the matching row's message text view.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.MessageGroup;

@RunWith(GoChatTestRunner.class)
public class ConversationTest {

	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	private static Activity openChat(Activity friendList, String contact) {
		// Both the intent and the activity use the conversation class the app reports, so the
		// tests follow whichever class it returns.
		Intent intent = new Intent(friendList, app().getConversationActivityClass()).putExtra("contact", contact);
		return Robolectric.buildActivity(app().getConversationActivityClass().asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static void waitForState(final String contact, final int state) throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The contact may not be on the list yet, so it is checked for null before its
				// state is read.
				return app().getContactListInstance().getContact(contact) != null
						&& app().getContactListInstance().getContact(contact).getState() == state;
			}
		});
	}

	/** Waits for the conversation to show a group whose text contains the given text. */
	private static TextView waitForRow(Activity chat, String text) throws Exception {
		return (TextView) FileTransferTest.waitForRow(chat, text).findViewById(R.id.message_text);
	}

	private static void type(Activity chat, String text) {
		((TextView) chat.findViewById(R.id.input_message)).setText(text);
		chat.findViewById(R.id.button_send).performClick();
	}

	@Test
	public void messageReachesSecondUserAndReplyShowsWithSmileys() throws Exception {
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		// Waits for bob's presence state 0 before the chat opens. The offline test later waits for
		// state 5.
		waitForState("bob", 0);
		final Activity chat = openChat(friendList, "bob");
		assertEquals("bob", ((TextView) chat.findViewById(R.id.header_name)).getText().toString());

		type(chat, "Hello bob");
		// bob's client must receive the message with alice as sender and the typed text as msg.
		JSONObject message = bob.await("message");
		assertEquals("alice", message.getString("sender"));
		assertEquals("Hello bob", message.getString("msg"));
		waitForRow(chat, "Hello bob");

		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "Hi alice :))"));
		TextView reply = waitForRow(chat, "Hi alice");
		// The text ":))" must produce exactly one image span.
		ImageSpan[] smileys = ((Spanned) reply.getText()).getSpans(0, reply.length(), ImageSpan.class);
		assertEquals(1, smileys.length);
		// A dotted capital I lowercases to two chars; the smiley after it still covers its own code
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "\u0130zmir :) soon"));
		Spanned text = (Spanned) waitForRow(chat, "zmir").getText();
		ImageSpan smiley = text.getSpans(text.toString().indexOf("zmir"), text.length(), ImageSpan.class)[0];
		// The covered text is read back from the span's start and end, so an offset shifted by the
		// two-char lowercase would show up as the wrong text.
		assertEquals(":)", text.subSequence(text.getSpanStart(smiley), text.getSpanEnd(smiley)).toString());
		// The chat is on screen: no notification for its messages
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(GtokService.NOTIF_ID));

		// The open chats popup lists the chat
		chat.findViewById(R.id.button_open_chats).performClick();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.findViewById(R.id.open_chats).getVisibility() == View.VISIBLE;
			}
		});
		ListView openChats = (ListView) chat.findViewById(R.id.listview_openchats);
		// Only the chat with bob is open, so the popup has a single row whose view is a TextView
		// reading "bob".
		assertEquals(1, openChats.getAdapter().getCount());
		assertEquals("bob", ((TextView) openChats.getAdapter().getView(0, null, openChats)).getText().toString());
	}

	@Test
	public void buzzBothWays() throws Exception {
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		waitForState("bob", 0);
		Activity chat = openChat(friendList, "bob");

		// The message "<ding>" is shown in the chat as the buzz string.
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "<ding>"));
		waitForRow(chat, app().getString(R.string.buzz));
		// The buzz is the first message group in bob's conversation, marked with buzz special data
		// and authored by bob.
		MessageGroup buzz = app().getContactListInstance().getContact("bob").conversation.get(0);
		assertEquals(MessageGroup.SPECIAL_DATA_BUZZ, buzz.containsSpecialData());
		assertEquals("bob", buzz.getAuthorId());
		// The phone vibrates just after the buzz is added to the chat
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The Vibrator shadow's recorded duration must reach 500 milliseconds.
				return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 500;
			}
		});

		// Menu item 1 sends a buzz, which bob receives as a message whose text is BUZZING.
		shadowOf(chat).clickMenuItem(1);
		assertEquals(YahooMessengerConstants.BUZZING, bob.await("message").getString("msg"));
	}

	@Test
	public void messageToOfflineContactIsQueuedAndSentWhenTheySignIn() throws Exception {
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		SecondUser dave = new SecondUser(driver.server).signIn("dave", "dave123");
		waitForState("dave", 0);
		Activity chat = openChat(friendList, "dave");
		dave.signOut();
		// The test waits for dave's state 5 before typing, so the message is sent while he is
		// offline.
		waitForState("dave", 5);

		type(chat, "See you tomorrow");
		waitForRow(chat, "See you tomorrow");
		// Kept in the pending messages file until it is sent
		final File pending = new File(GtokApplication.getExternalStorageDatabaseDir() + "PendingMessages-alice");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pending.exists();
			}
		});

		dave = new SecondUser(driver.server).signIn("dave", "dave123");
		// Only the start of the delivered text is compared, so text after the queued message is
		// allowed.
		assertTrue(dave.await("message").getString("msg").startsWith("See you tomorrow"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !pending.exists();
			}
		});
	}

	@Test
	public void offlineMessageAtSignInRaisesNotificationThatOpensChat() throws Exception {
		// bob posts before alice signs in, so the message is already waiting when her session
		// starts.
		new SecondUser(driver.server).signIn("bob", "bob123")
				.post("/v1/message/yahoo/alice", new JSONObject().put("message", "Call me"));
		AppDriver.openFriendList("alice", "alice123");
		final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getNotification(GtokService.NOTIF_ID) != null;
			}
		});
		Notification notification = shadowOf(notifications).getNotification(GtokService.NOTIF_ID);
		// The notification's content intent is replayed into a new friend list activity, which
		// must go on to start the conversation activity.
		Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
		Activity friendList = Robolectric.buildActivity(app().getFriendListActivityClass().asSubclass(Activity.class),
				launch).setup().get();
		Intent open = shadowOf(friendList).getNextStartedActivity();
		assertEquals(app().getConversationActivityClass().getName(), open.getComponent().getClassName());
		// The chat opened from the friend list's forwarded intent must show the waiting message.
		Activity chat = Robolectric.buildActivity(app().getConversationActivityClass().asSubclass(Activity.class),
				open).setup().get();
		waitForRow(chat, "Call me");
	}
}

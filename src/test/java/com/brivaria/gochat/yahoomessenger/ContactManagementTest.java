/*
 * Each test signs alice in on the friend list, then works the list's context menu, its options
 * menu or a friend-request dialog. It then checks the list and either the stub server's record of
 * alice, such as her groups and ignore list, or what another SecondUser receives. positionOf finds
 * rows by group name and contact id in the adapter. longPressAndPick lays the list out so the row
 * has a view, long-presses it and clicks a menu item chosen by its text. Dialog buttons are tapped
 * and the main looper idled, so their listeners have run before the assertions.
 */
package com.brivaria.gochat.yahoomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.brivaria.gochat.FriendGroupsAdapter;
import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.Person;

import stubs.ChatServer;

/**
 * Contact management started from the friend list: its context menu, its add-friend menu item and
 * the dialogs asking about friend requests.
 */
@RunWith(GoChatTestRunner.class)
public class ContactManagementTest {

	private AppDriver driver;
	/**
	 * alice's record on the stub server, which tests read to confirm that changes reached the
	 * server.
	 */
	private ChatServer.User alice;
	private Activity friendList;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		friendList = AppDriver.openFriendList("alice", "alice123");
		list = (ExpandableListView) friendList.findViewById(R.id.friend_list);
		alice = driver.stub.users.get("alice");
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	/**
	 * The packed position of the contact's row (in any group when group is null), or of the
	 * group's header when id is null.
	 */
	private long positionOf(String group, String id) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Skips groups whose adapter group object does not equal the given name. A null group
			// matches every group.
			if (group != null && !adapter.getGroup(g).equals(group))
				continue;
			// With no id, the header of the first matching group is returned, even if that group
			// has no rows.
			if (id == null)
				return ExpandableListView.getPackedPositionForGroup(g);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((Person) adapter.getChild(g, c)).getId().equals(id))
					return ExpandableListView.getPackedPositionForChild(g, c);
			}
		}
		// PACKED_POSITION_VALUE_NULL means not found, and isShown compares against it.
		return ExpandableListView.PACKED_POSITION_VALUE_NULL;
	}

	private boolean isShown(String group, String id) {
		return positionOf(group, id) != ExpandableListView.PACKED_POSITION_VALUE_NULL;
	}

	private void waitShown(final String group, final String id, final boolean shown) throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return isShown(group, id) == shown;
			}
		});
	}

	/** Long presses the row (a group's header when id is null) and taps the context menu item. */
	private void longPressAndPick(String group, String id, String item) throws Exception {
		waitShown(group, id, true);
		// Measured and laid out at 480 by 4000 pixels so the rows exist as child views. A row
		// beyond that height has no child view, and getChildAt would return null for it.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		int flat = list.getFlatListPosition(positionOf(group, id));
		// Child views are indexed from the first visible position, so the flat position is shifted
		// by it.
		list.getChildAt(flat - list.getFirstVisiblePosition()).performLongClick();
		// The context menu appears as an AlertDialog. Its items are matched by their text, and if
		// none matches the method throws an AssertionError.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	private static void typeAndTap(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) dialog.findViewById(R.id.edit_text);
		input.setText(text);
		tap(dialog, button);
	}

	/** Taps the dialog's button; its listener runs from the main looper. */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The dialog asking about the friend request of this user. */
	private static AlertDialog awaitRequestDialog(final String id) throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The message must begin with the requester's id and a space, such as "mallory ",
				// so a dialog about another user does not match.
				return dialog != null && dialog.isShowing()
						&& String.valueOf(shadowOf(dialog).getMessage()).startsWith(id + " ");
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void friendRequestAcceptedAddsTheContact() throws Exception {
		SecondUser mallory = new SecondUser(driver.server).signIn("mallory", "mallory123");
		// mallory adds alice to her Friends group with a put, which raises the request dialog on
		// alice's side.
		mallory.post("/v1/group/Friends/contact/yahoo/alice?_method=put", null);
		tap(awaitRequestDialog("mallory"), DialogInterface.BUTTON_POSITIVE);
		// mallory receives authState 1 here after the positive button. The denied test expects 2
		// after the negative button, and a request sent by alice carries 0.
		assertEquals(1, mallory.await("buddyAuthorize").getInt("authState"));
		waitShown("Friends", "mallory", true);
		assertTrue(alice.groups.get("Friends").contains("mallory"));
	}

	@Test
	public void friendRequestDeniedIsAnswered() throws Exception {
		SecondUser mallory = new SecondUser(driver.server).signIn("mallory", "mallory123");
		mallory.post("/v1/group/Friends/contact/yahoo/alice?_method=put", null);
		tap(awaitRequestDialog("mallory"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, mallory.await("buddyAuthorize").getInt("authState"));
		// After the denial, mallory's Friends group on the server must not contain alice.
		assertFalse(driver.stub.users.get("mallory").groups.get("Friends").contains("alice"));
	}

	@Test
	public void friendRequestSentFromTheMenu() throws Exception {
		SecondUser mallory = new SecondUser(driver.server).signIn("mallory", "mallory123");
		// Options menu item 7 opens the add-friend dialog, whose text field takes the contact's
		// id.
		shadowOf(friendList).clickMenuItem(7);
		typeAndTap("mallory", DialogInterface.BUTTON_POSITIVE);
		JSONObject request = mallory.await("buddyAuthorize");
		assertEquals("alice", request.getString("sender"));
		assertEquals(0, request.getInt("authState"));

		// mallory accepts: listed in the group the server has her in
		mallory.post("/v1/buddyrequest/yahoo/alice", new JSONObject().put("authState", 1));
		waitShown("Friends", "mallory", true);
	}

	@Test
	public void removedContactLeavesListAndServer() throws Exception {
		SecondUser carol = new SecondUser(driver.server).signIn("carol", "carol123");
		// Removal must reach both the list and alice's Friends group on the server.
		longPressAndPick("Friends", "carol", "Remove contact");
		waitShown("Friends", "carol", false);
		assertFalse(alice.groups.get("Friends").contains("carol"));

		// Writing again, she is no longer listed in her former group
		carol.post("/v1/message/yahoo/alice", new JSONObject().put("message", "hi"));
		// Once removed, carol is listed under OTHER_CONTACTS when she writes, not under her former
		// group.
		waitShown(FriendGroupsAdapter.OTHER_CONTACTS, "carol", true);
		assertFalse(isShown("Friends", "carol"));
	}

	@Test
	public void blockedContactsMessagesAreNotShown() throws Exception {
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		longPressAndPick("Friends", "bob", "Block");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.app().getContactListInstance().getContact("bob").isBlocked();
			}
		});
		// Blocking must reach the server's ignore list as well as mark the local contact as
		// blocked.
		assertTrue(alice.ignore.contains("bob"));
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "hello?"));
		// A later message from another contact comes after bob's on the same push channel.
		new SecondUser(driver.server).signIn("carol", "carol123")
				.post("/v1/message/yahoo/alice", new JSONObject().put("message", "hi"));
		// carol's message is posted after bob's, so waiting for her conversation gives bob's
		// message time to arrive. bob must then still have no conversation.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.app().getConversationCollectionInstance().get("carol") != null;
			}
		});
		assertEquals(null, AppDriver.app().getConversationCollectionInstance().get("bob"));
	}

	@Test
	public void favoriteShownAndAnnouncedUntilUnmarked() throws Exception {
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		longPressAndPick("Friends", "bob", "Add to favorites");
		waitShown(FriendGroupsAdapter.FAVORITES, "bob", true);

		// With the app in the background, the favourite coming online again is announced.
		AppDriver.friendListScreen.pause();
		bob.signOut();
		// bob must drop off the list before he signs in again, so that his coming online is
		// announced.
		waitShown("Friends", "bob", false);
		new SecondUser(driver.server).signIn("bob", "bob123");
		final android.app.NotificationManager notifications = (android.app.NotificationManager) AppDriver.app()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getNotification(GtokService.NOTIF_FAVORITE_ID) != null;
			}
		});
		AppDriver.friendListScreen.resume();

		longPressAndPick("Friends", "bob", "Remove from favorites");
		waitShown(FriendGroupsAdapter.FAVORITES, "bob", false);
	}

	@Test
	public void renamedGroupIsRenamedOnServerAndList() throws Exception {
		new SecondUser(driver.server).signIn("bob", "bob123");
		// A null id picks the Friends header, whose context menu offers Rename group.
		longPressAndPick("Friends", null, "Rename group");
		typeAndTap("Pals", DialogInterface.BUTTON_POSITIVE);
		waitShown("Pals", "bob", true);
		assertFalse(isShown("Friends", null));
		// On the server the group's key is replaced, not copied: Pals exists and Friends is gone.
		assertTrue(alice.groups.containsKey("Pals") && !alice.groups.containsKey("Friends"));
	}
}

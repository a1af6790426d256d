/*
 * Robolectric tests of the friend list screen. They cover which groups and contacts it shows, how
 * rows follow presence, display images, open chats and the show-offline setting, and that
 * collapsed groups and list updates keep their places. shown renders the adapter's group and child
 * views into one string, so each test can wait with waitShown for the whole expected list at once.
 * stateIconOf and avatarWidth read the icon or avatar of a single row. Most tests sign contacts in
 * through SecondUser clients on the driver's server before opening alice's friend list.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.Person;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.update.ContactListUpdate;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooConversationActivity;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;

import stubs.ChatServer;

@RunWith(GoChatTestRunner.class)
public class ContactListTest {

	/**
	 * Made new for each test and stopped in tearDown.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	/** The groups and rows the friend list shows, e.g. "Friends[bob (Hi)] Family[dave]". */
	static String shown(Activity friendList) {
		ExpandableListView list = (ExpandableListView) friendList.findViewById(R.id.friend_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder text = new StringBuilder();
		// Header and child views are built straight from the adapter with no recycled view. The
		// counts come from the adapter, so the text lists the rows of collapsed groups as well.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, true, null, list);
			// Groups are separated by one space. The first group gets none because the builder is
			// still empty.
			text.append(text.length() > 0 ? " " : "").append(((TextView) group.findViewById(R.id.group_name)).getText())
					.append("[");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				CharSequence status = ((TextView) row.findViewById(R.id.row_status)).getText();
				// A row with an empty status shows only its name. Otherwise the status follows in
				// parentheses: bob with status "In a meeting" gives "bob (In a meeting)".
				text.append(c > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.row_name)).getText())
						.append(status.length() > 0 ? " (" + status + ")" : "");
			}
			text.append("]");
		}
		return text.toString();
	}

	/**
	 * Polls until the rendered list equals expected. If waitFor gives up with an AssertionError,
	 * assertEquals renders the list once more, so the failure reports the expected and actual
	 * strings instead of a bare timeout.
	 */
	private static void waitShown(final Activity friendList, final String expected) throws Exception {
		try {
			AppDriver.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shown(friendList).equals(expected);
				}
			});
		} catch (AssertionError e) {
			assertEquals(expected, shown(friendList));
		}
	}

	private static int stateIconOf(Activity friendList, int group, int child) {
		ExpandableListView list = (ExpandableListView) friendList.findViewById(R.id.friend_list);
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// Returns the resource id the state drawable was created from, so tests can compare it
		// with R.drawable constants such as gochat_st_busy.
		return shadowOf(((ImageView) row.findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId();
	}

	private static int avatarWidth(Activity friendList, int group, int child) {
		ExpandableListView list = (ExpandableListView) friendList.findViewById(R.id.friend_list);
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// Reads the bitmap width of the row's avatar. The cast requires the avatar drawable to be
		// a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.row_avatar)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void contactsShownInTheirGroupsFollowPresenceAndOpenChats() throws Exception {
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		new SecondUser(driver.server).signIn("dave", "dave123");
		final Activity friendList = AppDriver.openFriendList("alice", "alice123");

		// Own groups sorted; carol is offline and offline contacts are hidden by default.
		waitShown(friendList, "Family[dave] Friends[bob]");
		assertEquals("alice", ((TextView) friendList.findViewById(R.id.header_name)).getText().toString());
		// Group 1 is Friends because Family sorts first, and row 0 is bob.
		assertEquals(R.drawable.gochat_st_available, stateIconOf(friendList, 1, 0));
		// bob's display image (32 pixels wide in stubs/data/avatars) replaces the default one.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return avatarWidth(friendList, 1, 0) == 32;
			}
		});

		// bob posts presence state 2 with a message. The row's status text and its state icon must
		// both follow it.
		bob.post("/v1/presence", new JSONObject().put("presenceState", 2).put("presenceMessage", "In a meeting"));
		waitShown(friendList, "Family[dave] Friends[bob (In a meeting)]");
		assertEquals(R.drawable.gochat_st_busy, stateIconOf(friendList, 1, 0));

		// A tap on a contact opens its conversation.
		ExpandableListView list = (ExpandableListView) friendList.findViewById(R.id.friend_list);
		// The packed position of Friends/bob is turned into a flat list position for
		// performItemClick, and no row view is passed.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		// The shadow records the started intent instead of launching it, so the test checks its
		// target class and its "contact" extra.
		Intent chat = shadowOf(friendList).getNextStartedActivity();
		assertEquals(GoChatYahooConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob", chat.getStringExtra("contact"));

		// A new display image of bob's (48 pixels wide) is shown once the list redraws by itself.
		final Person contact = app().getContactListInstance().getContact("bob");
		// The avatar hash before the new image. The observer below counts a change as a redraw
		// only once the contact's hash differs from this.
		final String hash = contact.mHashAvatar;
		// A one-element array lets the anonymous observer set a flag that the test thread reads.
		final boolean[] redrawn = { false };
		list.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				redrawn[0] |= !hash.equals(contact.mHashAvatar);
			}
		});
		ShadowLooper.idleMainLooper(); // the tap's own redraw
		// The default-avatar file from the stub data is posted as bob's new display image, and the
		// later check expects it to be 48 pixels wide.
		bob.postBytes("/v1/displayImage/custom", Files.readAllBytes(Paths.get("stubs/data/theme/ic_default_avatar.png")));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return redrawn[0];
			}
		});
		// Checked after the hash-changing redraw, so the width comes from the adapter rebuilding
		// the row for the new image.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return avatarWidth(friendList, 1, 0) == 48;
			}
		});

		// Once bob is offline he is hidden, Friends is left with no rows, and the group is no
		// longer shown.
		bob.signOut();
		waitShown(friendList, "Family[dave]");
	}

	@Test
	public void displayImageCutShortIsAConnectionFailure() throws Exception {
		AppDriver.openFriendList("alice", "alice123");
		// carol is offline, so the list itself fetches no display image of hers.
		ChatServer.cutShort = "/v1/displayImage/custom/yahoo/carol";
		// Only a TimeoutException from getBigAvatar passes. A returned image reaches fail, and any
		// other exception propagates and fails the test.
		try {
			YahooManager.getInstance().getBigAvatar("carol");
			fail("half of carol's display image was taken for the whole");
		} catch (TimeoutException e) {
		}
	}

	@Test
	public void openChatsFollowAChatOpenedAndClosed() throws Exception {
		// The open-chats setting is turned on in both the stored preferences and the
		// GtokApplication flag before the friend list opens.
		app().getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("open_chats", true).commit();
		GtokApplication.showOpenChats = true;
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		waitShown(friendList, "Friends[bob]");

		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "Hi"));
		// bob's message opens a chat, so he is listed under Open chats as well as in his own
		// group.
		waitShown(friendList, "Open chats[bob] Friends[bob]");

		Intent intent = new Intent(app(), GoChatYahooConversationActivity.class).putExtra("contact", "bob");
		Activity chat = Robolectric.buildActivity(GoChatYahooConversationActivity.class, intent).setup().get();
		// Menu item 2 closes the chat, after which the Open chats group must disappear from the
		// list.
		shadowOf(chat).clickMenuItem(2); // Close chat
		waitShown(friendList, "Friends[bob]");
	}

	@Test
	public void offlineContactsShownWithShowOffline() throws Exception {
		app().getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("show_offline", true).commit();
		GtokApplication.showOffline = true;
		new SecondUser(driver.server).signIn("bob", "bob123");
		Activity friendList = AppDriver.openFriendList("alice", "alice123");

		// With show-offline on, the offline contacts carol and dave are listed together in an
		// Offline group after Friends, while bob stays in Friends.
		waitShown(friendList, "Friends[bob] Offline[carol, dave]");
		// Row 0 of group 1 is carol in the Offline group, whose state icon is the invisible one.
		assertEquals(R.drawable.gochat_st_invisible, stateIconOf(friendList, 1, 0));
	}

	@Test
	public void collapsedGroupStaysCollapsedAfterSigningInAgain() throws Exception {
		new SecondUser(driver.server).signIn("bob", "bob123");
		new SecondUser(driver.server).signIn("dave", "dave123");
		Activity friendList = AppDriver.openFriendList("alice", "alice123");
		waitShown(friendList, "Family[dave] Friends[bob]");

		// The user taps the Family group's header, then logs out.
		ExpandableListView list = (ExpandableListView) friendList.findViewById(R.id.friend_list);
		// Clicking the header of group 0, which is Family, collapses it because it was expanded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		assertTrue(!list.isGroupExpanded(0));
		driver.logOut(friendList, "alice");

		final Activity again = AppDriver.openFriendList("alice", "alice123");
		waitShown(again, "Family[dave] Friends[bob]");
		ExpandableListView listAgain = (ExpandableListView) again.findViewById(R.id.friend_list);
		// Family's collapsed state must survive logging out and signing in again, while Friends
		// stays expanded.
		assertTrue(!listAgain.isGroupExpanded(0));
		assertTrue(listAgain.isGroupExpanded(1));
	}

	/** A list update adding the first listed contact again, then one that sorts after it. */
	@Test
	public void listUpdateKeepsPlacesAfterAnAddOfTheFirstContact() {
		// Two contacts in which ann sorts before bob.
		Person ann = new Person("ann", "ann", null, false, false);
		Person bob = new Person("bob", "bob", null, false, false);
		ArrayList<Person> list = new ArrayList<Person>(Arrays.asList(ann));
		ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>();
		for (Person contact : new Person[] { bob, ann }) {
			ContactListUpdate update = new ContactListUpdate();
			update.type = ContactListUpdate.TYPE_ADD;
			update.contact = contact;
			updates.add(update);
		}
		// The list already holds ann, and the updates add bob and then ann again. The result must
		// be exactly ann followed by bob, with no duplicate ann and no change of order.
		ContactListUpdate.updateList(updates, list, false);
		assertEquals(Arrays.asList(ann, bob), list);
	}
}

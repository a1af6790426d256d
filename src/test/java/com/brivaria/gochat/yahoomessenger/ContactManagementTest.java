package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.Person;

import stubs.ChatServer;

@RunWith(GoChatTestRunner.class)
public class ContactManagementTest {

	private AppDriver driver;
	private ChatServer.User alice;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		AppDriver.openFriendList("alice", "alice123");
		alice = driver.stub.users.get("alice");
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void friendRequestAcceptedAddsTheContact() throws Exception {
		SecondUser mallory = new SecondUser(driver.server).signIn("mallory", "mallory123");
		mallory.post("/v1/group/Friends/contact/yahoo/alice?_method=put", null);
		app().onFriendRequestAccepted(awaitRequest("mallory"));
		assertEquals(1, mallory.await("buddyAuthorize").getInt("authState"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getContactListInstance().getContact("mallory") != null;
			}
		});
		assertTrue(alice.groups.get("Friends").contains("mallory"));
	}

	@Test
	public void friendRequestDeniedIsAnswered() throws Exception {
		SecondUser mallory = new SecondUser(driver.server).signIn("mallory", "mallory123");
		mallory.post("/v1/group/Friends/contact/yahoo/alice?_method=put", null);
		app().onFriendRequestBlocked(awaitRequest("mallory"));
		assertEquals(2, mallory.await("buddyAuthorize").getInt("authState"));
		assertFalse(driver.stub.users.get("mallory").groups.get("Friends").contains("alice"));
	}

	@Test
	public void removedContactLeavesListAndServer() throws Exception {
		app().removeContact("carol");
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !alice.groups.get("Friends").contains("carol");
			}
		});
		assertEquals(null, app().getContactListInstance().getContact("carol"));
	}

	@Test
	public void blockedContactsMessagesAreNotShown() throws Exception {
		SecondUser bob = new SecondUser(driver.server).signIn("bob", "bob123");
		app().blockFriend("bob", true);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alice.ignore.contains("bob");
			}
		});
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", "hello?"));
		// A later message from another contact comes after bob's on the same push channel.
		new SecondUser(driver.server).signIn("carol", "carol123")
				.post("/v1/message/yahoo/alice", new JSONObject().put("message", "hi"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getConversationCollectionInstance().get("carol") != null;
			}
		});
		assertEquals(null, app().getConversationCollectionInstance().get("bob"));
	}

	@Test
	public void renamedGroupIsRenamedOnServerAndContacts() throws Exception {
		ArrayList<Person> affected = new ArrayList<Person>();
		for (Person contact : app().getContactListInstance().getRoster().getContacts()) {
			if (contact.getGroups().contains("Friends")) {
				affected.add(contact);
			}
		}
		app().renameGroup("Friends", "Pals", affected);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alice.groups.containsKey("Pals");
			}
		});
		assertFalse(alice.groups.containsKey("Friends"));
	}

	private static GtokApplication.FriendRequest awaitRequest(final String id) throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !GtokApplication.getPendingFriendRequests().isEmpty();
			}
		});
		GtokApplication.FriendRequest request = GtokApplication.getPendingFriendRequests().get(0);
		assertEquals(id, request.id);
		return request;
	}
}

package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooCatFileActivity;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooConversationActivity;

@RunWith(GoChatTestRunner.class)
public class FileTransferTest {

	private AppDriver driver;
	private SecondUser bob;
	private Activity chat;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		AppDriver.openFriendList("alice", "alice123");
		bob = new SecondUser(driver.server).signIn("bob", "bob123");
		chat = openChatWithOnlineBob();
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	/** Opens alice's conversation with bob, as the friend list does, once bob shows online. */
	static Activity openChatWithOnlineBob() throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getContactListInstance().getContact("bob") != null
						&& app().getContactListInstance().getContact("bob").getState() == 0;
			}
		});
		Intent intent = new Intent(app(), GoChatYahooConversationActivity.class).putExtra("contact", "bob");
		return Robolectric.buildActivity(GoChatYahooConversationActivity.class, intent).setup().get();
	}

	/** Waits for the conversation to show a row whose text contains the given text. */
	static View waitForRow(Activity chat, final String text) throws Exception {
		final ListView list = (ListView) chat.findViewById(R.id.listview_conversation);
		final View[] row = new View[1];
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter adapter = list.getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					View view = adapter.getView(i, null, list);
					if (((TextView) view.findViewById(R.id.message_text)).getText().toString().contains(text)) {
						row[0] = view;
						return true;
					}
				}
				return false;
			}
		});
		return row[0];
	}

	@Test
	public void filePickedInFileManagerArrivesWhole() throws Exception {
		byte[] content = "the whole file\u0000\u00ff".getBytes("ISO-8859-1");
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "notes.bin"));
		out.write(content);
		out.close();

		shadowOf(chat).clickMenuItem(3); // Send file
		ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
		Activity files = Robolectric.buildActivity(GoChatYahooCatFileActivity.class, picker.intent).setup().get();
		ListView list = ((GoChatYahooCatFileActivity) files).getListView();
		int position = 0;
		while (!"notes.bin".equals(list.getAdapter().getItem(position)))
			position++;
		list.performItemClick(null, position, position);
		shadowOf(chat).receiveResult(picker.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

		JSONObject invite = bob.await("fileTransferInvite");
		assertEquals("notes.bin", invite.getJSONArray("fileInfo").getJSONObject(0).getString("fileName"));
		String ft = invite.getString("sessionId");
		bob.post("/v1/filetransfer/relay", answer("accept", ft));
		JSONObject send = bob.await("fileTransferSend");
		bob.post("/v1/filetransfer/relay", answer("receive", ft));
		assertArrayEquals(content, bob.relay("GET", send.getString("token"), null));
		waitForRow(chat, "notes.bin (" + app().getString(R.string.file_transfer_completed));
	}

	@Test
	public void acceptedOfferLandsInDownloadFolder() throws Exception {
		bob.post("/v1/filetransfer/relay", offer("ft-1"));
		waitForRow(chat, "photo.jpg").findViewById(R.id.button_accept).performClick();
		assertEquals(3, bob.await("fileTransferInvite").getInt("action"));
		bob.post("/v1/filetransfer/relay", answer("send", "ft-1").put("relayIP", "127.0.0.1"));
		String token = bob.await("fileTransferReceive").getString("token");
		bob.relay("POST", token, "photo bytes".getBytes("UTF-8"));
		waitForRow(chat, "photo.jpg (" + app().getString(R.string.file_transfer_completed));
		File received = new File(app().getDirectoryDownload(), "photo.jpg");
		assertEquals("photo bytes", new String(Files.readAllBytes(received.toPath()), "UTF-8"));
		// The relay goes on under the session id that the server gave
		assertEquals("ft-1", bob.await("fileTransferReceive").getString("sessionId"));
	}

	@Test
	public void everyFileOfAnOfferIsOffered() throws Exception {
		JSONArray files = new JSONArray().put(new JSONObject().put("fileName", "a.txt").put("fileSize", 1))
				.put(new JSONObject().put("fileName", "b.txt").put("fileSize", 1));
		driver.stub.push(driver.stub.users.get("alice").session, "fileTransferInvite", new JSONObject()
				.put("sender", "bob").put("sessionId", "ft-3").put("action", 1).put("fileCount", 2).put("fileInfo", files));
		waitForRow(chat, "a.txt");
		waitForRow(chat, "b.txt");
	}

	@Test
	public void deniedOfferIsAnsweredAndShown() throws Exception {
		bob.post("/v1/filetransfer/relay", offer("ft-2"));
		View offered = waitForRow(chat, "photo.jpg (" + app().getString(R.string.file_transfer_waiting));
		assertEquals(View.VISIBLE, offered.findViewById(R.id.file_transfer_buttons).getVisibility());
		offered.findViewById(R.id.button_deny).performClick();
		assertEquals(2, bob.await("fileTransferInvite").getInt("action"));
		View row = waitForRow(chat, "photo.jpg (" + app().getString(R.string.file_transfer_denied));
		assertEquals(View.GONE, row.findViewById(R.id.file_transfer_buttons).getVisibility());
	}

	private static JSONObject answer(String action, String ft) throws Exception {
		return new JSONObject().put("action", action).put("target", "alice").put("ftSessionId", ft);
	}

	private static JSONObject offer(String ft) throws Exception {
		return answer("invite", ft).put("fileName", "photo.jpg").put("fileSize", 11);
	}
}

package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.brivaria.gochat.GoChatTestRunner;

@RunWith(GoChatTestRunner.class)
public class FileTransferTest {

	private AppDriver driver;
	private SecondUser bob;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		AppDriver.openFriendList("alice", "alice123");
		bob = new SecondUser(driver.server).signIn("bob", "bob123");
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void fileSentToSecondUserArrivesWhole() throws Exception {
		byte[] content = "the whole file\u0000\u00ff".getBytes("ISO-8859-1");
		File file = new File(app().getCacheDir(), "notes.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();

		app().sendFileTransferRequest("bob", file.getAbsolutePath());
		JSONObject invite = bob.await("fileTransferInvite");
		assertEquals("notes.bin", invite.getJSONArray("fileInfo").getJSONObject(0).getString("fileName"));
		String ft = invite.getString("sessionId");
		bob.post("/v1/filetransfer/relay", answer("accept", ft));
		JSONObject send = bob.await("fileTransferSend");
		bob.post("/v1/filetransfer/relay", answer("receive", ft));
		assertArrayEquals(content, bob.relay("GET", send.getString("token"), null));
	}

	@Test
	public void acceptedOfferLandsInDownloadFolder() throws Exception {
		bob.post("/v1/filetransfer/relay", offer("ft-1"));
		final Long id = waitForOffer("ft-1");
		app().acceptFileTransfer(id);
		assertEquals(3, bob.await("fileTransferInvite").getInt("action"));
		bob.post("/v1/filetransfer/relay", answer("send", "ft-1").put("relayIP", "127.0.0.1"));
		String token = bob.await("fileTransferReceive").getString("token");
		bob.relay("POST", token, "photo bytes".getBytes("UTF-8"));
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getFileTransferState(id).state == 2;
			}
		});
		File received = new File(app().getDirectoryDownload(), "photo.jpg");
		assertEquals("photo bytes", new String(Files.readAllBytes(received.toPath()), "UTF-8"));
	}

	@Test
	public void deniedOfferIsAnsweredAndEnds() throws Exception {
		bob.post("/v1/filetransfer/relay", offer("ft-2"));
		Long id = waitForOffer("ft-2");
		app().denyFileTransfer(id);
		assertEquals(2, bob.await("fileTransferInvite").getInt("action"));
		assertEquals(-2, app().getFileTransferState(id).state);
	}

	private static JSONObject answer(String action, String ft) throws Exception {
		return new JSONObject().put("action", action).put("target", "alice").put("ftSessionId", ft);
	}

	private static JSONObject offer(String ft) throws Exception {
		return answer("invite", ft).put("fileName", "photo.jpg").put("fileSize", 11);
	}

	private static Long waitForOffer(final String ft) throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return YahooManager.getInstance().yahooIdToGoChatId.containsKey(ft);
			}
		});
		return YahooManager.getInstance().yahooIdToGoChatId.get(ft);
	}
}

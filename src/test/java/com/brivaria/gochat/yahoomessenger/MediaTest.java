/*
 * Tests image sharing in a conversation. An image picked from the gallery is uploaded and reaches
 * bob as a link, and that link serves the image. Opening a link yields a thumbnail update and then
 * a full-size one from the service's image observer. An arriving link shows a thumbnail in its
 * row, and an upload the server refuses ends in an error toast. setUp signs alice in and bob in
 * over HTTP, then opens the chat once bob is online, reusing FileTransferTest's helpers. Results
 * produced on other threads are gathered into arrays or lists and polled with AppDriver.waitFor.
 */
package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.tools.JavaTools;

@RunWith(GoChatTestRunner.class)
public class MediaTest {

	private AppDriver driver;
	private SecondUser bob;
	private Activity chat;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		AppDriver.openFriendList("alice", "alice123");
		bob = new SecondUser(driver.server).signIn("bob", "bob123");
		chat = FileTransferTest.openChatWithOnlineBob();
	}

	@After
	public void tearDown() throws Exception {
		driver.stop();
	}

	@Test
	public void sharedImageReachesSecondUserAsLinkThatServesIt() throws Exception {
		String link = shareImage();
		// A shared link is the server address plus /p plus the image id, so the rest of the link
		// is the id. For example, a link ending in /pabc gives the id abc, and /oabc must serve
		// the same bytes.
		assertTrue(link, link.startsWith(driver.server + "/p"));
		String id = link.substring((driver.server + "/p").length());
		byte[] served = read(link);
		assertTrue(served.length > 0);
		assertArrayEquals(read(driver.server + "/o" + id), served);
	}

	@Test
	public void sharedImageOpensThumbnailFirstThenFullSize() throws Exception {
		String link = shareImage();
		String id = link.substring((driver.server + "/p").length());
		// The cached copy is deleted, so opening the link has to download it and go through the
		// thumbnail and full-size steps again.
		JavaTools.removeFile(new File(GtokApplication.getImagesCacheDir(), id));
		ArrayList<GtokService.DownloadImageUpdate> updates = openImage(link);
		assertEquals(GtokService.DownloadImageUpdate.QUALITY_THUMBNAIL, updates.get(0).quality);
		assertEquals(GtokService.DownloadImageUpdate.QUALITY_FULLSIZE, updates.get(1).quality);
		// The image dialog's content holds an ImageView as its first child. assertSame checks that
		// it shows the very Bitmap object from the second, full-size update.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		Drawable shown = ((ImageView) content.getChildAt(0)).getDrawable();
		assertSame(updates.get(1).bitmap, ((BitmapDrawable) shown).getBitmap());
	}

	@Test
	public void arrivingImageLinkShowsThumbnailInRowThenOpensThumbnailFirst() throws Exception {
		// upload returns the id the server assigned, and the link is built in the same server, /p,
		// id form the app sends.
		final String link = driver.server + "/p" + upload();
		bob.post("/v1/message/yahoo/alice", new JSONObject().put("message", link));
		// waitForRow builds fresh row views on each call, so the outer wait re-reads the row until
		// its thumbnail turns visible.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				View row = FileTransferTest.waitForRow(chat, link);
				return row.findViewById(R.id.message_thumbnail).getVisibility() == View.VISIBLE;
			}
		});
		ArrayList<GtokService.DownloadImageUpdate> updates = openImage(link);
		assertEquals(GtokService.DownloadImageUpdate.QUALITY_THUMBNAIL, updates.get(0).quality);
		assertEquals(GtokService.DownloadImageUpdate.QUALITY_FULLSIZE, updates.get(1).quality);
	}

	@Test
	public void uploadRefusedByServerShowsError() throws Exception {
		// With a 1-byte limit, the server refuses any image, so the app must report the failed
		// upload.
		driver.stub.media.maxUploadBytes = 1;
		pickImage();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(app().getString(R.string.error_upload_image), ShadowToast.getTextOfLatestToast());
	}

	/** Shares an image from the conversation's menu, as the gallery picker returns it. */
	private void pickImage() throws Exception {
		shadowOf(chat).clickMenuItem(4); // Share image
		ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals("image/*", picker.intent.getType());
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));
		AppDriver.startServices();
	}

	private String shareImage() throws Exception {
		pickImage();
		final String[] link = new String[1];
		// bob.await blocks while it polls the push channel, so it runs on its own thread and this
		// thread stays free for AppDriver.waitFor. On failure, link[0] holds the exception text,
		// and the startsWith assertion then shows it.
		Thread reader = new Thread() {
			public void run() {
				try {
					link[0] = bob.await("message").getString("msg");
				} catch (Exception e) {
					link[0] = e.toString();
				}
			}
		};
		reader.start();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return link[0] != null;
			}
		});
		return link[0];
	}

	/** Taps the link's row, the last of alice's conversation, and waits for the image's two updates. */
	private ArrayList<GtokService.DownloadImageUpdate> openImage(String link) throws Exception {
		final ArrayList<GtokService.DownloadImageUpdate> updates = new ArrayList<GtokService.DownloadImageUpdate>();
		// The observer is registered before the row is tapped, so neither update is missed.
		app().mService.startObserveImageDownloads(new Observer() {
			public void update(Observable observable, Object data) {
				updates.add((GtokService.DownloadImageUpdate) data);
			}
		});
		FileTransferTest.waitForRow(chat, link);
		ListView list = (ListView) chat.findViewById(R.id.listview_conversation);
		// The link's message is the newest, so the last position of the conversation list is
		// clicked.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		AppDriver.startServices();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return updates.size() == 2;
			}
		});
		return updates;
	}

	/** Uploads an image to the media server as another user's client does; returns its id. */
	private String upload() throws Exception {
		// Posts a multipart body with one part named i that holds the JPEG bytes. The response
		// body, read as ISO-8859-1, is the image id.
		HttpURLConnection c = (HttpURLConnection) new URL(driver.server + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=media-test-boundary");
		OutputStream out = c.getOutputStream();
		out.write("--media-test-boundary\r\nContent-Disposition: form-data; name=\"i\"\r\n\r\n".getBytes("ISO-8859-1"));
		out.write(Files.readAllBytes(imageFile().toPath()));
		out.write("\r\n--media-test-boundary--\r\n".getBytes("ISO-8859-1"));
		out.close();
		return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
	}

	private static File imageFile() throws Exception {
		File file = new File(app().getCacheDir(), "photo.jpg");
		// A 40 by 30 single-colour JPEG, written again to photo.jpg in the cache folder on every
		// call.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static byte[] read(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}
}

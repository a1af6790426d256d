package com.brivaria.gochat.yahoomessenger;

import static com.brivaria.gochat.yahoomessenger.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import android.graphics.Bitmap;
import android.net.Uri;

import com.brivaria.gochat.GoChatTestRunner;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.JavaTools;

@RunWith(GoChatTestRunner.class)
public class MediaTest {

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
	public void sharedImageReachesSecondUserAsLinkThatServesIt() throws Exception {
		String link = shareImage();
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
		JavaTools.removeFile(new File(GtokApplication.getImagesCacheDir(), id));
		final ArrayList<Integer> qualities = new ArrayList<Integer>();
		app().mService.startObserveImageDownloads(new Observer() {
			public void update(Observable observable, Object data) {
				qualities.add(((GtokService.DownloadImageUpdate) data).quality);
			}
		});
		GoChatShareTools.downloadImageAsync(app(), id, false);
		AppDriver.startServices();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return qualities.size() == 2;
			}
		});
		assertEquals("[0, 1]", qualities.toString());
	}

	@Test
	public void uploadRefusedByServerShowsError() throws Exception {
		driver.stub.media.maxUploadBytes = 1;
		GoChatShareTools.uploadImage("bob", Uri.fromFile(imageFile()), null, false, app());
		AppDriver.startServices();
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(app().getString(R.string.error_upload_image), ShadowToast.getTextOfLatestToast());
	}

	private String shareImage() throws Exception {
		GoChatShareTools.uploadImage("bob", Uri.fromFile(imageFile()), null, false, app());
		AppDriver.startServices();
		final String[] link = new String[1];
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

	private static File imageFile() throws Exception {
		File file = new File(app().getCacheDir(), "photo.jpg");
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

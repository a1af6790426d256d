/*
 * Uploads and downloads chat media. The upload helpers do no transfer themselves: each builds an
 * Intent with an action, recipient ids or a chat id, an optional content Uri, a message id and an
 * erase flag, then starts the app's GtokService class. Image retrieval first tries a local folder
 * through getBitmapFromDir; if nothing decodes there, downloadImageFromServers fetches the remote
 * URL plus the image id. The body is saved into that folder when one is given, and decoded
 * straight from the network otherwise. getFileInDir keeps file names built from image ids inside
 * their folder.
 */
package com.brivaria.gochat.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.NoExternalStorageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GoChatShareTools {
    /**
     * Also used as a marker: downloadImageFromServers compares urlRemote with it to decide whether
     * to trim the thumbnail cache or the image cache.
     */
    private static final String THUMBNAIL_URL = "http://media.example/t";
    public static final String HASH_SALT = "YOUR_HASH_SALT";

    /**
     * The message id's decimal text is followed by HASH_SALT before hashing, e.g. id 42 hashes "42" + HASH_SALT.
     */
    public static String getHash(long idMessage) {
	return JavaTools.getHash(new StringBuilder(""+idMessage).append(HASH_SALT).toString());
    }
    
    /**
     * List variant: recipients go under EXTRA_ID_ARRAY. The long-id variant below sends a single
     * chat id under EXTRA_ID instead.
     */
    private static void uploadFile(String action, ArrayList<String> idsChecked, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	Intent serviceIntent = new Intent(action);
	
	serviceIntent.putExtra(GtokService.EXTRA_ID_ARRAY, idsChecked);
	// The media Uri travels as the intent's data, not as an extra; audio uploads pass null, so
	// they carry no data.
	if(image != null)
	    serviceIntent.setData(image);

	serviceIntent.putExtra(GtokService.EXTRA_MESSAGE, idMessage);
	serviceIntent.putExtra(GtokService.EXTRA_ERASE_DATA, eraseFileAtExit);
	serviceIntent.setClass(c, GtokApplication.getInstance().getGtokServiceClass());
	c.startService(serviceIntent);
    }
    
    private static void uploadFile(String action, long idChat, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	Intent serviceIntent = new Intent(action);
	
	serviceIntent.putExtra(GtokService.EXTRA_ID, idChat);

	if(image != null)
	    serviceIntent.setData(image);

	serviceIntent.putExtra(GtokService.EXTRA_MESSAGE, idMessage);
	serviceIntent.putExtra(GtokService.EXTRA_ERASE_DATA, eraseFileAtExit);
	serviceIntent.setClass(c, GtokApplication.getInstance().getGtokServiceClass());
	c.startService(serviceIntent);
    }
    
    public static void uploadAudio(ArrayList<String> idsChecked, String idMessage, Context c) {
	uploadFile(GtokService.ACTION_UPLOAD_AUDIO, idsChecked, null, idMessage, false, c);
    }
    
    public static void uploadImage(ArrayList<String> idsChecked, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	uploadFile(GtokService.ACTION_UPLOAD_IMAGE, idsChecked, image, idMessage, eraseFileAtExit, c);
    }
    
    public static void uploadVideo(ArrayList<String> idsChecked, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	uploadFile(GtokService.ACTION_UPLOAD_VIDEO, idsChecked, image, idMessage, eraseFileAtExit, c);
    }
    
    /**
     * A String chat id is wrapped in a one-element list, so the service receives EXTRA_ID_ARRAY,
     * unlike the long-id overloads further down.
     */
    public static void uploadAudio(String idChat, String idMessage, Context c) {
	ArrayList<String> uploadList = new ArrayList<String>();
	uploadList.add(idChat);

	uploadAudio(uploadList, idMessage, c);
    }
    
    public static void uploadVideo(String idChat, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	ArrayList<String> uploadList = new ArrayList<String>();
	uploadList.add(idChat);

	uploadVideo(uploadList, image, idMessage, eraseFileAtExit, c);
    }
    
    public static void uploadImage(String idChat, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	ArrayList<String> uploadList = new ArrayList<String>();
	uploadList.add(idChat);

	uploadImage(uploadList, image, idMessage, eraseFileAtExit, c);
    }
    
    public static void uploadAudio(long idChat, String idMessage, Context c) {
	uploadFile(GtokService.ACTION_UPLOAD_AUDIO, idChat, null, idMessage, false, c);
    }
    
    public static void uploadImage(long idChat, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	uploadFile(GtokService.ACTION_UPLOAD_IMAGE, idChat, image, idMessage, eraseFileAtExit, c);
    }
    
    public static void uploadVideo(long idChat, Uri image, String idMessage, boolean eraseFileAtExit, Context c) {
	uploadFile(GtokService.ACTION_UPLOAD_VIDEO, idChat, image, idMessage, eraseFileAtExit, c);
    }
    
    /**
     * Leaves the download to the service; forSharing is passed on as EXTRA_SAVE.
     */
    public static void downloadImageAsync(Context c, String idImage, boolean forSharing) {
	Intent serviceIntent = new Intent(GtokService.ACTION_DOWNLOAD_IMAGE);
	serviceIntent.putExtra(GtokService.EXTRA_ID, idImage);
	serviceIntent.putExtra(GtokService.EXTRA_SAVE, forSharing);
	serviceIntent.setClass(c, GtokApplication.getInstance().getGtokServiceClass());
	c.startService(serviceIntent);
    }
    
    /**
     * forSharing picks the images data folder over the images cache. Without external storage the
     * folder is null, so the image is decoded from the network and not saved.
     */
    public static Bitmap downloadImage(String idImage, boolean forSharing) throws FileNotFoundException {
	Bitmap image = null;
	try {
	    String sharedDir;
	    if(forSharing)
		sharedDir = GtokApplication.getImagesDataDir();
	    else
		sharedDir = GtokApplication.getImagesCacheDir();

	    image = getImage(idImage, sharedDir, "http://media.example/o");
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	    image = getImage(idImage, null, "http://media.example/o");
	}
	
	return image;
    }
    
    public static Bitmap downloadThumbnail(String idImage) throws FileNotFoundException {
	Bitmap image = null;
	try {
	    image = getImage(idImage, GtokApplication.getThumbnailsCacheDir(), THUMBNAIL_URL);
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	    image = getImage(idImage, null, THUMBNAIL_URL);
	}
	
	return image;
    }
    
    /**
     * dir and name are joined with no separator, so dir must end in one to name a file inside it.
     * Example: dir "/sd/cache/" gives base "/sd/cache/"; name "a1" yields "/sd/cache/a1" and is
     * returned, while "../a1" resolves to "/sd/a1" and yields null.
     */
    private static String getFileInDir(String dir, String name) {
	String filename = new StringBuilder(dir).append(name).toString();
	File parent = new File(dir + "x").getParentFile();
	try {
	    // A dir with no parent path is checked against the current working directory.
	    String base = (parent != null ? parent : new File(".")).getCanonicalPath();
	    if(!base.endsWith(File.separator))
		base += File.separator;
	    if(new File(filename).getCanonicalPath().startsWith(base))
		return filename;
	} catch(IOException e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    /**
     * A null folder, a rejected name or a missing file all give null, the same result as a file
     * that does not decode.
     */
    private static Bitmap getBitmapFromDir(String idImage, String sharedDir) {
	String filename = null;
	if(sharedDir != null)
	    filename = getFileInDir(sharedDir, idImage);
	File file = null;
	if(filename != null)
	    file = new File(filename);

	Bitmap data = null;
	if (file != null && file.exists()) {
	    data = BitmapFactory.decodeFile(filename);
	}
	
	return data;
    }
    
    /**
     * Tries the images cache first, then the images data folder; without external storage it
     * returns null.
     */
    public static Bitmap getBitmapFromDisk(String idImage) {
	Bitmap data = null;
	try {
	    String sharedDir = GtokApplication.getImagesCacheDir();
	    data = getBitmapFromDir(idImage, sharedDir);
	    if(data == null) {
		String storageDir = GtokApplication.getImagesDataDir();
		data = getBitmapFromDir(idImage, storageDir);
	    }
	} catch(NoExternalStorageException e) {
	    e.printStackTrace();
	}
	
	return data;
    }
    
    public static Bitmap getThumbnailFromDisk(String idImage) {
	Bitmap data = null;
	try {
	    String sharedDir = GtokApplication.getThumbnailsCacheDir();
	    data = getBitmapFromDir(idImage, sharedDir);
	} catch(NoExternalStorageException e) {
	    e.printStackTrace();
	}
	
	return data;
    }
    
    public static Bitmap downloadImageFromServers(String idImage, String cacheDir, String urlRemote) throws FileNotFoundException {
	String filename = null;
	File file = null;
	if(cacheDir != null) {
	    filename = getFileInDir(cacheDir, idImage);
	    if(filename != null)
		file = new File(filename);
	}
	
	//Clean up...
	if(THUMBNAIL_URL.equals(urlRemote))
	    CacheHelper.deleteFirstThumbnail();
	else
	    CacheHelper.deleteFirstImage();

	//Download the image from the server
	HttpResponse response = null;
	DefaultHttpClient httpclient = null;
	String strURL = new StringBuilder(ServerUrl.of(urlRemote)).append(idImage).toString();

	try {
	    if (!strURL.equals("")) {
		HttpGet httpget = new HttpGet(strURL);
		
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// Set the timeout in milliseconds until a connection is established.
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		httpclient = new DefaultHttpClient(httpParameters);

		response = httpclient.execute(httpget);
	    }
	} catch (IOException e) {
	    
	    // On a network failure, any file already at the target path is deleted and null is
	    // returned instead of an exception.
	    if(file != null)
		file.delete();
	    
	    return null;
	}
	
	// Success means the status line text contains "200", e.g. "HTTP/1.1 200 OK". Otherwise the
	// target file is removed and FileNotFoundException is thrown to the caller.
	if (!response.getStatusLine().toString().matches(".*200.*")) {
	    if(file != null)
		file.delete();
	    httpclient.getConnectionManager().shutdown();

	    throw new FileNotFoundException();
	}
	
	Bitmap data = null;
	HttpEntity entity = response.getEntity();
	if (entity != null) {
	    FileOutputStream outputStream = null;
	    InputStream in;
	    try {

		in = entity.getContent();
		if(filename != null)
		    outputStream = new FileOutputStream (filename);

		int bufferSize = 5000;
		byte[] buf = new byte[bufferSize];
		int totalBytes = 0;
		int len = 0;

		// With a target file, the body is streamed to disk in 5000-byte chunks and decoded from
		// that file, so a later getBitmapFromDir finds it. Without one, it is decoded directly
		// from the stream.
		if(outputStream != null) {
		    while ((len = in.read(buf, 0, bufferSize)) > 0) {
			if (len > 0) {
			    outputStream.write (buf, 0, len);
			    totalBytes += len;
			}
		    }
		    outputStream.close();
		    outputStream = null;
		    data = BitmapFactory.decodeFile(filename);
		} else {
		    data = BitmapFactory.decodeStream(in);
		}
	    } catch (IOException e) {
		// A read or write failure closes the partial file and deletes it, so data stays null.
		try {
		    if(outputStream != null)
			outputStream.close();
		} catch(IOException ex) {
		    //Do nothing
		}

		if(file != null)
		    file.delete();
	    } catch(OutOfMemoryError e) {

	    }	    
	} else if(file != null) {
	    // A response with no body also removes any file at the target path.
	    file.delete();
	}
	// The connection manager is shut down on each path that reaches here, including an
	// out-of-memory during decoding, which leaves data null.
	httpclient.getConnectionManager().shutdown();

	return data;
    }
    
    /**
     * The local copy wins; the server is contacted only when nothing decodes from cacheDir.
     */
    public static Bitmap getImage(String idImage, String cacheDir, String urlRemote) throws FileNotFoundException {
	Bitmap data = getBitmapFromDir(idImage, cacheDir);
	if(data == null) {
	    data = downloadImageFromServers(idImage, cacheDir, urlRemote);
	}
	
	return data;
    }
    
    /**
     * Unlike getImage, this skips the local lookup and always downloads. It saves into the images
     * cache when there is one, and returns null instead of throwing when the server reports a
     * failure.
     */
    public static Bitmap downloadFullImageFromServers(String idImage) {
	String cacheDir = null;
	try {
	    cacheDir = GtokApplication.getImagesCacheDir();
	} catch (NoExternalStorageException e1) {
	    e1.printStackTrace();
	}

	//Download the image from the server
	Bitmap image = null;
	try {
	    image = GoChatShareTools.downloadImageFromServers(idImage, cacheDir, "http://media.example/o");
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	
	return image;
    }
}

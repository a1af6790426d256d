package com.brivaria.gochat.tools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

/**
 * Asks the media scanner to scan one file, so that it shows up in the gallery and other media
 * apps. scan() connects to the scanner service; the file is scanned once the connection is up,
 * and the connection is closed when the scan completes.
 */
public class MediaScannerWrapper implements MediaScannerConnectionClient {

	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;

	public MediaScannerWrapper(Context context, String path, String mimeType) {
		mPath = path;
		mMimeType = mimeType;
		mConnection = new MediaScannerConnection(context, this);
	}

	public void scan() {
		mConnection.connect();
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}

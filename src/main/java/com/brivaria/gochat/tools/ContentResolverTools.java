package com.brivaria.gochat.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns media Uris into file system paths. A file:// Uri gives its own path; any other Uri is
 * looked up in the media store, whose DATA column holds the file's path.
 */
public class ContentResolverTools {

	public static String getImageRealPathFromUri(Uri uri, Context context) {
		return getRealPathFromUri(uri, context, MediaStore.Images.Media.DATA);
	}

	public static String getVideoRealPathFromUri(Uri uri, Context context) {
		return getRealPathFromUri(uri, context, MediaStore.Video.Media.DATA);
	}

	/**
	 * Returns null when the media store has no row, or no path, for the Uri.
	 */
	private static String getRealPathFromUri(Uri uri, Context context, String dataColumn) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { dataColumn }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					path = cursor.getString(cursor.getColumnIndexOrThrow(dataColumn));
			} finally {
				cursor.close();
			}
		}
		return path;
	}
}

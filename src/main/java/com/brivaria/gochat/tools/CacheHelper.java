/*
 * Trims the app's media caches with one wrapper per cache folder. Each wrapper passes its folder
 * and a per-kind number to JavaTools.deleteFirst: 10 for video, audio and images, 20 for
 * thumbnails, and 70 for avatars. When the folder getter throws NoExternalStorageException,
 * nothing is trimmed and only the stack trace is logged.
 */
package com.brivaria.gochat.tools;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;

public class CacheHelper {
    public static void deleteFirstVideo() {
	try {
	    JavaTools.deleteFirst(GtokApplication.getVideoCacheDir(), 10);
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	}
    }
    
    public static void deleteFirstAudio() {
	try {
	    JavaTools.deleteFirst(GtokApplication.getAudioCacheDir(), 10);
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	}
    }
    
    public static void deleteFirstThumbnail() {
	try {
	    JavaTools.deleteFirst(GtokApplication.getThumbnailsCacheDir(), 20);
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	}
    }
    
    public static void deleteFirstAvatar() {
	try {
	    JavaTools.deleteFirst(GtokApplication.getAvatarsCacheDir(), 70);
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	}
    }

    public static void deleteFirstImage() {
	try {
	    JavaTools.deleteFirst(GtokApplication.getImagesCacheDir(), 10);
	} catch (NoExternalStorageException e) {
	    e.printStackTrace();
	}
    }
}

package com.brivaria.gochat;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.CacheHelper;
import com.brivaria.gochat.tools.JavaTools;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Gets the contacts' avatars: from memory, from the avatars cache folder (one file per contact and
 * avatar hash) or from the connection, which stores them in the cache and their hash in the
 * database. Without an avatar the theme's default one is used.
 */
public class AvatarHelper {

	private static Bitmap sDefaultAvatar;

	private final GtokApplication mApplication;

	public AvatarHelper(GtokService service) {
		mApplication = (GtokApplication) service.getApplication();
	}

	/**
	 * Takes the default avatar of the activity's theme.
	 */
	public static void setDefaultBitmaps(Activity activity) {
		Drawable drawable = ThemesHelper.get_ic_default_avatar();
		if (drawable instanceof BitmapDrawable) {
			sDefaultAvatar = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int width = Math.max(drawable.getIntrinsicWidth(), 1);
			int height = Math.max(drawable.getIntrinsicHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(new Canvas(bitmap));
			sDefaultAvatar = bitmap;
		}
	}

	/**
	 * The default avatar; the built-in one until a theme's is taken.
	 */
	static Bitmap getDefaultBitmap() {
		if (sDefaultAvatar == null)
			sDefaultAvatar = BitmapFactory.decodeResource(GtokApplication.getInstance()
					.getResources(), R.drawable.gochat_ic_avatar_default);
		return sDefaultAvatar;
	}

	/**
	 * The person's avatar, fetched from the connection when its hash is new. Blocks while it
	 * downloads, so it runs off the main thread. The host's is the one set on it, fetched from the
	 * connection while none is set.
	 */
	public Bitmap fetchAvatarBitmap(Person person) {
		if (person.isHost() && person.mAvatar == null)
			person.mAvatar = download(person.mId);
		if (person.isHost())
			return person.getAvatarBitmap();
		String hash = person.mHashAvatar;
		if (hash == null || person instanceof Group)
			return getDefaultBitmap();

		Bitmap avatar = null;
		String path = null;
		try {
			path = GtokApplication.getAvatarsCacheDir() + JavaTools.getHash(person.mId + hash);
		} catch (NoExternalStorageException e) {
		}
		if (!person.mHashChanged) {
			avatar = person.mAvatar;
			if (avatar == null && path != null && new File(path).exists())
				avatar = BitmapFactory.decodeFile(path);
		}
		if (avatar == null) {
			avatar = download(person.mId);
			if (avatar == null)
				return person.getAvatarBitmap();
			if (path != null)
				store(person.mId, hash, avatar, path);
			if (hash.equals(person.mHashAvatar))
				person.mHashChanged = false;
		}
		person.mAvatar = avatar;
		return avatar;
	}

	private Bitmap download(String id) {
		try {
			if (mApplication.supportsAlternativeAvatarSource())
				return mApplication.getAlternativeAvatar(id);
			if (mApplication.supportsBigAvatars()) {
				byte[] data = mApplication.getBigAvatar(id);
				if (data != null)
					return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (GtokConnectionException e) {
		}
		return null;
	}

	/**
	 * Writes the avatar to the cache, trims the cache and stores the hash it belongs to.
	 */
	private void store(String id, String hash, Bitmap avatar, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			CacheHelper.deleteFirstAvatar();
			ContentValues values = new ContentValues();
			values.put("hash_avatar", hash);
			mApplication.getDBContacts().updateContactEntry(mApplication.uid, id, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

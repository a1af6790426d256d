package com.brivaria.gochat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The application's database: configuration entries per account (host) and stored data of the
 * contacts (alias, favorite mark, blocked mark, avatar hash). BasicDBContacts is the SQLite one.
 */
public abstract class DBContacts {

	/**
	 * Opens the database and returns it.
	 */
	public abstract DBContacts open() throws NoExternalStorageException;

	public abstract void close();

	/**
	 * The value stored for the key, or null.
	 */
	public abstract String getConfigEntryByKey(String host, String key)
			throws NoExternalStorageException;

	public abstract void updateConfigEntry(String host, String key, String data)
			throws NoExternalStorageException;

	public abstract void removeConfigEntry(String host, String key)
			throws NoExternalStorageException;

	/**
	 * The groups the user had collapsed, or null if they were never saved.
	 */
	public abstract ArrayList<String> getCollapsedGroups(String uid)
			throws NoExternalStorageException;

	/**
	 * Stores GtokApplication.getCollapsedGroups() for the current user.
	 */
	public abstract void saveCollapsedGroups() throws NoExternalStorageException;

	/**
	 * The stored avatar hash (column hash_avatar) of the current user's contact with this id. The
	 * caller closes the cursor.
	 */
	public abstract Cursor getAvatarByID(String id) throws NoExternalStorageException;

	/**
	 * The stored alias and favorite mark (columns alias, favorite) of the current user's contact
	 * with this id. The caller closes the cursor.
	 */
	public abstract Cursor getContactByID(String id) throws NoExternalStorageException;

	/**
	 * Stores the values (columns alias, favorite, blocked, hash_avatar) for the contact jid of
	 * host.
	 */
	public abstract void updateContactEntry(String host, String jid, ContentValues values)
			throws NoExternalStorageException;

}

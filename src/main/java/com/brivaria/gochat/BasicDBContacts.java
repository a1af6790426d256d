/*
 * Every method below works on mDb, so open must run first. open creates both tables if they are
 * missing. Config rows are keyed by host and key, and contact rows by host and jid. Writes update
 * the matching row and insert one only when none matched. Contact reads always use the current
 * application uid as host, while writes take the host as an argument.
 */
package com.brivaria.gochat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.util.ArrayList;

/**
 * DBContacts in the SQLite file info.db of the external storage database folder. Every access
 * needs the external storage mounted, or throws NoExternalStorageException. Account and contact
 * ids go through lowerCaseId, so they match whatever their case.
 */
public class BasicDBContacts extends DBContacts {

	private static final String DATABASE_NAME = "info.db";
	private static final String TABLE_CONFIG = "table_config";
	private static final String TABLE_CONTACTS = "table_contacts";
	private static final String COLLAPSED_GROUPS_SEPARATOR = "\n";

	protected SQLiteDatabase mDb;

	@Override
	public DBContacts open() throws NoExternalStorageException {
		checkStorage();
		mDb = SQLiteDatabase.openOrCreateDatabase(GtokApplication.getExternalStorageDatabaseDir()
				+ DATABASE_NAME, null);
		// IF NOT EXISTS lets open run on every start without losing data; neither table has a
		// unique key, so one row per host and key holds only because updateConfigEntry inserts
		// when its update changes nothing.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONFIG
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, key TEXT, data BLOB)");
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, jid TEXT, alias TEXT,"
				+ " favorite INTEGER DEFAULT 0, blocked INTEGER DEFAULT 0, hash_avatar TEXT)");
		return this;
	}

	@Override
	public void close() {
		// Before open has run, mDb is null and close does nothing.
		if (mDb != null)
			mDb.close();
	}

	/**
	 * Ids are compared in lower case.
	 */
	protected String lowerCaseId(String uid) {
		// A null id throws NullPointerException here, so every host and jid passed below must be
		// non-null.
		return uid.toLowerCase();
	}

	@Override
	public String getConfigEntryByKey(String host, String key) throws NoExternalStorageException {
		checkStorage();
		String result = null;
		// Only the host is lowered, not the key: "Bob@Host" and "bob@host" find the same row, but
		// keys must match exactly.
		Cursor c = mDb.query(TABLE_CONFIG, new String[] { "data" }, "host = ? AND key = ?",
				new String[] { lowerCaseId(host), key }, null, null, null);
		if (c.moveToFirst())
			result = c.getString(0);
		c.close();
		return result;
	}

	@Override
	public void updateConfigEntry(String host, String key, String data)
			throws NoExternalStorageException {
		checkStorage();
		String[] args = new String[] { lowerCaseId(host), key };
		ContentValues values = new ContentValues();
		values.put("data", data);
		// update returns the number of rows changed; 0 means no entry yet, so the same values,
		// with host (lowered) and key added, are inserted.
		if (mDb.update(TABLE_CONFIG, values, "host = ? AND key = ?", args) == 0) {
			values.put("host", args[0]);
			values.put("key", key);
			mDb.insert(TABLE_CONFIG, null, values);
		}
	}

	@Override
	public void removeConfigEntry(String host, String key) throws NoExternalStorageException {
		checkStorage();
		mDb.delete(TABLE_CONFIG, "host = ? AND key = ?", new String[] { lowerCaseId(host), key });
	}

	/**
	 * Stored as the names one a line, or GtokApplication.NO_GROUPS_COLLAPSED for none.
	 */
	@Override
	public ArrayList<String> getCollapsedGroups(String uid) throws NoExternalStorageException {
		String entry = getConfigEntryByKey(uid, GtokApplication.CURRENT_COLLAPSED_GROUPS);
		if (entry == null)
			return null;
		ArrayList<String> groups = new ArrayList<String>();
		if (!entry.equals(GtokApplication.NO_GROUPS_COLLAPSED)) {
			// For example, "Friends\nWork" gives [Friends, Work]; split drops trailing empty
			// strings, so "Friends\n" gives [Friends].
			for (String group : entry.split(COLLAPSED_GROUPS_SEPARATOR))
				groups.add(group);
		}
		return groups;
	}

	@Override
	public void saveCollapsedGroups() throws NoExternalStorageException {
		GtokApplication app = GtokApplication.getInstance();
		StringBuilder entry = new StringBuilder();
		for (String group : app.getCollapsedGroups()) {
			if (entry.length() > 0)
				entry.append(COLLAPSED_GROUPS_SEPARATOR);
			entry.append(group);
		}
		// An empty list is stored as NO_GROUPS_COLLAPSED rather than "", so getCollapsedGroups
		// returns an empty list instead of null, telling "saved with none" from "never saved".
		updateConfigEntry(app.uid, GtokApplication.CURRENT_COLLAPSED_GROUPS,
				entry.length() > 0 ? entry.toString() : GtokApplication.NO_GROUPS_COLLAPSED);
	}

	@Override
	public Cursor getAvatarByID(String id) throws NoExternalStorageException {
		return queryContact(id, new String[] { "hash_avatar" });
	}

	@Override
	public Cursor getContactByID(String id) throws NoExternalStorageException {
		return queryContact(id, new String[] { "alias", "favorite" });
	}

	@Override
	public void updateContactEntry(String host, String jid, ContentValues values)
			throws NoExternalStorageException {
		checkStorage();
		String[] args = new String[] { lowerCaseId(host), lowerCaseId(jid) };
		// On the insert path host and jid are put into the caller's values, so that object comes
		// back with those two keys added.
		if (mDb.update(TABLE_CONTACTS, values, "host = ? AND jid = ?", args) == 0) {
			values.put("host", args[0]);
			values.put("jid", args[1]);
			mDb.insert(TABLE_CONTACTS, null, values);
		}
	}

	public void updateBlockedEntry(String host, String jid, boolean blocked)
			throws NoExternalStorageException {
		ContentValues values = new ContentValues();
		// Stored as 1 or 0 in the blocked column, whose default is 0.
		values.put("blocked", blocked ? 1 : 0);
		updateContactEntry(host, jid, values);
	}

	private Cursor queryContact(String id, String[] columns) throws NoExternalStorageException {
		checkStorage();
		// Rows saved under another account's host are never returned, even for the same jid.
		return mDb.query(TABLE_CONTACTS, columns, "host = ? AND jid = ?", new String[] {
				lowerCaseId(GtokApplication.getInstance().uid), lowerCaseId(id) }, null, null, null);
	}

	private static void checkStorage() throws NoExternalStorageException {
		// Any state but MEDIA_MOUNTED throws, a read-only mount included.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new NoExternalStorageException();
	}

}

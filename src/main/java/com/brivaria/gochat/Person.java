package com.brivaria.gochat;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A contact, or the host (the signed-in user). State 5 is offline. The alias and the favorite
 * mark are kept in the database (DBContacts) and read the first time they are needed. Two
 * persons are equal when their ids are.
 */
public class Person implements Comparable<Person> {

	public String mId;
	public ConversationBuffer conversation;
	public boolean hasConversation;
	public String mHashAvatar;
	/** True while mHashAvatar names an avatar not yet fetched. */
	public boolean mHashChanged;

	String mName;
	String mAlias;
	Bitmap mAvatar;
	/** Set once the stored alias and favorite mark have been read. */
	boolean mEntryLoaded;

	private String mSubnick;
	private volatile int mState;
	private boolean mIsHost;
	private boolean mFavorite;
	private Boolean mBlocked;
	private ArrayList<String> mGroups = new ArrayList<String>();
	private long mLastAction;

	// State and conversation flag the friend list's lists show this person with. GtokContactList
	// changes them on its handler's thread once the lists are updated.
	private int mShownState;
	private boolean mShownConversation;

	public Person(String id, String name, int state, boolean isHost, GtokService service,
			boolean favorite) {
		this(id, name, null, state, isHost, null, service, favorite);
	}

	public Person(String id, String name, String status, Boolean blocked, boolean favorite) {
		this(id, name, status, 5, false, blocked, null, favorite);
	}

	/**
	 * @param blocked null when not known, which counts as not blocked
	 * @param service the running service, or null. A contact made while it runs takes its groups
	 *            from the roster of the session.
	 */
	public Person(String id, String name, String status, int state, boolean isHost,
			Boolean blocked, GtokService service, boolean favorite) {
		mId = id;
		mName = name;
		mSubnick = status;
		mState = state;
		mShownState = state;
		mIsHost = isHost;
		mBlocked = blocked;
		mFavorite = favorite;
		if (service != null && !isHost) {
			GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
			Person contact = contactList != null && contactList.getRoster() != null
					? contactList.getRoster().getContact(id) : null;
			if (contact != null)
				mGroups.addAll(contact.getGroups());
		}
	}

	public String getId() {
		return mId;
	}

	/**
	 * The alias when there is one, otherwise the name, otherwise the id.
	 */
	public String getName() {
		loadStoredEntry();
		if (mAlias != null)
			return mAlias;
		return mName != null ? mName : mId;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Sets the alias, or removes it when empty, and stores it.
	 */
	public void newAlias(String alias) {
		loadStoredEntry();
		mAlias = alias == null || alias.length() == 0 ? null : alias;
		ContentValues values = new ContentValues();
		values.put("alias", mAlias);
		saveStoredEntry(values);
		GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
		if (contactList != null)
			contactList.notifyContactListChanged(mId);
	}

	public String getSubnick() {
		return mSubnick;
	}

	public void setSubnick(String subnick) {
		mSubnick = subnick;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Sets the state. The contact list's lists follow a contact's change.
	 */
	public void setEstado(int state) {
		if (mState == state)
			return;
		mState = state;
		listChanged();
	}

	/**
	 * The contact list's lists follow a change of this contact (not of the host).
	 */
	void listChanged() {
		GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
		if (contactList != null && !mIsHost)
			contactList.listChanged(this);
	}

	/**
	 * The state the friend list's lists show, which follows getState() once they are updated.
	 */
	public int getDisplayedState() {
		return mShownState;
	}

	boolean getDisplayedConversation() {
		return mShownConversation;
	}

	void setDisplayed(int state, boolean hasConversation) {
		mShownState = state;
		mShownConversation = hasConversation;
	}

	/**
	 * A new hash means a new avatar to fetch, which the contact's row does once the contact list's
	 * lists follow. null (no news of the avatar) is ignored.
	 */
	public void setHashAvatar(String hash) {
		if (hash != null && !hash.equals(mHashAvatar)) {
			mHashAvatar = hash;
			mHashChanged = true;
			listChanged();
		}
	}

	public void setAvatar(Bitmap avatar) {
		mAvatar = avatar;
	}

	/**
	 * The avatar set with setAvatar or last fetched, or the default one.
	 */
	public Bitmap getAvatarBitmap() {
		return mAvatar != null ? mAvatar : AvatarHelper.getDefaultBitmap();
	}

	public boolean isHost() {
		return mIsHost;
	}

	public boolean isFavorite() {
		loadStoredEntry();
		return mFavorite;
	}

	/**
	 * @param favorite the new mark, or null to keep it
	 * @param save whether the new mark is stored
	 * @param notify whether a favorite is announced as online through the service
	 */
	public void setFavorite(Boolean favorite, boolean save, boolean notify, GtokService service) {
		loadStoredEntry();
		if (favorite != null) {
			mFavorite = favorite;
			if (save) {
				ContentValues values = new ContentValues();
				values.put("favorite", mFavorite ? 1 : 0);
				saveStoredEntry(values);
			}
		}
		if (notify && mFavorite && service != null)
			service.notificarOnlineOptimized(this);
	}

	public boolean isBlocked() {
		return mBlocked != null && mBlocked;
	}

	public void setBlocked(boolean blocked) {
		mBlocked = blocked;
	}

	/**
	 * The names of the contact's groups, which callers change in place.
	 */
	public ArrayList<String> getGroups() {
		return mGroups;
	}

	public long getLastAction() {
		return mLastAction;
	}

	public void setLastAction(long lastAction) {
		mLastAction = lastAction;
	}

	public int compareTo(Person another) {
		return compareTo(another, -1, -1, null, null);
	}

	/**
	 * Order of the friend list: online before offline, then those with a conversation, then by
	 * name and id. A state of -1 or a null flag stands for the one the lists show.
	 */
	public int compareTo(Person another, int state, int anotherState, Boolean conversation,
			Boolean anotherConversation) {
		boolean offline = (state != -1 ? state : mShownState) == 5;
		boolean anotherOffline = (anotherState != -1 ? anotherState : another.mShownState) == 5;
		if (offline != anotherOffline)
			return offline ? 1 : -1;
		boolean conv = conversation != null ? conversation : mShownConversation;
		boolean anotherConv = anotherConversation != null ? anotherConversation
				: another.mShownConversation;
		if (conv != anotherConv)
			return conv ? -1 : 1;
		int d = getName().compareToIgnoreCase(another.getName());
		return d != 0 ? d : mId.compareTo(another.mId);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Person && mId.equals(((Person) o).mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	/**
	 * Reads the stored alias and favorite mark once. Without the database nothing is read.
	 */
	private void loadStoredEntry() {
		if (mEntryLoaded)
			return;
		mEntryLoaded = true;
		Cursor c = null;
		try {
			c = GtokApplication.getInstance().getDBContacts().getContactByID(mId);
			if (c.moveToFirst()) {
				if (mAlias == null)
					mAlias = c.getString(c.getColumnIndex("alias"));
				if (c.getInt(c.getColumnIndex("favorite")) != 0)
					mFavorite = true;
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
	}

	private void saveStoredEntry(final ContentValues values) {
		final GtokApplication app = GtokApplication.getInstance();
		final String host = app.uid;
		GtokApplication.getDBRequestsQueueInstance().put(new Runnable() {
			public void run() {
				try {
					app.getDBContacts().updateContactEntry(host, mId, values);
				} catch (Exception e) {
				}
			}
		});
	}

}

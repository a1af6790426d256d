package com.brivaria.gochat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivaria.gochat.update.ContactListUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The contacts and group chats of the session, with the host and the roster. Besides the list
 * itself it keeps the friend list screen's lists: the group names in order and each group's
 * sorted contacts. Adding, removing or changing a contact updates those on the handler's thread
 * through ContactListUpdate, and then GtokService.ACTION_UPDATE_LIST is broadcast.
 */
public class GtokContactList extends ArrayList<Person> {

	private Person mHost;
	private GtokRoster mRoster;
	private final Handler mHandler;
	private final Context mContext;

	private final HashMap<String, ArrayList<Person>> mGroupList = new HashMap<String, ArrayList<Person>>();
	private final ArrayList<String> mGroupNames = new ArrayList<String>();

	// Contacts added, removed or changed since the lists were last updated.
	private final HashSet<Person> mChanged = new HashSet<Person>();
	private boolean mUpdatePosted;

	private final Runnable mApplyUpdates = new Runnable() {
		public void run() {
			if (applyUpdates())
				mContext.sendBroadcast(new Intent(GtokService.ACTION_UPDATE_LIST));
		}
	};

	public GtokContactList(Person host, GtokRoster roster, Handler handler, Context context) {
		mHost = host;
		mRoster = roster;
		mHandler = handler;
		mContext = context;
	}

	public Person getHost() {
		return mHost;
	}

	public void setHost(Person host) {
		mHost = host;
	}

	public GtokRoster getRoster() {
		return mRoster;
	}

	public void setRoster(GtokRoster roster) {
		mRoster = roster;
	}

	/**
	 * The contact or group with this id, or null.
	 */
	public Person getContact(String id) {
		if (id == null)
			return null;
		for (int i = size() - 1; i >= 0; i--) {
			Person person;
			try {
				person = get(i);
			} catch (IndexOutOfBoundsException e) {
				continue; // Removed meanwhile by another thread
			}
			if (id.equals(person.mId))
				return person;
		}
		return null;
	}

	@Override
	public boolean add(Person person) {
		super.add(person);
		listChanged(person);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends Person> persons) {
		for (Person person : persons)
			add(person);
		return !persons.isEmpty();
	}

	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index == -1)
			return false;
		remove(index);
		return true;
	}

	@Override
	public Person remove(int index) {
		Person person = super.remove(index);
		listChanged(person);
		return person;
	}

	/**
	 * The contact with this id has changed: the screen's lists are updated.
	 */
	public void notifyContactListChanged(String id) {
		Person person = getContact(id);
		if (person != null)
			listChanged(person);
	}

	/**
	 * The screen's groups by name, each with its contacts in order. Read on the handler's thread.
	 */
	public HashMap<String, ArrayList<Person>> getGroupList() {
		return mGroupList;
	}

	/**
	 * The names of the screen's groups, in order. Read on the handler's thread.
	 */
	public ArrayList<String> getGroupNames() {
		return mGroupNames;
	}

	/**
	 * Schedules an update of the screen's lists for the person, once for all the changes made
	 * before it runs.
	 */
	void listChanged(Person person) {
		synchronized (mChanged) {
			mChanged.add(person);
			if (mUpdatePosted)
				return;
			mUpdatePosted = true;
		}
		mHandler.post(mApplyUpdates);
	}

	/**
	 * Removes from the screen's lists the changed contacts that left this list, then puts back in
	 * place those changed and any whose state or conversation differs from what the lists show.
	 * Returns whether anything was updated.
	 */
	private boolean applyUpdates() {
		HashSet<Person> changed;
		synchronized (mChanged) {
			changed = new HashSet<Person>(mChanged);
			mChanged.clear();
			mUpdatePosted = false;
		}

		// A changed contact may have left groups it is shown in (a group renamed, a favorite no
		// more): it is taken out of all of them, and the changes below put it back where it goes.
		for (int i = mGroupNames.size() - 1; i >= 0; i--) {
			String name = mGroupNames.get(i);
			ArrayList<Person> group = mGroupList.get(name);
			if (group.removeAll(changed) && group.isEmpty()) {
				mGroupList.remove(name);
				mGroupNames.remove(i);
			}
		}

		boolean removed = false;
		for (Person person : changed) {
			if (!contains(person))
				removed = true;
		}

		ArrayList<ContactListUpdate> changes = new ArrayList<ContactListUpdate>();
		HashSet<Person> seen = new HashSet<Person>();
		for (int i = size() - 1; i >= 0; i--) {
			Person person;
			try {
				person = get(i);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (seen.add(person)
					&& (changed.contains(person)
							|| person.getState() != person.getDisplayedState()
							|| person.hasConversation != person.getDisplayedConversation()))
				changes.add(newUpdate(person));
		}

		// A batch holds updates of one type only, sorted
		if (changes.size() > 0) {
			Collections.sort(changes);
			ContactListUpdate.updateList(changes, mGroupList, mGroupNames);
		}
		return removed || changes.size() > 0;
	}

	/**
	 * A state change places the person with its current state and conversation, which the lists
	 * show from then on.
	 */
	private static ContactListUpdate newUpdate(final Person person) {
		ContactListUpdate update = new ContactListUpdate();
		update.type = ContactListUpdate.TYPE_STATE_CHANGE;
		update.contact = person;
		final int state = person.getState();
		final boolean hasConversation = person.hasConversation;
		update.newState = state;
		update.hasConversation = hasConversation;
		update.addCallback(new Runnable() {
			public void run() {
				person.setDisplayed(state, hasConversation);
			}
		});
		return update;
	}

}

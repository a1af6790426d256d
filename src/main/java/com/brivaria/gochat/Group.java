package com.brivaria.gochat;

import java.util.ArrayList;

/**
 * A group chat, listed as one contact whose id is the chat's. Its name is the subject, or the
 * members' names when it has none. Nothing of it is stored.
 */
public class Group extends Person {

	private final ArrayList<Person> mMembers;

	public Group(String id) {
		this(id, new ArrayList<Person>());
	}

	public Group(String id, ArrayList<Person> members) {
		super(id, null, 0, false, null, false);
		mMembers = members;
		mEntryLoaded = true;
	}

	/**
	 * Adds the member unless it is null or already in.
	 */
	public void add(Person member) {
		synchronized (mMembers) {
			if (member != null && !mMembers.contains(member))
				mMembers.add(member);
		}
	}

	public void remove(Person member) {
		synchronized (mMembers) {
			mMembers.remove(member);
		}
	}

	public int size() {
		return mMembers.size();
	}

	public ArrayList<Person> getMembers() {
		return mMembers;
	}

	/**
	 * Sets the subject, or removes it when null or empty.
	 */
	public void setAlias(String subject) {
		mAlias = subject == null || subject.length() == 0 ? null : subject;
	}

	/**
	 * A group's alias is its subject, kept only while the chat lasts.
	 */
	@Override
	public void newAlias(String alias) {
		setAlias(alias);
		GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
		if (contactList != null)
			contactList.notifyContactListChanged(mId);
	}

	@Override
	public String getName() {
		if (mAlias != null)
			return mAlias;
		StringBuilder names = new StringBuilder();
		synchronized (mMembers) {
			for (Person member : mMembers) {
				if (names.length() > 0)
					names.append(", ");
				names.append(member.getName());
			}
		}
		return names.length() > 0 ? names.toString() : mId;
	}

}

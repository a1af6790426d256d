package com.brivaria.gochat;

import java.util.ArrayList;

/**
 * The contacts the server lists for the account, as the connection loads them at sign-in.
 */
public class GtokRoster {

	private final ArrayList<Person> mContacts;

	public GtokRoster(ArrayList<Person> contacts) {
		mContacts = contacts;
	}

	/**
	 * The name the server gives the contact, or the id itself when it is not in the roster or has
	 * no name.
	 */
	public String getName(String id) {
		for (Person contact : mContacts) {
			if (contact.mId.equals(id))
				return contact.mName != null ? contact.mName : id;
		}
		return id;
	}

	/**
	 * A new list of the contacts, free for the caller to change.
	 */
	public ArrayList<Person> getContacts() {
		return new ArrayList<Person>(mContacts);
	}

}

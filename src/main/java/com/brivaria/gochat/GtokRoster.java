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
		Person contact = getContact(id);
		return contact != null && contact.mName != null ? contact.mName : id;
	}

	/**
	 * The contact with this id, or null when it is not in the roster.
	 */
	public Person getContact(String id) {
		for (Person contact : mContacts) {
			if (contact.mId.equals(id))
				return contact;
		}
		return null;
	}

	/**
	 * A new list of the contacts, free for the caller to change.
	 */
	public ArrayList<Person> getContacts() {
		return new ArrayList<Person>(mContacts);
	}

}

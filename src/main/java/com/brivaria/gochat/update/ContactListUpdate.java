package com.brivaria.gochat.update;

import android.util.Log;

import com.brivaria.gochat.FriendGroupsAdapter;
import com.brivaria.gochat.Group;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One pending change to a contact's place in a sorted contact list. Ordering uses the contact's
 * comparison with the pending state and conversation flag.
 */
public class ContactListUpdate implements Comparable<ContactListUpdate> {

	public static final int TYPE_STATE_CHANGE = 0;
	public static final int TYPE_ADD = 1;
	public static final int TYPE_REMOVE = 2;
	public static final int TYPE_CONV_CHANGE = 3;

	public int type;
	public int newState = -1;
	public Person contact;

	/**
	 * null means the conversation flag is not part of this update. A non-null value also routes
	 * the update to OPEN_CHATS and OFFLINE.
	 */
	public Boolean hasConversation = null;

	// There are two cases: More than one callback and only one
	public Runnable callback = null;
	private ArrayList<Runnable> callbackList = null;

	private boolean hasToAdd = true;

	private static final String LOG_TAG = "ContactListUpdate";

	@Override
	public int compareTo(ContactListUpdate another) {

		return contact.compareTo(another.contact, newState, another.newState,
				hasConversation, another.hasConversation);

	}

	/**
	 * Updates are equal when they concern the same contact, whatever their type or state.
	 */
	@Override
	public boolean equals(Object o) {

		return contact.equals(((ContactListUpdate) o).contact);

	}

	/**
	 * The first callback is kept in the field. A second one moves both into the list, keeping the
	 * order they were added in.
	 */
	public void addCallback(Runnable callback) {

		if (this.callback == null && callbackList == null)
			this.callback = callback;
		else {
			if (callbackList == null) {
				callbackList = new ArrayList<Runnable>();
				callbackList.add(this.callback);
				this.callback = null;
			}
			callbackList.add(callback);
		}

	}

	/**
	 * Each callback runs at most once, because both holders are cleared after running.
	 */
	public void runCallbacks() {

		if (callback != null) {
			callback.run();
			callback = null;
		} else if (callbackList != null) {
			for (Runnable c : callbackList) {
				c.run();
			}
			callbackList = null;
		}

	}

	/**
	 * The result is discarded, so the caller's list must be non-null to see the changes.
	 */
	public static void updateList(ArrayList<ContactListUpdate> updates,
			ArrayList<Person> contactList, boolean hideAllOffline) {
		updateList(updates, contactList, false, false, false, hideAllOffline);
		return;
	}

	// We assume that the list is sorted
	private static ArrayList<Person> updateList(
			ArrayList<ContactListUpdate> updates,
			ArrayList<Person> contactList, boolean isGroupUpdate,
			boolean isOfflineGroup, boolean isOpenChatsGroup) {
		return updateList(updates, contactList, isGroupUpdate, isOfflineGroup,
				isOpenChatsGroup, false);
	}

	// Returns null if there are no updates, otherwise the updated list
	private static ArrayList<Person> updateList(
			ArrayList<ContactListUpdate> updates,
			ArrayList<Person> contactList, boolean isGroupUpdate,
			boolean isOfflineGroup, boolean isOpenChatsGroup,
			boolean hideAllOffline) {

		int i, j;
		int max, min;
		int d;
		int updateType;

		if (updates.size() == 0)
			return null;

		updateType = updates.get(0).type;

		if (contactList == null)
			contactList = new ArrayList<Person>();

		// A state change removes the contact, then re-adds it only if it belongs in this list.
		// When hideAllOffline is set, state 5 is never re-added.
		if (updateType == ContactListUpdate.TYPE_STATE_CHANGE) {
			for (j = 0; j < updates.size(); j++) {

				ContactListUpdate update = updates.get(j);
				if ((contactList.remove(update.contact)
						|| hideAllOffline || isGroupUpdate)
						&& isUpdateAdd(update, isGroupUpdate, isOfflineGroup,
								isOpenChatsGroup)) { // If it
														// matched,
														// so the
														// update will
					if (hideAllOffline && update.newState == 5)
						update.hasToAdd = false;
					else
						update.hasToAdd = true; // be an add.
				} else
					update.hasToAdd = false; // Otherwise it isn't.
			}
		}

		// Let's do the adds and state changes now (the removes were done in the
		// above code)
		max = contactList.size() - 1;
		min = 0;
		i = 0;
		// Updates are walked from last to first. After each insert, max shrinks to the insert
		// position, so the next search only covers entries before it.
		for (j = updates.size() - 1; j >= 0; j--) {

			ContactListUpdate update = updates.get(j);

			if (contactList.size() == 0 && update.type == TYPE_REMOVE) {
				if (!isGroupUpdate)
					update.runCallbacks();
				continue; // There is nothing to remove
			}

			// Only updates that need to be added or are removals change the list
			if (update.hasToAdd || updateType == TYPE_REMOVE) {

				// add it to the beginning
				if ((contactList.size() == 0
						|| i < 0 && !contactList.get(0).equals(update.contact))
						&& updateType != TYPE_REMOVE) {
					contactList.add(0, update.contact);
					min = 0;
					max = 0; // There's an element
					i = -1;
				} else {

					// Once we've done that, we shall see where do we need to add (or if
					// we are already added :-) )
					// Lets use a Binary algorithm (Binary search):
					// 1) Get the middle
					// 2) Compare
					// a) Less => Look in the right
					// b) Greater => Look in the left
					// c) Equal => You have it!
					// Set the bounds
					i = min + (max - min) / 2;

					int i_prev;
					int max_prev;
					int min_prev;
					boolean placed = false;

					do {

						i_prev = i;
						max_prev = max;
						min_prev = min;

						Person contact = contactList.get(i);
						// -1 makes the listed contact compare with its current state.
						d = contact.compareTo(update.contact, -1, update.newState, null,
								update.hasConversation);

						// The search ends when the range collapses or an equal entry is found.
						if (min == max || d == 0) {

							if (updateType != TYPE_REMOVE) {
								if (d < 0) {
									contactList.add(i + 1, update.contact);
									min = 0;
									max = i;
								} else if (d > 0) {
									contactList.add(i, update.contact);
									min = 0;
									max = i == 0 ? 0 : i - 1;
									i--;
								} else {
									min = 0;
									max = i == 0 ? 0 : i - 1;
								}
							} else {

								if (d == 0) {
									contactList.remove(i);
									min = 0;
									max = i == 0 ? 0 : i - 1;
									i--;
								} else if (d < 0) { // The contact is in the left (less)
													// side

									max = contactList.size() - 1;
									min = 0;
									i = 0; // Risky

								} else { // The contact is in the right (greater side)
									max = contactList.size() - 1;
									min = 0;
									i = 0; // Risky
								}

							}

							placed = true;
							break;

						} else if (d < 0) {
							min = i + 1;
							min = min > max ? max : min;
							// Moving right rounds up so i advances: min=3, max=4 gives i=4.
							i = min + (max - min + 1) / 2;
						} else if (d > 0) {
							max = i - 1;
							max = max < min ? min : max;
							i = min + (max - min) / 2;
						}

					} while (i != i_prev || max != max_prev || min != min_prev);

					if (!placed) {

						// The search stopped moving without a result... Bad update.
						Log.d(LOG_TAG, "Bad update: max=" + max + " min=" + min + " i="
								+ i + " d=" + d);
						// The contact is appended at the end so it stays listed, even out of
						// order.
						contactList.add(update.contact);
						min = i = 0;
						max = contactList.size() < 2 ? 0 : contactList.size() - 2;

					}
				}
			}

			// Flat lists run callbacks per update. Group updates run them once at the end.
			if (!isGroupUpdate)
				update.runCallbacks(); // Group update callbacks are run at the
										// end not to cause delays

		}

		return contactList;

	}

	/**
	 * Splits the updates by group and applies each share. Emptied groups are dropped, and new ones
	 * are added and the names re-sorted.
	 */
	public static void updateList(ArrayList<ContactListUpdate> updates,
			HashMap<String, ArrayList<Person>> groupList,
			ArrayList<String> groupNames) {

		HashMap<String, ArrayList<ContactListUpdate>> groupUpdates = getGroupUpdates(updates);

		boolean needsSort = false;

		// Sort and apply
		for (String groupName : groupUpdates.keySet()) {
			ArrayList<Person> group = groupList.get(groupName);

			// wasCreated is true when the group already existed.
			boolean wasCreated = group != null;
			group = updateList(groupUpdates.get(groupName), group, true,
					groupName.equals(FriendGroupsAdapter.OFFLINE),
					groupName.equals(FriendGroupsAdapter.OPEN_CHATS)
							|| groupName
									.equals(FriendGroupsAdapter.GROUP_CHATS));
			if (group.size() == 0) {

				groupList.remove(groupName);
				groupNames.remove(groupName);

			} else if (!wasCreated) {
				groupList.put(groupName, group);
				groupNames.add(groupName);
				needsSort = true; // Only sort if we added a group
			}
		}

		if (needsSort)
			Collections.sort(groupNames);

		// Callbacks run after every group is updated. A contact in several groups runs its
		// callbacks once, since they are cleared after running.
		runUpdatesCallbacks(updates); // Run all the updates

	}

	private static void runUpdatesCallbacks(ArrayList<ContactListUpdate> updates) {

		for (ContactListUpdate update : updates) {

			update.runCallbacks();

		}

	}

	private static HashMap<String, ArrayList<ContactListUpdate>> getGroupUpdates(
			ArrayList<ContactListUpdate> updates) {
		HashMap<String, ArrayList<ContactListUpdate>> groupUpdates = new HashMap<String, ArrayList<ContactListUpdate>>();

		for (int i = 0; i < updates.size(); i++) { // Group the updates
			ContactListUpdate update = updates.get(i);
			ArrayList<String> groupNames = update.contact.getGroups();

			if (!(update.contact instanceof Group)) {
				// A contact with no groups is routed to OTHER_CONTACTS.
				if (groupNames.size() == 0)
					groupNames.add(FriendGroupsAdapter.OTHER_CONTACTS);

				if (GtokApplication.showOpenChats
						&& update.hasConversation != null) // It doesn't matter
															// the state or add
					addToGroupUpdates(FriendGroupsAdapter.OPEN_CHATS,
							groupUpdates, update);

				// Add to favorite group
				if (GtokApplication.showFavorites && update.contact.isFavorite())
					addToGroupUpdates(FriendGroupsAdapter.FAVORITES,
							groupUpdates, update);

				// The update is for offlines too
				if ((GtokApplication.showOffline || update.hasConversation != null)
						&& ((update.contact.getDisplayedState() == 5) || update.newState == 5))
					addToGroupUpdates(FriendGroupsAdapter.OFFLINE, groupUpdates,
							update);

			} else
				// All the groups go to this group
				addToGroupUpdates(FriendGroupsAdapter.GROUP_CHATS, groupUpdates,
						update);

			for (int j = groupNames.size() - 1; j >= 0; j--) {
				String groupName = groupNames.get(j);

				addToGroupUpdates(groupName, groupUpdates, update);

			}
		}

		return groupUpdates;

	}

	private static void addToGroupUpdates(String groupname,
			HashMap<String, ArrayList<ContactListUpdate>> groupUpdates,
			ContactListUpdate update) {

		ArrayList<ContactListUpdate> updatesAux = groupUpdates.get(groupname);
		if (updatesAux == null) {
			updatesAux = new ArrayList<ContactListUpdate>();
			groupUpdates.put(groupname, updatesAux);
		}

		updatesAux.add(update);

	}

	/**
	 * True when the update should leave the contact in this list. Removes never do. Adds always
	 * do. State changes depend on the list: offline lists take state 5, open-chat lists take
	 * contacts with a conversation, and other group lists take everything else.
	 */
	private static boolean isUpdateAdd(ContactListUpdate update,
			boolean isGroupUpdate, boolean isOfflineGroup,
			boolean isOpenChatsGroup) {
		return update.type != TYPE_REMOVE
				&& (update.type == TYPE_ADD || update.type == TYPE_STATE_CHANGE
						&& (!isGroupUpdate
								|| !(isOfflineGroup || isOpenChatsGroup)
								&& (update.newState != 5 && update.newState != -1
										|| hasConversation(update) || update.newState == -1 && update.contact
										.getDisplayedState() != 5)
								|| isOfflineGroup
								&& (update.newState == 5 || (update.newState == -1 && update.contact
										.getDisplayedState() == 5))
								&& (hasConversation(update) || GtokApplication.showOffline) || isOpenChatsGroup
								&& hasConversation(update)));

	}

	/**
	 * An explicit flag wins. null falls back to the contact's own conversation flag.
	 */
	private static boolean hasConversation(ContactListUpdate update) {
		return update.hasConversation != null && update.hasConversation
				|| update.contact.hasConversation
				&& update.hasConversation == null;
	}

}

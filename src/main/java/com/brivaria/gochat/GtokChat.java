package com.brivaria.gochat;

import java.util.ArrayList;

/**
 * One conversation on the chat network, as the conversation buffers and the service drive it: a
 * chat with one contact, or a group chat whose id is the group's id.
 */
public interface GtokChat {

	/**
	 * Id of the chat. For a group chat it is the id of the group contact.
	 */
	public String getId();

	/**
	 * Ids of the people taking part in the chat.
	 */
	public ArrayList<String> getParticipants();

	/**
	 * Sends msg to idReceiver through this chat.
	 * 
	 * @param isQueuedMessage
	 *            true when msg holds messages that were queued while the receiver could not be
	 *            reached (GtokApplication.sendQueuedMessage), false for a message just written
	 * @return 0 when the message was not sent
	 */
	public int sendMessage(String msg, String idReceiver, boolean isQueuedMessage)
			throws GtokConnectionException;

	/**
	 * Binds the chat again to the connection after a reconnection.
	 */
	public void restoreChat(GtokConnection connection);

	/**
	 * Invites the contacts to the chat, turning it into a group chat.
	 * 
	 * @param subject
	 *            subject of the group chat, or null for none
	 */
	public void addContactsGroupChat(ArrayList<Person> contacts, String subject);
}

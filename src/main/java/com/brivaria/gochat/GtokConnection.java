/*
 * Declares what the app asks of a protocol: the session's life (sign-in, roster, receiving
 * packets, disconnection), new chats, the user's own state, status, name and avatar, file
 * transfers, friend requests and contact changes. Many calls declare GtokConnectionException for a
 * failure on the network side. The supports methods at the end declare no exception and tell
 * whether the protocol has a feature, such as group chats for GtokChat.addContactsGroupChat.
 */
package com.brivaria.gochat;

import java.util.ArrayList;

import android.graphics.Bitmap;

/**
 * A signed-in session on a chat network, as GtokApplication and GtokService drive it.
 * getNewConnectionInstance() of the protocol's application hands it in.
 */
public interface GtokConnection {

	/**
	 * Signs in with the user id and the password as GtokApplication keeps them.
	 */
	public void login(String uid, String password) throws GtokConnectionException,
			AuthenticationFailedException, IncorrectPasswordException, InterruptedException;

	public GtokRoster getRoster() throws GtokConnectionException;

	public boolean isConnectedChat();

	public boolean isAuthenticatedChat();

	public void startReceivingPackets() throws GtokConnectionException;

	public void disconnectChat(boolean sendUnavailable) throws GtokConnectionException;

	/**
	 * Each call yields a GtokChat for one receiver; after a reconnection, GtokChat.restoreChat
	 * binds an existing chat to the new connection.
	 */
	public GtokChat getNewChat(String idReceiver) throws GtokConnectionException;

	public String getStatus() throws GtokConnectionException;

	public void setState(int state) throws GtokConnectionException;

	public void setStatus(String status) throws GtokConnectionException;

	public String setName(String name) throws GtokConnectionException;

	public void setAvatar(Bitmap avatar) throws GtokConnectionException;

	public ArrayList<Integer> getSupportedStates();

	public void acceptFileTransfer(Long id) throws GtokConnectionException;

	public void denyFileTransfer(Long id) throws GtokConnectionException;

	/**
	 * The returned Long is the kind of id that getFileTransferState takes and that a file transfer
	 * MessageGroup keeps.
	 */
	public Long sendFileTransferRequest(String idReceiver, String path) throws GtokConnectionException;

	public FileTransfer getFileTransferState(Long id);

	public void acceptFriendRequest(String id) throws GtokConnectionException;

	public void denyFriendRequest(String id) throws GtokConnectionException;

	public void sendFriendRequest(String id) throws GtokConnectionException;

	public void blockFriend(String id, boolean blocked) throws GtokConnectionException;

	public void removeContact(String id) throws GtokConnectionException;

	public void renameGroup(String idGroup, String newName, ArrayList<Person> affectedContacts) throws GtokConnectionException;

	public boolean isGroupStringAllowed(String groupName);

	/**
	 * The big avatar comes back as raw bytes, not as a Bitmap like getAlternativeAvatar, and only
	 * it declares a connection failure; getAlternativeAvatar and getEmail declare none.
	 */
	public byte[] getBigAvatar(String id) throws GtokConnectionException;

	public Bitmap getAlternativeAvatar(String id);

	public String getEmail(String id);

	public boolean supportsAddFriendRequest();

	public boolean supportsAlternativeAvatarSource();

	public boolean supportsBigAvatars();

	public boolean supportsChangeAvatar();

	public boolean supportsChangeName();

	public boolean supportsChangeState();

	public boolean supportsChangeStatus();

	public boolean supportsFileTransfer();

	public boolean supportsGroupChat();

	public boolean supportsInstantAvatarChangeNotification();

	public boolean supportsRemoveContact();

	public boolean supportsRenameGroups();

	public boolean supportsSendBuzz();
}

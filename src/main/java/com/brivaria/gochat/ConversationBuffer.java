package com.brivaria.gochat;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The messages of one open conversation, as a list of MessageGroup, and the chat they go through.
 * The conversation belongs to the contact (or group) whose id is getReceiverId(); the
 * ConversationCollection sets it when the buffer is put there. Every change is announced with
 * GtokService.ACTION_UPDATE_CHAT, the receiver id in GtokService.EXTRA_ID.
 */
public class ConversationBuffer {

	private final ArrayList<MessageGroup> mGroups;
	private final Context mContext;
	private volatile GtokChat mChat;
	private volatile String mReceiverId;

	/** The collection holding the buffer, told when the number of new messages changes. */
	private volatile ConversationCollection mCollection;

	/** Messages received since the conversation was opened while it was not on screen. */
	private int mNumNewMessages;

	/** First group with messages not yet written to the conversation log. */
	private int mFirstUnsavedGroup;

	public ConversationBuffer(GtokChat chat, Context context) {
		mGroups = new ArrayList<MessageGroup>();
		mChat = chat;
		mContext = context.getApplicationContext();
	}

	public GtokChat getChat() {
		return mChat;
	}

	public void setChat(GtokChat chat) {
		mChat = chat;
	}

	/**
	 * Id of the contact or group the conversation belongs to; null until the buffer is put in the
	 * conversation collection.
	 */
	public String getReceiverId() {
		return mReceiverId;
	}

	public synchronized int size() {
		return mGroups.size();
	}

	public synchronized MessageGroup get(int index) {
		return mGroups.get(index);
	}

	/**
	 * Adds a plain text message written now.
	 * 
	 * @param isNew
	 *            whether it counts as a new message until the user reads it
	 */
	public void addMessage(Person author, String message, boolean isNew) {
		addMessage(author, message, isNew, false, -1);
	}

	/**
	 * Adds a plain text message.
	 * 
	 * @param isNew
	 *            whether it counts as a new message until the user reads it
	 * @param queued
	 *            whether it waits to be sent to an offline receiver
	 * @param date
	 *            time it was written in milliseconds, or -1 for now
	 */
	public void addMessage(Person author, String message, boolean isNew, boolean queued,
			long date) {
		add(author, message, isNew, queued, date, MessageGroup.SPECIAL_DATA_NONE);
	}

	/**
	 * Adds a message written now that is a special entry (MessageGroup.SPECIAL_DATA_*), in a group
	 * of its own unless specialData is MessageGroup.SPECIAL_DATA_NONE.
	 */
	public void addMessage(Person author, String message, boolean isNew, boolean queued,
			byte specialData) {
		add(author, message, isNew, queued, -1, specialData);
	}

	/**
	 * Adds an entry for a file transfer, in a group of its own.
	 * 
	 * @param author
	 *            the person sending the file
	 * @param isNew
	 *            whether it counts as a new message until the user reads it
	 * @param progress
	 *            percentage transferred, -1 while the transfer has not started
	 * @param idFileTransfer
	 *            id of the transfer for GtokApplication.getFileTransferState
	 */
	public void addNewFileTransfer(Person author, String fileName, boolean isNew, int progress,
			Long idFileTransfer) {
		boolean count = isNew && !isOnScreen();
		synchronized (this) {
			mGroups.add(new MessageGroup(author, fileName, System.currentTimeMillis(),
					MessageGroup.SPECIAL_DATA_FILE_TRANSFER, MessageGroup.SEND_STATE_SENT,
					idFileTransfer, progress));
			if (count)
				mNumNewMessages++;
		}
		notifyChanged(count);
	}

	/**
	 * Sends a message of the host to the receiver and adds it to the conversation. A message for
	 * an offline contact, or one the chat could not send, is queued: it is kept in the pending
	 * messages file and sent by GtokApplication.sendQueuedMessage when the contact comes online.
	 */
	public void sendMessage(String message) throws GtokConnectionException {
		GtokApplication application = GtokApplication.getInstance();
		GtokContactList contactList = application.getContactListInstance();
		String receiverId = mReceiverId;
		Person receiver = contactList.getContact(receiverId);
		GtokChat chat = mChat;

		int sent = 0;
		if (chat != null
				&& (receiver instanceof Group || receiver != null && receiver.getState() != 5)) {
			sent = chat.sendMessage(message, receiverId, false);
		}

		boolean queued = sent == 0;
		MessageGroup group;
		boolean newGroup;
		synchronized (this) {
			int size = mGroups.size();
			group = addToGroups(contactList.getHost(), message, queued,
					System.currentTimeMillis(), MessageGroup.SPECIAL_DATA_NONE);
			newGroup = mGroups.size() > size;
		}
		notifyChanged(false);

		if (queued) {
			if (newGroup)
				application.enqueueMessageAsync(receiverId, group);
			else
				application.saveQueuedMessagesAsync();
		}
	}

	/**
	 * Moves the conversation of oldOwner to the group chat newOwner, which it now belongs to.
	 * Returns the conversation moved, or null if oldOwner had none.
	 */
	public static ConversationBuffer swapChatOwners(Person oldOwner, Group newOwner) {
		ConversationBuffer conv = oldOwner.conversation;
		if (conv == null)
			return null;

		ConversationCollection collection = conv.mCollection;
		if (collection != null && newOwner.conversation != null
				&& newOwner.conversation != conv) {
			// The group keeps a single conversation
			collection.remove(newOwner);
		}

		conv.mReceiverId = newOwner.getId();
		newOwner.conversation = conv;
		newOwner.hasConversation = true;
		oldOwner.conversation = null;
		oldOwner.hasConversation = false;

		if (collection != null)
			collection.notifyConversationsChanged();
		conv.sendUpdateBroadcast();
		return conv;
	}

	/**
	 * Called by the ConversationCollection when the buffer is put in it (collection and receiver
	 * set) or removed from it (null, null).
	 */
	void setOwner(ConversationCollection collection, String receiverId) {
		mCollection = collection;
		if (receiverId != null)
			mReceiverId = receiverId;
	}

	synchronized int getNumNewMessages() {
		return mNumNewMessages;
	}

	/**
	 * The user has read the conversation: its new messages stop counting.
	 */
	public void resetNumNewMessages() {
		synchronized (this) {
			if (mNumNewMessages == 0)
				return;
			mNumNewMessages = 0;
		}
		ConversationCollection collection = mCollection;
		if (collection != null)
			collection.notifyConversationsChanged();
	}

	/**
	 * Appends the messages not yet logged to the conversation log of this receiver, a text file
	 * in the application's database folder.
	 */
	synchronized void save() {
		if (mReceiverId == null || mGroups.size() == 0)
			return;
		BufferedWriter out = null;
		try {
			String fileName = GtokApplication.getExternalStorageDatabaseDir() + "Log-"
					+ GtokApplication.getInstance().uid + "-" + mReceiverId + ".txt";
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true),
					"UTF-8"));

			for (int i = mFirstUnsavedGroup; i < mGroups.size(); i++) {
				MessageGroup group = mGroups.get(i);
				int numMessages = group.getNumMessages();
				if (group.savedMessages == 0) {
					out.write("[" + dateFormat.format(new Date(group.getDate())) + "] "
							+ group.getAuthorName());
					out.newLine();
				}
				for (int j = group.savedMessages; j < numMessages; j++) {
					out.write(group.getMessage(j));
					out.newLine();
				}
				group.savedMessages = numMessages;
			}
			// The last group may still grow
			mFirstUnsavedGroup = mGroups.size() - 1;
		} catch (NoExternalStorageException e) {
			Log.d("Go!Chat", "No external storage, conversation log not saved");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void add(Person author, String message, boolean isNew, boolean queued, long date,
			byte specialData) {
		boolean count = isNew && !isOnScreen();
		synchronized (this) {
			addToGroups(author, message, queued,
					date == -1 ? System.currentTimeMillis() : date, specialData);
			if (count)
				mNumNewMessages++;
		}
		notifyChanged(count);
	}

	/**
	 * Appends the message to the last group when it has the same author and send state and both
	 * are plain text; otherwise starts a new group. Returns the group holding the message.
	 */
	private synchronized MessageGroup addToGroups(Person author, String message,
			boolean queued, long date, byte specialData) {
		int sendState = queued ? MessageGroup.SEND_STATE_QUEUED : MessageGroup.SEND_STATE_SENT;
		if (specialData == MessageGroup.SPECIAL_DATA_NONE && mGroups.size() > 0) {
			MessageGroup last = mGroups.get(mGroups.size() - 1);
			if (last.containsSpecialData() == MessageGroup.SPECIAL_DATA_NONE
					&& last.sendState == sendState && last.getAuthorId().equals(author.getId())) {
				last.addMessage(message);
				return last;
			}
		}
		MessageGroup group = new MessageGroup(author, message, date, specialData, sendState);
		mGroups.add(group);
		return group;
	}

	/**
	 * Whether the conversation is the one on screen, whose messages are read as they come.
	 */
	private boolean isOnScreen() {
		GtokService service = GtokApplication.getInstance().mService;
		return service != null && mReceiverId != null
				&& mReceiverId.equals(service.getIdNotificationOff());
	}

	private void notifyChanged(boolean newMessagesChanged) {
		ConversationCollection collection = mCollection;
		if (newMessagesChanged && collection != null)
			collection.notifyConversationsChanged();
		sendUpdateBroadcast();
	}

	private void sendUpdateBroadcast() {
		Intent intent = new Intent(GtokService.ACTION_UPDATE_CHAT);
		intent.putExtra(GtokService.EXTRA_ID, mReceiverId);
		mContext.sendBroadcast(intent);
	}
}

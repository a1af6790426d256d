package com.brivaria.gochat;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Consecutive messages of one author in a conversation, shown together. A group holds either
 * plain text messages or one special entry (a buzz, an error, a file transfer, someone joining or
 * leaving a group chat). Groups of messages that wait for their receiver are written to the
 * pending messages file, so every field is of java.lang, java.util or this package.
 */
public class MessageGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Values of containsSpecialData(). */
	public static final byte SPECIAL_DATA_NONE = 1;
	public static final byte SPECIAL_DATA_FILE_TRANSFER = 2;
	public static final byte SPECIAL_DATA_ERROR = 7;
	public static final byte SPECIAL_DATA_BUZZ = 8;
	public static final byte SPECIAL_DATA_JOINED = 9;
	public static final byte SPECIAL_DATA_LEFT = 10;

	/** Values of sendState. */
	public static final int SEND_STATE_QUEUED = 0;
	public static final int SEND_STATE_SENT = 1;

	/**
	 * SEND_STATE_QUEUED while the group waits in the pending messages queue, SEND_STATE_SENT once it
	 * has gone out, and for every group that was received.
	 */
	public volatile int sendState;

	private final String mAuthorId;
	private final String mAuthorName;
	private final long mDate;
	private final byte mSpecialData;
	private final Long mFileTransferId;
	private final int mFileTransferProgress;
	private final ArrayList<String> mMessages;

	/**
	 * Number of messages already written to the conversation log. It is not kept in the pending
	 * messages file.
	 */
	transient int savedMessages;

	MessageGroup(Person author, String message, long date, byte specialData, int sendState) {
		this(author, message, date, specialData, sendState, null, -1);
	}

	MessageGroup(Person author, String message, long date, byte specialData, int sendState,
			Long fileTransferId, int fileTransferProgress) {
		mAuthorId = author.getId();
		mAuthorName = author.getName();
		mDate = date;
		mSpecialData = specialData;
		this.sendState = sendState;
		mFileTransferId = fileTransferId;
		mFileTransferProgress = fileTransferProgress;
		mMessages = new ArrayList<String>();
		mMessages.add(message);
	}

	/**
	 * Time of the first message of the group, in milliseconds.
	 */
	public long getDate() {
		return mDate;
	}

	/**
	 * The messages of the group, one per line.
	 */
	public synchronized String getMessages() {
		StringBuilder messages = new StringBuilder();
		for (int i = 0; i < mMessages.size(); i++) {
			if (i > 0)
				messages.append('\n');
			messages.append(mMessages.get(i));
		}
		return messages.toString();
	}

	/**
	 * SPECIAL_DATA_NONE for plain text, otherwise the kind of special entry the group holds.
	 */
	public byte containsSpecialData() {
		return mSpecialData;
	}

	/**
	 * Text telling what the special entry of the group is; for a file transfer, the file name.
	 * null for plain text.
	 */
	public String getSpecialDataString() {
		if (mSpecialData == SPECIAL_DATA_FILE_TRANSFER)
			return getMessages();
		return getSpecialDataString(mSpecialData);
	}

	/**
	 * Text telling what a special entry is, to be put after the name of its author. null for plain
	 * text and file transfers.
	 */
	public static String getSpecialDataString(Byte specialData) {
		int res;
		switch (specialData.byteValue()) {
		case SPECIAL_DATA_ERROR:
			res = R.string.following_message_error_send;
			break;
		case SPECIAL_DATA_BUZZ:
			res = R.string.buzz;
			break;
		case SPECIAL_DATA_JOINED:
			res = R.string.contact_joined_chat;
			break;
		case SPECIAL_DATA_LEFT:
			res = R.string.contact_left_chat;
			break;
		default:
			return null;
		}
		return GtokApplication.getInstance().getResources().getString(res);
	}

	public String getAuthorId() {
		return mAuthorId;
	}

	/**
	 * Id of the file transfer of a SPECIAL_DATA_FILE_TRANSFER group, for
	 * GtokApplication.getFileTransferState; null for other groups.
	 */
	public Long getFileTransferId() {
		return mFileTransferId;
	}

	/**
	 * Name of the author when the message was added, or its id if it had none.
	 */
	public String getAuthorName() {
		return mAuthorName != null ? mAuthorName : mAuthorId;
	}

	synchronized void addMessage(String message) {
		mMessages.add(message);
	}

	synchronized int getNumMessages() {
		return mMessages.size();
	}

	synchronized String getMessage(int index) {
		return mMessages.get(index);
	}

	/**
	 * The pending messages file may be written while the author adds to the group.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}

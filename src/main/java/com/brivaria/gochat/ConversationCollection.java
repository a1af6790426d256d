package com.brivaria.gochat;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;

/**
 * The open conversations, one ConversationBuffer per contact or group, in the order they were
 * opened. Putting or removing one keeps the owner's conversation fields in step. Observers (the
 * open chats list) are told of every change on the thread of the handler given.
 */
public class ConversationCollection {

	private final ArrayList<ConversationBuffer> mBuffers;
	private final Context mContext;
	private final Handler mHandler;
	private final DataSetObservable mObservable;

	private final Runnable mNotifyObservers = new Runnable() {
		@Override
		public void run() {
			mObservable.notifyChanged();
		}
	};

	public ConversationCollection(Context context, Handler handler) {
		mBuffers = new ArrayList<ConversationBuffer>();
		mContext = context.getApplicationContext();
		mHandler = handler;
		mObservable = new DataSetObservable();
	}

	/**
	 * The conversation of the contact or group with that id, or null.
	 */
	public synchronized ConversationBuffer get(String id) {
		int index = indexOf(id);
		return index == -1 ? null : mBuffers.get(index);
	}

	public synchronized ConversationBuffer get(int index) {
		return mBuffers.get(index);
	}

	public synchronized int size() {
		return mBuffers.size();
	}

	/**
	 * Makes buffer the conversation of person and tells the contact list.
	 */
	public void put(Person person, ConversationBuffer buffer) {
		put(person, buffer, true);
	}

	/**
	 * Makes buffer the conversation of person, in place of the one it had.
	 * 
	 * @param notify
	 *            whether the contact list is told (GtokService.ACTION_UPDATE_LIST); callers that
	 *            tell it themselves pass false
	 */
	public void put(Person person, ConversationBuffer buffer, boolean notify) {
		synchronized (this) {
			int index = indexOf(person.getId());
			if (index == -1) {
				mBuffers.add(buffer);
			} else {
				mBuffers.get(index).setOwner(null, null);
				mBuffers.set(index, buffer);
			}
			buffer.setOwner(this, person.getId());
			person.conversation = buffer;
			person.hasConversation = true;
		}
		notifyConversationsChanged();
		person.listChanged(); // the Open chats group follows
		if (notify)
			GtokService.notifyContactListChanged(mContext, true);
	}

	/**
	 * Closes the conversation of person, if it has one.
	 */
	public synchronized void remove(Person person) {
		int index = indexOf(person.getId());
		if (index != -1)
			remove(person, index);
	}

	/**
	 * Closes the conversation at index, which belongs to person. Its messages go to the
	 * conversation log.
	 */
	public void remove(Person person, int index) {
		final ConversationBuffer buffer;
		synchronized (this) {
			buffer = mBuffers.remove(index);
			buffer.setOwner(null, null);
			person.conversation = null;
			person.hasConversation = false;
		}
		GtokApplication.getDBRequestsQueueInstance().post(new Runnable() {
			@Override
			public void run() {
				buffer.save();
			}
		});
		notifyConversationsChanged();
		person.listChanged(); // the Open chats group follows
		GtokService.notifyContactListChanged(mContext, true);
	}

	/**
	 * Number of new messages in all the conversations.
	 */
	public synchronized int getNumNewMessages() {
		int count = 0;
		for (ConversationBuffer buffer : mBuffers) {
			count += buffer.getNumNewMessages();
		}
		return count;
	}

	/**
	 * Writes the messages of every conversation to the conversation logs.
	 */
	public synchronized void saveAll() {
		for (ConversationBuffer buffer : mBuffers) {
			buffer.save();
		}
	}

	void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}

	/**
	 * Tells the observers once, on the handler's thread, however many changes come before.
	 */
	void notifyConversationsChanged() {
		mHandler.removeCallbacks(mNotifyObservers);
		mHandler.post(mNotifyObservers);
	}

	private int indexOf(String id) {
		for (int i = 0; i < mBuffers.size(); i++) {
			if (id.equals(mBuffers.get(i).getReceiverId()))
				return i;
		}
		return -1;
	}
}

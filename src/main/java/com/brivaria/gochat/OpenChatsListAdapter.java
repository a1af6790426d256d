package com.brivaria.gochat;

import java.util.ArrayList;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivaria.gochat.view.OpenChatsView;

/**
 * The open conversations shown by an OpenChatsView: one row per conversation with the name of
 * its contact and, but for the no-count person, its number of new messages. Between onResume and
 * onPause it follows the conversation collection, and tells the view when its last chat closes.
 */
public class OpenChatsListAdapter extends BaseAdapter {

	private final Context mContext;
	private final OpenChatsView mView;
	private ArrayList<ConversationBuffer> mItems;
	private Person mNoCountPerson;
	private ConversationCollection mConversations;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
			if (mItems.size() == 0)
				mView.notifyEmptyAdapter();
		}
	};

	public OpenChatsListAdapter(Context context, OpenChatsView view) {
		mContext = context;
		mView = view;
		mItems = new ArrayList<ConversationBuffer>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row;
		if (convertView instanceof TextView) {
			row = (TextView) convertView;
		} else {
			row = new TextView(mContext);
			row.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, OpenChatsView.LIST_ROW_HEIGHT));
			row.setGravity(Gravity.CENTER_VERTICAL);
			int padding = GtokApplication.getInstance().toDip(10);
			row.setPadding(padding, 0, padding, 0);
			row.setSingleLine(true);
			row.setEllipsize(TextUtils.TruncateAt.END);
			row.setTextColor(GtokApplication.RES_COLOR_FRIENDLIST_ROW_NICKNAME_TEXT != 0
					? mContext.getResources().getColor(
							GtokApplication.RES_COLOR_FRIENDLIST_ROW_NICKNAME_TEXT)
					: Color.BLACK);
		}

		ConversationBuffer conv = mItems.get(position);
		String id = conv.getReceiverId();
		String name = null;
		GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
		if (contactList != null) {
			Person person = contactList.getContact(id);
			if (person != null)
				name = person.getName();
		}
		if (name == null)
			name = id;

		int newMessages = conv.getNumNewMessages();
		if (newMessages > 0 && (mNoCountPerson == null || !mNoCountPerson.getId().equals(id)))
			row.setText(name + " (" + newMessages + ")");
		else
			row.setText(name);
		return row;
	}

	/**
	 * Stops following the conversations.
	 */
	public void onPause() {
		if (mConversations != null) {
			mConversations.unregisterDataSetObserver(mObserver);
			mConversations = null;
		}
	}

	/**
	 * Follows the conversations of the current session and shows them.
	 */
	public void onResume() {
		onPause();
		mConversations = GtokApplication.getInstance().getConversationCollectionInstance();
		if (mConversations != null)
			mConversations.registerDataSetObserver(mObserver);
		refresh();
	}

	/**
	 * The new messages of person are not counted, as its conversation is the one on screen.
	 */
	public void setNoCountPerson(Person person) {
		mNoCountPerson = person;
		notifyDataSetChanged();
	}

	/**
	 * Takes the conversations again and fits the list to them.
	 */
	private void refresh() {
		ArrayList<ConversationBuffer> items = new ArrayList<ConversationBuffer>();
		ConversationCollection conversations = mConversations;
		if (conversations != null) {
			synchronized (conversations) {
				for (int i = 0; i < conversations.size(); i++) {
					items.add(conversations.get(i));
				}
			}
		}
		mItems = items;
		notifyDataSetChanged();

		mView.setListHeight(items.size());
	}
}

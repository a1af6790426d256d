package com.brivaria.gochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.themes.ThemesHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The groups of the friend list with their contacts, as GtokContactList keeps them. The leading
 * characters of the built-in groups' names sort them: Favorites, Open chats and Group chats before
 * the contacts' own groups, Other contacts and Offline after them. refresh() takes a copy of the
 * lists, so the list view sees them change only when it is told.
 */
public class FriendGroupsAdapter extends BaseExpandableListAdapter {

	public static final String OTHER_CONTACTS = "\uFFFDOTHER_CONTACTS";
	public static final String OFFLINE = "\uFFFD\uFFFDOFFLINE";
	// The names ContactListUpdate gives these groups.
	public static final String FAVORITES = "      FAVORITE_GROUP";
	public static final String OPEN_CHATS = "     OPEN_CHATS";
	public static final String GROUP_CHATS = "    GROUP_CHATS";

	private final Activity mActivity;
	private final LayoutInflater mInflater;
	private final FriendRowAdapter mRowAdapter;

	private ArrayList<String> mGroupNames = new ArrayList<String>();
	private ArrayList<ArrayList<Person>> mGroups = new ArrayList<ArrayList<Person>>();

	public FriendGroupsAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mRowAdapter = new FriendRowAdapter(activity, new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Takes the contact list's groups as they are now, leaving out Favorites and Open chats while
	 * GtokApplication.showFavorites or showOpenChats is off. Runs on the contact list's handler
	 * thread, the main one.
	 */
	public void refresh(GtokContactList contactList) {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<ArrayList<Person>> groups = new ArrayList<ArrayList<Person>>();
		HashMap<String, ArrayList<Person>> groupList = contactList.getGroupList();
		for (String name : contactList.getGroupNames()) {
			if (name.equals(FAVORITES) && !GtokApplication.showFavorites
					|| name.equals(OPEN_CHATS) && !GtokApplication.showOpenChats)
				continue;
			ArrayList<Person> group = groupList.get(name);
			if (group == null || group.isEmpty())
				continue;
			names.add(name);
			groups.add(new ArrayList<Person>(group));
		}
		mGroupNames = names;
		mGroups = groups;
		notifyDataSetChanged();
	}

	/**
	 * The group's name as GtokContactList keeps it.
	 */
	public String getGroupName(int groupPosition) {
		return mGroupNames.get(groupPosition);
	}

	/**
	 * The name shown for a group: the built-in ones have their own.
	 */
	public String getGroupLabel(String name) {
		if (name.equals(OTHER_CONTACTS))
			return mActivity.getString(R.string.group_other_contacts);
		if (name.equals(OFFLINE))
			return mActivity.getString(R.string.group_offline);
		if (name.equals(FAVORITES))
			return mActivity.getString(R.string.group_favorites);
		if (name.equals(OPEN_CHATS))
			return mActivity.getString(R.string.group_open_chats);
		if (name.equals(GROUP_CHATS))
			return mActivity.getString(R.string.group_group_chats);
		return name;
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return mGroupNames.get(groupPosition);
	}

	public Person getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.friend_list_group, parent, false);
		String name = mGroupNames.get(groupPosition);
		convertView.setBackgroundDrawable(ThemesHelper.get_bg_group_friendlist(groupPosition));

		ImageView icon = (ImageView) convertView.findViewById(R.id.group_icon);
		if (name.equals(FAVORITES)) {
			icon.setImageDrawable(ThemesHelper.get_ic_favorites_group());
			icon.setVisibility(View.VISIBLE);
		} else if (name.equals(OPEN_CHATS)) {
			icon.setImageDrawable(ThemesHelper.get_ic_openchats_group());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}

		((TextView) convertView.findViewById(R.id.group_name)).setText(getGroupLabel(name));
		TextView count = (TextView) convertView.findViewById(R.id.group_count);
		count.setText(String.valueOf(getChildrenCount(groupPosition)));
		count.setBackgroundDrawable(ThemesHelper.get_ic_counter_friendlist_group());
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return mRowAdapter.getView(getChild(groupPosition, childPosition), convertView, parent);
	}

}

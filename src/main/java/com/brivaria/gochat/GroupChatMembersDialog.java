/*
 * Builds the dialog from the group's members at the moment show() is called, so members added
 * afterwards appear only when it is shown again.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * Lists the names of a group chat's members under the group's name.
 */
public class GroupChatMembersDialog {

	private final Activity mActivity;
	private final Group mGroup;

	public GroupChatMembersDialog(Activity activity, Group group) {
		mActivity = activity;
		mGroup = group;
	}

	public void show() {
		ArrayList<Person> members = mGroup.getMembers();
		CharSequence[] names = new CharSequence[members.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = members.get(i).getName();
		// With a null item listener, tapping a name does nothing; the OK button only closes the
		// dialog.
		new AlertDialog.Builder(mActivity).setTitle(mGroup.getName()).setItems(names, null)
				.setPositiveButton(R.string.ok, null).show();
	}

}

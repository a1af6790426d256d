/*
 * Friend list screen that takes its state labels from the Yahoo session singleton and inherits all
 * other behaviour from FriendListActivity.
 */
package com.brivaria.gochat.yahoomessenger.activities;

import com.brivaria.gochat.FriendListActivity;
import com.brivaria.gochat.yahoomessenger.YahooManager;

public class GoChatYahooFriendListActivity extends FriendListActivity {

	@Override
	protected int translateStateToStringId(int state) {
		return YahooManager.getInstance().translateStateToStringId(state);
	}
}

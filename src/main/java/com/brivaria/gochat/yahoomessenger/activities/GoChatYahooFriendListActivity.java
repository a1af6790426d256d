package com.brivaria.gochat.yahoomessenger.activities;

import com.brivaria.gochat.FriendListActivity;

public class GoChatYahooFriendListActivity extends FriendListActivity {
}

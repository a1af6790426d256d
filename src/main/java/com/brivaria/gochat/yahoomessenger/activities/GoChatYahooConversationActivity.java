package com.brivaria.gochat.yahoomessenger.activities;

import android.app.Activity;

public class GoChatYahooConversationActivity extends Activity {
}

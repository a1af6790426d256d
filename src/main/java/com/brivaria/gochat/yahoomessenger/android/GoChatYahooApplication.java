/*
 * Android application object for the Yahoo variant: it plugs Yahoo-specific pieces into the
 * GtokApplication base, such as the database, activity, service and preferences classes, the
 * smiley parser, and a connection that is always the YahooManager singleton. It also owns the
 * notification thread, started once through the aliveNT flag on YahooManager. When connectivity is
 * lost, a delayed runnable interrupts that thread, if it is running, and reconnects the session.
 */
package com.brivaria.gochat.yahoomessenger.android;

import com.brivaria.gochat.DBContacts;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokConnection;
import com.brivaria.gochat.LoginActivity;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.SmileyParser;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.GoChatYahooDatabase;
import com.brivaria.gochat.yahoomessenger.GoChatYahooPreferences;
import com.brivaria.gochat.yahoomessenger.NotificationThread;
import com.brivaria.gochat.yahoomessenger.YahooManager;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooCatFileActivity;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooConversationActivity;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooFriendListActivity;
import com.brivaria.gochat.yahoomessenger.activities.GoChatYahooLoginActivity;

public class GoChatYahooApplication extends GtokApplication{

	/**
	 * Last thread started by startNoificationThread; the connectivity-lost callback interrupts it.
	 */
	NotificationThread t;
	
	public static GtokApplication getInstance() {
		return getYahooInstance();
	}
	
	public static GoChatYahooApplication getYahooInstance() {
		// Casts the shared base instance, throwing ClassCastException if it is another subclass.
		return (GoChatYahooApplication) GtokApplication.mInstance;
	}
	
	
	public void startNoificationThread(){
		
		// aliveNT is set before start, so further calls do nothing until onConnectivityLost clears
		// it.
		if(!YahooManager.getInstance().aliveNT){		
			YahooManager.getInstance().aliveNT = true;
			t = new NotificationThread();
			t.start();
		}
		
	}
	
	@Override
	public void onCreate() {
		
		// Assigned before super.onCreate() so the value is already set while the base class starts
		// up.
		DIR_MARKET_PRO = "market://details?id=com.spartancoders.gochatfb";		
		
		super.onCreate();
	}
	
	@Override
	public DBContacts createDBContacts() throws NoExternalStorageException {
		return new GoChatYahooDatabase();
	}
	
	@Override
	protected GtokConnection getNewConnectionInstance(String userName, int id,
			String hostname, boolean clearSession) {
		// The user name, id, host and clearSession arguments are ignored; every call yields the
		// same YahooManager.
		return YahooManager.getInstance();
	}

	@Override
	public boolean isSessionValid() {
		return !YahooManager.getInstance().needNewSession;
	}

	@Override
	public void logout() {
		LoginActivity.clearLogin(getSharedPreferences(PreferencesMenu.PREFERENCES, MODE_PRIVATE));
	}

	@Override
	public Class<?> getFriendListActivityClass() {
		return GoChatYahooFriendListActivity.class;
	}

	@Override
	public Class<?> getConversationActivityClass() {
		return GoChatYahooConversationActivity.class;
	}

	@Override
	public Class<?> getGtokServiceClass() {
		return GoChatYahooService.class;
	}
	
	@Override
	public Class<?> getLoginActivityClass() {
		return GoChatYahooLoginActivity.class;
	}
	
	@Override
	public Class<?> getFileManagerActivityClass() {		
		return GoChatYahooCatFileActivity.class;
	}

	@Override
	public Class<?> getPreferencesMenuClass() {
		return GoChatYahooPreferences.class;
	}

	@Override
	public String getApplicationPackageName() {
		return "com.brivaria.gochat.yahoomessenger";
	}

	@Override
	public String getDBCacheDirName() {
		return "GoChatYahoo";
	}

	@Override
	protected SmileyParser getSmileyParser() {
		return new BasicSmileyMap();
	}

	@Override
	public int getApplicationId() {
		return 1;
	}
	
	@Override
	public void onConnectivityLost() {
		// Cleared at once, so startNoificationThread can launch a new thread even before the
		// delayed check runs.
		YahooManager.getInstance().aliveNT = false;
		postRunnable(new Runnable() {
			
			@Override
			public void run() {
				// Only a running thread is interrupted and followed by a reconnect, with both
				// reconnectSession arguments false.
				if(NotificationThread.isRunning) {					
					t.interrupt();
					DebugLog.addLog("Llamo a recconectSession desde onConnectivityLost en GoChatYahooApplication");
					YahooManager.getInstance().reconnectSession(false, false);
				}
			}
		}, 1000);
	}
	
	@Override
	public boolean hasProVersion() {		
		return false;
	}

	public String getDirectoryDownload() {
		return DIR_DOWNLOADS;
	}
	
}

/*
 * Keeps a chat session alive as an abstract Android service: it logs in on worker threads with
 * retries and reconnects on connectivity changes, alarms and errors. It also turns incoming
 * messages and presence changes into conversation buffers, contact list changes, status-bar
 * notifications and home-screen widget refreshes, and it uploads and downloads media over HTTP.
 * Every start request runs the foreground notification first and then handleIntent, which
 * dispatches on the intent action. The broadcast receivers created in onCreate feed back into the
 * same paths. mIsConnecting allows one login at a time. Login fills mConnection, mContactList and
 * mConversations, freeSingletons clears them on disconnect, and mRunningThreads tracks the worker
 * threads that interruptThreads stops.
 */
package com.brivaria.gochat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.tools.CacheHelper;
import com.brivaria.gochat.tools.ContentResolverTools;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.JavaTools;
import com.brivaria.gochat.tools.ServerUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * Subclasses supply the host name, port and connection data that getNewConnection passes to the
 * application when it builds each connection.
 */
public abstract class GtokService extends Service{

	//Actions
	public static final String 	ACTION_SEND_BUZZ = GtokApplication.PACKAGE_NAME + ".ACTION_SEND_BUZZ",
								ACTION_INCORRECT_PASSWORD = GtokApplication.PACKAGE_NAME + ".ACTION_INCORRECT_PASSWORD",
								ACTION_UPDATE_LIST = GtokApplication.PACKAGE_NAME + ".ACTION_UPDATE_LIST",
								ACTION_UPDATE_HEADER = GtokApplication.PACKAGE_NAME + ".ACTION_UPDATE_HEADER",
								ACTION_UPDATE_CHAT = GtokApplication.PACKAGE_NAME + ".ACTION_UPDATE_CHAT",
								ACTION_REMOVE_NOTIFICATIONS = GtokApplication.PACKAGE_NAME + ".ACTION_REMOVE_NOTIFICATIONS",
								ACTION_REMOVE_FAVORITE_NOTIFICATIONS = GtokApplication.PACKAGE_NAME + ".ACTION_REMOVE_FAVORITE_NOTIFICATIONS",
								ACTION_NEW_STATUS = GtokApplication.PACKAGE_NAME + ".ACTION_NEW_STATUS",
								ACTION_CONNECTION_LOST = GtokApplication.PACKAGE_NAME + ".ACTION_CONNECTION_LOST",
								ACTION_RECONNECTION_SUCCESSFUL = GtokApplication.PACKAGE_NAME + ".ACTION_RECONNECTION_SUCCESSFUL",
								ACTION_RECONNECTION_IN_PROGRESS = GtokApplication.PACKAGE_NAME + ".ACTION_RECONNECTION_IN_PROGRESS",
								ACTION_RECONNECT = GtokApplication.PACKAGE_NAME + ".ACTION_RECONNECT",
								ACTION_RECONNECT_FAILOVER = GtokApplication.PACKAGE_NAME + ".ACTION_RECONNECT_FAILOVER",
								ACTION_CONTACT_WRITING = GtokApplication.PACKAGE_NAME + ".ACTION_CONTACT_WRITING",
								ACTION_LOGIN = GtokApplication.PACKAGE_NAME + ".ACTION_LOGIN",
								ACTION_GTOK_INIT = GtokApplication.PACKAGE_NAME + ".ACTION_GTOK_INIT",
								ACTION_CONNECTION_FAILED = GtokApplication.PACKAGE_NAME + ".ACTION_CONNECTION_FAILED",
								ACTION_LOGOUT = GtokApplication.PACKAGE_NAME + ".ACTION_LOGOUT",
								ACTION_FRIEND_REQUEST = GtokApplication.PACKAGE_NAME + ".ACTION_FRIEND_REQUEST",
								ACTION_WIDGET_UPDATE = GtokApplication.PACKAGE_NAME + ".ACTION_WIDGET_UPDATE",
								ACTION_RECONNECT_ERROR = GtokApplication.PACKAGE_NAME + ".ACTION_RECONNECT_ERROR",
								ACTION_DENY_FILE_TRANSFER = GtokApplication.PACKAGE_NAME + ".ACTION_DENY_FILE_TRANSFER",
								ACTION_ACCEPT_FILE_TRANSFER = GtokApplication.PACKAGE_NAME + ".ACTION_ACCEPT_FILE_TRANSFER",
								ACTION_FILE_TRANSFER_COMPLETED = GtokApplication.PACKAGE_NAME + ".ACTION_TRANSFER_COMPLETED",
								ACTION_FILE_TRANSFER_PROGRESS = GtokApplication.PACKAGE_NAME + ".ACTION_TRANSFER_PROGRESS",
								ACTION_FILE_TRANSFER_INIT = GtokApplication.PACKAGE_NAME + ".ACTION_TRANSFER_INIT",
								ACTION_ERROR_UPLOAD = GtokApplication.PACKAGE_NAME + ".ACTION_UPLOAD_ERROR",
								ACTION_UPLOAD_IMAGE = GtokApplication.PACKAGE_NAME + ".ACTION_UPLOAD_IMAGE",
								ACTION_UPLOAD_VIDEO = GtokApplication.PACKAGE_NAME + ".ACTION_UPLOAD_VIDEO",
								ACTION_UPLOAD_AUDIO = GtokApplication.PACKAGE_NAME + ".ACTION_UPLOAD_AUDIO",
								ACTION_UPLOAD_COMPLETED = GtokApplication.PACKAGE_NAME + ".ACTION_UPLOAD_COMPLETED",
								ACTION_DOWNLOAD_IMAGE = GtokApplication.PACKAGE_NAME + ".ACTION_DOWNLOAD_IMAGE",
								ACTION_QUEUED_MESSAGES_SENT = GtokApplication.PACKAGE_NAME + ".QUEUED_MESSAGES_SENT",
								ACTION_PERIODIC_RECONNECT = GtokApplication.PACKAGE_NAME + ".ACTION_PERIODIC_RECONNECT";
    
    //Extras
    public static final String 	EXTRA_MESSAGE = GtokApplication.PACKAGE_NAME + ".EXTRA_MESSAGE",
    							EXTRA_ERASE_DATA = GtokApplication.PACKAGE_NAME + ".EXTRA_ERASE_DATA",
    							EXTRA_URI_STRING = GtokApplication.PACKAGE_NAME + ".EXTRA_URI_STRING";
    
    //Preferences
    public static final String PREFS_NUM_CONVERS = "numConvers",
    												PREFS_CONVER_OPEN = "openConver",
    												PREFS_NEW_MESSAGES = "newMessages",
    												PREFS_AUTHENTICATED = "auth";
    
    //States
    public static final byte CONNECTED = 0,
    										RECONNECTING = 1,
    										DISCONNECTED = 2;
    
    /**
     * Parameter types used in onCreate to look up startForeground(int, Notification) by
     * reflection; if the lookup fails, the setForeground fallback is used.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    /**
     * Parameter types for the reflective stopForeground(boolean) lookup done in onCreate together
     * with startForeground.
     */
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    /**
     * Parameter types for setForeground(boolean), looked up lazily only when the
     * startForeground/stopForeground lookup failed.
     */
    private static final Class[] mSetForegroundSignature = new Class[] {
    	boolean.class};
    
    //Constants
    public static final String EXTRA_FILE_ID = "file_id";
    /**
     * Number of passes of the login retry loop; after a GtokConnectionException every pass but the
     * last waits 3000 ms, so a full failure costs at most four attempts and three waits.
     */
    private static final int MAX_NUM_RETRIES = 4;
    /**
     * 1,300,000 ms (about 21.7 minutes) measured against mLastReconnection: inside this window
     * reconnectFromError does nothing and a non-Wi-Fi connectivity change schedules an alarm
     * instead of reconnecting at once.
     */
    private static final long MIN_INTERVAL_RECONNECT = 1300000;
    /**
     * Alarm backoff starts at 300,000 ms and is multiplied by 3 after each GtokConnectionException
     * in reconnectAlarm, capped at 2,400,000 ms, giving delays of 5, 15, then 40 minutes (45 is
     * capped). MIN_TIME_OFFLINE_ONLINE suppresses repeat online notifications for one contact for
     * 10 minutes; MIN_TIME_WIDGET_UPDATE is the 3000 ms widget throttle window.
     */
    private static final long RECONNECT_MIN_INTERVAL_ALARM = 300000,
    	RECONNECT_MAX_INTERVAL_ALARM = 2400000,
    	RECONNECT_MULTIPLIER_ALARM = 3,
    	MIN_TIME_OFFLINE_ONLINE = 600000,
    	MIN_TIME_WIDGET_UPDATE = 3000;
    
    /**
     * Intent extra keys shared with callers; EXTRA_CMD carries EXTRA_CMD_LAST_EVENT or
     * EXTRA_CMD_UPDATE_ALL to UpdateWidgetTask.
     */
    public static final String EXTRA_ID = "id",
    													EXTRA_COMPOSING = "composing",
    													EXTRA_CONN_TYPE = "conn_type",
    													EXTRA_CMD = "cmd",
    													EXTRA_CMD_LAST_EVENT = "cmd_last_event",
    													EXTRA_CMD_UPDATE_ALL = "cmd_update_all",
    													EXTRA_FORCE_UPDATE = "force_update",
    													EXTRA_ID_ARRAY = "id_array",
    													EXTRA_SAVE = "save";
    
    /**
     * Bit flags OR-ed together for updateAllWidgets and updateAllWidgetsFromThread, which mask out
     * each bit on its own; for example FORCE|INSTANT is 5.
     */
    public static final byte FLAG_FORCE_UPDATE = 1,
											    		FLAG_OPTIMIZED_UPDATE = 2,
											    		FLAG_INSTANT_UPDATE = 4;
    
    /**
     * 409,600 bytes; image files larger than this are decoded with a sample size in uploadImage
     * instead of at full resolution.
     */
    public static final long MAX_PHOTO_SIZE = 400 * 1024;
    
    //Notifs
    public static final byte NOTIF_ID = 1,
    											NOTIF_FAVORITE_ID = 2,
    											NOTIF_FAVORITE_OFFLINE_ID = 3;
    
    //Variables
    public static int pendingNotifs = 0;
    /**
     * Number of extra favorites that came online while a favorites notification was already
     * scheduled; reset to 0 each time a new delayed notification is posted.
     */
    private int mNumFavoritesToNotify;
    /**
     * Minimum gap in ms between two favorites-online notifications; the delayed post in
     * notificarOnlineOptimized is shortened by the time already passed since mLastNotifUpdate.
     */
    private static final int MIN_TIME_NOTIF_INTERVAL = 3000;
    /**
     * Most recent favorite seen coming online; the scheduled runnable names this person in the
     * ticker text.
     */
    private Person mLastPersonOnline;
    /**
     * True while a delayed favorites notification is queued on mHandler, so later arrivals only
     * raise mNumFavoritesToNotify.
     */
    private boolean mNotifUpdateScheduled;
    private long mLastNotifUpdate;
    private String mLastEventName;
    private String mLastEventDescription;
    /**
     * Avatar array from the last getWidgetAvatars call, reused while mUseCachedBitmap is true.
     */
    private Bitmap[] mLastAvatars;
    /**
     * Tracks screen state from UpdateReceiver; widget updates are deferred while it is false, and
     * it also selects the automessage rule.
     */
    private boolean mIsScreenOn;
    /**
     * Set when a widget update was requested with the screen off; the screen-on broadcast flushes
     * it with a forced instant update.
     */
    private boolean mIsPendingWidgetUpdate;
    /**
     * Time of the last widget update that started the 3000 ms throttle window.
     */
    private long mLastWidgetUpdate;
    /**
     * True while sWidgetUpdateRunnable is queued after a non-optimized update, making further
     * updates inside the window return early.
     */
    private boolean mWidgetUpdateScheduled;
    /**
     * Contact whose event the widget shows; null makes getWidgetAvatars fall back to the host's
     * avatar.
     */
    private Person mLastEventPerson;
    /**
     * False forces getWidgetAvatars to rebuild the avatar array; set to false whenever the
     * widget's person changes.
     */
    private Boolean mUseCachedBitmap;
    private final Object mWidgetAvatarsLock = new Object();
    private NotificationManager mNM;
    /**
     * Guards startForegroundCompat and stopForegroundCompat so repeated start requests do not
     * re-enter foreground mode and stop only runs after a start.
     */
    private boolean mIsForeground;
    /**
     * Worker threads for login and reconnect; each adds itself and removes itself when done, and
     * interruptThreads sets their stop flag and interrupts them.
     */
    private volatile List<StoppableThread> mRunningThreads;
    /**
     * True while login() runs; it doubles as the monitor for every check-and-set of that state,
     * and handleIntent and ConnectivityReceiver read it to skip starting a second login.
     */
    private AtomicBoolean mIsConnecting;
    /**
     * Contacts counted as online by updateFriendList, reset to 0 on each login pass and floored at
     * 0 on decrement.
     */
    private int mNumContactsOnline;
    /**
     * Record which alarm receivers were registered in onCreate so onDestroy only unregisters
     * those.
     */
    private boolean mIsAlarmReceiverRegistered,
    	mIsPeriodicAlarmReceiverRegistered,
    	mIsSoundOn;
    /**
     * ConnectivityReceiver is registered only after a successful login and unregistered in
     * disconnect or onDestroy; this flag, read under mRegisteredReceiverLock, keeps both from
     * running twice.
     */
    private volatile Boolean mIsReceiverRegistered = false;
    private PeriodicReconnectAlarmReceiver mPeriodicReconnectAlarmReceiver;
    
    /**
     * Delivers image download results to observers on mHandler's thread.
     */
    private DownloadImagesObservable mDownloadImagesObservable;
    /**
     * Image ids whose download is in flight; downloadImage skips ids already listed and
     * onPostExecute removes them, both on the main thread.
     */
    private ArrayList<String> mDownloadingIds;
    
    //Locks
    private Object mRegisteredReceiverLock,
    														mNumOnlineLock;
    
  //Methods and stuff
    private Method mStartForeground,
                 mStopForeground,
                 mSetForeground;
    /**
     * Argument arrays reused for every reflective call; onCreate sizes them to match the
     * signatures above.
     */
    private Object[] mSetForegroundArgs,
                   mStartForegroundArgs,
                   mStopForegroundArgs;
    
    //Receivers
    private UpdateReceiver mUpdateReceiver;
    /**
     * Created in onCreate but registered for connectivity changes only in login.
     */
    private ConnectivityReceiver mConnectivityReceiver;
    private ReconnectAlarmReceiver mReconnectAlarmReceiver;
    
    //Wrappers
    private GtokApplication mApplication;
    /**
     * Set during login from the application and cleared by freeSingletons; access that swaps it is
     * synchronized on the service.
     */
    private GtokContactList mContactList;
    private ConversationCollection mConversations;
    /**
     * Host person, cached lazily by setNewStatus and getWidgetAvatars and assigned on first login.
     */
    private Person mHost = null;
    private GtokConnection mConnection;
    private Handler mHandler;
    
  //Preferences
    private SharedPreferences mPrefs;
    /**
     * Favorites listed in the favorites notification text; cleared when that notification is
     * dismissed and shrunk when a favorite goes to state 5.
     */
    private ArrayList<Person> mFavoritesNotif;
    /**
     * Maps a contact id to the time its last online notification was triggered; deleteOnlinePerson
     * removes the entry so the next online event notifies at once.
     */
    private HashMap<String, Long> mFriendsNotified;
    /**
     * Messages from the contact with this id update only the widget instead of raising a
     * status-bar notification.
     */
    private String mIdNotificationOff = null;
    /**
     * 0 after a Wi-Fi reconnect and the current time after other reconnects; compared with
     * MIN_INTERVAL_RECONNECT to rate-limit reconnection.
     */
    private long mLastReconnection = 0;
    /**
     * Current reconnect alarm delay; grows by RECONNECT_MULTIPLIER_ALARM on failures and returns
     * to the minimum on success.
     */
    private long mAlarmReconnectTime;
    
    //Helpers
    private ThumbnailHelper mThumbnailHelper;
    /**
     * Synchronized so worker threads handling incoming messages read the value set by
     * setNotifications.
     */
    public synchronized String getIdNotificationOff()
    {
    	return mIdNotificationOff;
    }
    public synchronized boolean getIsSoundOn(){
    	return mIsSoundOn;
    }
    public ThumbnailHelper getThumbnailHelper(){
    	return mThumbnailHelper;
    }
    
    /**
     * Enters foreground mode once: with the reflective startForeground it passes id and
     * notification; otherwise it invokes setForeground(true) and posts the notification through
     * NotificationManager itself.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (!mIsForeground)
        {
        	// The flag is set before any attempt, so a failed reflective call still counts as
        	// foreground and is not retried.
        	mIsForeground = true;
	        if (mStartForeground != null) {
	            mStartForegroundArgs[0] = Integer.valueOf(id);
	            mStartForegroundArgs[1] = notification;
	            try {
	                mStartForeground.invoke(this, mStartForegroundArgs);
	            } catch (InvocationTargetException e) {
	                // Should not happen.
	                Log.w("Gtok", "Unable to invoke startForeground", e);
	            } catch (IllegalAccessException e) {
	                // Should not happen.
	                Log.w("Gtok", "Unable to invoke startForeground", e);
	            }
	            // Returning here keeps the legacy setForeground path from also running.
	            return;
	        }
	        
	        // Fall back on the old API.
	        try {
	        	// getMethod throws NoSuchMethodException rather than returning null, so a missing
	        	// method ends in the catch below and the null check after it only guards a cached
	        	// lookup.
	        	if (mSetForeground == null)
	        		mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
	        	if (mSetForeground != null)
	        	{
	        		mSetForegroundArgs[0] = Boolean.valueOf(true);
	        		mSetForeground.invoke(this, mSetForegroundArgs);
		            // The legacy setForeground call does not show a notification by itself, so it
		            // is posted here under the same id.
		            mNM.notify(id, notification);
	        	}
	        } catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Leaves foreground mode only if startForegroundCompat entered it, using stopForeground(true)
     * when found, else cancelling the notification and calling setForeground(false).
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mIsForeground)
        {
        	// The flag is cleared even if the reflective call throws, so a later start request can
        	// try again.
        	if (mStopForeground != null) {
	            mStopForegroundArgs[0] = Boolean.TRUE;
	            try {
					mStopForeground.invoke(this, mStopForegroundArgs);
				} catch (InvocationTargetException e) {
					Log.w("ApiDemos", "Unable to invoke stopForeground", e);
				} catch (IllegalAccessException e) {
					Log.w("ApiDemos", "Unable to invoke stopForeground", e);
				}
	            mIsForeground = false;
	            return;
	        }
	        
	        // Fall back on the old API, cancelling the notification before
	        // changing the foreground state.
	        try {
	        	if (mSetForeground == null)
	        		mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
	            // The notification is cancelled and the flag cleared before setForeground(false),
	            // so a failed reflective call still removes it.
	            mNM.cancel(id);
	            mIsForeground = false;
	        	if (mSetForeground != null)
	        	{
	        		mSetForegroundArgs[0] = Boolean.valueOf(false);
	        		mSetForeground.invoke(this, mSetForegroundArgs);
	        	}
	        } catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
        }
    }
    /**
     * Uses the same string resource id as the notification id that startGtokForeground posted
     * under.
     */
    public void stopGtokForeground() {
    	stopForegroundCompat(R.string.foreground_service_started);
    }
    
    public boolean isAuthenticated(){
    	return mApplication.mAuthenticated;
    }
    
    /**
     * Both the chat socket and chat authentication must be up; login uses this to decide whether a
     * new connection is needed.
     */
    private boolean isConnectionEstablished(){
    	return (mConnection != null && mConnection.isConnectedChat() && mConnection.isAuthenticatedChat());
    }
    
    public void setNotificationSound(boolean _mIsSoundOn){
    	mIsSoundOn = _mIsSoundOn;
    }
    public void setNotifications(String idNotificationOff) {
    	mIdNotificationOff = idNotificationOff;
    }
    /**
     * Initializes all shared state before any start request. The update and alarm receivers are
     * registered here, while the connectivity receiver is only created and waits for a successful
     * login.
     */
    public void onCreate() {
    	mApplication = GtokApplication.getInstance();
    	mApplication.mService = this;
    	mIsSoundOn = false;
    	mFriendsNotified = new HashMap<String, Long>();
        mIsForeground = false;
        mIsScreenOn = true;
        mIsPendingWidgetUpdate = false;
        mRegisteredReceiverLock = new Object();
        mNumOnlineLock = new Object();
        mIsConnecting = new AtomicBoolean(false);
        mIsAlarmReceiverRegistered = false;
        mIsPeriodicAlarmReceiverRegistered = false;
        mLastWidgetUpdate = 0;
        mWidgetUpdateScheduled = false;
        mHandler = new Handler();
        mUseCachedBitmap = false;
        mAlarmReconnectTime = RECONNECT_MIN_INTERVAL_ALARM;
        mDownloadImagesObservable = new DownloadImagesObservable();
        mDownloadingIds = new ArrayList<String>();
        mUpdateReceiver = new UpdateReceiver();
        // One receiver serves notification removal, status changes, widget updates and screen
        // on/off events.
        IntentFilter filter = new IntentFilter(ACTION_REMOVE_NOTIFICATIONS);
        filter.addAction(ACTION_NEW_STATUS);
        filter.addAction(ACTION_REMOVE_FAVORITE_NOTIFICATIONS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ACTION_WIDGET_UPDATE);
        this.registerReceiver(mUpdateReceiver, filter);
        mReconnectAlarmReceiver = new ReconnectAlarmReceiver();
        this.registerReceiver(mReconnectAlarmReceiver, new IntentFilter(ACTION_RECONNECT));
        mIsAlarmReceiverRegistered = true;
        mPeriodicReconnectAlarmReceiver = new PeriodicReconnectAlarmReceiver();
        this.registerReceiver(mPeriodicReconnectAlarmReceiver, new IntentFilter(ACTION_PERIODIC_RECONNECT));
        mIsPeriodicAlarmReceiverRegistered = true;
        mPrefs = this.getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);
        mIsReceiverRegistered = false;
        mConnectivityReceiver = new ConnectivityReceiver();
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // If either method is missing both are nulled, so start and stop always pick the same API.
        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        // A synchronized list, because worker threads remove themselves while interruptThreads
        // iterates over it under the same lock.
        mRunningThreads = Collections.synchronizedList(new ArrayList<StoppableThread>());
        mThumbnailHelper = new ThumbnailHelper(this);
        // The application's avatar helper is created here, so getWidgetAvatars depends on onCreate
        // having run.
        mApplication.avatarHelper = new AvatarHelper(this);
        mFavoritesNotif = new ArrayList<Person>();
        // Sizes match the one-, two- and one-parameter signatures declared above.
        mSetForegroundArgs = new Object[1];
        mStartForegroundArgs = new Object[2];
        mStopForegroundArgs = new Object[1];
        super.onCreate();
    }
    
    /**
     * Builds the ongoing notification that opens the friend list; called on every start request,
     * but startForegroundCompat does nothing once already in foreground.
     */
    private void startGtokForeground(){
    	Notification notification = new Notification(R.drawable.gochat_ic_status_bar, getResources().getString(R.string.foreground_service_started), System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, mApplication.getFriendListActivityClass());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	notification.setLatestEventInfo(this, getResources().getString(R.string.gochat_service), getResources().getString(R.string.click_to_open), contentIntent);
    	startForegroundCompat(R.string.foreground_service_started, notification);
    }
    /**
     * Legacy start entry point; performs the same foreground-then-dispatch steps as
     * onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	startGtokForeground();
        handleIntent(intent);
    }
    
    /**
     * Dispatches a start request by action. A null intent is treated as a restart and reconnects
     * only if a session was already authenticated; unknown or null actions do nothing.
     */
    private void handleIntent(Intent intent){
    	if (intent == null)
        {
        	if (mApplication.mAuthenticated)
        	{
        		reconnectAlarm();
        	}
        }
        else
        {
        	String action = intent.getAction();
        	if (action != null)
        	{
	        	// Wi-Fi is the default when the extra is missing, which makes reconnect reset
	        	// mLastReconnection to 0.
	        	int type = -1;
	        	if (action.equals(GtokService.ACTION_RECONNECT_FAILOVER)){
	        		type = intent.getIntExtra(EXTRA_CONN_TYPE, ConnectivityManager.TYPE_WIFI);
	        		reconnect(type);
	        	}
	        	else if (action.equals(GtokService.ACTION_RECONNECT))
	        	{
	        		reconnectAlarm();
	        	}
	        	else if (action.equals(ACTION_LOGIN))
	        	{
	        		// Drops the request when a login is running; login() repeats this check
	        		// atomically, so this only avoids starting a redundant thread.
	        		synchronized (mIsConnecting) {
	       				if (mIsConnecting.get())
	       					return;
					}
	       			// Enabling shouldReconnect lets ConnectivityReceiver react to network changes
	       			// for this session.
	       			GtokApplication.shouldReconnect = true;
	       			initLogin();
	        	}
	        	else if (action.equals(ACTION_RECONNECT_ERROR))
	        	{
	        		synchronized (mIsConnecting) {
	       				if (mIsConnecting.get())
	       					return;
					}
	        		reconnectFromError();
	        	}
	        	else if (action.equals(ACTION_LOGOUT))
	        	{
	        		initLogout();
	        	}
	        	else if (action.equals(GtokService.ACTION_UPLOAD_IMAGE))
	        	{
	        		uploadImage(intent.getData(), intent.getStringArrayListExtra(GtokService.EXTRA_ID_ARRAY), intent.getStringExtra(EXTRA_MESSAGE), intent.getBooleanExtra(EXTRA_ERASE_DATA, false));
	        	}
	        	else if (action.equals(GtokService.ACTION_UPLOAD_VIDEO))
	        	{
	        		uploadVideo(intent.getData(), intent.getStringArrayListExtra(GtokService.EXTRA_ID_ARRAY), intent.getStringExtra(EXTRA_MESSAGE), intent.getBooleanExtra(EXTRA_ERASE_DATA, false));
	        	}
	        	else if (action.equals(GtokService.ACTION_UPLOAD_AUDIO))
	        	{
	        		uploadAudio(intent.getStringArrayListExtra(GtokService.EXTRA_ID_ARRAY), intent.getStringExtra(EXTRA_MESSAGE));
	        	}
	        	else if (action.equals(GtokService.ACTION_DOWNLOAD_IMAGE))
	        	{
	        		downloadImage(intent.getStringExtra(GtokService.EXTRA_ID), intent.getBooleanExtra(EXTRA_SAVE, false));
	        	}
        	}
        }
    }
    
    /**
     * Runs disconnect on a plain thread that is not added to mRunningThreads, so the
     * interruptThreads call inside disconnect does not interrupt it; any exception is swallowed.
     */
    private void initLogout()
    {
    	Thread disconnect = new Thread(){
    		public void run(){
    			try {
    				disconnect();
    			} catch (Exception e){}
    		}
    	};
    	disconnect.start();
    }
    /**
     * Runs the first login on a tracked StoppableThread. Success broadcasts ACTION_GTOK_INIT;
     * authentication failure reports a connection error; a wrong password disconnects and
     * broadcasts ACTION_INCORRECT_PASSWORD; other failures fall through to the error handling at
     * the end of run.
     */
    private void initLogin()
    {
    	DebugLog.addLog("Init login");
    	StoppableThread login = new StoppableThread(){
    		public void run(){
    			try {
                	GtokService.this.login();
                	DebugLog.addLog("Login OK");
                	Log.d("Go!Chat", "Notifying activity...");
                	// login() can return normally without authenticating, for example when another
                	// login already holds mIsConnecting, so the init broadcast also requires
                	// mAuthenticated and a thread that was not stopped.
                	if (mApplication.mAuthenticated && !stop) {
                		GtokService.this.sendBroadcast(new Intent(GtokService.ACTION_GTOK_INIT));
                		Log.d("Go!Chat", "Notified.");
                	}
                	GtokService.this.mRunningThreads.remove(this);
                	return;
                } catch (GtokConnectionException e) {
                	DebugLog.addLog("GtokConnectionException in login");
                	e.printStackTrace();
            	} catch (AuthenticationFailedException e){
            		DebugLog.addLog("AuthenticationFailed exception");
            		e.printStackTrace();
            		if (!stop)
            			GtokService.this.onConnectionError();
            		return;
            	} catch (IncorrectPasswordException e){
            		DebugLog.addLog("IncorrectPassword exception");
            		try {
            			if (!mApplication.mAuthenticated && !stop)
    					{
    						disconnect();
    					}
            		} catch (Exception ex){}
            		sendBroadcast(new Intent(GtokService.ACTION_INCORRECT_PASSWORD));
            		return;
            	}
            	catch (Exception e) {
            		e.printStackTrace();
            		try
            		{
            			DebugLog.addLog("Exception in login: " + e.getStackTrace()[0]);
            		} catch (Exception ex){}
            		
            	}
            	// Reached after a GtokConnectionException or an unexpected exception; if the
            	// session never authenticated, the failure is reported and the service
            	// disconnected.
            	GtokService.this.onConnectionError();
            	if (!mApplication.mAuthenticated)
        		{
            		try
                	{
                		// The failure is reported only when a network is active, so login failures
                		// while offline are not reported.
                		ConnectivityManager cm = (ConnectivityManager)GtokService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                		NetworkInfo netInfo = cm.getActiveNetworkInfo();
                		if (netInfo != null && netInfo.isConnected())
                			Report.loginError(GtokService.this.mApplication.uid);
                	} catch (Exception e) {e.printStackTrace();}
            		try
        			{
            			if (!stop)
            			{
            				disconnect();
            			}
            			
        			} catch (Exception e) {}
        		}
            	GtokService.this.mRunningThreads.remove(this);
    		}
    	};
    	mRunningThreads.add(login);
    	login.start();
    }
    
    /**
     * ACTION_RECONNECTION_IN_PROGRESS is broadcast only when the application allows error display;
     * login calls this on the first pass of a reconnection.
     */
    private void sendReconnectingMessage()
    {
    	if (GtokApplication.shouldDisplayError)
    		this.sendBroadcast(new Intent(GtokService.ACTION_RECONNECTION_IN_PROGRESS));
    }
    
    /**
     * Stops periodic reconnection and tells listeners what failed: ACTION_CONNECTION_FAILED when
     * no session was authenticated (always sent), ACTION_CONNECTION_LOST for a lost session only
     * when shouldDisplayError is set.
     */
    public void onConnectionError()
    {
    	mApplication.stopReconnectPeriodic();
    	if (GtokApplication.shouldDisplayError || !mApplication.mAuthenticated)
    	{
    		if (!mApplication.mAuthenticated)
    			sendBroadcast(new Intent(GtokService.ACTION_CONNECTION_FAILED));
    		else
    			sendBroadcast(new Intent(GtokService.ACTION_CONNECTION_LOST));
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	startGtokForeground();
        handleIntent(intent);
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, unless start requests are still pending.
        return START_NOT_STICKY;
    }
    
    /**
     * Lets bound clients in the same process call the service directly.
     */
    public class LocalBinder extends Binder {
        public GtokService getService() {
            return GtokService.this;
        }
    }
    
    /**
     * notifyUpdate can be called from any thread; the post to mHandler makes setChanged and
     * notifyObservers run on the handler's thread, where observers are added and removed.
     */
    private class DownloadImagesObservable extends Observable{
    	public void notifyUpdate(final DownloadImageUpdate data){
    		mHandler.post(new Runnable(){
    			public void run(){
		    		setChanged();
		    		notifyObservers(data);
    			}
    		});
    	}
    }
    
    /**
     * One download result: quality tells observers whether bitmap is the early thumbnail or the
     * final full-size image, which may be null on failure.
     */
    public class DownloadImageUpdate{
    	public String id;
    	public int quality;
    	public Bitmap bitmap;
    	
    	public static final int QUALITY_THUMBNAIL = 0,
    													QUALITY_FULLSIZE = 1;
    }
    
    /**
     * Reconnects after an alarm, only for an authenticated session, holding the connection wake
     * lock for the whole attempt. On GtokConnectionException it schedules the next alarm and grows
     * the delay: alarms follow at 5, then 15, then 40 minutes.
     */
    public void reconnectAlarm() {
    	if (mApplication.mAuthenticated)
    	{
    		DebugLog.addLog("Starting reconnect from alarm");
    		StoppableThread login = new StoppableThread(){
        		public void run(){
        			try {
        				GtokApplication.acquireConnectionWakeLock();
    					DebugLog.addLog("Wakelock acquired");
	    		    	GtokService.this.login();
	    		    	DebugLog.addLog("Login OK");
	    		    	GtokService.this.mAlarmReconnectTime = RECONNECT_MIN_INTERVAL_ALARM;
	    		    } catch (GtokConnectionException e) {
	    		    	DebugLog.addLog("GtokConnectionException in login, setting reconnect alarm");
	    		    	// The alarm is set with the current delay before it is multiplied, so the
	    		    	// first retry after a failure uses the shorter value.
	    		    	GtokService.this.setReconnectAlarm();
	    		    	GtokService.this.mAlarmReconnectTime *= RECONNECT_MULTIPLIER_ALARM;
	    		    	if (GtokService.this.mAlarmReconnectTime > RECONNECT_MAX_INTERVAL_ALARM)
	    		    		GtokService.this.mAlarmReconnectTime = RECONNECT_MAX_INTERVAL_ALARM;
	    		    	GtokService.this.onConnectionError();
	    		    } catch (AuthenticationFailedException e){
	    		    	DebugLog.addLog("AuthenticationFailed exception");
	    		    	GtokService.this.onConnectionError();
	    		    } catch (IncorrectPasswordException e){
	    		    	DebugLog.addLog("IncorrectPassword exception");
	    		    	GtokService.this.sendBroadcast(new Intent(GtokService.ACTION_INCORRECT_PASSWORD));		
	    		    } catch (Throwable e){
	    		    	GtokService.this.onConnectionError();
	    		    }
	    		    GtokService.this.mRunningThreads.remove(this);
	    		    GtokApplication.releaseConnectionWakeLock();
	    		    DebugLog.addLog("Wakelock released");
        		}
        	};
        	mRunningThreads.add(login);
        	login.start();
    	}
    }
    
    /**
     * Lets other components register their own StoppableThread so disconnect and onDestroy stop it
     * too.
     */
    public void addRunningThread(StoppableThread thread)
    {
    	mRunningThreads.add(thread);
    }
    
    public void removeRunningThread(StoppableThread thread){
    	mRunningThreads.remove(thread);
    }
    
    public void setConnection(GtokConnection connection){ mConnection = connection; }
    /**
     * Synchronized on the service, like login and freeSingletons, so the contact list reference is
     * swapped under one lock.
     */
    public void setContactList(GtokContactList contactList)
    {
    	synchronized(this){
    		mContactList = contactList;
    	}
    }
    public void setConversations(ConversationCollection conv){ mConversations = conv; }
    /**
     * Unregisters every receiver that was registered, then stops worker threads; the connectivity
     * flag is read under its lock because login may be registering concurrently.
     */
    public void onDestroy(){
    	this.unregisterReceiver(mUpdateReceiver);
    	synchronized(mRegisteredReceiverLock){
    		if (mIsReceiverRegistered)
    			unregisterReceiver(mConnectivityReceiver);
    	}
    	if (mIsAlarmReceiverRegistered)
    		unregisterReceiver(mReconnectAlarmReceiver);
    	if (mIsPeriodicAlarmReceiverRegistered)
    		unregisterReceiver(mPeriodicReconnectAlarmReceiver);
    	interruptThreads();
    	super.onDestroy();
    }
    
    /**
     * Resets application state and drops the service's references to contact list, conversations
     * and connection; disconnect relies on having saved conversations before this runs.
     */
    public void freeSingletons() {
    	mApplication.resetApplicationState();
    	synchronized (this)
    	{
    		mContactList = null;
    	}
    	mConversations = null;
    	mConnection = null;
    }
    
    // This is the object that receives interactions from clients
    private final LocalBinder mBinder = new LocalBinder();
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Every client receives the same LocalBinder, which returns this service.
    	return mBinder;
    }
    
    /**
     * Abstract hooks read on each call to getNewConnection, so a subclass can change the target
     * between connections.
     */
    public abstract String getConnectionHostName();
    public abstract int getConnectionPort();
    public abstract String getConnectionData();
    
    /**
     * Loads widget avatars off the main thread and applies them to the last-status widget in
     * onPostExecute; appWidgetIds may be null, which is what updateAllWidgets passes.
     */
    protected class UpdateWidgetTask extends AsyncTask<Void, Bitmap[], Bitmap[]>
    {
    	
    	String mCmd;
    	int[] mAppWidgetIds;
    	public UpdateWidgetTask(String cmd, int[] appWidgetIds)
    	{
    		super();
    		mCmd = cmd;
    		mAppWidgetIds = appWidgetIds;
    	}
    	/**
    	 * Only the last-event and update-all commands load avatars; any other command yields null
    	 * and is ignored in onPostExecute.
    	 */
    	protected Bitmap[] doInBackground(Void... arg0) {
			Bitmap[] avatars = null;
			if (mCmd.equals(GtokService.EXTRA_CMD_LAST_EVENT) || mCmd.equals(GtokService.EXTRA_CMD_UPDATE_ALL))
				avatars = getWidgetAvatars();
			return avatars;
		}
		
		/**
		 * result is only read for the two commands that produced an array; a recycled bitmap is
		 * replaced by null so the widget never draws a recycled bitmap.
		 */
		protected void onPostExecute(Bitmap[] result) {
			if (mCmd.equals(GtokService.EXTRA_CMD_LAST_EVENT) 
					|| mCmd.equals(GtokService.EXTRA_CMD_UPDATE_ALL))
	        {
	        	if(result[0] != null && result[0].isRecycled()) result[0] = null;
	        	LastStatusWidgetProvider.getInstance().performUpdate(GtokService.this, mAppWidgetIds, result[0], mLastEventPerson);
	        }
			super.onPostExecute(result);
		}
	}
    
    /**
     * Reacts to network changes only while shouldReconnect is set: losing all connectivity is
     * passed to the application, and a connected network with a chat that is not established
     * triggers a reconnect.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent){
    		if (GtokApplication.shouldReconnect && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity){
					mApplication.onConnectivityLost();
				}
				else{
					NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (info != null)
					{
						// Example: on a mobile network 10 minutes after the last mobile reconnect,
						// 600,000 ms is within 1,300,000 ms, so an alarm fires in 5 minutes; on
						// Wi-Fi, or 30 minutes later, the service reconnects at once.
						long currentTime = Calendar.getInstance().getTimeInMillis();
				        if (info.isConnected() && mConnection != null && !isConnectionEstablished())
				        {
				        	if (currentTime - mLastReconnection <= MIN_INTERVAL_RECONNECT
				        			&& info.getType() != ConnectivityManager.TYPE_WIFI)
				        	{
				        		mAlarmReconnectTime = RECONNECT_MIN_INTERVAL_ALARM;
				        		setReconnectAlarm();
				        	}
				        	else
				        	{
				        		synchronized (mIsConnecting) {
				       				if (mIsConnecting.get())
				       					return;
				        		}
				        		
				        		// Reconnection goes through startService so handleIntent runs
				        		// reconnect with the network type, which decides how
				        		// mLastReconnection is updated.
				        		Intent launchService = new Intent(context, mApplication.getGtokServiceClass());
				        		launchService.setAction(GtokService.ACTION_RECONNECT_FAILOVER);
				        		launchService.putExtra(GtokService.EXTRA_CONN_TYPE, info.getType());
				        		GtokService.this.startService(launchService);
				        	}
				        }
					}
			    }
			}
		}
    }
    
    /**
     * Runs on the main thread, so screen state and widget flags it changes share that thread with
     * updateAllWidgets.
     */
    private class UpdateReceiver extends BroadcastReceiver {
    	
    	public void onReceive(Context context,Intent intent) {
    		String action = intent.getAction();
    		
    		if (action.equals(GtokService.ACTION_REMOVE_NOTIFICATIONS))
    		{
		        deleteMessageIndicator();
    		}
    		else if (action.equals(GtokService.ACTION_REMOVE_FAVORITE_NOTIFICATIONS))
    		{
    			deleteFavoritesIndicator();	
    		}
    		else if (action.equals(GtokService.ACTION_NEW_STATUS))
        	{
    			// The new status is read from the "status" int extra.
    			int status = intent.getExtras().getInt("status");
    			setNewStatus(status);
        	}
    		else if (action.equals(GtokService.ACTION_WIDGET_UPDATE))
        	{
    			UpdateWidgetTask updateWidget = new UpdateWidgetTask(intent.getStringExtra(GtokService.EXTRA_CMD), intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    			updateWidget.execute();
        	}
    		else if (action.equals(Intent.ACTION_SCREEN_OFF))
    		{
    			mIsScreenOn = false;
    		}
    		else if (action.equals(Intent.ACTION_SCREEN_ON))
    		{
    			mIsScreenOn = true;
	            if (mIsPendingWidgetUpdate)
	            {
	            	// The deferred update is forced and instant so it ignores the sound setting
	            	// and runs at once.
	            	updateAllWidgets((byte) (GtokService.FLAG_FORCE_UPDATE | GtokService.FLAG_INSTANT_UPDATE));
	            	mIsPendingWidgetUpdate = false;
	            }
    		}
    	}
    }
    
    /**
     * Turns the alarm broadcast into a start request with ACTION_RECONNECT, which handleIntent
     * routes to reconnectAlarm.
     */
    private class ReconnectAlarmReceiver extends BroadcastReceiver {
    	
    	public void onReceive(Context context,Intent intent) {
    		Intent launchService = new Intent(context, mApplication.getGtokServiceClass());
    		launchService.setAction(GtokService.ACTION_RECONNECT);
    		startService(launchService);
    	}
    }
    
    /**
     * Drops the chat and starts a reconnect on a background thread, so the network call stays off
     * the thread running onReceive.
     */
    private class PeriodicReconnectAlarmReceiver extends BroadcastReceiver{
    	public void onReceive(final Context context, Intent intent){
    		Thread periodicReconnectThread = new Thread(){
    			public void run(){
    				if (GtokService.this.mConnection != null)
    				{
    					GtokConnection conn = GtokService.this.mConnection;
	    				try {
							conn.disconnectChat(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
	    				// Reconnects only when mConnection still refers to the connection just
	    				// closed, so nothing happens if another path replaced or cleared it
	    				// meanwhile.
	    				if (conn == GtokService.this.mConnection)
	    				{
	    					Intent launchService = new Intent(context, GtokService.this.mApplication.getGtokServiceClass());
		    	    		launchService.setAction(GtokService.ACTION_RECONNECT);
		    	    		GtokService.this.startService(launchService);
	    				}
    				}
    			}
    		};
    		periodicReconnectThread.start();
    	}
    }
    
    /**
     * Queues the send on the application's message queue thread, so messages go out one at a time
     * in order; any failure shows a toast through mHandler because the queue thread cannot show
     * it.
     */
    public void sendMessageAsync (final Person receiver, final String message) {
    	Runnable sendMessage = new Runnable() {
			public void run() {
				try {
			   		sendMessage(receiver, message);
			   	} catch (Exception e) {
			   		mHandler.post(new Runnable(){
				        public void run(){
				        	Toast.makeText(GtokService.this, "Error: message couldn't be sent", Toast.LENGTH_SHORT).show();
				        }
			   		});
			   	}
			}
		};
		GtokApplication.getMessagesQueueThreadInstance().put(sendMessage);
	}
    
    /**
     * Returns null when the connection throws GtokConnectionException; a null mConnection raises
     * NullPointerException instead.
     */
    public GtokChat getNewChat(Person receiver)
    {
    	GtokChat chat = null;
    	try
    	{
    		chat = mConnection.getNewChat(receiver.getId());
    	} catch (GtokConnectionException e) {}
    	return chat;
    }
    
    public GtokChat getNewChat(String idReceiver)
    {
    	GtokChat chat = null;
    	try
    	{
    		chat = mConnection.getNewChat(idReceiver);
    	} catch (GtokConnectionException e) {}
    	return chat;
    }
    
    /**
     * Coalesces favorites coming online into one notification. The delay is 3000 minus the time
     * since the last one: 1000 ms after the last gives 2000 ms, while a negative value posts at
     * once. Arrivals while one is queued only increase the count.
     */
    public void notificarOnlineOptimized(Person person){
    	long currentTime = System.currentTimeMillis();
    	if (!mFavoritesNotif.contains(person))
    		mFavoritesNotif.add(person);
		String id = person.getId();
		// The same contact is notified again only after 600,000 ms; the timestamp is updated only
		// when a notification is triggered.
		if (!mFriendsNotified.containsKey(id) || currentTime - mFriendsNotified.get(id) >= MIN_TIME_OFFLINE_ONLINE){
			mFriendsNotified.put(id, currentTime);
			mLastPersonOnline = person;
	    	if (!mNotifUpdateScheduled)
	    	{
	    		mNumFavoritesToNotify = 0;
	    		mHandler.postDelayed(new Runnable(){
	        		public void run(){
	        			setNewFavoriteOnline(mLastPersonOnline, mIsSoundOn);
	        			mNotifUpdateScheduled = false;
	        			mLastNotifUpdate = System.currentTimeMillis();
	        		}
	        	}, MIN_TIME_NOTIF_INTERVAL - (currentTime - mLastNotifUpdate));
	    		mNotifUpdateScheduled = true;
	    	}
	    	else
	    	{
	    		mNumFavoritesToNotify++;
	    	}
		}
		
    }
    
    /**
     * Builds the favorites-online notification: the ticker names lastPerson plus the count of
     * others, the content lists all of mFavoritesNotif, and vibration, light and sound follow the
     * preferences when feedbackOn is set.
     */
    public void setNewFavoriteOnline(Person lastPerson, boolean feedbackOn){
    	 // Get a reference to the NotificationManager
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Instantiate the Notification:
		int icon = R.drawable.gochat_ic_favorite;
		String tickerText = lastPerson.getName();
		Resources res =  mApplication.getResources();
		// Example: with two more favorites queued the ticker reads "<name> and 2 favorites more
		// are now online"; with none it uses the is_now_online string.
		if (mNumFavoritesToNotify > 0)
			tickerText += " and " + mNumFavoritesToNotify + " favorites more are now online";
		else
			tickerText += " " + res.getString(R.string.is_now_online);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = this;
		Intent notificationIntent = new Intent(context, mApplication.getFriendListActivityClass());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if (feedbackOn) {
			NotificationPrefs prefs = getNotificationPrefs(lastPerson);
			if (prefs.vibrate)
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			if (prefs.light) {
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = prefs.lightColor;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
			}
			// An empty sound preference means no custom sound is set; defaults only add vibration.
			if (!prefs.sound.equals(""))
				notification.sound = Uri.parse(prefs.sound);
		}
		String contentTitle = res.getString(R.string.favorites_online);
		CharSequence contentText = getConnectedFavorites();
		// the next two lines initialize the Notification, using the configurations above
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Swiping the notification away broadcasts ACTION_REMOVE_FAVORITE_NOTIFICATIONS, which
		// clears mFavoritesNotif through deleteFavoritesIndicator.
		notification.deleteIntent = PendingIntent.getBroadcast(context, 0,  new Intent(ACTION_REMOVE_FAVORITE_NOTIFICATIONS), 0);
		mNotificationManager.notify(NOTIF_FAVORITE_ID, notification);
		// With sound off the notification is posted and then cancelled at once, so it leaves
		// nothing in the status bar.
		if (!mIsSoundOn)
			mNotificationManager.cancel(NOTIF_FAVORITE_ID);
    }
    /**
     * Notification preferences class
     */
    private static class NotificationPrefs {
    	/**
    	 * Empty string when the user chose no sound; callers test for that before parsing a Uri.
    	 */
    	public String sound;
    	public boolean vibrate,
									    		light;
    	public int lightColor;
    }
    
    /**
     * Favorites read keys ending in _favorites, other contacts the plain keys; missing values
     * default to vibration and light on, green light and no sound.
     */
    private NotificationPrefs getNotificationPrefs(Person person){
    	NotificationPrefs prefs = new NotificationPrefs();
    	if (!person.isFavorite()){
			prefs.sound = mPrefs.getString("sound", "");
			prefs.vibrate = mPrefs.getBoolean("vibrate", true);
			prefs.light = mPrefs.getBoolean("light", true);
			prefs.lightColor = mPrefs.getInt("light_color", Color.GREEN);
		} else{
			prefs.sound = mPrefs.getString("sound_favorites", "");
			prefs.vibrate = mPrefs.getBoolean("vibrate_favorites", true);
			prefs.light = mPrefs.getBoolean("light_favorites", true);
			prefs.lightColor = mPrefs.getInt("light_color_favorites", Color.GREEN);
		}
    	return prefs;
    }
    
    /**
     * Joins the names in mFavoritesNotif with ", ", e.g. three favorites give "A, B, C". With an
     * empty list the loop does not run and the final get throws, which is caught, so the result is
     * an empty string.
     */
    private CharSequence getConnectedFavorites(){
    	StringBuffer connected = new StringBuffer();
    	int i = 0;
    	for (;i < mFavoritesNotif.size() - 1; i++)
    	{
    		try{
    			connected.append((mFavoritesNotif.get(i)).getName()).append(", ");
    		} catch (Exception e){}
    		
    	}
    	try
    	{
    		connected.append((mFavoritesNotif.get(i)).getName());
    	} catch (Exception e){}
    	
    	return connected.toString();
    }
    
    /**
     * Raises the new-message notification and updates the widget. Special data is replaced by its
     * description; plain text is cut to 40 characters, so a 55-character message shows only its
     * first 40.
     */
    public void setNewMessageIndicator(Context context, String from, String msgBody, String fromID, Byte specialData, boolean feedbackOn){
    	String body;
    	boolean file = false;
    	// A file or other special payload sets file, which joins sender and body with a space
    	// instead of ": ".
    	if (specialData != null && specialData.byteValue() != MessageGroup.SPECIAL_DATA_NONE)
    	{
    		body = MessageGroup.getSpecialDataString(specialData);
    		file = true;
    	}
		else {
	    	if(msgBody.length() < 40)
	    		body = msgBody.substring(0, msgBody.length());
	    	else
	    		body = msgBody.substring(0, 40); 
		}
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.gochat_stat_notify_message;
		CharSequence tickerText;
		if (file)
			tickerText = from + " " + body;
		else
			tickerText = from + ": " + body;
		long when = System.currentTimeMillis();
		// Counted even when notifications are disabled; the next notification shows the running
		// total, and deleteMessageIndicator resets it.
		pendingNotifs++;
		if (mPrefs.getBoolean("notification", true)) {
			Notification notification = new Notification(icon, tickerText, when);
			Context contextNot = context;
			CharSequence contentTitle = from;
			CharSequence contentText = body;
			Intent notificationIntent = new Intent(context, mApplication.getFriendListActivityClass());
			notificationIntent.setAction(FriendListActivity.ACTION_LAUNCH_CHAT);
			notificationIntent.putExtra("contact", fromID);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			if (feedbackOn) {
				// Feedback preferences come from the sender's contact entry, so a favorite gets
				// the favorites settings.
				NotificationPrefs prefs = getNotificationPrefs(((mContactList.getContact(fromID))));
				if (prefs.vibrate)
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				if (prefs.light) {
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					notification.ledARGB = prefs.lightColor;
					notification.ledOnMS = 300;
					notification.ledOffMS = 1000;
				}
				if (!prefs.sound.equals(""))
					notification.sound = Uri.parse(prefs.sound);
			}
			// the next two lines initialize the Notification, using the configurations above
			notification.setLatestEventInfo(contextNot, contentTitle, contentText, contentIntent);
			notification.number = pendingNotifs;
			mNotificationManager.notify(NOTIF_ID, notification);
		}
		try {
			// For special data the widget gets the same description as the notification rather
			// than the raw body; widget errors are swallowed.
			if (file) msgBody = body;
			updateAllWidgets(mContactList.getContact(fromID), msgBody);
		} catch (Exception e){}
	}
    
    
	/**
	 * Sends over the receiver's conversation buffer, creating a chat room when none exists and a
	 * chat when the buffer has none; a buffer still missing, or an IllegalStateException while
	 * sending, ends in GtokConnectionException.
	 */
	public void sendMessage(Person receiver, String message) throws GtokConnectionException {
		GtokChat chat = null;
		ConversationBuffer buffer;
		// Lookup and creation run under the collection's lock, so two concurrent sends to a new
		// contact do not create two rooms.
		synchronized(mConversations){
			buffer = mConversations.get(receiver.getId());
			if (buffer == null)
			{
				// createChatRoom stores into the application's conversation collection, which
				// login assigned to mConversations, so the repeated lookup can find it.
				createChatRoom(receiver);
				buffer = mConversations.get(receiver.getId());
				if (buffer == null)
					throw new GtokConnectionException();
			}
		}
		try {
			chat = buffer.getChat();
			if (chat == null)
			{
				chat = getNewChat(receiver);
				buffer.setChat(chat);
			}
			buffer.sendMessage(message);
			// The last-action time recorded here is what the automessage check compares against
			// its 5-minute window.
			receiver.setLastAction(System.currentTimeMillis());
		} catch (IllegalStateException e) {
			this.setReconnectAlarm();
			throw new GtokConnectionException();
		}
		
	}
    
    /**
     * Handles a favorite reaching state 5: removes it from mFavoritesNotif, posts and cancels the
     * offline notification with the remaining list, and forgets its online timestamp so its next
     * online event notifies at once.
     */
    public void deleteOnlinePerson(Person person){
    		mFavoritesNotif.remove(person);
		// Get a reference to the NotificationManager
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			//Build the Notification:
	        CharSequence tickerText = person.getName() + " " + this.getResources().getString(R.string.is_now_offline);
			int icon = R.drawable.gochat_ic_favorite_offline;
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			Context context = this;
			Intent notificationIntent = new Intent(context, mApplication.getFriendListActivityClass());
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			String contentTitle = this.getResources().getString(R.string.favorites_offline);
			CharSequence contentText = getConnectedFavorites();
			// Initialize the Notification using the configurations above
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(NOTIF_FAVORITE_OFFLINE_ID, notification);
			mNotificationManager.cancel(NOTIF_FAVORITE_OFFLINE_ID);
			//delete from notified
			mFriendsNotified.remove(person.getId());
    }
    
    /**
     * Resets the pending message count with the notification, so the next message starts counting
     * from 1.
     */
    public void deleteMessageIndicator(){
    	String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		pendingNotifs = 0;
		mNotificationManager.cancel(NOTIF_ID);
    }
		
	/**
	 * Clears the list first so the next favorites notification lists only newly online favorites.
	 */
	public void deleteFavoritesIndicator(){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mFavoritesNotif.clear();
		mNotificationManager.cancel(NOTIF_FAVORITE_ID);
	}
	
	/**
	 * Sends the new presence state to the server; on failure it shows a toast and skips the header
	 * update broadcast.
	 */
	private void setNewStatus(int status)
	{
		if (mHost == null)
			mHost = mContactList.getHost();
		try
		{
			mConnection.setState(status);
		} catch (GtokConnectionException e) {
			Toast.makeText(this, R.string.error_could_not_complete_operation, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intentSend = new Intent();
		intentSend.setAction(ACTION_UPDATE_HEADER);
		sendBroadcast(intentSend);
	}
	
	/**
	 * Uses the same request code and FLAG_UPDATE_CURRENT, so scheduling again replaces any pending
	 * reconnect alarm instead of adding another; RTC_WAKEUP wakes the device when it fires.
	 */
	private void setReconnectAlarm()
	{
		Intent i = new Intent(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mAlarmReconnectTime, pi);
	}
	
	public void createChatRoom(Person receiver)
	{
		// getNewChat may return null after a connection error; the buffer is stored even then.
		ConversationBuffer conv = new ConversationBuffer(getNewChat(receiver), this);
		mApplication.getConversationCollectionInstance().put(receiver, conv);
	}
	
	public void createChatRoom(ArrayList<Person> members, GtokChat chat)
	{
		// Stores a group conversation keyed by a new Group built from the chat id, then adds the
		// group to the contact list.
		ConversationBuffer conv = new ConversationBuffer(chat, this);
		String idGroup = chat.getId();
		Group group = new Group(idGroup, members);
		mApplication.getConversationCollectionInstance().put(group, conv);
		mContactList.add(group);
	}
	
	public void getNewMessages(ConversationCollection conversations)
	{
	}
	
  //Widget stuff
	public boolean isScreenOn()
	{
		// Screen state as last reported by the screen on/off broadcasts; true until the first
		// screen-off.
		return mIsScreenOn;
	}
	public String getLastEventName()
	{
		return mLastEventName;
	}
	public String getLastEventDescription()
	{
		return mLastEventDescription;
	}
	/**
	 * Flags 0 means neither forced nor optimized, so the update happens only while the sound flag
	 * is on.
	 */
	public void updateAllWidgets()
	{
		updateAllWidgets((byte)0);
	}
	/**
	 * Refreshes the widget unless throttled. Without FORCE it runs only while the sound flag is
	 * on; optimized calls, or calls while a follow-up is queued, return within 3000 ms of the last
	 * one. With the screen off the update is deferred; a non-optimized call updates now and queues
	 * a follow-up, and an optimized non-instant call only queues one.
	 */
	public void updateAllWidgets(byte flags)
	{
		byte force,
				optimizedUpdate;
		force = (byte) (flags & FLAG_FORCE_UPDATE);
		optimizedUpdate = (byte) (flags & FLAG_OPTIMIZED_UPDATE);
		if (LastStatusWidgetProvider.getInstance().hasInstances(this) && (force != 0 || mIsSoundOn))
		{
			// Example: an optimized call 1000 ms after the last update returns; the same call 4000
			// ms after it continues.
			if ((optimizedUpdate != 0 || mWidgetUpdateScheduled) && System.currentTimeMillis() - mLastWidgetUpdate <= GtokService.MIN_TIME_WIDGET_UPDATE)
				return;
			if (!mIsScreenOn)
			{
				mIsPendingWidgetUpdate = true;
			}
			else
			{
				byte instantUpdate = (byte) (flags & FLAG_INSTANT_UPDATE);
				if ((instantUpdate != 0 || optimizedUpdate == 0))
				{
					UpdateWidgetTask updateAllWidgets = new UpdateWidgetTask(EXTRA_CMD_UPDATE_ALL, null);
					updateAllWidgets.execute();
					if (optimizedUpdate == 0)
					{
						mLastWidgetUpdate = System.currentTimeMillis();
						// The follow-up in 3000 ms catches changes that the throttle dropped in
						// the meantime.
						mHandler.postDelayed(sWidgetUpdateRunnable, GtokService.MIN_TIME_WIDGET_UPDATE);
						mWidgetUpdateScheduled = true;
					}
				}
				else if (optimizedUpdate != 0)
				{
					// Optimized updates without the instant bit are postponed to the queued
					// runnable so a burst of presence changes triggers one refresh.
					mLastWidgetUpdate = System.currentTimeMillis();
					mHandler.postDelayed(sWidgetUpdateRunnable, GtokService.MIN_TIME_WIDGET_UPDATE);
				}
			}
		}
	}
	/**
	 * The queued follow-up refresh; clearing mWidgetUpdateScheduled reopens the window for
	 * non-optimized updates.
	 */
	private Runnable sWidgetUpdateRunnable = new Runnable() {
        public void run() {
        	UpdateWidgetTask updateAllWidgets = new UpdateWidgetTask(EXTRA_CMD_UPDATE_ALL, null);
        	updateAllWidgets.execute();
        	mWidgetUpdateScheduled = false;
        }
    };
	/**
	 * Records a widget event: a message from the current person, or a null person while one is
	 * set, is appended with a bullet (e.g. "hi" then "ok" gives "hi • ok"); another person
	 * replaces the text and forces a fresh avatar.
	 */
	public void updateAllWidgets(Person person, String message)
	{
		if (mLastEventPerson != null && (person == null || person.equals(mLastEventPerson)))
		{
			mLastEventDescription += " \u2022 " + message;
		}
		else
		{
			mLastEventPerson = person;
			mUseCachedBitmap = false;
			mLastEventDescription = message;
		}
		updateAllWidgets();
	}
	/**
	 * Same decision as updateAllWidgets(byte), but the refresh runs synchronously on the calling
	 * thread through updateAllWidgetsSync instead of an AsyncTask, and the follow-up is queued
	 * before the refresh.
	 */
	private void updateAllWidgetsFromThread(byte flags)
	{
		byte force,
				optimizedUpdate;
		force = (byte) (flags & FLAG_FORCE_UPDATE);
		optimizedUpdate = (byte) (flags & FLAG_OPTIMIZED_UPDATE);
		if (LastStatusWidgetProvider.getInstance().hasInstances(this) && (force != 0 || mIsSoundOn))
		{
			if ((optimizedUpdate != 0 || mWidgetUpdateScheduled) && System.currentTimeMillis() - mLastWidgetUpdate <= GtokService.MIN_TIME_WIDGET_UPDATE)
				return;
			if (!mIsScreenOn)
			{
				mIsPendingWidgetUpdate = true;
			}
			else
			{
				byte instantUpdate = (byte) (flags & FLAG_INSTANT_UPDATE);
				if ((instantUpdate != 0 || optimizedUpdate == 0))
				{
					if (optimizedUpdate == 0)
					{
						mLastWidgetUpdate = System.currentTimeMillis();
						mHandler.postDelayed(sWidgetUpdateRunnable, GtokService.MIN_TIME_WIDGET_UPDATE);
						mWidgetUpdateScheduled = true;
					}
					updateAllWidgetsSync();
				}
				else if (optimizedUpdate != 0)
				{
					mLastWidgetUpdate = System.currentTimeMillis();
					mHandler.postDelayed(sWidgetUpdateRunnable, GtokService.MIN_TIME_WIDGET_UPDATE);
				}
			}
		}
	}
	/**
	 * Returns a one-element array with the avatar for the widget: the event person's avatar, else
	 * the host's, else null if no contact list is loaded. A cached array is reused while
	 * mUseCachedBitmap is true.
	 */
	public Bitmap[] getWidgetAvatars(){
		Bitmap[] avatars;
		synchronized (mWidgetAvatarsLock)
		{
			if (!mUseCachedBitmap || (mLastAvatars == null))
			{
				avatars = new Bitmap[1];
				if (mLastEventPerson == null)
				{
					if (mHost == null)
					{
						if (mContactList == null)
							avatars[0] =  null;
						else
						{
							// The host is cached from the contact list on first use, so later
							// calls skip the lookup.
							mHost = mContactList.getHost();
							if (mHost != null)
								avatars[0] =  (mHost.getAvatarBitmap());
							else
								avatars[0] =  null;
						}
					}
					else
						avatars[0] =  (mHost.getAvatarBitmap());
				}
				else
					avatars[0] =  (mApplication.avatarHelper.fetchAvatarBitmap(mLastEventPerson));
			}
			else
			{
				avatars =  mLastAvatars;
			}
		}
		// Storing the array marks the cache valid until a person change resets mUseCachedBitmap.
		mLastAvatars = avatars;
		mUseCachedBitmap = true;
		return avatars;
	}
	public void updateAllWidgetsSync()
	{
		// Unlike UpdateWidgetTask this loads avatars and updates all widget instances on the
		// calling thread.
		LastStatusWidgetProvider.getInstance().performUpdate(this, null, getWidgetAvatars()[0], mLastEventPerson);
	}
	/**
	 * Any exception, including a null collection before login, yields 0.
	 */
	public int getNumNewMessages()
	{
		try
		{
			return mConversations.getNumNewMessages();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getNumFriendsOnline()
	{
		return mNumContactsOnline;
	}
	
	/**
	 * Clears the widget event and then refreshes on a new thread. The avatar lock is held while
	 * the cache flag is reset and the update runs, so no other avatar load slips in between; the
	 * lock is reentrant, so getWidgetAvatars can take it again.
	 */
	public void resetWidgetContent(){
		mLastEventPerson = null;
		mLastEventName = null;
		mLastEventDescription = null;
		Thread updateWidgets = new Thread(new Runnable(){
			public void run()
			{
				synchronized (mWidgetAvatarsLock) {
					mUseCachedBitmap = false;
					updateAllWidgetsFromThread((byte) (GtokService.FLAG_FORCE_UPDATE | GtokService.FLAG_INSTANT_UPDATE));
				}
				
			}
		});
		updateWidgets.start();
	}
	private void notifyDisconnectWidgets(){
		LastStatusWidgetProvider.getInstance().performEmptyUpdate(this);
	}
	/**
	 * Notifies the library about a new chat message. This method must be called when the library has
	 * received a new chat message.
	 * @param id ID of person who sent the message.
	 * @param idSecondary ID of the person who sent the message (used if the first ID is a group chat ID).
	 * @param message Received message
	 * @param type Type of message
	 * @param chat GtokChat linked to that conversation.
	 */
	public void onNewMessageReceived (String id, String idSecondary, String message, int type, GtokChat chat, long date)
	{
		// Ignored until login has set the contact list and conversations.
		if (mConversations == null || mContactList == null)
			return;
		Person senderContact = null;
		ConversationBuffer buffer = null;
		Person groupContact = null;
		// For direct chats id is the sender; for group chats id is the group and idSecondary the
		// sender. An unknown sender is added through updateFriendList as if it had come online in
		// state 0.
		if (idSecondary == null)
		{
			senderContact = mContactList.getContact(id);
			if (senderContact == null)
			{
				GtokRoster roster = mContactList.getRoster();
				synchronized (mContactList) {
					senderContact = updateFriendList(id, null, roster, 0, null, null);
				}
			}
		}
		else
		{
			senderContact = mContactList.getContact(idSecondary);
			if (senderContact == null)
			{
				synchronized (mContactList) {
					senderContact = updateFriendList(idSecondary, null, mContactList.getRoster(), 0, null, null);
				}
			}
			// An unknown group is built from the chat's participant list, which needs a non-null
			// chat on this path.
			groupContact = (Group) mContactList.getContact(id);
			if (groupContact == null)
			{
				//We should create the group here
				Log.d("GTOK", "GROUP IS NULL, CREATING NEW GROUP");
				ArrayList<String> participants = chat.getParticipants();
				Log.d("GTOK", Arrays.toString(participants.toArray()));
				groupContact = onAddMemberGroupChat(id, participants, chat);
				
			}
			buffer = groupContact.conversation; //get the conversation
		}
		
		// A direct chat uses the sender's buffer, and a new chat is only requested when that
		// buffer is missing or has no chat; failures are ignored and leave chat null.
		if (buffer == null)
		{
			buffer = senderContact.conversation;
			if (chat == null)
			{
				try
				{
					if (buffer == null || buffer != null && buffer.getChat() == null)
						chat = mConnection.getNewChat(id);
				}
				catch (Exception e)
				{
				}
			}
		}
		// Messages from blocked contacts are dropped unless the application reports the pro
		// version.
		if (mApplication.hasProVersion() || !senderContact.isBlocked())
		{
			String fromName = senderContact.getName();
			// Types 1 and 2 are typing notices, broadcast with composing true for 1 and false for
			// 2; they add nothing to the conversation.
			if (type == 1 || type == 2)
			{
				Intent intent = new Intent(GtokService.ACTION_CONTACT_WRITING);
				intent.putExtra(GtokService.EXTRA_ID, id);
				intent.putExtra(GtokService.EXTRA_COMPOSING, (type == 1));
				sendBroadcast(intent);
			}
			else
			{
				// A first message creates the buffer under the collection lock, keyed by the group
				// for group chats, then forces a contact list refresh so the new conversation
				// appears.
				if (buffer == null)
				{
					synchronized (mConversations) {
						buffer = new ConversationBuffer(chat, this);
						if (groupContact != null)
							mConversations.put(groupContact, buffer, false);
						else
							mConversations.put(senderContact, buffer, false);
						if (message != null)
							buffer.addMessage(senderContact, message, true, false, date);
						
					}
					
					notifyContactListChanged(this, true);
				}
				else
				{
					if (chat != null)
						buffer.setChat(chat);
					buffer.addMessage(senderContact, message, true, false, date);
				}
				// Messages from the contact whose notifications are off update only the widget,
				// showing the special data description when the last message group has one.
				String idNotOff = this.getIdNotificationOff();
				if (idNotOff != null && idNotOff.equals(senderContact.getId()))
				{
					if (LastStatusWidgetProvider.getInstance().hasInstances(this))
					{
						MessageGroup msgGroup = buffer.get(buffer.size()-1);
						String widgetBody;
						byte specialData = msgGroup.containsSpecialData();
						if (specialData == MessageGroup.SPECIAL_DATA_NONE)
							widgetBody = message;
						else
						{
							widgetBody = msgGroup.getSpecialDataString();
							if (widgetBody == null)
								widgetBody = message;
						}
						updateAllWidgets(senderContact, widgetBody);
					}
				}
				else
				{
					// The special data flag of the newest message group decides whether the
					// notification shows a file description or the text.
					setNewMessageIndicator(this, fromName, message, id, buffer.get(buffer.size()-1).containsSpecialData(), this.getIsSoundOn());
				}
				// Auto-replies only when more than 300,000 ms (5 minutes) passed since the
				// sender's last recorded action: always with the screen off, and with the screen
				// on only if screen-on automessages are enabled.
				if (mApplication.areAutomessagesEnabled())
				{
					if (!isScreenOn())
					{
						if (System.currentTimeMillis()-senderContact.getLastAction() > 300000)
							sendMessageAsync(senderContact, mApplication.getCurrentAutomessage());
					}
					else if (mApplication.getScreenOnAutomessages())
					{
						if (System.currentTimeMillis()-senderContact.getLastAction() > 300000)
							sendMessageAsync(senderContact, mApplication.getCurrentAutomessage());
					}
				}
			}
		}
	}
	/**
	 * Notifies the library about a new file transfer request. This method must be called when the same library
	 * receives a new file transfer request.
	 * @param idFileTransfer ID of the file transfer.
	 */
	public void onNewFileTransfer(Long idFileTransfer, String fileName, String idSender, GtokChat chat, boolean isIncomingTransfer) {
		// Adds a transfer entry to the conversation keyed by idSender; for outgoing transfers the
		// entry is attributed to the host. Unknown senders are ignored, and a missing buffer is
		// created under the collection lock with a contact list refresh.
		Person sender;
		if (isIncomingTransfer)
			sender = mContactList.getContact(idSender);
		else
			sender = mHost;
		if (sender == null)
			return;
		ConversationBuffer buffer = mConversations.get(idSender);
		if (buffer == null)
		{
			synchronized (mConversations) {
				if (chat == null)
					chat = getNewChat(idSender);
				buffer = new ConversationBuffer(chat, this);
				mConversations.put(sender, buffer, false);
				buffer.addNewFileTransfer(sender, fileName, false, -1, idFileTransfer);
			}
			notifyContactListChanged(this, true);
		}
		else
		{
			if (chat != null)
				buffer.setChat(chat);
			buffer.addNewFileTransfer(sender, fileName, false, -1, idFileTransfer);
		}
	}
	/**
	 * Handles one member joining a group chat: an unknown group is created from the chat's
	 * participants; otherwise a known member is added, and a one-to-one conversation already
	 * running on this group chat is handed over to the group.
	 */
	public void onAddMemberGroupChat(String idGroup, String idMember, GtokChat chat)
	{
		Group group = (Group) mContactList.getContact(idGroup);
		if (group == null)
		{
			onAddMemberGroupChat(idGroup, chat.getParticipants(), chat);
		}
		else
		{
			Person contact = mContactList.getContact(idMember);
			if (contact == null)
			{
				Log.d("GTOK", "Person does not exist");
			}
			else
			{
				boolean newGroup = false;
				if (contact.conversation != null)
				{
					Log.d("GTOK", "Already exist a conversation with " + idMember);
					// The member's conversation is moved to the group only when its chat id
					// matches the group id; a different chat stays with the member.
					if (contact.conversation.getChat().getId().equals(idGroup))
					{
						ConversationBuffer.swapChatOwners(contact, group);
						newGroup = false;
					}
					else
					{
						Log.d("GTOK", "Conversation not the same that the group chat");
					}
				}
				Log.d("GTOK", "Adding person to group");
				group.add(contact);
				if (newGroup)
				{
					Log.d("GTOK", "Adding group to contact list");
					mContactList.add(group);
				}
				// The group gets a conversation if it has none, and its chat is always replaced by
				// the one just received.
				if (group.conversation == null)
				{
					Log.d("GTOK", "Adding conversation to conversation list");
					mConversations.put(group, new ConversationBuffer(chat, this));
				}
				group.conversation.setChat(chat);
			}
		}
	}
	
	/**
	 * Creates a group with all listed members when the id is unknown, or adds them to the existing
	 * group, and returns it.
	 */
	public Group onAddMemberGroupChat(String idGroup, ArrayList<String> idMembers, GtokChat chat)
	{
		ConversationBuffer conv = null;
		Group group = (Group) mContactList.getContact(idGroup);
		if (group == null)
		{
			group = new Group(idGroup);
			Person contact;
			for (String id: idMembers)
			{
				contact = mContactList.getContact(id);
				// Members missing from the contact list are created from their roster name, so the
				// group never holds a null member on this path.
				if (contact == null)
					contact = new Person(id, mContactList.getRoster().getName(id), null, Boolean.FALSE, false);
				group.add(contact);
				// If there is a conversation with that chat, hand it over to the group
				if (contact != null && contact.conversation != null)
				{
					if (contact.conversation.getChat().getId().equals(chat.getId()))
					{
						conv = ConversationBuffer.swapChatOwners(contact, group);
					}
				}
			}
			// When no member's conversation ran on this chat, a new buffer is created and stored
			// for the group.
			if (conv == null)
			{
				conv = new ConversationBuffer(chat, this);
				mConversations.put(group, conv);
			}
			mContactList.add(group);
			// Only logs the ids of all groups now in the contact list.
			for(int i = mContactList.size()-1; i >= 0; i--)
			{
				if (mContactList.get(i) instanceof Group)
					Log.d("GTOK", "Group id=" + mContactList.get(i).mId);
			}
		}
		else
		{
			Person contact;
			for (String id: idMembers)
			{
				contact = mContactList.getContact(id);
				group.add(contact);
			}
		}
		return group;
	}
	
	/**
	 * Removes a member from a group and refreshes that group's entry; returns the removed contact,
	 * or null when the group or member is unknown.
	 */
	public Person onRemoveMemberGroupChat(String idGroup, String idMember)
	{
		Log.d("GTOK", "OnRemoveMemberGroupChat id=" + idMember + " groupId=" + idGroup);
		Group group = (Group) mContactList.getContact(idGroup);
		if (group == null)
			return null;
		else
		{
			Person contact = mContactList.getContact(idMember);
			if (contact == null)
				return null;
			else
			{
				group.remove(contact);
				mContactList.notifyContactListChanged(idGroup);
				return contact;
			}
		}
	}
	/**
	 * The arrays are parallel; the loop stops at the end or at the first null id, and null avatar
	 * or block arrays pass null for every entry. Each entry is applied without a per-contact
	 * refresh, followed by one forced list broadcast.
	 */
	public void onPresenceChanged (String[] ids, int[] newStates, String[] newStatus, String[] hashAvatar, boolean[] isBlocked)
	{
		for (int i = 0; i < ids.length && ids[i] != null; i++)
			onPresenceChanged(ids[i], newStates[i], newStatus[i], hashAvatar != null ? hashAvatar[i] : null, isBlocked != null ? isBlocked[i] : null, true);
		notifyContactListChanged();
	}
	/**
	 * Applies one presence change. An empty status is stored as null, a favorite going online
	 * becomes the widget event when favorites notify the widget, and an optimized forced widget
	 * update follows.
	 */
	public void onPresenceChanged (String id, int newState, String newStatus, String hashAvatar, Boolean isBlocked, boolean isList)
	{
		if (mContactList == null) return;
		GtokRoster roster = mContactList.getRoster();
		if (newStatus != null)
		{
			if (newStatus.length() == 0)
				newStatus = null;
		}
		Person changedPerson;
		synchronized (mContactList) {
			changedPerson = updateFriendList(id, newStatus, roster, newState, hashAvatar, isBlocked);
		}
		if (changedPerson != null && mPrefs.getBoolean("widget_notify_favorites", false))
		{
			if (changedPerson.isFavorite())
			{
				// A different person invalidates the cached avatar; the same person keeps it.
				if (mLastEventPerson == null || (changedPerson != null && !changedPerson.equals(mLastEventPerson)))
					mUseCachedBitmap = false;
				mLastEventPerson = changedPerson;
				mLastEventDescription = this.getResources().getString(R.string.is_now_online);
			}
		}
		try
		{
			updateAllWidgetsFromThread((byte) (FLAG_OPTIMIZED_UPDATE | FLAG_FORCE_UPDATE));
		}
		catch (Exception e){}
		// Batch callers pass isList true and send one list broadcast at the end.
		if (!isList)
		{
			mContactList.notifyContactListChanged(id);
		}
	}
	
	/**
	 * Applies a presence state to the contact list and returns the contact when it came online
	 * from state 5 or is new, else null. State 5 decrements the online count, triggers the offline
	 * notification for favorites, and removes contacts without a conversation unless offline
	 * contacts are shown.
	 */
	private Person updateFriendList(String id, String status, GtokRoster roster, int state, String hashAvatar, Boolean isBlocked) {
		if (mContactList == null)
			return null;
		Person friendOriginal =  mContactList.getContact(id);
		Person friendReturn = null;
		if (state != 5)
		{
			boolean notify = getNotifyFavorites();
			// A known contact not in state 5 only has state, status and avatar updated and is
			// returned as null.
			if (friendOriginal != null && friendOriginal.getState() != 5)
			{
				int lastState = friendOriginal.getState();
				friendOriginal.setEstado(state);
				friendOriginal.setSubnick(status);
				friendOriginal.setHashAvatar(hashAvatar);
				if (lastState == 5)
				{
					mApplication.sendQueuedMessage(id);
					friendReturn = friendOriginal;
					if (friendOriginal.isFavorite()  && notify)
						notificarOnlineOptimized(friendOriginal);
				}
			}
			else
			{
				// A new contact, or one leaving state 5, raises the online count, has favorite
				// status applied and its queued messages sent.
				synchronized (mNumOnlineLock) {
					mNumContactsOnline++;
				}
				if (friendOriginal == null)
				{
					String name = mContactList.getRoster().getName(id);
					friendOriginal = new Person(id, name, status, state, false, isBlocked, this, false);
					mContactList.add(friendOriginal);
				}
				else
				{
					friendOriginal.setEstado(state);
					friendOriginal.setSubnick(status);
				}
				friendOriginal.setFavorite(null, false, notify, this);
				friendOriginal.setHashAvatar(hashAvatar);
				mApplication.sendQueuedMessage(id);
				friendReturn = friendOriginal;
			}
		}
		else
		{
			// The count is floored at 0 because state 5 can arrive for contacts that were never
			// counted.
			synchronized (mNumOnlineLock) {
				mNumContactsOnline--;
				if (mNumContactsOnline < 0)
					mNumContactsOnline = 0;
			}
			if (friendOriginal != null)
			{
				boolean notifyOffline = this.getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).getBoolean("notification_offline", true);
				// Before conversations exist the contact only has its state and status updated.
				if (mConversations == null)
				{
					friendReturn = null;
					friendOriginal.setEstado(state);
					friendOriginal.setSubnick(status);
				}
				else
				{
					if (friendOriginal.conversation == null)
					{
						friendReturn = null;
						if (!GtokApplication.showOffline)
							mContactList.remove(friendOriginal);
						else
							friendOriginal.setEstado(state);
						if (notifyOffline	&& friendOriginal.isFavorite())
							deleteOnlinePerson(friendOriginal);
					}
					else
					{
						friendReturn = null;
						if (notifyOffline	&& friendOriginal.isFavorite())
							deleteOnlinePerson(friendOriginal);
						friendOriginal.setEstado(state);
						friendOriginal.setSubnick(status);
					}
				}
			}
		}
		return friendReturn;
	}
	
	/**
	 * Walks the conversations backwards so removing one by index does not shift those not yet
	 * visited; entries whose receiver is not in the contact list are left alone.
	 */
	public void removeAllChats(){
		if (mConversations != null)
		{
			for (int i = mConversations.size()-1; i >= 0; i--)
			{
				ConversationBuffer conv = mConversations.get(i);
				if (conv != null){
					Person person = mContactList.getContact(conv.getReceiverId());
					if (person != null)
						removeChat(i, person);
				}
			}
		}
	}
	/**
	 * Closing a chat also removes the contact from the list when it is in state 5 and offline
	 * contacts are hidden, or when it is a group.
	 */
	public void removeChat(Person person)
	{
		mConversations.remove(person);
		if ((person.getState() == 5 && !GtokApplication.showOffline) || (person instanceof Group))
			mContactList.remove(person);
	}
	public void removeChat(int convIndex, Person person)
	{
		
		mConversations.remove(person, convIndex);
		if ((person.getState() == 5 && !GtokApplication.showOffline) || (person instanceof Group))
			mContactList.remove(person);
	}
	/**
	 * Variant by id that removes only group entries from the contact list, whatever the contact's
	 * state.
	 */
	public void removeChat(String id)
	{
		Person person = mContactList.getContact(id);
		if (person != null)
		{
			mConversations.remove(person);
			if (person instanceof Group)
				mContactList.remove(person);
		}
	}
	
	/**
	 * A missing contact throws NullPointerException, which is caught and logged.
	 */
	public void onAvatarChanged(String id, String hash) {
		try
		{
			Person person = mContactList.getContact(id);
			person.setHashAvatar(hash);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
  //Wrappers

	private static boolean getNotifyFavorites() {
		// Reads the application's preferences, so it works without a service instance; defaults to
		// notifying.
		SharedPreferences mPrefs = GtokApplication.getInstance().getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);
		return mPrefs != null ? mPrefs.getBoolean("notification_online", true) : false;
	}

  //Getters
	public Handler getHandler()
	{
		return mHandler;
	}
	

  //Reconnection methods
    public void reconnect (final int typeConnection) {
    	// Reconnects on a tracked thread while holding the wake lock. After a Wi-Fi login
    	// mLastReconnection becomes 0 so the next connectivity change reconnects at once; after
    	// other networks it records the time, which starts the 1,300,000 ms window.
    	if (mApplication.mAuthenticated)
    	{
    		DebugLog.addLog("Reconnecting");
	        StoppableThread reconnect = new StoppableThread(){
				public void run(){
					GtokApplication.acquireConnectionWakeLock();
					DebugLog.addLog("Wakelock acquired");
		    	    try {
			    		login();
			    		DebugLog.addLog("Login OK");
			    		if (typeConnection == ConnectivityManager.TYPE_WIFI)
			    			mLastReconnection = 0;
			    		else
			    			mLastReconnection = Calendar.getInstance().getTimeInMillis();
			    	} catch (GtokConnectionException e) {
			    		DebugLog.addLog("GtokConnectionException in login, setting reconnect alarm...");
			    		GtokService.this.setReconnectAlarm();
			    		GtokService.this.onConnectionError();
			    	} catch (AuthenticationFailedException e){
			    		DebugLog.addLog("Authentication exception");
			    		GtokService.this.onConnectionError();
			    	} catch (IncorrectPasswordException e){
			    		DebugLog.addLog("IncorrectPassword exception");
			    		sendBroadcast(new Intent(GtokService.ACTION_INCORRECT_PASSWORD));
			    	}catch (Throwable e) {
			    		GtokService.this.onConnectionError();
			    	}
		    	    GtokService.this.mRunningThreads.remove(this);
		    	    GtokApplication.releaseConnectionWakeLock();
		    	    DebugLog.addLog("Wakelock released");
				}
			};
			mRunningThreads.add(reconnect);
			reconnect.start();
    	}
    }
    
    /**
     * Reconnects after an error only when MIN_INTERVAL_RECONNECT has passed since the last
     * reconnection; a success restarts that window whatever the network type.
     */
    public void reconnectFromError () {
    	if (mApplication.mAuthenticated)
    	{
    		DebugLog.addLog("Reconnecting from error");
	        long currentTime = Calendar.getInstance().getTimeInMillis();
	        if (currentTime - mLastReconnection < MIN_INTERVAL_RECONNECT)
	        {
	        	DebugLog.addLog("Reconnect not necessary (too early)");
	        }
	        else
	        {
		        StoppableThread reconnect = new StoppableThread(){
					public void run(){
						GtokApplication.acquireConnectionWakeLock();
						DebugLog.addLog("Wakelock acquired");
			    	    try {
				    		login();
				    		DebugLog.addLog("Login OK");
				    		mLastReconnection = Calendar.getInstance().getTimeInMillis();
				    	} catch (GtokConnectionException e) {
				    		DebugLog.addLog("GtokConnectionException in login. Setting reconnect alarm...");
				    		GtokService.this.setReconnectAlarm();
				    		GtokService.this.onConnectionError();
				    	} catch (AuthenticationFailedException e){
				    		DebugLog.addLog("Authentication exception");
				    		GtokService.this.onConnectionError();
				    	} catch (IncorrectPasswordException e){
				    		DebugLog.addLog("IncorrectPassword exception");
				    		sendBroadcast(new Intent(GtokService.ACTION_INCORRECT_PASSWORD));
				    	}catch (Throwable e) {
				    		GtokService.this.onConnectionError();
				    	}
			    	   GtokService.this.mRunningThreads.remove(this);
			    	   GtokApplication.releaseConnectionWakeLock();
			    	   DebugLog.addLog("Wakelock released");
					}
				};
				mRunningThreads.add(reconnect);
				reconnect.start();
	        }
    	}
    }
    
  //Connection methods  
	public void getNewConnection() {
		// Closes the old connection, ignoring a null or closed one, then asks the application for
		// a new one; the flag is true when there is no contact list or roster or no authenticated
		// session. Pending packet callbacks are cancelled so none run against the new connection.
		try {
			mConnection.disconnectChat(false);
		}
		catch (IllegalStateException e) {}
		catch (NullPointerException e) {}
		catch (GtokConnectionException e) {}
		mConnection = mApplication.createConnectionInstance(getConnectionHostName(), getConnectionPort(), getConnectionData(), mContactList == null || mContactList.getRoster() == null || !mApplication.mAuthenticated, true);
		GtokApplication.getProcessPacketsWorkerThreadInstance().cancelAllCallbacks();
	}
  
    /**
     * Reports RECONNECTING while a login runs, regardless of the socket state.
     */
    public byte getConnectionState() {
    	return mIsConnecting.get() ? RECONNECTING : (isConnectionEstablished() ? CONNECTED : DISCONNECTED);
    }
    
  //Login
  	public void login() throws GtokConnectionException, AuthenticationFailedException, IncorrectPasswordException {
  		// Check and set happen under one monitor, so only one caller proceeds; a concurrent caller
  		// returns normally, without an exception.
  		synchronized (mIsConnecting) {
  			if (mIsConnecting.get())
  			{
  				return;
  			}
  			mIsConnecting.set(true);
		}
  		// Runs only when a login was requested or a session exists and the chat is not already up;
  		// otherwise it just releases mIsConnecting.
  		if ((mApplication.mLoginInProgress || mApplication.mAuthenticated) && !isConnectionEstablished())
  		{
	  		getNewConnection();
	  		synchronized (this) {
	  			mContactList = mApplication.getContactListInstance();
			}
	  		
  			mConversations = mApplication.getConversationCollectionInstance();
  			// Each pass rebuilds missing singletons and logs in. The first login also loads the
  			// roster, creates the host and restores queued messages; a reconnection resets contact
  			// states and restores chats. Success clears mIsConnecting and marks the session
  			// authenticated.
  			for (int i = 0; i < MAX_NUM_RETRIES; i++)
  			{
  				try 
  				{
  					// The placeholder host person passed in starts in state 5.
  					if (mContactList == null) {
  						setContactList(mApplication.createFriendListInstance(new Person(mApplication.uid, null, 5, true, this, false), null, mHandler, this));
  					}
  					if (mConversations == null)
  						setConversations(mApplication.createConversationCollectionInstance(this, mHandler));
  					// The in-progress broadcast is sent only on the first pass of a reconnection.
  					if (mApplication.mAuthenticated && i == 0)
  						sendReconnectingMessage();
  					
  					ChatTools.login(this, mConnection);
  					// Only the first login fetches a roster when none is cached; a null roster
  					// ends the pass with GtokConnectionException.
  					if (!mApplication.mAuthenticated){
  						GtokRoster roster = mContactList.getRoster();
  						if (roster == null)
  						{  								
  							mContactList.setRoster(ChatTools.getRoster(this));
  							if (mContactList.getRoster() == null)
  								throw new GtokConnectionException();
  							if (GtokApplication.showOffline)
  								addAllContacts();
  						}
  						else
  							mContactList.setRoster(roster);
  		  				//let's create the host
						Person host = ChatTools.getNewHost(mApplication.uid, this);
  						mContactList.setHost(host);
  						mApplication.restoreQueuedMessages();
  						mApplication.refreshAutoMessagesData();
	  					host.setEstado(mApplication.getHostInitialState());
	  					host.setSubnick(mConnection.getStatus());
	  					mHost = host;
  					}
  					// On reconnection contacts are reset before the list broadcast, so the UI
  					// refreshes with the cleaned list.
  					if (mConversations != null && mApplication.mAuthenticated)
  					{
  				    	cleanContactList();
  		  				sendBroadcast(new Intent(ACTION_UPDATE_LIST));		//update contact list
  					
  		  				try
  		  				{
  		  					updateAllWidgetsFromThread(FLAG_FORCE_UPDATE);
  		  				} catch (Exception e){}
  					}
  					// The online count starts from 0 because presence updates arriving after this
  					// rebuild it.
  					synchronized (mNumOnlineLock) {
						mNumContactsOnline = 0;
  					}
  					// Packets are only processed once login and roster setup are done; if the chat
  					// is still not established the pass fails and is retried.
  					mConnection.startReceivingPackets();
  					if (!isConnectionEstablished())
  						throw new GtokConnectionException();
  					boolean firstLogin = true;
  					if (mApplication.mAuthenticated)
  					{
  						sendBroadcast(new Intent(ACTION_RECONNECTION_SUCCESSFUL)); //Let the library's user know
  						firstLogin = false;
  					}
  					// The connectivity receiver is registered only after a working login, so
  					// network changes before that cannot start reconnections.
  					synchronized(mRegisteredReceiverLock) {
		  					if (!mIsReceiverRegistered)
		  					{
			  					this.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			  					mIsReceiverRegistered = true;
		  					}
  					}
  						
	  				try
					{
	  					updateAllWidgetsFromThread((byte) (FLAG_FORCE_UPDATE | FLAG_OPTIMIZED_UPDATE));
					} catch (Exception e){}
	  				
	  				Log.d("Go!Chat", "Connection successful");
	  				
  					// Clearing mIsConnecting and setting mAuthenticated in one locked block means
  					// no reader sees the session idle but unauthenticated.
  					synchronized (mIsConnecting) {
  						mIsConnecting.set(false);
  						mApplication.mAuthenticated = true;
  						mApplication.mLoginInProgress = false;
					}
  					mApplication.mNeedAuth = false;
  					GtokApplication.shouldReconnect = true;
  					mApplication.resetFriendRequests();
					// Periodic reconnection restarts here and is stopped again by
					// onConnectionError.
					mApplication.reconnectPeriodic();
					
					if (firstLogin)
						Report.loginCompleted(mApplication.uid);
	  				return;
  				} catch (GtokConnectionException e) {
  					e.printStackTrace();
  					DebugLog.addLog("Exception in login, cause: " + e.getCause());
  					// The 3000 ms wait uses the service monitor, so interrupting the thread ends
  					// the login quietly: it returns normally after clearing the flags.
  					if (i != MAX_NUM_RETRIES - 1)
  					{
  						try {
  							synchronized (this) {
  								this.wait(3000);
							}
  							
  						} catch (InterruptedException e1) {
  							synchronized (mIsConnecting) {
  								mIsConnecting.set(false);
  								mApplication.mLoginInProgress = false;
  		  						return;
							}
  							
  						}
  					}
  				} catch (IllegalStateException e) {
  						e.printStackTrace();
  						if (isConnectionEstablished())
  						{
  							boolean firstLogin = true;
  							synchronized (mIsConnecting) {
  								if (mApplication.mAuthenticated)
  		  						{
  		  							sendBroadcast(new Intent(ACTION_RECONNECTION_SUCCESSFUL));
  		  							firstLogin = false;
  		  						}
  	  							try
  	  			  				{
  	  			  					updateAllWidgetsFromThread((byte) (FLAG_FORCE_UPDATE | FLAG_OPTIMIZED_UPDATE));
  	  			  				} catch (Exception e1){}
  	  							mApplication.mLoginInProgress = false;
  	  			  				mApplication.mAuthenticated = true;
  	  			  				mApplication.mNeedAuth = false;
  	  			  				mIsConnecting.set(false);
  	  			  				if (firstLogin)
  	  								Report.loginCompleted(mApplication.uid);
  	  			  				return;
  							}
  		  					
  		  				}
  						else
  						{
	  			  	    	try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
	  							synchronized (mIsConnecting) {
	  								mIsConnecting.set(false);
	  								mApplication.mNeedAuth = false;
	  		  						return;
								}
							}
  						}
  						
  					}
  				catch (AuthenticationFailedException e){
  					synchronized (mIsConnecting) {
	  					mPrefs.edit().remove("last_session_key").commit();
	  					mIsConnecting.set(false);
	  					if (!mApplication.mNeedAuth)
	  					{
	  						mApplication.mNeedAuth = true;
	  						throw new AuthenticationFailedException();
	  					}
	  					else
	  					{
	  						mApplication.mNeedAuth = false;
	  						mApplication.mLoginInProgress = false;
	  						throw new GtokConnectionException();
	  					}
					}
  				}
  				catch (InterruptedException e){
  					synchronized (mIsConnecting) {
  						mIsConnecting.set(false);
  						mApplication.mNeedAuth = false;
  						return;
					}
  				}
  				catch (IncorrectPasswordException e){
  					mPrefs.edit().remove("last_session_key").commit();
  					synchronized (mIsConnecting) {
						mIsConnecting.set(false);
						mApplication.mLoginInProgress = false;
					}
  					throw new IncorrectPasswordException();
  				}
	  			catch (Exception e){
	  				e.printStackTrace();
	  				mApplication.mNeedAuth = false;
	  				synchronized (mIsConnecting) {
		  				mApplication.mLoginInProgress = false;
		  				mIsConnecting.set(false);
		  				throw new GtokConnectionException();
					}
	  			}
  			}
  			// Reached only after every pass ended in a GtokConnectionException or an unestablished
  			// IllegalStateException.
  			synchronized (mIsConnecting) {
  				mApplication.mLoginInProgress = false;
  				mApplication.mNeedAuth = false;
	  			mIsConnecting.set(false);
	  			Log.d("GTOK", "All retries completed, connection exception");
	  			throw new GtokConnectionException();
			}
  		}
  		else
  		{
  			synchronized (mIsConnecting) {
  				mIsConnecting.set(false);
			}
  		}
  	}
	/**
	 * Adds roster contacts not yet listed. When the contacts database is available, each contact
	 * gets its stored avatar hash, marked unchanged; without it contacts are added as they are.
	 */
	public void addAllContacts()
	{
		DBContacts dbcontacts;
		try
		{
			dbcontacts = mApplication.getDBContacts();
			if (dbcontacts == null)
			{
				mContactList.addAll(mContactList.getRoster().getContacts());
				return;
			}
		} catch (NoExternalStorageException e1) {e1.printStackTrace();mContactList.addAll(mContactList.getRoster().getContacts());return;}
		for (Person contact : mContactList.getRoster().getContacts())
		{
			if (!mContactList.contains(contact))
			{
				try {
					Cursor c = dbcontacts.getAvatarByID(contact.getId());
					if (c != null && c.moveToFirst()){
						contact.mHashAvatar = c.getString(c.getColumnIndex("hash_avatar"));
						contact.mHashChanged = false;
					}
					if (c != null) c.close();
				} catch (Exception e){e.printStackTrace();}
				mContactList.add(contact);
			}
		}
	}
	
	/**
	 * Resets contacts for a reconnection on mHandler's thread while the calling worker waits.
	 * Calling it on the handler's own thread would block forever, because the posted runnable
	 * could never run to notify.
	 */
	private void cleanContactList(){
		try
		{
			synchronized(this) {
				synchronized (mContactList)
				{
					try
					{
						mHandler.post(new Runnable(){
							public void run()
							{
								synchronized (mContactList)
								{
									// Iterates backwards so removing an entry does not skip the
									// next one; with offline contacts shown everyone but groups is
									// set to state 5, otherwise contacts without a conversation
									// are removed and chats are restored on the new connection.
									for (int i = mContactList.size()-1; i >= 0; i--)
									{
										Person person = mContactList.get(i);
										if (GtokApplication.showOffline)
										{
											if (!(person instanceof Group)){
												person.setEstado(5);
											}
										}
										else
										{
											ConversationBuffer conv = person.conversation;
											if (conv == null){
												mContactList.remove(i);
											}
											else
											{
												if (!(person instanceof Group))
													person.setEstado(5);
												GtokChat chat = conv.getChat();
												if (chat != null)
												{
													chat.restoreChat(mConnection);
												}
											}
										}
									}
									// Wakes the waiting login thread; it must run while holding
									// mContactList's monitor.
									mContactList.notify();
								}
							}
						});
						// wait releases the mContactList monitor, which lets the posted runnable
						// take it.
						mContactList.wait();
					} catch (InterruptedException e) {}
				}
			}
		} catch (Exception e){}
	}
	
  //Disconnection methods	
	public void disconnect() throws RemoteException {
		// Ends the session: saves collapsed groups, conversations and automessage data, optionally
		// logs out, clears notifications and singletons, stops threads and widgets, and queues a
		// service stop. The server disconnect comes last using a reference captured earlier.
		Log.d("Go!Chat", "Disconnecting chat service...");
		// mAuthenticated is cleared first, so reconnect paths started from now on do nothing.
		mApplication.mAuthenticated = false;
		Log.d("Go!Chat", "Saving collapsed groups...");
		try
		{
			DBContacts dbcontacts = mApplication.getDBContacts();
			dbcontacts.saveCollapsedGroups();
			Log.d("Go!Chat", "Done.");
		}catch (Exception e) {
			Log.d("Go!Chat", "Couldn't save groups");
		}
		Log.d("Go!Chat", "Saving logs...");
		if (mConversations != null)
			mConversations.saveAll();
		Log.d("Go!Chat", "Done.");
		Log.d("Go!Chat", "Saving automessages info...");
		mApplication.saveAutommesagesInfo();
		if (!mPrefs.getBoolean("remember_login", true)) {
			try{
				Log.d("Go!Chat", "Logging out from chat... don't remember user.");
				mApplication.logout();
				Log.d("Go!Chat", "Done.");
			} catch (Exception e){}
		}
		mApplication.mLoginInProgress = false;
		// Captured before freeSingletons nulls mConnection, so the server disconnect at the end
		// still has it.
		GtokConnection conn = mConnection;
		Log.d("Go!Chat", "Shutting down worker threads...");
		Log.d("Go!Chat", "Done.\nDeleting notifications and unregistering receivers...");
		deleteMessageIndicator();
		deleteFavoritesIndicator();
		freeSingletons();
		synchronized(mRegisteredReceiverLock) {
			if (mIsReceiverRegistered)
			{
				unregisterReceiver(mConnectivityReceiver);
				mIsReceiverRegistered = false;
			}
		}
		
		interruptThreads();
		Log.d("Go!Chat", "Notifying widgets...");
		notifyDisconnectWidgets();
		Log.d("Go!Chat", "Done.");
		// The service stops after 2000 ms only if no new login began in the meantime.
		mHandler.postDelayed(new Runnable(){
			public void run(){
				if (!mApplication.mLoginInProgress)
				{
					stopForegroundCompat(R.string.foreground_service_started);
		    		stopSelf();
					Log.d("Go!Chat", "Service stopped");
				}
			}
		}, 2000);
		Log.d("Go!Chat", "Disconnecting from chat servers...");
		try
		{
			// Sets state 5 and disconnects; a null connection or any failure is swallowed.
			conn.setState(5);
			conn.disconnectChat(true);
			Log.d("Go!Chat", "Disconnected.");
		} catch (IllegalStateException e) {}
		catch (NullPointerException e){}
		catch (GtokConnectionException e){}
		catch (Throwable e){}
	}
	
	/**
	 * Sets each thread's stop flag and interrupts it under the list lock, then clears the list;
	 * threads removing themselves later find nothing to remove.
	 */
	private void interruptThreads()
	{
		synchronized (mRunningThreads) {
			for (int i = mRunningThreads.size()-1; i >= 0; i--)
			{
				StoppableThread runningThread = mRunningThreads.get(i);
				if (runningThread != null)
					try
					{
						runningThread.stop = true;
						runningThread.interrupt();
					}
					catch (Exception e){}
			}
			mRunningThreads.clear();
		}
	}
	
	/**
	 * Static form for callers holding any Context; the forceUpdate extra tells receivers whether
	 * to rebuild fully.
	 */
	static void notifyContactListChanged(Context context, boolean forceUpdate){
		Intent i = new Intent(GtokService.ACTION_UPDATE_LIST);
		i.putExtra(GtokService.EXTRA_FORCE_UPDATE, forceUpdate);
		context.sendBroadcast(i);
	}
	
	/**
	 * Instance form that always forces a full update.
	 */
	private void notifyContactListChanged(){
		Intent i = new Intent(GtokService.ACTION_UPDATE_LIST);
		i.putExtra(GtokService.EXTRA_FORCE_UPDATE, true);
		sendBroadcast(i);
	}
	
	/**
	 * Uploads an image and returns its media address, or null. The image is decoded, scaled to at
	 * most 800 px wide and compressed as JPEG at quality 75. It is posted as multipart with a
	 * timestamp and its hash, and the server's response body is the name under which the full
	 * image and thumbnail are cached.
	 */
	private String uploadImage(Uri image, boolean eraseFileAtExit)
	{
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

		String fullpath = ContentResolverTools.getImageRealPathFromUri(image, this);
		File file = new File(fullpath);
		long fileSize = file.length(); //In bytes
		
		PostMethod post = new PostMethod(ServerUrl.of("http://upload.example"));
		
		Part[] parts;
		
		Bitmap original;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		if (fileSize > MAX_PHOTO_SIZE)
		{
			// fileSize / MAX_PHOTO_SIZE is long division: a 1,000,000-byte file gives 2, so
			// inSampleSize becomes 3 and each dimension is divided by about 3.
			float sizeMultiplier = fileSize / MAX_PHOTO_SIZE;
			options.inSampleSize = new Double(Math.floor(sizeMultiplier)).intValue()+1;
			original = BitmapFactory.decodeFile(fullpath, options);
		}
		else
			original = BitmapFactory.decodeFile(fullpath);
		// An undecodable file ends the upload with null, deleting the source first when asked.
		if (original == null){
			if (eraseFileAtExit)
			{
				getContentResolver().delete(image, null, null);
				file.delete();
			}
			return null;
		}
		
		int maxWidth = 800;
		int widthReal = original.getWidth();
		int heightReal = original.getHeight();
		// Both scale factors reduce to maxWidth/widthReal, keeping the aspect ratio: 1600x1200
		// becomes 800x600.
		float heightProportion = (float)heightReal / widthReal;
		//Resize image
		Bitmap scaled = original;
		if (widthReal > maxWidth)
		{
			Matrix matrix = new Matrix();
			matrix.postScale((float)maxWidth/widthReal, (float)maxWidth*heightProportion / heightReal);
			scaled = Bitmap.createBitmap(original, 0, 0, widthReal, heightReal, matrix, true);
			// The source bitmap is recycled only below SDK 14.
			if (GtokApplication.SDK_INT < 14)
			{
				original.recycle();
			}
		}
		
		byte[] data;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		scaled.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		
		ThumbnailHelper tHelper = getThumbnailHelper();
		// The thumbnail is taken before the scaled bitmap is recycled on older SDKs.
		Bitmap thumbnail = ThumbnailHelper.getThumbnailBitmap(scaled);
		
		if (GtokApplication.SDK_INT < 14)
		{
			scaled.recycle();
		}
		
		data = bos.toByteArray();
		
		try
		{
			bos.close();
		}
		catch(IOException e){}
		
		// x is the current time and z the hash of x; both go into the multipart form.
		long x = System.currentTimeMillis();
		
		String z = GoChatShareTools.getHash(x);
		
		parts = new Part[3];
		
		parts[0] = new FilePart("i",new ByteArrayPartSource("i",data));
		parts[1] = new StringPart("z",z);
		parts[2] = new StringPart("x",Long.toString(x));
		
		post.setRequestEntity(new MultipartRequestEntity(parts,post.getParams()));
		
		String url;
		try {
			int status = client.executeMethod(post);
			// On HTTP 200 the response body is the stored name used for the cache file and the
			// returned address.
			if (status == HttpStatus.SC_OK)
			{
				url = post.getResponseBodyAsString();
				post.releaseConnection();
				System.gc();
			}
			else
			{
				System.gc();
				if (eraseFileAtExit)
				{
					getContentResolver().delete(image, null, null);
					file.delete();
				}
				Log.d("GTOK", "Could not upload image: " + status + " " + post.getResponseBodyAsString());
				post.releaseConnection();
				return null;
			}
		} catch (IOException e) {
			post.releaseConnection();
			System.gc();
			if (eraseFileAtExit)
			{
				getContentResolver().delete(image, null, null);
				file.delete();
			}
			return null;
		}
		
		// The full image is cached under the returned name; getCacheFile rejects names that would
		// leave the cache directory, and any failure here is ignored.
		try
		{
			FileOutputStream fosFull = new FileOutputStream(getCacheFile(GtokApplication.getImagesCacheDir(), url));
			try
			{
				fosFull.write(data);
			}
			finally
			{
				fosFull.close();
			}
			CacheHelper.deleteFirstImage();
		}
		catch(FileNotFoundException e){}
		catch(IOException e){}
		catch (NoExternalStorageException e) {e.printStackTrace();}
		catch (Exception e){e.printStackTrace();}
		  
		// The thumbnail is cached at quality 100 only when the helper and thumbnail exist.
		if (tHelper != null)
		{
			if (thumbnail != null)
			{
				try
				{
					FileOutputStream fos = new FileOutputStream(getCacheFile(GtokApplication.getThumbnailsCacheDir(), url));
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos); //Max image quality
					fos.close();
					CacheHelper.deleteFirstThumbnail();
				}catch(FileNotFoundException e){}catch(IOException e){} catch (NoExternalStorageException e) {e.printStackTrace();}
			}
				
		}
		
		// With eraseFileAtExit the content entry and the file are removed on success as well as on
		// failure.
		if (eraseFileAtExit)
		{
			getContentResolver().delete(image, null, null);
			file.delete();
		}

		return ServerUrl.of("http://media.example/p") + url;
	}
	
	/**
	 * A null image means text only: the message, if non-empty, is sent to every receiver and no
	 * upload starts.
	 */
	private void uploadImage (Uri image, ArrayList<String> idReceivers, String message, boolean eraseFileAtExit)
	{
		if (image == null)
		{
			if (message != null && message.length() != 0)
			{
				for (String id : idReceivers)
				{
					sendMessageAsync(mContactList.getContact(id), message);
				}
			}
			return;
		}
		UploadFileAsync upload = new UploadFileAsync(image, idReceivers, message, eraseFileAtExit);
		upload.execute(UploadFileAsync.TYPE_IMAGE);
	}
	
	/**
	 * Same text-only rule as for images when the video is null.
	 */
	private void uploadVideo (Uri video, ArrayList<String> idReceivers, String message, boolean eraseFileAtExit)
	{
		if (video == null)
		{
			if (message != null && message.length() != 0)
			{
				for (String id : idReceivers)
				{
					sendMessageAsync(mContactList.getContact(id), message);
				}
			}
			return;
		}
		UploadFileAsync upload = new UploadFileAsync(video, idReceivers, message, eraseFileAtExit);
		upload.execute(UploadFileAsync.TYPE_VIDEO);
	}
	
	/**
	 * Audio has no Uri; UploadFileAsync uploads the fixed voice file from the audio cache.
	 */
	private void uploadAudio (ArrayList<String> idReceivers, String message)
	{
		UploadFileAsync upload = new UploadFileAsync(null, idReceivers, message, true);
		upload.execute(UploadFileAsync.TYPE_AUDIO);
	}
	
	/**
	 * Resolves name inside dir, whose string form has name appended directly. Both paths are made
	 * canonical, and a target outside the directory throws IOException: "abc" stays inside,
	 * "../abc" is rejected.
	 */
	private static File getCacheFile(Object dir, String name) throws IOException
	{
		String dirPath = String.valueOf(dir);
		String basePath = new File(dirPath).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		File target = new File(dirPath + name).getCanonicalFile();
		if (!target.getPath().startsWith(basePath))
			throw new IOException("Invalid file name: " + name);
		return target;
	}
	
	/**
	 * The Uri string is attached only when known, so listeners can match the error to a pending
	 * upload.
	 */
	private void sendUploadErrorBroadcast(Uri uri){
		Intent intent = new Intent(ACTION_ERROR_UPLOAD);
		if (uri != null)
			intent.putExtra(EXTRA_URI_STRING, uri.toString());
		sendBroadcast(intent);
	}
	
	/**
	 * Uploads a video file of at most 1,500,000 bytes and returns its media address, or null; on
	 * any failure the content entry is deleted. On success the file is moved into the video cache
	 * under the returned name.
	 */
	private String uploadVideo(Uri video)
	{
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		File file = new File(ContentResolverTools.getVideoRealPathFromUri(video, this));
		
		PostMethod post = new PostMethod(ServerUrl.of("http://upload.example"));
		
		Part[] parts;
		
		byte[] data;
		try
		{
			data = JavaTools.getBytesFromFile(file);
			if (data.length > 1.5*1000*1000)
			{
				getContentResolver().delete(video, null, null);
				return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			getContentResolver().delete(video, null, null);
			return null;
		}
		
		long x = System.currentTimeMillis();
		
		String z = GoChatShareTools.getHash(x);
		
		parts = new Part[3];
		
		parts[0] = new FilePart("v",new ByteArrayPartSource("v",data));
		parts[1] = new StringPart("z",z);
		parts[2] = new StringPart("x",Long.toString(x));
		
		post.setRequestEntity(new MultipartRequestEntity(parts,post.getParams()));
		
		String url;
		try {
			int status = client.executeMethod(post);
			if (status == HttpStatus.SC_OK)
			{
				url = post.getResponseBodyAsString();
				post.releaseConnection();
				System.gc();
			}
			else
			{
				post.releaseConnection();
				System.gc();
				getContentResolver().delete(video, null, null);
				return null;
			}
		} catch (IOException e) {
			post.releaseConnection();
			System.gc();
			e.printStackTrace();
			getContentResolver().delete(video, null, null);
			return null;
		}
				  
		try {
			file.renameTo(getCacheFile(GtokApplication.getVideoCacheDir(), url));
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		getContentResolver().delete(video, null, null);
		CacheHelper.deleteFirstVideo();
		
		return ServerUrl.of("media.example/v") + url;
	}
	
	/**
	 * Uploads the recorded voice file from the audio cache and returns its media address; a
	 * missing storage or unreadable file returns null. On success the file is renamed into the
	 * cache under the returned name.
	 */
	private String uploadAudio()
	{
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		
		File file;
		try
		{
			file = new File(GtokApplication.getAudioCacheDir() + "voice");
		} catch (NoExternalStorageException e1) {
			return null; //No SD card
		}
		
		PostMethod post = new PostMethod(ServerUrl.of("http://upload.example"));
		
		Part[] parts;
		
		byte[] data;
		try
		{
			data = JavaTools.getBytesFromFile(file);
		}
		catch(Exception e)
		{
			return null;
		}
		
		long x = System.currentTimeMillis();
		
		String z = GoChatShareTools.getHash(x);
		
		parts = new Part[3];
		
		parts[0] = new FilePart("a",new ByteArrayPartSource("a",data));
		parts[1] = new StringPart("z",z);
		parts[2] = new StringPart("x",Long.toString(x));
		
		post.setRequestEntity(new MultipartRequestEntity(parts,post.getParams()));
		
		String url;
		try {
			int status = client.executeMethod(post);
			if (status == HttpStatus.SC_OK)
			{
				url = post.getResponseBodyAsString();
				post.releaseConnection();
				System.gc();
			}
			else
			{
				post.releaseConnection();
				System.gc();
				return null;
			}
		} catch (IOException e) {
			post.releaseConnection();
			System.gc();
			return null;
		}
		
		try
		{
			file.renameTo(getCacheFile(GtokApplication.getAudioCacheDir(), url));
		}
		catch (NoExternalStorageException e){
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}
		CacheHelper.deleteFirstAudio();
		
		return ServerUrl.of("http://media.example/a") + url;
	}
	/**
	 * Starts downloading an image in the background, unless it is already being downloaded.
	 * @param id ID of the image to download
	 * @param save Passed on to the download task.
	 */
	private void downloadImage(String id, boolean save)
	{
		// handleIntent and onPostExecute both run on the main thread, so this check-then-add needs
		// no lock.
		if (!mDownloadingIds.contains(id))
		{
			mDownloadingIds.add(id);
			DownloadImageAsync download = new DownloadImageAsync(id, save);
			download.execute();
		}
	}
	
	/**
	 * Wraps a thumbnail in a thumbnail-quality update for the observers.
	 */
	private void notifyImageThumbnail(final Bitmap thumbnail, final String id)
	{
    	DownloadImageUpdate update = new DownloadImageUpdate();
		update.id = id;
		update.bitmap = thumbnail;
		update.quality = DownloadImageUpdate.QUALITY_THUMBNAIL;
		mDownloadImagesObservable.notifyUpdate(update);
	}
	
	/**
	 * Observers receive DownloadImageUpdate objects on mHandler's thread until removed.
	 */
	public void startObserveImageDownloads(Observer observer)
	{
		mDownloadImagesObservable.addObserver(observer);
	}
	
	public void stopObserveImageDownloads(Observer observer)
	{
		mDownloadImagesObservable.deleteObserver(observer);
	}
	
	/**
	 * Looks for the full image on disk, else posts any cached thumbnail early and downloads the
	 * full image from the servers; mSaveImage is stored but not read by the download steps.
	 */
	private class DownloadImageAsync extends AsyncTask<Void, Void, Bitmap>
	{
		String mId;
		boolean mSaveImage;
		
		public DownloadImageAsync(String id, boolean save)
		{
			mId = id;
			mSaveImage = save;
		}
		
		@Override
		protected Bitmap doInBackground(Void... type) {
			try
			{
				Bitmap bitmap = GoChatShareTools.getBitmapFromDisk(mId);
				if (bitmap == null)
				{
					final Bitmap thumbnail = GoChatShareTools.getThumbnailFromDisk(mId);
					if (thumbnail != null)
					{
						mHandler.post(new Runnable(){
							public void run()
							{
								notifyImageThumbnail(thumbnail, mId);
							}
						});
						
					}
					bitmap = GoChatShareTools.downloadFullImageFromServers(mId);
				}
				return bitmap;
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				System.gc();
				System.runFinalization();
				System.gc();
				return null;
			}
			
		}
		
		@Override
        protected void onPostExecute(Bitmap result)
        {
			// The id is released even on failure, so a later request can retry; a null result
			// still reaches observers as a full-size update after an error toast.
			mDownloadingIds.remove(mId);
			DownloadImageUpdate update = new DownloadImageUpdate();
			update.id = mId;
			if (result == null)
				Toast.makeText(GtokService.this, GtokService.this.getResources().getString(R.string.error_download_image), Toast.LENGTH_SHORT).show();
			update.bitmap = result;
			update.quality = DownloadImageUpdate.QUALITY_FULLSIZE;
			mDownloadImagesObservable.notifyUpdate(update);
        }
	}
	
	/**
	 * Runs one upload off the main thread and, on success, sends the returned address (plus any
	 * message) to each receiver, then broadcasts ACTION_UPLOAD_COMPLETED.
	 */
	private class UploadFileAsync extends AsyncTask<Integer, Void, String>
    {
		Uri mUri;
		ArrayList<String> mIdReceivers;
		String mMessage;
		boolean mEraseFileAtExit;
		
		public final static int TYPE_IMAGE = 0,
												TYPE_AUDIO = 1,
												TYPE_VIDEO = 2;
		
		public UploadFileAsync(Uri uri, ArrayList<String> idReceivers, String message, boolean eraseFileAtExit)
		{
			mUri = uri;
			mIdReceivers = idReceivers;
			mMessage = message;
			mEraseFileAtExit = eraseFileAtExit;
		}
		@Override
		protected String doInBackground(final Integer... type) {
			String message = null;
			try
			{
				// The single Integer parameter selects the upload type; an unknown value leaves
				// the result null.
				if (type[0] == TYPE_IMAGE)
					message = uploadImage(mUri, mEraseFileAtExit);
				else if (type[0] == TYPE_VIDEO)
					message = uploadVideo(mUri);
				else if (type[0] == TYPE_AUDIO)
					message = uploadAudio();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				System.gc();
				System.runFinalization();
				System.gc();
			}
						
			return message;
		}
		
		@Override
        protected void onPostExecute(String result)
        {
			// Any failure, including a caught exception or out-of-memory error, shows a toast and
			// broadcasts ACTION_ERROR_UPLOAD.
			if (result == null)
			{
				Toast.makeText(GtokService.this, GtokService.this.getResources().getString(R.string.error_upload_image), Toast.LENGTH_LONG).show();
				sendUploadErrorBroadcast(mUri);
			}
			else
			{
				// The message is appended directly after the address with no separator.
				if (mMessage != null && mMessage.length() > 0)
					result += mMessage;
				try
				{
					// An exception while queueing sends, for example a null receiver list, ends
					// the method before the completed broadcast.
					for (String id : mIdReceivers)
						sendMessageAsync(mContactList.getContact(id), result);
				}
				catch (Exception e){return;}
				Intent intent = new Intent(ACTION_UPLOAD_COMPLETED);
				if (mUri != null)
					intent.putExtra(EXTRA_URI_STRING, mUri.toString());
				sendBroadcast(intent);
			}
		}
    }
}

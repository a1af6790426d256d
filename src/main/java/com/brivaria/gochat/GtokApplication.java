/*
 * Acts as the process-wide hub of the chat client. onCreate stores the single instance in
 * mInstance, loads display preferences and date formats, and prepares the pending-message map; the
 * connection, contact list and conversation collection are created later through the
 * create...Instance methods and dropped again by resetApplicationState. Protocol events arrive
 * through the notify... methods and go on to mService or out as broadcasts, while user actions
 * such as blocking, file transfers and friend requests are posted to lazily created worker threads
 * and report failures as toasts on the main-thread handler. Messages that cannot be sent yet are
 * kept per receiver, serialized to a file in the external database directory and later sent as one
 * combined text. Storage directories are resolved on first request, through reflectively looked-up
 * platform methods when they exist and a fixed folder under external storage otherwise.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.brivaria.filemanager.CatFileActivity;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.tools.CancelableWorkerThread;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.JavaTools;
import com.brivaria.gochat.tools.MediaScannerWrapper;
import com.brivaria.gochat.tools.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Being abstract, only a concrete subclass can be instantiated by the platform; that subclass
 * supplies the connection, smiley parser, database and activity and service classes through the
 * abstract methods at the end.
 */
public abstract class GtokApplication extends Application {

	/**
	 * Name segments for the directory paths. The dotted cache names give hidden folders, and each
	 * cache folder also gets an entry named by NOMEDIA so media scanners skip it.
	 */
	private static final String DATA_FOLDER_NAME = "data";
	private static final String DIR_DATA_IMAGES_NAME = "images";
	private static final String DIR_CACHE_AUDIO_NAME = ".audio";
	private static final String DIR_CACHE_VIDEO_NAME = ".video";
	private static final String DIR_CACHE_AVATARS_NAME = ".avatars";
	private static final String DIR_CACHE_IMAGES_NAME = ".images";
	private static final String DIR_CACHE_THUMBNAILS_NAME = ".thumbnails";
	private static final String NOMEDIA = ".nomedia";
	private static final String SEPARATOR = "/";

	/**
	 * Resolved directory paths, each ending in a slash, null until first requested and then filled
	 * by the create...Directory helpers. resetApplicationState does not clear them, so once set
	 * they stay for the life of the process.
	 */
	private static String DIR_CACHE_AUDIO;
	private static String DIR_CACHE_VIDEO;
	private static String DIR_CACHE_AVATARS;
	private static String DIR_CACHE_IMAGES;
	private static String DIR_CACHE_THUMBNAILS;
	private static String DIR_DATA;
	private static String DIR_DATA_IMAGES;

	public static final String CURRENT_USER_GROUPS = "current_user";
	public static final String CURRENT_COLLAPSED_GROUPS = "current_collapsed";

	/**
	 * Config keys stored per host id through DBContacts. List entries use AUTOMESSAGE plus an
	 * index from 0 to MAX_AUTOMESSAGES - 1, so the five slots are automessage0 to automessage4.
	 */
	private static final String AUTOMESSAGE = "automessage";
	private static final String CURRENT_AUTOMESSAGE = "current_automessage";
	private static final String ENABLED_AUTOMESSAGES = "enabled_automessages";
	private static final String SCREEN_ON_AUTOMESSAGES = "screen_on_automessages";
	private static final int MAX_AUTOMESSAGES = 5;

	public static final String NO_GROUPS_COLLAPSED = "no_groups_collapsed";
	public static final String UNKNOWN_UID = "unknown_uid";

	/**
	 * HashMap containing lists of Pending messages
	 */
	private static volatile HashMap<String, ArrayList<MessageGroup>> mQueuedMessages;
	/**
	 * Created on first access by getPendingFriendRequests. Removals rely on FriendRequest.equals,
	 * which matches by id only.
	 */
	private static volatile ArrayList<FriendRequest> sPendingFriendRequests;
	/**
	 * Automessage state cached from the database. The Boolean wrappers let null mean not loaded
	 * yet; the getters fill these fields later from runnables on the DB requests queue, not at
	 * call time.
	 */
	private String mCurrentAutomessage;
	private ArrayList<String> mAutomessages;
	private Boolean mEnabledAutomessages;
	private Boolean mScreenOnAutomessages;

	/**
	 * For reconnecting periodically
	 */
	private int mReconnectPeriod = -1;

	/**
	 * Display density read in onCreate; toDip multiplies by it.
	 */
	public float mScaleDensity;

	private DBContacts mDb;
	/**
	 * Set in onCreate. The static helpers for wake locks, directories and media scanning
	 * dereference it, so they cannot run before onCreate.
	 */
	protected static GtokApplication mInstance;

	/**
	 * showOffline decides whether getFullContactList returns the live contact list or a merged
	 * roster copy; the others are read from preferences in onCreate.
	 */
	public static boolean animateLists = false;

	public static boolean showFavorites;
	public static boolean showOffline;
	public static boolean showOpenChats;
	public static boolean showThumbnails;

	/**
	 * Starts empty and is cleared to empty by resetApplicationState. addMessageToBuffer and
	 * addBuzz compare author and receiver ids against it to recognise the signed-in account.
	 */
	public String uid = "";
	public String password = "";
	public volatile Boolean mLoginInProgress = false;
	public volatile Boolean mAuthenticated = false;
	public boolean mNeedAuth = false;

	private int mInitialState = 0;

	/**
	 * Created in onCreate, which runs on the main thread, so showToast and postRunnable run their
	 * work there.
	 */
	private Handler mHandler;

	public GtokService mService;
	public GtokConnection mConnection;
	private GtokContactList mContactList;
	public ConversationCollection mConversations;
	private SmileyParser mSmileyMap;
	public AvatarHelper avatarHelper;

	private SharedPreferences mPrefs;

	/**
	 * mConversationDateTextSize is derived from mConversationTextSize by setConversationDateSize.
	 */
	public float mConversationTextSize;
	public float mConversationDateTextSize;

	/**
	 * Loaded lazily by getCollapsedGroups and set back to null by resetApplicationState, so the
	 * next account loads its own list.
	 */
	private ArrayList<String> mCollapsedGroups;

	/**
	 * 5 * 60 * 1000 = 300,000 milliseconds.
	 */
	public final static long ACTION_TIMEOUT = 5 * 60 * 1000; // 5 minutes

	/**
	 * Theme-dependent resource ids. All start at 0 and get real values only when
	 * loadThemedResources runs for an activity.
	 */
	public static int RES_BG_AD_CONVERSATION;
	public static int RES_BG_AD_CONVERSATION_LAND;
	public static int RES_BG_AD_CONVERSATION_OFFLINE;
	public static int RES_BG_AD_FRIENDLIST;
	public static int RES_BG_AD_FRIENDLIST_LAND;
	public static int RES_BG_CONNECTION_ERROR_CONVERSATION;
	public static int RES_BG_CONVERSATION_ACTIVITY;
	public static int RES_BG_DIALOG_BODY;
	public static int RES_BG_DIALOG_HEADER;
	public static int RES_BG_DIALOG_NO_FOOTER;
	public static int RES_BG_FRIENDLIST_COLOR_OFFLINE;
	public static int RES_BG_FRIENDLIST_COLOR_ONLINE;
	public static int RES_BG_GROUP_FRIENDLIST_ITEM_1;
	public static int RES_BG_GROUP_FRIENDLIST_ITEM_2;
	public static int RES_BG_GROUP_FRIENDLIST_ITEM_3;
	public static int RES_BG_HEADER_CONVERSATION_LANDSCAPE_PRO_OFFLINE;
	public static int RES_BG_HEADER_CONVERSATION_LANDSCAPE_PRO_ONLINE;
	public static int RES_BG_HEADER_CONVERSATION_NICK_ENABLED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_FOCUSED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_LAND_ENABLED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_LAND_FOCUSED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_LAND_PRESSED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_OFFLINE;
	public static int RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_ENABLED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_LAND;
	public static int RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_LAND_ENABLED;
	public static int RES_BG_HEADER_CONVERSATION_NICK_ONLINE;
	public static int RES_BG_HEADER_CONVERSATION_NICK_ONLINE_LAND;
	public static int RES_BG_HEADER_CONVERSATION_NICK_PRESSED;
	public static int RES_BG_HEADER_FRIENDLIST;
	public static int RES_BG_HEADER_FRIENDLIST_ENABLED;
	public static int RES_BG_HEADER_FRIENDLIST_FOCUSED;
	public static int RES_BG_HEADER_FRIENDLIST_LAND;
	public static int RES_BG_HEADER_FRIENDLIST_LAND_ENABLED;
	public static int RES_BG_HEADER_FRIENDLIST_LAND_FOCUSED;
	public static int RES_BG_HEADER_FRIENDLIST_LAND_PRESSED;
	public static int RES_BG_HEADER_FRIENDLIST_PRESSED;
	public static int RES_BG_IS_WRITING;
	public static int RES_BG_IS_WRITING_LAND;
	public static int RES_BG_MESSAGE;
	public static int RES_BG_OPENCHATS_BUBBLE_CONVERSATION;
	public static int RES_BG_OPENCHATS_BUBBLE_CONVERSATION_LAND;
	public static int RES_BG_OPENCHATS_BUBBLE_FRIENDLIST;
	public static int RES_BG_OPENCHATS_BUBBLE_FRIENDLIST_LAND;
	public static int RES_BG_OPENCHATS_FRIENDLIST;
	public static int RES_BG_OPENCHAT_CONTACT_FRIENDLIST;
	public static int RES_BG_OPENCHAT_CONTACT_FRIENDLIST_ENABLED;
	public static int RES_BG_OPENCHAT_CONTACT_FRIENDLIST_FOCUSED;
	public static int RES_BG_OPENCHAT_CONTACT_FRIENDLIST_PRESSED;
	public static int RES_BG_OPTIONS_BAR_CONVERSATION;
	public static int RES_BG_PROGRESS_BAR;
	public static int RES_BG_PROGRESS_BAR_EMPTY;
	public static int RES_BG_PROGRESS_BAR_FILL;
	public static int RES_BG_SEND_CONVERSATION;
	public static int RES_BG_SEND_CONVERSATION_LAND;
	public static int RES_BG_SLIDER_MENU_RIGHT;
	public static int RES_BUTTON_DIALOG;
	public static int RES_BUTTON_DIALOG_DISABLED;
	public static int RES_BUTTON_DIALOG_ENABLED;
	public static int RES_BUTTON_DIALOG_FOCUSED;
	public static int RES_BUTTON_DIALOG_FOOTER;
	public static int RES_BUTTON_DIALOG_FOOTER_DISABLED;
	public static int RES_BUTTON_DIALOG_FOOTER_ENABLED;
	public static int RES_BUTTON_DIALOG_FOOTER_FOCUSED;
	public static int RES_BUTTON_DIALOG_FOOTER_LEFT;
	public static int RES_BUTTON_DIALOG_FOOTER_LEFT_DISABLED;
	public static int RES_BUTTON_DIALOG_FOOTER_LEFT_ENABLED;
	public static int RES_BUTTON_DIALOG_FOOTER_LEFT_FOCUSED;
	public static int RES_BUTTON_DIALOG_FOOTER_LEFT_PRESSED;
	public static int RES_BUTTON_DIALOG_FOOTER_PRESSED;
	public static int RES_BUTTON_DIALOG_FOOTER_RIGHT;
	public static int RES_BUTTON_DIALOG_FOOTER_RIGHT_DISABLED;
	public static int RES_BUTTON_DIALOG_FOOTER_RIGHT_ENABLED;
	public static int RES_BUTTON_DIALOG_FOOTER_RIGHT_FOCUSED;
	public static int RES_BUTTON_DIALOG_FOOTER_RIGHT_PRESSED;
	public static int RES_BUTTON_DIALOG_PRESSED;
	public static int RES_BUTTON_HEADER_CONVERSATION;
	public static int RES_BUTTON_HEADER_CONVERSATION_ENABLED;
	public static int RES_BUTTON_HEADER_CONVERSATION_FOCUSED;
	public static int RES_BUTTON_HEADER_CONVERSATION_LAND;
	public static int RES_BUTTON_HEADER_CONVERSATION_LAND_ENABLED;
	public static int RES_BUTTON_HEADER_CONVERSATION_LAND_FOCUSED;
	public static int RES_BUTTON_HEADER_CONVERSATION_LAND_PRESSED;
	public static int RES_BUTTON_HEADER_CONVERSATION_OFFLINE;
	public static int RES_BUTTON_HEADER_CONVERSATION_OFFLINE_ENABLED;
	public static int RES_BUTTON_HEADER_CONVERSATION_OFFLINE_LAND;
	public static int RES_BUTTON_HEADER_CONVERSATION_OFFLINE_LAND_ENABLED;
	public static int RES_BUTTON_HEADER_CONVERSATION_PRESSED;
	public static int RES_BUTTON_MESSAGE;
	public static int RES_BUTTON_MESSAGE_DISABLED;
	public static int RES_BUTTON_MESSAGE_ENABLED;
	public static int RES_BUTTON_MESSAGE_FOCUSED;
	public static int RES_BUTTON_MESSAGE_PRESSED;
	public static int RES_BUTTON_OPENCHATS;
	public static int RES_BUTTON_OPENCHATS_DISABLED;
	public static int RES_BUTTON_OPENCHATS_ENABLED;
	public static int RES_BUTTON_OPENCHATS_FOCUSED;
	public static int RES_BUTTON_OPENCHATS_PRESSED;
	public static int RES_BUTTON_RECONNECT_FRIENDLIST;
	public static int RES_BUTTON_RECONNECT_FRIENDLIST_DISABLED;
	public static int RES_BUTTON_RECONNECT_FRIENDLIST_ENABLED;
	public static int RES_BUTTON_RECONNECT_FRIENDLIST_PRESSED;
	public static int RES_BUTTON_SEND_CONVERSATION;
	public static int RES_BUTTON_SEND_CONVERSATION_DISABLED;
	public static int RES_BUTTON_SEND_CONVERSATION_ENABLED;
	public static int RES_BUTTON_SEND_CONVERSATION_FOCUSED;
	public static int RES_BUTTON_SEND_CONVERSATION_PRESSED;
	public static int RES_CB_FRIENDLIST;
	public static int RES_COLOR_FRIENDLIST_ROW_NICKNAME_BUBBLE_TEXT;
	public static int RES_COLOR_FRIENDLIST_ROW_NICKNAME_TEXT;
	public static int RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_BUBBLE_TEXT;
	public static int RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_TEXT;
	public static int RES_EXPAND_FRIENDLIST;
	public static int RES_FRIENDLIST_CHILD_SEPARATOR;
	public static int RES_IC_AUDIO_PAUSE;
	public static int RES_IC_AUDIO_PAUSE_MESSAGE;
	public static int RES_IC_AUDIO_PLAY;
	public static int RES_IC_AUDIO_PLAY_MESSAGE;
	public static int RES_IC_AUDIO_REC;
	public static int RES_IC_AUDIO_REPLAY;
	public static int RES_IC_AUDIO_STOP;
	public static int RES_IC_AUDIO_TRASH;
	public static int RES_IC_CAMERA_CONVERSATION;
	public static int RES_IC_CLEAR_TEXT;
	public static int RES_IC_COUNTER_FRIENDLIST_GROUP;
	public static int RES_IC_DEFAULT_AVATAR;
	public static int RES_IC_DIALOG_MENU_AUTOMESSAGES;
	public static int RES_IC_DIALOG_MENU_AVATAR;
	public static int RES_IC_DIALOG_MENU_CHANGE_INFO;
	public static int RES_IC_DIALOG_MENU_LOGOUT;
	public static int RES_IC_DIALOG_MENU_MORE_OPTIONS;
	public static int RES_IC_DIALOG_MENU_STATE;
	public static int RES_IC_DIALOG_MENU_STATUS;
	public static int RES_IC_FAVORITES_GROUP;
	public static int RES_IC_FAVORITE_CONVERSATION_FAV;
	public static int RES_IC_FAVORITE_CONVERSATION_NO_FAV;
	public static int RES_IC_FRAME_AVATAR_CONVERSATION_HEADER;
	public static int RES_IC_FRAME_AVATAR_CONVERSATION_MESSAGE;
	public static int RES_IC_FRAME_AVATAR_FRIENDLIST;
	public static int RES_IC_FRAME_AVATAR_FRIENDLIST_CUT;
	public static int RES_IC_FRAME_AVATAR_FRIENDLIST_ENABLED;
	public static int RES_IC_FRAME_AVATAR_FRIENDLIST_FOCUSED;
	public static int RES_IC_FRAME_AVATAR_FRIENDLIST_PRESSED;
	public static int RES_IC_GALLERY_CONVERSATION;
	public static int RES_IC_GPS;
	public static int RES_IC_GPS_OFF;
	public static int RES_IC_GPS_ON;
	public static int RES_IC_GPS_PRESSED;
	public static int RES_IC_IS_WRITING;
	public static int RES_IC_MORE_OPTIONS_CONVERSATION;
	public static int RES_IC_NETWORK;
	public static int RES_IC_NETWORK_OFF;
	public static int RES_IC_NETWORK_ON;
	public static int RES_IC_NETWORK_PRESSED;
	public static int RES_IC_NOTIFICATION_NEW_MESSAGES;
	public static int RES_IC_NOTIFICATION_NEW_MESSAGES_BUBBLE;
	public static int RES_IC_OPENCHATS_CONVERSATION;
	public static int RES_IC_OPENCHATS_FRIENDLIST;
	public static int RES_IC_OPENCHATS_GROUP;
	public static int RES_IC_PEOPLE_CONVERSATION;
	public static int RES_IC_PEOPLE_FRIENDLIST;
	public static int RES_IC_PICTURE_LOADING_MESSAGE;
	public static int RES_IC_SEARCH_INPUT;
	public static int RES_IC_SLIDER_MENU_ADD_FAVORITE;
	public static int RES_IC_SLIDER_MENU_CLOSE_X;
	public static int RES_IC_SLIDER_MENU_EDIT;
	public static int RES_IC_SLIDER_MENU_OPEN_CHAT;
	public static int RES_IC_SLIDER_MENU_REMOVE_FAVORITE;
	public static int RES_IC_SLIDER_MENU_USER;
	public static int RES_IC_SMILEYS_CONVERSATION;
	public static int RES_IC_VIDEO_CONVERSATION;
	public static int RES_IC_VIDEO_MESSAGE;
	public static int RES_IC_VOICE_CONVERSATION;
	public static int RES_IC_WARNING_TRIANGLE;
	public static int RES_INPUT_DIALOG;
	public static int RES_INPUT_SEARCH_LEFT;
	public static int RES_INPUT_SEARCH_RIGHT;
	public static int RES_INPUT_SEND_CONVERSATION;
	public static int RES_INPUT_SHARE;
	public static int RES_LIST_SEPARATOR;
	public static int RES_SCROLL_BAR;
	public static int RES_ST_AVAILABLE;
	public static int RES_ST_AWAY;
	public static int RES_ST_BUSY;
	public static int RES_ST_OFFLINE;

	/**
	 * Built in onCreate from localized patterns; sendQueuedMessage picks one of the three by the
	 * age of each queued group.
	 */
	public static SimpleDateFormat dateFormatHour;
	public static SimpleDateFormat dateFormatHourWeek;
	public static SimpleDateFormat dateFormatHourDayMonth;

	/**
	 * Written by notifyConnectionError. getConnectionLostStringRes reads shouldReconnect to choose
	 * which lost-connection text to show.
	 */
	public static boolean shouldReconnect = true;
	public static boolean shouldDisplayError = true;

	/**
	 * Each thread is created by its getter on first call, then quit and set to null by
	 * releaseWorkerThreads, so the first getter call after a reset creates a fresh thread.
	 */
	private static WorkerThread sDBRequestsQueue, sGeneralPurposeThread, sMessagesQueueThread, sListsHelperThread, sGroupAvatarThread;
	private static CancelableWorkerThread sAvatarThread, sProcessPacketsThread;

	// Reflection methods.
	private static Method mGetExternalCacheDir;
	/**
	 * Looked up once in initReflectMethods. Each stays null when the running platform lacks that
	 * method, which sends the directory helpers and scanFile down their fallback paths.
	 */
	private static Method mGetExternalFilesDir;
	private static Method mGetExternalStoragePublicDirectory;
	private static Method mScanFile;

	/**
	 * Reused argument arrays for the reflective calls; the callers write slot 0 before each
	 * invoke.
	 */
	private static Object[] mGetExternalFilesDirArgs = new Object[1];
	private static Object[] mGetExternalStoragePublicDirectoryArgs = new Object[1];
	/**
	 * Fallback data path: the external storage root, then the data folder, then the subclass's
	 * getDBCacheDirName, each followed by a slash. As an instance field initializer it runs during
	 * construction, before any subclass field is set.
	 */
	private String DIR_DATA_OLD = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/"
			+ DATA_FOLDER_NAME
			+ "/"
			+ getDBCacheDirName() + "/";

	/**
	 * Set only when initReflectMethods finds the scan-completed listener interface.
	 */
	private static Class[] mScanFileSignature;
	private static final Class[] mGetExternalCacheDirSignature = new Class[0];
	private static final Class[] mGetExternalFilesDirSignature = new Class[] { String.class };
	private static final Class[] mGetExternalStoragePublicDirectorySignature = new Class[] { String.class };

	/**
	 * Partial wake lock created on first use by getConnectionWakelock. resetApplicationState
	 * releases every hold and drops the object, so the next use creates a new one.
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	public static final int SDK_INT;
	protected static final String DIR_DOWNLOADS;

	public static final String PREFS_LAST_CONDITIONS_ACCEPTED = "LAST_CONDITIONS_ACCEPTED";

	public static final String BRIVARIA_WEB = "http://www.vendor.example/app/info.php";

	public static final boolean DEBUG = false;
	public static final boolean FLAG_PRO_VERSION = false;

	public static int currentTheme      = -1;
	public static int currentDatabaseTheme = -1;
	public static String DIR_MARKET_PRO;
	public static final int TERMS_VERSION = 7;
	public static final int MAX_SIZE_AUDIO_CACHE = 10;
	public static final int MAX_SIZE_VIDEO_CACHE = 10;
	public static final int MAX_SIZE_AVATARS_CACHE = 70;
	public static final int MAX_SIZE_IMAGES_CACHE = 10;
	public static final int MAX_SIZE_THUMBNAIL_CACHE = 20;
	public static String PACKAGE_NAME;

	// Time variables.
	public static final long MINUTE		= 1000 * 60 * 10;
	public static final long HALF_DAY	= 1000 * 60 * 60 * 12;
	public static final long WEEK		= 1000 * 60 * 60 * 24 * 7;
	
	static {
		// Build.VERSION.SDK is the API level as a string, so it is parsed here once when the class
		// loads.
		SDK_INT = Integer.parseInt(Build.VERSION.SDK);
		// The external storage root plus /download/; onCreate creates this folder.
		DIR_DOWNLOADS = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/download/";
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static GtokApplication getInstance() {
		return mInstance;
	}

	/**
	 * Creates the list on first call; later calls return the same list until resetFriendRequests
	 * empties it.
	 */
	public static ArrayList<FriendRequest> getPendingFriendRequests() {
		if (sPendingFriendRequests == null)
			sPendingFriendRequests = new ArrayList<GtokApplication.FriendRequest>();
		return sPendingFriendRequests;
	}

	/**
	 * Goes through getInstance(), so it needs onCreate to have run; the lock is created once and
	 * reused until resetApplicationState drops it.
	 */
	private static PowerManager.WakeLock getConnectionWakelock() {
		if (mWakeLock == null) {
			mWakeLock = ((PowerManager) getInstance().getSystemService(
					Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"com.brivaria.gochat.ConnectionWakeLock");
		}
		return mWakeLock;
	}

	/**
	 * Any Throwable is swallowed, for example a SecurityException when the wake-lock permission is
	 * missing, so callers never see a failure.
	 */
	public static void acquireConnectionWakeLock() {
		try {
			getConnectionWakelock().acquire();
		} catch (Throwable e) {
		}
	}

	/**
	 * Releasing a lock that is not held throws on Android; the catch hides that along with any
	 * other error.
	 */
	public static void releaseConnectionWakeLock() {
		try {
			getConnectionWakelock().release();
		} catch (Throwable e) {
		}
	}

	/**
	 * Lazy singleton: returns the same thread until releaseWorkerThreads sets the field back to
	 * null.
	 */
	public static WorkerThread getListHelperThreadInstance() {
		if (sListsHelperThread == null)
			sListsHelperThread = new WorkerThread();
		return sListsHelperThread;
	}

	public static WorkerThread getGeneralPurposeThreadInstance() {
		if (sGeneralPurposeThread == null)
			sGeneralPurposeThread = new WorkerThread();
		return sGeneralPurposeThread;
	}

	/**
	 * runInThread and runInThreadAtFront also post to this thread.
	 */
	public static CancelableWorkerThread getAvatarWorkerThreadInstance() {
		if (sAvatarThread == null)
			sAvatarThread = new CancelableWorkerThread();
		return sAvatarThread;
	}

	/**
	 * Runs the database work of the automessage methods, enqueueMessageAsync and
	 * saveQueuedMessagesAsync.
	 */
	public static WorkerThread getDBRequestsQueueInstance() {
		if (sDBRequestsQueue == null)
			sDBRequestsQueue = new WorkerThread();
		return sDBRequestsQueue;
	}

	public static WorkerThread getMessagesQueueThreadInstance() {
		if (sMessagesQueueThread == null)
			sMessagesQueueThread = new WorkerThread();
		return sMessagesQueueThread;
	}

	public static CancelableWorkerThread getProcessPacketsWorkerThreadInstance() {
		if (sProcessPacketsThread == null)
			sProcessPacketsThread = new CancelableWorkerThread();
		return sProcessPacketsThread;
	}

	public static WorkerThread getGroupAvatarWorkerThreadInstance() {
		if (sGroupAvatarThread == null)
			sGroupAvatarThread = new WorkerThread();
		return sGroupAvatarThread;
	}

	/**
	 * mInstance is set first because the static helpers and getInstance() depend on it. onCreate
	 * leaves the connection, contact list and conversations null, to be filled in later.
	 */
	@Override
	public void onCreate() {
		mInstance = this;
		PACKAGE_NAME = getPackageName();
		Report.init(getApplicationId());

		// Must run before any directory getter, because those read the Method fields this fills.
		initReflectMethods();

		Resources res = getResources();
		mHandler = new Handler();

		// The patterns come from string resources, so they follow the device language.
		dateFormatHour = new SimpleDateFormat(res.getString(R.string.date_hour));
		dateFormatHourWeek = new SimpleDateFormat(
				res.getString(R.string.date_week_hour));
		dateFormatHourDayMonth = new SimpleDateFormat(
				res.getString(R.string.date_day_month_hour));

		// Starts empty; restoreQueuedMessages can later replace it with the map saved for the
		// signed-in account.
		mQueuedMessages = new HashMap<String, ArrayList<MessageGroup>>();

		// The result of mkdirs is ignored; a missing folder shows up later when a file is written
		// there.
		File f = new File(DIR_DOWNLOADS);
		f.mkdirs();

		// The defaults are: thumbnails on, text size 16, offline contacts
		// hidden, favorites shown and open chats hidden.
		mPrefs = getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);

		showThumbnails = mPrefs.getBoolean("show_thumbnails", true);
		mConversationTextSize = mPrefs.getFloat("conv_size_chats", 16f);
		showOffline = mPrefs.getBoolean("show_offline", false);
		showFavorites = mPrefs.getBoolean("favorites", true);
		showOpenChats = mPrefs.getBoolean("open_chats", false);
		// Must follow the read of mConversationTextSize just above, since the date size is derived
		// from it.
		setConversationDateSize();

		mScaleDensity = res.getDisplayMetrics().density;
		mCollapsedGroups = null;

		mAuthenticated = false;
		mConnection = null;
		mConversations = null;
		mContactList = null;

		// Called last, after every field the rest of the app reads is set.
		super.onCreate();
	}

	/**
	 * getClass().getMethod finds public methods on the runtime subclass, including those inherited
	 * from Context; a NoSuchMethodException only prints and leaves the field null.
	 */
	private void initReflectMethods() {
		/* Get the ContextImpl methods */
		try {
			mGetExternalCacheDir = getClass().getMethod("getExternalCacheDir",
					mGetExternalCacheDirSignature);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		try {
			mGetExternalFilesDir = getClass().getMethod("getExternalFilesDir",
					mGetExternalFilesDirSignature);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		/* Get the Environment methods */
		try {
			mGetExternalStoragePublicDirectory = Environment.class.getMethod(
					"getExternalStoragePublicDirectory",
					mGetExternalStoragePublicDirectorySignature);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

		/* Get the ScanFile methods */
		Class onScannedListenerClass = null;
		// The listener interface is found by simple name among the public member classes of
		// MediaScannerConnection, so no compile-time reference to it is needed; when it is not
		// found, mScanFile stays null.
		Class[] classes = MediaScannerConnection.class.getClasses();

		for (int i = 0; i < classes.length; i++) {
			if (classes[i].getSimpleName().equals("OnScanCompletedListener")) {
				onScannedListenerClass = classes[i];
				break;
			}
		}
		if (onScannedListenerClass != null) {
			mScanFileSignature = new Class[] { Context.class, String[].class,
					String[].class, onScannedListenerClass };
			try {
				mScanFile = MediaScannerConnection.class.getMethod("scanFile",
						mScanFileSignature);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Current collapsed groups.
	 */
	public synchronized ArrayList<String> getCollapsedGroups()
			throws NoExternalStorageException {
		// Synchronized on the application so only one caller loads the list. The result is cached
		// even when it is empty, because the database was missing or held no entry, so the
		// database is not asked again until resetApplicationState sets the field back to null.
		if (mCollapsedGroups == null) {
			DBContacts db = getDBContacts();
			if (db == null) {
				mCollapsedGroups = new ArrayList<String>();
				return mCollapsedGroups;
			}

			ArrayList<String> currentCollapsedGroups = mDb
					.getCollapsedGroups(uid);

			if (currentCollapsedGroups == null) {
				mCollapsedGroups = new ArrayList<String>();
				return mCollapsedGroups;
			}

			mCollapsedGroups = currentCollapsedGroups;
		}
		return mCollapsedGroups;
	}

	/**
	 * Any exception from createDBContacts or open, not only a storage error, becomes
	 * NoExternalStorageException. mDb then stays null, so the next call tries again.
	 */
	public DBContacts getDBContacts() throws NoExternalStorageException {
		if (mDb == null) {
			try {
				mDb = createDBContacts().open();
			} catch (Exception e) {
				throw new NoExternalStorageException();
			}
		}
		return mDb;
	}

	/**
	 * With force, any existing connection is replaced. Without it, the first connection created is
	 * kept and later calls return it, ignoring their host, port and other arguments. For example,
	 * a second call with another port and force false returns the connection built for the first
	 * port.
	 */
	public synchronized GtokConnection createConnectionInstance(String host,
			int port, String extraInfo, boolean loadContactList, boolean force) {
		if (force) {
			mConnection = getNewConnectionInstance(host, port, extraInfo,
					loadContactList);
		} else {
			if (mConnection == null) {
				mConnection = getNewConnectionInstance(host, port, extraInfo,
						loadContactList);
			}
		}
		return mConnection;
	}

	/**
	 * Each call replaces the stored list; callers holding the old one keep a separate object.
	 */
	public GtokContactList createFriendListInstance(Person host,
			GtokRoster roster, Handler handler, Context context) {
		mContactList = new GtokContactList(host, roster, handler, context);
		return mContactList;
	}

	public ConversationCollection createConversationCollectionInstance(
			Context context, Handler handler) {
		mConversations = new ConversationCollection(context, handler);
		return mConversations;
	}

	public GtokContactList getContactListInstance() {
		return mContactList;
	}

	public ConversationCollection getConversationCollectionInstance() {
		return mConversations;
	}

	public GtokConnection getConnectionInstance() {
		return mConnection;
	}

	/**
	 * Drops the per-session state so a new login starts clean; the queued-message map, the
	 * automessage caches and the resolved directories are left as they are.
	 */
	public void resetApplicationState() {
		mConnection = null;
		mContactList = null;
		mConversations = null;
		// Wake locks are reference counted by default, so release is repeated until no hold
		// remains; a single release would leave earlier acquires active.
		while (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		mWakeLock = null;
		uid = "";
		mCollapsedGroups = null;
		mLoginInProgress = false;
		mService = null;
		avatarHelper = null;
		// Setting the period to -1 before the alarm is cancelled also stops any later
		// reconnectPeriodic call from arming it again.
		mReconnectPeriod = -1;
		stopReconnectPeriodic();
		releaseWorkerThreads();
		// The database is closed after the worker threads are told to quit; a later getDBContacts
		// call opens a new one.
		closeDBContacts();
	}

	/**
	 * Each thread is quit and its field nulled, so the getters build new threads on their next
	 * call.
	 */
	private void releaseWorkerThreads() {
		if (sAvatarThread != null) {
			sAvatarThread.quit();
			sAvatarThread = null;
		}
		if (sGeneralPurposeThread != null) {
			sGeneralPurposeThread.quit();
			sGeneralPurposeThread = null;
		}
		if (sDBRequestsQueue != null) {
			sDBRequestsQueue.quit();
			sDBRequestsQueue = null;
		}
		if (sMessagesQueueThread != null) {
			sMessagesQueueThread.quit();
			sMessagesQueueThread = null;
		}
		if (sProcessPacketsThread != null) {
			sProcessPacketsThread.quit();
			sProcessPacketsThread = null;
		}
		if (sGroupAvatarThread != null) {
			sGroupAvatarThread.quit();
			sGroupAvatarThread = null;
		}
	}

	/**
	 * Setting mDb to null lets getDBContacts open a fresh database on its next call.
	 */
	public void closeDBContacts() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Call this method everytime you want to get the signed-in account's GTOK AutoMessage data
	 * into memory: what memory held before is dropped and loaded again.
	 */
	public void refreshAutoMessagesData() {
		// Clearing all four caches first makes each getter queue a fresh database read. Their
		// return values are ignored here because the loads finish later on the DB requests queue.
		mAutomessages = null;
		mCurrentAutomessage = null;
		mEnabledAutomessages = mScreenOnAutomessages = null;
		areAutomessagesEnabled();
		getAutoMessages();
		getCurrentAutomessage();
		getScreenOnAutomessages();
	}

	public ArrayList<String> getAutoMessages() {
		// Returns the new empty list at once; the queued runnable adds entries to that same list
		// later, so callers can see it fill after the call returns. Slots 0 to 4 are read in order
		// and missing ones are skipped, so with slot 2 empty the list ends up with four items.
		if (mAutomessages == null) {
			mAutomessages = new ArrayList<String>();
			Runnable r = new Runnable() {
				public void run() {
					try {
						// When the contact list is not set yet, the resulting exception is
						// swallowed and the list stays empty until refreshAutoMessagesData runs
						// again.
						String hostId = mContactList.getHost().getId();
						DBContacts db = GtokApplication.getInstance()
								.getDBContacts();
						for (int i = 0; i < MAX_AUTOMESSAGES; i++) {
							String entry = db.getConfigEntryByKey(hostId,
									AUTOMESSAGE + i);

							if (entry != null)
								mAutomessages.add(entry);
						}
					} catch (NoExternalStorageException e) {
					} catch (Exception e) {
					}
				}
			};

			getDBRequestsQueueInstance().put(r);
		}

		return mAutomessages;
	}

	/**
	 * Returns false while the value is unknown and queues a load, so only a call made after the
	 * load finishes sees the stored setting. Only the exact string TRUE counts as enabled, and
	 * each call before the load finishes queues another identical read.
	 */
	public boolean areAutomessagesEnabled() {
		if (mEnabledAutomessages != null) {
			return mEnabledAutomessages;
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					DBContacts db = getDBContacts();
					String result = db.getConfigEntryByKey(mContactList
							.getHost().getId(), ENABLED_AUTOMESSAGES);

					if (result != null && result.equals("TRUE")) {
						mEnabledAutomessages = true;
					} else {
						mEnabledAutomessages = false;
					}
				} catch (NoExternalStorageException e) {
					mEnabledAutomessages = false;
				}
			}
		};

		getDBRequestsQueueInstance().put(r);

		return false;
	}

	/**
	 * Returns an empty string until the queued read finishes. When no entry exists the read stores
	 * null, so the next call queues another read.
	 */
	public String getCurrentAutomessage() {
		if (mCurrentAutomessage != null) {
			return mCurrentAutomessage;
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					DBContacts db = getDBContacts();
					mCurrentAutomessage = db.getConfigEntryByKey(mContactList
							.getHost().getId(), CURRENT_AUTOMESSAGE);
				} catch (NoExternalStorageException e) {
					mCurrentAutomessage = "";
				}
			}
		};

		getDBRequestsQueueInstance().put(r);

		return "";
	}

	/**
	 * Changes memory only; saveAutommesagesInfo writes the value to the database.
	 */
	public void setAutomessagesEnabled(boolean b) {
		mEnabledAutomessages = b;
	}

	/**
	 * value must not be null, since equals is called on it. An unchanged value returns early.
	 */
	public void setAutomessage(String value) {
		if (value.equals(mCurrentAutomessage))
			return;
		mCurrentAutomessage = value;
	}

	/**
	 * Inserts at the front, then trims from index MAX_AUTOMESSAGES so the newest five stay; adding
	 * a sixth to a full list removes the one at index 5. Duplicates are not checked. If the list
	 * had not been loaded yet, the entries read later are appended after the new one.
	 */
	public void addAutomessage(String value) {
		getAutoMessages().add(0, value);

		while (mAutomessages.size() > MAX_AUTOMESSAGES) {
			mAutomessages.remove(MAX_AUTOMESSAGES);
		}
	}

	/**
	 * Skips when the current message or the list was never loaded. Both Boolean flags must be
	 * non-null when the runnable runs; otherwise unboxing throws and the catch ends the save
	 * before any entry is written.
	 */
	public void saveAutommesagesInfo() {
		if (mCurrentAutomessage == null || mAutomessages == null)
			return;

		Runnable r = new Runnable() {
			public void run() {
				try {
					String hostId = mContactList.getHost().getId();
					DBContacts db = getDBContacts();
					// A disabled flag is stored by removing the entry rather than writing FALSE;
					// the readers treat a missing entry as false.
					if (mEnabledAutomessages) {
						db.updateConfigEntry(hostId, ENABLED_AUTOMESSAGES,
								"TRUE");
					} else {
						db.removeConfigEntry(hostId, ENABLED_AUTOMESSAGES);
					}
					if (mScreenOnAutomessages) {
						db.updateConfigEntry(hostId, SCREEN_ON_AUTOMESSAGES,
								"TRUE");
					} else {
						db.removeConfigEntry(hostId, SCREEN_ON_AUTOMESSAGES);
					}

					db.updateConfigEntry(hostId, CURRENT_AUTOMESSAGE,
							mCurrentAutomessage);

					// Writes slots 0 to size - 1 and removes the rest, so a shorter list leaves no
					// stale entries. With three messages, slots 3 and 4 are removed.
					for (int i = 0; i < MAX_AUTOMESSAGES; i++) {
						if (i < mAutomessages.size()) {
							db.updateConfigEntry(hostId, AUTOMESSAGE + i,
									mAutomessages.get(i));
						} else {
							db.removeConfigEntry(hostId, AUTOMESSAGE + i);
						}
					}
				} catch (NoExternalStorageException e) {
				} catch (Exception e) {
				}
			}
		};

		getDBRequestsQueueInstance().put(r);
	}

	/**
	 * Acts only when the list was loaded. Memory is cleared at once and the database slots later
	 * on the DB queue; the current message and both flags are left unchanged.
	 */
	public void removeAutomessages() {
		if (mAutomessages != null) {
			mAutomessages.clear();

			Runnable r = new Runnable() {
				public void run() {
					try {
						String hostId = mContactList.getHost().getId();
						DBContacts db = getDBContacts();
						for (int i = 0; i < MAX_AUTOMESSAGES; i++) {
							db.removeConfigEntry(hostId, AUTOMESSAGE + i);
						}
					} catch (NoExternalStorageException e) {
					}
				}
			};

			getDBRequestsQueueInstance().put(r);
		}
	}

	/**
	 * Same pattern as areAutomessagesEnabled: false until the queued read stores the value, and
	 * only TRUE counts as on.
	 */
	public boolean getScreenOnAutomessages() {
		if (mScreenOnAutomessages != null) {
			return mScreenOnAutomessages;
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					DBContacts db = getDBContacts();
					String result = db.getConfigEntryByKey(mContactList
							.getHost().getId(), SCREEN_ON_AUTOMESSAGES);

					if (result != null && result.equals("TRUE")) {
						mScreenOnAutomessages = true;
					} else {
						mScreenOnAutomessages = false;
					}
				} catch (NoExternalStorageException e) {
					mScreenOnAutomessages = false;
				}
			}
		};

		getDBRequestsQueueInstance().put(r);

		return false;
	}

	public void setScreenOnAutomessages(boolean b) {
		mScreenOnAutomessages = b;
	}

	/**
	 * A text size of 16 gives a date size of 13; any other size gives one less, so 18 gives 17 and
	 * 14 gives 13.
	 */
	public void setConversationDateSize() {
		if (mConversationTextSize == 16) {
			mConversationDateTextSize = 13f;
		} else {
			mConversationDateTextSize = mConversationTextSize - 1;
		}
	}

	public void setAuthValues(String uid, String password) {
		this.uid = uid;
		this.password = password;
	}

	/**
	 * Needs mService to be set.
	 */
	public GtokChat getNewChat(String idChat) {
		return mService.getNewChat(idChat);
	}

	/*
	 * Connection lost.
	 */
	public void notifyConnectionError(boolean shouldReconnect) {
		// Defaults to showing the error.
		notifyConnectionError(shouldReconnect, true);
	}

	public void notifyConnectionError(boolean shouldReconnect,
			boolean shouldDisplayError) {
		// Does nothing when mService is null. The static flags are written before
		// mService.onConnectionError runs so it can read them. The service is started with the
		// reconnect action only when reconnection is wanted and a network is active or connecting.
		if (mService != null) {
			DebugLog.addLog("En notifyConnectionError shouldRecconect = "
					+ shouldReconnect + "  shouldDisplayError="
					+ shouldDisplayError);
			GtokApplication.shouldReconnect = shouldReconnect;
			GtokApplication.shouldDisplayError = shouldDisplayError;
			mService.onConnectionError();

			if (shouldReconnect) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();

				if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					Intent launchService = new Intent(this,
							getGtokServiceClass());
					launchService.setAction(GtokService.ACTION_RECONNECT_ERROR);
					Log.d("Go!Chat", "Server error: Launching service to reconnect...");
					startService(launchService);
				}
			}
		}
	}

	/**
	 * Forwards the new message to the service.
	 */
	public void notifyNewMessage(String uid, String message, int type,
			GtokChat chat) {
		notifyNewMessage(uid, message, type, chat, -1);
	}

	/**
	 * Forwards the new message to the service.
	 */
	public void notifyNewMessage(String uid, String idSecondary,
			String message, int type, GtokChat chat) {
		notifyNewMessage(uid, idSecondary, message, type, chat, -1);
	}

	/**
	 * Forwards the new message to the service.
	 */
	public void notifyNewMessage(String uid, String idSecondary,
			String message, int type, GtokChat chat, long timestamp) {
		// Each notifyNewMessage overload ends here; the shorter forms pass null for idSecondary
		// and -1 for the timestamp.
		if (mService != null) {
			mService.onNewMessageReceived(uid, idSecondary, message, type,
					chat, timestamp);
		}
	}

	/**
	 * Forwards the new message to the service.
	 */
	public void notifyNewMessage(String uid, String message, int type,
			GtokChat chat, long timestamp) {
		notifyNewMessage(uid, null, message, type, chat, timestamp);
	}

	/**
	 * Forwards the presence change to the service.
	 */
	public void notifyPresenceChanged(String uid, int newPresence,
			String newSubnick, String hashAvatar, Boolean isBlocked) {
		// The final false is passed for this single-contact form; the array form below passes no
		// such flag.
		if (mService != null) {
			mService.onPresenceChanged(uid, newPresence, newSubnick,
					hashAvatar, isBlocked, false);
		}
	}

	/**
	 * Forwards the presence changes to the service.
	 */
	public void notifyPresenceChanged(String[] uids, int[] newPresences,
			String[] newSubnicks, String[] hashAvatars, boolean[] isBlocked) {
		if (mService != null) {
			mService.onPresenceChanged(uids, newPresences, newSubnicks,
					hashAvatars, isBlocked);
		} else {
			Log.d("Go!Chat", "Service shut down");
		}
	}

	/**
	 * Avatar has changed on some contact
	 */
	public void notifyAvatarChange(String id, String hash) {
		if (mService != null)
			mService.onAvatarChanged(id, hash);
	}
	
	/**
	 * A friend request has been received.
	 */
	public void notifyFriendRequest(String id, String name){
		// Adds the request even when the same id is already pending. The broadcast carries no
		// extras, so receivers read the list from getPendingFriendRequests.
		getPendingFriendRequests().add(new FriendRequest(id, name));
		Intent intent = new Intent(GtokService.ACTION_FRIEND_REQUEST);
		sendBroadcast(intent);
	}

	/**
	 * Notifiy GtokService that a new file transfer has been initiated. (Received)
	 */
	public void notifyNewFileTransfer(Long id, String fileName,
			String idSender, GtokChat chat) {
		// The final true marks the transfer as received; sendFileTransferRequest passes false for
		// outgoing ones.
		if (mService != null) {
			mService.onNewFileTransfer(id, fileName, idSender, chat, true);
		}
	}

	/**
	 * 
	 * Person with id idMember has joined group chat with id idGroup
	 * @param subject new alias of the group, or null to keep it
	 * 
	 */
	public void notifyAddMemberGroupChat(String idGroup, String idMember,
			GtokChat chat, String subject) {
		// chat is dereferenced for the log before the service check, so it must not be null even
		// when no service is set.
		Log.d("GTOK", "Calling notifyAddMemberGroupChat with args: idGroup="
				+ idGroup + " idMember=" + idMember + " idChat="
				+ chat.getId() + "");
		if (mService != null) {
			mService.onAddMemberGroupChat(idGroup, idMember, chat);
			// The join line, and the renaming of the group by subject, happen only when the member
			// is a known contact; mContactList must be set.
			Person member = mContactList.getContact(idMember);
			if (member != null) {
				if (subject != null) {
					Group group = (Group) mContactList.getContact(idGroup);
					if (group != null) {
						group.setAlias(subject);
					}
				}
				addMessageToBuffer(
						idGroup,
						member,
						member.getName()
								+ " "
								+ getResources().getString(
										R.string.contact_joined_chat),
						MessageGroup.SPECIAL_DATA_JOINED, chat);
			}
		}
	}

	/**
	 * Person with id idMember has left group chat with id idGroup
	 */
	public void notifyRemoveMemberGroup(String idGroup, String idMember) {
		if (mService != null) {
			// Passing a null chat means the leave line is added only when a conversation buffer
			// already exists.
			Person member = mService.onRemoveMemberGroupChat(idGroup, idMember);
			if (member != null) {
				addMessageToBuffer(
						idGroup,
						member,
						member.getName()
								+ " "
								+ getResources().getString(
										R.string.contact_left_chat),
						MessageGroup.SPECIAL_DATA_LEFT, null);
			}
		}
	}

	/**
	 * Launch a file transfer request between me and a contact.
	 * 
	 * @param idReceiver
	 *            User id.
	 * @param path
	 *            Path to the file
	 */
	public void sendFileTransferRequest(final String idReceiver,
			final String path) {
		// Posted to the general-purpose worker thread so the connection call runs off the caller's
		// thread. The id returned for the request is handed to the service as an outgoing
		// transfer; a GtokConnectionException becomes a toast.
		if (mService != null && mConnection != null) {
			getGeneralPurposeThreadInstance().post(new Runnable() {
				@Override
				public void run() {
					try {
						final Long idFileTransfer = mConnection
								.sendFileTransferRequest(idReceiver, path);
						mService.onNewFileTransfer(idFileTransfer, path,
								idReceiver, null, false);
					} catch (GtokConnectionException e) {
						showToast(R.string.error_sending_file,
								Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * Block/Unblock a friend.
	 * 
	 * @param id
	 *            User to be blocked/unblocked.
	 * @param blocked
	 *            If he is going to be blocked or unblocked.
	 */
	public void blockFriend(final String id, final boolean blocked) {
		// Runs on the general-purpose thread; on GtokConnectionException a toast is shown through
		// mHandler instead of an exception reaching the caller. The file-transfer, friend-request
		// and host setters below follow the same pattern.
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					mConnection.blockFriend(id, blocked);
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * The file transfer has been accepted in the Friend list activity; a
	 * toast is shown if the operation fails.
	 */
	public void acceptFileTransfer(final Long id) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					mConnection.acceptFileTransfer(id);
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * The file transfer has been denied in the Friend list activity; a toast
	 * is shown if the operation fails.
	 */
	public void denyFileTransfer(final Long id) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					mConnection.denyFileTransfer(id);
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * Needs a connection; unlike getBigAvatar there is no null fallback here.
	 */
	public FileTransfer getFileTransferState(Long id) {
		return mConnection.getFileTransferState(id);
	}

	public void notifyDenyFileTransfer(Long id, String whoId) {
		// Each transfer broadcast carries the transfer id under file_id and the other party under
		// id.
		Intent denyTransfer = new Intent(GtokService.ACTION_DENY_FILE_TRANSFER);
		denyTransfer.putExtra("file_id", id);
		denyTransfer.putExtra("id", whoId);
		sendBroadcast(denyTransfer);
	}

	public void notifyAcceptFileTransfer(Long id, String whoId) {
		Intent acceptTransfer = new Intent(
				GtokService.ACTION_ACCEPT_FILE_TRANSFER);
		acceptTransfer.putExtra("file_id", id);
		acceptTransfer.putExtra("id", whoId);
		sendBroadcast(acceptTransfer);
	}

	public void notifyFileTransferCompleted(Long id, String whoId) {
		Intent completedTransfer = new Intent(
				GtokService.ACTION_FILE_TRANSFER_COMPLETED);
		completedTransfer.putExtra("file_id", id);
		completedTransfer.putExtra("id", whoId);
		sendBroadcast(completedTransfer);
	}

	public void notifyFileTransferInit(Long id, String whoId) {
		Intent initTransfer = new Intent(GtokService.ACTION_FILE_TRANSFER_INIT);
		initTransfer.putExtra("file_id", id);
		initTransfer.putExtra("id", whoId);
		sendBroadcast(initTransfer);
	}

	public void notifyFileTransferProgress(Long id, String whoId) {
		Intent progressTransfer = new Intent(
				GtokService.ACTION_FILE_TRANSFER_PROGRESS);
		progressTransfer.putExtra("file_id", id);
		progressTransfer.putExtra("id", whoId);
		sendBroadcast(progressTransfer);
	}

	/**
	 * Returns null when no connection exists; errors from the connection propagate.
	 */
	public byte[] getBigAvatar(String id) throws GtokConnectionException {
		return mConnection != null ? mConnection.getBigAvatar(id) : null;
	}

	public String getEmail(String id) {
		return mConnection != null ? mConnection.getEmail(id) : null;
	}

	/**
	 * The friend requests has been allowed and we must inform the friendship
	 * information to the server.
	 */
	public void onFriendRequestAccepted(final FriendRequest request) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					// The request leaves the pending list only after the server call succeeds, so
					// a failed accept keeps it for another try; remove matches by id through
					// FriendRequest.equals.
					mConnection.acceptFriendRequest(request.id);
					getPendingFriendRequests().remove(request);
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * The friend is blocked and we must inform the information to the server.
	 */
	public void onFriendRequestBlocked(final FriendRequest request) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					mConnection.denyFriendRequest(request.id);
					getPendingFriendRequests().remove(request);
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void resetFriendRequests() {
		getPendingFriendRequests().clear();
	}

	/**
	 * Enqueues a message asynchronously on the DB requests queue.
	 */
	public void enqueueMessageAsync(final String idReceiver,
			final MessageGroup messageGrp) {
		// Runs enqueueMessage on the DB requests queue, so the file write in saveQueuedMessages
		// happens off the caller's thread.
		Runnable r = new Runnable() {
			public void run() {
				enqueueMessage(idReceiver, messageGrp);
			}
		};
		getDBRequestsQueueInstance().put(r);
	}

	public void enqueueMessage(String idReceiver, MessageGroup messageGrp) {
		// Appends under the map's lock and rewrites the whole pending-messages file while still
		// holding it, so the file reflects every enqueue. The list is created for a new receiver
		// and put back into the map.
		synchronized (mQueuedMessages) {
			ArrayList<MessageGroup> messageQueue = mQueuedMessages
					.get(idReceiver);
			if (messageQueue == null)
				messageQueue = new ArrayList<MessageGroup>();

			messageQueue.add(messageGrp);

			mQueuedMessages.put(idReceiver, messageQueue);

			saveQueuedMessages();
		}
	}

	/**
	 * Waits 5000 ms, then makes sure a conversation buffer with a chat exists for the receiver. An
	 * unknown id gets a new Person named from the roster with state 5, the same value
	 * getPersonState returns for unknown ids.
	 */
	private void setBufferIfNeeded(String idReceiver) {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		ConversationBuffer buffer = mConversations.get(idReceiver);
		Person receiver;

		// Holding the contact list's lock keeps the lookup and the add together, so two callers
		// cannot both add the same id.
		synchronized (mContactList) {
			receiver = mContactList.getContact(idReceiver);
			if (receiver == null) {
				receiver = new Person(idReceiver, mContactList.getRoster()
						.getName(idReceiver), 5, false, mService,
						false);
				mContactList.add(receiver);
			}
		}

		// With no buffer the service creates a chat room; with a buffer but no chat, only a new
		// chat is attached.
		if (buffer == null) {
			// Create a bufer for the destiny
			mService.createChatRoom(receiver);
		} else if (buffer.getChat() == null) {
			// Buffer exists but it has no chat
			buffer.setChat(mService.getNewChat(receiver));
		}
	}

	/**
	 * Sends everything queued for one receiver as a single text. The groups sent leave the queue
	 * and its file only after a send succeeds. If any step fails, the messages stay queued for a later
	 * call.
	 */
	public void sendQueuedMessage(String idReceiver) {
		ArrayList<MessageGroup> messageQueue;
		GtokChat chat;
		String message;
		synchronized (mQueuedMessages) {
			// An empty map means nothing is queued for anyone.
			if (mQueuedMessages.size() == 0) {
				return;
			}

			messageQueue = mQueuedMessages.get(idReceiver);

			// Nothing is sent until both the conversation collection and the contact list exist.
			if (messageQueue == null || messageQueue.size() == 0
					|| mConversations == null || mContactList == null) {
				return;
			}
			// The groups sent now: others may be queued while the text goes out
			messageQueue = new ArrayList<MessageGroup>(messageQueue);

			Log.d("Go!Chat", "Queued messages, sending...");

			// Runs while holding the map's lock, so other threads calling enqueueMessage wait
			// through its five-second pause.
			setBufferIfNeeded(idReceiver);

			chat = mConversations.get(idReceiver).getChat();
			if (chat == null) {
				Log.d("Go!Chat", "No chat found");
				return;
			}

			boolean hasDate = false;
			// Each group's age picks its stamp: up to MINUTE (600,000 ms) gets none, below
			// HALF_DAY the hour format, below WEEK the weekday format, older the day-month format.
			// For example, a group queued 2 hours ago (7,200,000 ms) gets a bracketed hour line
			// and then its text, while one queued 2 minutes ago gets only its text.
			long currentTime = Calendar.getInstance().getTimeInMillis(), date, diff;
			message = "";

			for (MessageGroup msgGroup : messageQueue) {
				date = msgGroup.getDate();
				diff = currentTime - date;

				if (diff > MINUTE) {
					hasDate = true;

					if (diff < HALF_DAY) {
						message += "[" + dateFormatHour.format(date) + "]\n";
					} else if (diff < WEEK) {
						message += "[" + dateFormatHourWeek.format(date)
								+ "]\n";
					} else {
						message += "[" + dateFormatHourDayMonth.format(date)
								+ "]\n";
					}

				}
				message += msgGroup.getMessages() + "\n";
			}

			// The closing marker is added only when at least one stamp was written.
			if (hasDate)
				message += "---";
		}

		try {
			try {
				// A result of 0 ends the method without marking anything sent, so the messages
				// stay queued.
				if (chat.sendMessage(message, idReceiver, true) == 0) {
					return;
				}
			} catch (Exception e) {
				// Sending through the current chat failed; retry with a new one
				try {
					GtokChat newChat = mConnection.getNewChat(idReceiver);

					if (newChat == null) {
						return;
					}

					// The new chat replaces the old one on the buffer, so later sends use it.
					mConversations.get(idReceiver).setChat(newChat);

					if (newChat.sendMessage(message, idReceiver, true) == 0) {
						return;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
			}

			// Marking happens only after a send returned nonzero, so the broadcast receivers see
			// the SENT state.
			for (MessageGroup msgGroup : messageQueue) {
				msgGroup.sendState = MessageGroup.SEND_STATE_SENT;
			}

			Intent intent = new Intent(
					GtokService.ACTION_QUEUED_MESSAGES_SENT);
			intent.putExtra("id", idReceiver);
			sendBroadcast(intent);

			// removeAll takes out only the snapshot's groups, so groups enqueued during the send
			// stay queued. The receiver's key goes when its list is empty, and the file is
			// rewritten, or deleted when the map is empty.
			synchronized (mQueuedMessages) {
				ArrayList<MessageGroup> queued = mQueuedMessages.get(idReceiver);
				queued.removeAll(messageQueue);
				if (queued.isEmpty())
					mQueuedMessages.remove(idReceiver);
				saveQueuedMessages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendAllQueuedMessages() {
		// The keys are copied because sendQueuedMessage removes them from the map during the loop.
		// Receivers are handled one after another, each with its own pause, so three receivers
		// ready to send take at least fifteen seconds.
		Set<String> ids = new HashSet<String>(mQueuedMessages.keySet());
		if (ids.size() == 0)
			return;
		for (String id : ids) {
			sendQueuedMessage(id);
		}
	}

	public int getPersonState(String id) {
		// 5 is returned when there is no contact list or the id is not in it.
		int state = 5;
		if (mContactList != null) {
			Person p = mContactList.getContact(id);
			if (p != null) {
				state = p.getState();
			}
		}
		return state;
	}

	public void addMessageToBuffer(String idReceiver, String idAuthor,
			String message, GtokChat chat) {
		Person p;
		// If the "author" is me, it doesn't matter if is by user or service.
		if (idAuthor == uid || (idAuthor != null && idAuthor.equals(uid)))
		{
			p = mContactList.getHost();
		} else {
			p = mContactList.getContact(idAuthor);
		}
		if (p != null) {
			addMessageToBuffer(idReceiver, p, message, chat);
		}
	}

	public void addErrorMessage(String idReceiver, String message) {
		// The localized error prefix is added to the text. Passing a null chat means the line
		// appears only in an existing buffer.
		Person p = mContactList.getHost();
		if (p != null) {
			addMessageToBuffer(
					idReceiver,
					p,
					getResources().getString(R.string.following_message_error_send) + " " + message, MessageGroup.SPECIAL_DATA_ERROR, null);
		}
	}

	public void addMessageToBuffer(String idReceiver, Person author,
			String message, GtokChat chat) {
		// The conversation is keyed by the other party: for a message by the host it is the
		// receiver, for an incoming one the author. When an incoming message names uid as
		// receiver, idReceiver becomes the author's id, so a message from contact A to uid lands
		// in A's buffer. A buffer is created only when a chat is given; otherwise, with no buffer,
		// the message is dropped.
		Person authorPerson;

		if (author.isHost()) {
			authorPerson = mContactList.getContact(idReceiver);
		} else {
			authorPerson = author;
			if (idReceiver.equals(uid)) {
				// The host id came as receiver; use the author's id instead.
				idReceiver = authorPerson.mId;
			}
		}

		if (authorPerson != null) {
			Person chatPerson = mContactList.getContact(idReceiver);

			if (chatPerson != null) {
				ConversationBuffer buf = chatPerson.conversation;
				if (buf == null) {
					if (chat == null) {
						return;
					}
					buf = new ConversationBuffer(chat, this);
					// The new buffer is registered under authorPerson, the other party for both
					// directions.
					mConversations.put(authorPerson, buf, false);
				}
				buf.addMessage(author, message, false);
			}
		}
	}

	private void addMessageToBuffer(String idReceiver, Person author,
			String message, byte specialData, GtokChat chat) {
		// Same routing as the public overload, but the message carries specialData such as the
		// join, leave, buzz or error markers, and addMessage gets different boolean arguments.
		Person authorPerson;

		if (author.isHost()) {
			authorPerson = mContactList.getContact(idReceiver);
		} else {
			authorPerson = author;
			if (idReceiver.equals(uid)) {
				// The host id came as receiver; use the author's id instead.
				idReceiver = authorPerson.mId;
			}
		}

		if (authorPerson != null) {
			Person chatPerson = mContactList.getContact(idReceiver);

			if (chatPerson != null) {
				ConversationBuffer buf = chatPerson.conversation;
				if (buf == null) {
					if (chat == null) {
						return;
					}
					buf = new ConversationBuffer(chat, this);
					mConversations.put(authorPerson, buf, false);
				}

				buf.addMessage(author, message, true, false, specialData);
			}
		}
	}

	public void addBuzz(String idReceiver, String idAuthor, GtokChat chat) {
		Log.d("GTOK", "Author=" + idAuthor + " Receiver=" + idReceiver
				+ " uid=" + uid);
		String message = getResources().getString(
				R.string.buzz);
		Person author;

		// The broadcast goes out before the author lookup, so it is sent even when the author is
		// unknown. idAuthor must not be null, since equals is called on it.
		Intent buzzIntent = new Intent(GtokService.ACTION_SEND_BUZZ);
		buzzIntent.putExtra("sender", idAuthor);
		sendBroadcast(buzzIntent);

		if (idAuthor.equals(uid)) {
			author = mContactList.getHost();
		} else {
			author = mContactList.getContact(idAuthor);
		}

		if (author != null) {
			Log.d("GTOK", "Adding buzz to buffer");
			addMessageToBuffer(idReceiver, author, message, MessageGroup.SPECIAL_DATA_BUZZ, chat);

			// Vibrates for 500 ms only when both the notification and nudge preferences are on;
			// each defaults to true.
			if (mPrefs.getBoolean("notification", true)
					&& mPrefs.getBoolean("nudge", true)) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
			}
		}
	}

	public void setHostState(final int state) {
		// Skipped without a connection. The local host state and the header broadcast follow only
		// a successful server call.
		if (mConnection != null) {
			getGeneralPurposeThreadInstance().post(new Runnable() {
				@Override
				public void run() {
					try {
						mConnection.setState(state);
						getContactListInstance().getHost().setEstado(state);
						notifyHostDataChanged();
					} catch (GtokConnectionException e) {
						showToast(
								R.string.error_could_not_complete_operation,
								Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * Updates only the local host and the header; unlike setHostState nothing is sent to the
	 * connection.
	 */
	public void notifyHostStateChange(int state) {
		getContactListInstance().getHost().setEstado(state);
		notifyHostDataChanged();
	}

	public void notifyHostStatusChange(String status) {
		getContactListInstance().getHost().setSubnick(status);
		notifyHostDataChanged();
	}

	public void notifyHostStateAndStatusChange(int state, String status) {
		Person host = getContactListInstance().getHost();
		host.setSubnick(status);
		host.setEstado(state);
		notifyHostDataChanged();
	}

	/**
	 * One broadcast with no extras; receivers read the host from the contact list.
	 */
	private void notifyHostDataChanged() {
		Intent intent = new Intent(GtokService.ACTION_UPDATE_HEADER);
		sendBroadcast(intent);
	}

	public void sendFriendRequest(final String id) {
		if (mConnection != null) {
			getGeneralPurposeThreadInstance().post(new Runnable() {
				@Override
				public void run() {
					try {
						mConnection.sendFriendRequest(id);
					} catch (GtokConnectionException e) {
						showToast(
								R.string.error_could_not_complete_operation,
								Toast.LENGTH_SHORT);
					}
				}
			});
		}
	}

	/**
	 * Each capability query answers false when no connection exists and otherwise asks the
	 * connection; getAlternativeAvatar answers null in the same case.
	 */
	public boolean supportsAlternativeAvatarSource() {
		return mConnection == null ? false : mConnection
				.supportsAlternativeAvatarSource();
	}

	public Bitmap getAlternativeAvatar(String id) {
		return mConnection == null ? null : mConnection
				.getAlternativeAvatar(id);
	}

	public boolean supportsSendFriendRequest() {
		return mConnection == null ? false : mConnection
				.supportsAddFriendRequest();
	}

	public boolean supportsSendBuzz() {
		return mConnection == null ? false : mConnection.supportsSendBuzz();
	}

	public boolean supportsChangeNick() {
		return mConnection == null ? false : mConnection.supportsChangeName();
	}

	public boolean supportsInstantAvatarChangeNotification() {
		return mConnection == null ? false : mConnection
				.supportsInstantAvatarChangeNotification();
	}

	public boolean supportsChangeStatus() {
		return mConnection == null ? false : mConnection.supportsChangeStatus();
	}

	public boolean supportsChangeAvatar() {
		return mConnection == null ? false : mConnection.supportsChangeAvatar();
	}

	public boolean supportsChangeState() {
		return mConnection == null ? false : mConnection.supportsChangeState();
	}

	public boolean supportsFileTransfer() {
		return mConnection == null ? false : mConnection.supportsFileTransfer();
	}

	public boolean supportsRemoveContact() {
		return mConnection == null ? false : mConnection
				.supportsRemoveContact();
	}

	public boolean supportsBigAvatars() {
		return mConnection == null ? false : mConnection.supportsBigAvatars();
	}

	public boolean supportsGroupChat() {
		return mConnection == null ? false : mConnection.supportsGroupChat();
	}

	/**
	 * Runs on the caller's thread, unlike the posted setters. The local avatar changes only after
	 * the server accepts; on failure a toast is shown and the exception is still rethrown so the
	 * caller can react.
	 */
	public void setHostAvatar(Bitmap avatar) throws GtokConnectionException {
		try {
			mConnection.setAvatar(avatar);
			mContactList.getHost().setAvatar(avatar);
		} catch (GtokConnectionException e) {
			showToast(
					R.string.error_could_not_change_your_avatar,
					Toast.LENGTH_SHORT);
			throw e;
		}
	}

	/**
	 * Runs on the caller's thread. The name the connection returns, which may differ from the one
	 * asked for, is stored on the host; after a failure null is returned and the host keeps its
	 * old name.
	 */
	public String setHostName(String name) {
		String newName = null;
		try {
			newName = mConnection.setName(name);
			getContactListInstance().getHost().setName(newName);
		} catch (GtokConnectionException e) {
			showToast(
					R.string.error_could_not_complete_operation,
					Toast.LENGTH_SHORT);
		}
		return newName;
	}

	public void setHostStatus(final String status) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					mConnection.setStatus(status);
					getContactListInstance().getHost().setSubnick(status);
					notifyHostDataChanged();
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void setHostInitialState(int state) {
		mInitialState = state;
	}

	public int getHostInitialState() {
		return mInitialState;
	}

	/**
	 * 5 is returned when no contact list exists.
	 */
	public int getHostState() {
		return (mContactList != null ? mContactList.getHost().getState()
				: 5);
	}

	/**
	 * Needs a connection; there is no null check here or in the two methods after it.
	 */
	public ArrayList<Integer> getSupportedStates() {
		return mConnection.getSupportedStates();
	}

	public boolean supportsRenameGroups() {
		return mConnection.supportsRenameGroups();
	}

	/**
	 * The server is renamed on a worker thread. The group names of the affected contacts are then
	 * swapped on the main thread, and the friend list follows, but only if the server call
	 * succeeded.
	 */
	public void renameGroup(final String idGroup, final String newName,
			final ArrayList<Person> affectedContacts) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					mConnection.renameGroup(idGroup, newName, affectedContacts);
					postRunnable(new Runnable() {
						@Override
						public void run() {
							// Each contact's groups lose the entry equal to idGroup and gain
							// newName; with a delay of 0, postRunnable queues this on the main
							// thread through postDelayed.
							for (Person person : affectedContacts) {
								person.getGroups().remove(idGroup);
								person.getGroups().add(newName);
								if (mContactList != null)
									mContactList.notifyContactListChanged(person.getId());
							}
						}
					}, 0);
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_rename_group,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public boolean isGroupStringAllowed(String groupName) {
		return mConnection.isGroupStringAllowed(groupName);
	}

	/**
	 * True only when a collection exists and holds an entry for the person's id.
	 */
	public boolean isChatOpened(Person person) {
		return (mConversations == null ? false : mConversations
				.get(person.getId()) == null ? false : true);
	}

	/**
	 * Posting to mHandler lets worker threads call this, because a Toast has to be shown from a
	 * thread with a looper.
	 */
	public void showToast(final String message, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GtokApplication.this, message, duration).show();
			}
		});
	}

	public void showToast(final int msgRes, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GtokApplication.this, msgRes, duration).show();
			}
		});
	}

	public void postRunnable(Runnable r, long delayMillis) {
		// Delays of zero or more go through postDelayed and negative ones through post; both run
		// on mHandler's thread. For example, -1 and 0 both run as soon as the queue reaches them.
		if (delayMillis >= 0) {
			mHandler.postDelayed(r, delayMillis);
		} else {
			mHandler.post(r);
		}
	}

	public void postRunnableAtFront(Runnable r) {
		// Jumps ahead of every message already queued on the main thread.
		mHandler.postAtFrontOfQueue(r);
	}

	public boolean addContactGroupChat(GtokChat chat,
			ArrayList<Person> contacts, Person receiver) {
		return addContactGroupChat(chat, contacts, receiver, null);
	}
	
	public boolean addContactGroupChat(GtokChat chat,
			ArrayList<Person> contacts, Person receiver, String subject) {
		// Returns false and does nothing without a chat or a service. The caller's contacts list
		// is changed: the receiver is appended when the chat id differs from the receiver's id.
		if (chat != null && mService != null) {

			if (!receiver.mId.equals(chat.getId())) {
				// Include the receiver when the chat is not its own
				contacts.add(receiver);
			}

			chat.addContactsGroupChat(contacts, subject);
			return true;
		}
		return false;
	}

	public boolean addContactGroupChat(ArrayList<Person> contacts,
			Person receiver) {
		return addContactGroupChat(contacts, receiver, null);
	}
	
	public boolean addContactGroupChat(ArrayList<Person> contacts,
			Person receiver, String subject) {
		ConversationBuffer cb;
		cb = receiver.conversation;
		// When the receiver has no buffer, a chat room is created and receiver.conversation is
		// read again, so createChatRoom has to set it before returning; if it is still null, false
		// is returned.
		if (cb == null) {
			mService.createChatRoom(receiver);
			cb = receiver.conversation;
			if (cb == null) {
				return false;
			}
		}

		return addContactGroupChat(cb.getChat(), contacts, receiver, subject);
	}

	public void removeContact(final String id) {
		getGeneralPurposeThreadInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					// After the server removal the local conversation and contact entries are
					// dropped; exceptions from that local step are ignored, and only a server
					// failure shows a toast.
					mConnection.removeContact(id);
					Person removed = getContactListInstance()
							.getContact(id);
					try {
						getConversationCollectionInstance().remove(
								removed);
						getContactListInstance().remove(removed);
					} catch (Exception e) {
					}
				} catch (GtokConnectionException e) {
					showToast(
							R.string.error_could_not_complete_operation,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void removeAllChats() {
		// These delegates need mService to be set.
		mService.removeAllChats();
	}

	public void removeChat(Person person) {
		mService.removeChat(person);
	}

	public void restoreOfflineContacts() {
		mService.addAllContacts();
	}

	public int getConnectionLostStringRes() {
		// Uses the last shouldReconnect value: true gives connection_lost, false gives
		// logged_in_on_other_client.
		return shouldReconnect ? R.string.connection_lost
				: R.string.logged_in_on_other_client;
	}

	/**
	 * Both helpers use the avatar worker thread; this one puts the runnable at the front of its
	 * queue.
	 */
	public void runInThreadAtFront(Runnable r) {
		getAvatarWorkerThreadInstance().postAtFront(r);
	}

	public void runInThread(Runnable r) {
		getAvatarWorkerThreadInstance().post(r);
	}

	public SmileyParser getSmileyMap() {
		// Created once through the subclass's getSmileyParser and reused.
		if (mSmileyMap == null) {
			mSmileyMap = getSmileyParser();
		}
		return mSmileyMap;
	}

	public ArrayList<Person> getFullContactList() {
		ArrayList<Person> mergedContacts;
		// With showOffline on, the live contact list itself is returned, not a copy.
		if (showOffline) {
			mergedContacts = mContactList;
		} else {
			ArrayList<Person> contacts;
			if (mContactList.getRoster() != null) {
				// Walking the contact list from the end, each equal roster entry is removed and
				// the contact-list instance appended, so the contact-list objects replace the
				// roster's; the result is then sorted by Person's natural order. Without a roster
				// an empty list is returned.
				contacts = mContactList.getRoster().getContacts();
				Person p;
				// Replace roster entries with the contact list instances
				for (int i = mContactList.size() - 1; i >= 0; i--) {
					// An exception skips that one element, and a failed sort is printed and the
					// unsorted list returned.
					try {
						p = mContactList.get(i);
						contacts.remove(p);
						contacts.add(p);
					} catch (Exception e) {
					}
				}
				try {
					Collections.sort(contacts);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return contacts;
			}
			mergedContacts = new ArrayList<Person>();
		}
		return mergedContacts;
	}

	public void restoreQueuedMessagesAsync() {
		// Uses a new plain thread rather than one of the worker queues.
		new Thread() {
			@Override
			public void run() {
				restoreQueuedMessages();
			}
		}.start();
	}

	public void restoreQueuedMessages() {
		ObjectInputStream ois = null;
		try {
			// Reads PendingMessages- plus the host id from the database directory and replaces
			// mQueuedMessages whole. On any failure, including a missing file, the map is left as
			// it was. resolveClass admits only classes that pass isQueuedMessageClass, and proxy
			// classes are always refused, so a stream naming any other class fails with
			// InvalidClassException.
			ois = new ObjectInputStream(new FileInputStream(
					getExternalStorageDatabaseDir() + "PendingMessages-"
							+ mContactList.getHost().mId)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// The class is resolved first so the check sees the real loaded class,
					// including array types.
					Class<?> c = super.resolveClass(desc);
					if (!isQueuedMessageClass(c)) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in queued messages");
					}
					return c;
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException(
							"Unexpected proxy class in queued messages");
				}
			};

			mQueuedMessages = (HashMap<String, ArrayList<MessageGroup>>) ois
					.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean isQueuedMessageClass(Class<?> c) {
		// Arrays are judged by their element type, so String[][] is checked as String; primitive
		// types and arrays of them pass.
		while (c.isArray())
			c = c.getComponentType();
		if (c.isPrimitive())
			return true;
		String name = c.getName();
		String appPackage = GtokApplication.class.getName();
		// Keeps everything up to and including the last dot. For example,
		// "com.brivaria.gochat.GtokApplication" becomes "com.brivaria.gochat.". Because the
		// check is startsWith, classes in subpackages such as tools are accepted too.
		appPackage = appPackage.substring(0, appPackage.lastIndexOf('.') + 1);
		// Only java.lang., java.util. and the application's package prefix pass: java.util.HashMap
		// and java.lang.Long pass, while java.io.File fails.
		return name.startsWith("java.lang.") || name.startsWith("java.util.")
				|| name.startsWith(appPackage);
	}

	public void saveQueuedMessagesAsync() {
		getDBRequestsQueueInstance().post(new Runnable() {
			@Override
			public void run() {
				saveQueuedMessages();
			}
		});
	}

	public void saveQueuedMessages() {
		ObjectOutputStream oos = null;
		// An empty map deletes the file instead of writing an empty one, so a later restore finds
		// nothing. The file name includes the host id, which keeps one file per account and needs
		// mContactList to be set; without it the exception is printed and nothing is written.
		if (mQueuedMessages.size() == 0) {
			/**
			 * Try to delete queued messages file.
			 */
			try {
				File file = new File(
						getExternalStorageDatabaseDir()
								+ "PendingMessages-"
								+ mContactList.getHost().mId);
				file.delete();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return;
		}

		try {
			oos = new ObjectOutputStream(new FileOutputStream(
					getExternalStorageDatabaseDir() + "PendingMessages-"
							+ mContactList.getHost().mId));

			// The whole map is written each time, so every save replaces the file's previous
			// contents.
			oos.writeObject(mQueuedMessages);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					// Flushed before close so buffered object data reaches the file.
					oos.flush();
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the live list for that receiver, or null when nothing is queued.
	 */
	public ArrayList<MessageGroup> getQueuedMessages(String id) {
		return mQueuedMessages.get(id);
	}

	public Class<?> getFileManagerActivityClass() {
		return CatFileActivity.class;
	}

	/**
	 * Each R.styleable index is an attribute position in the named styleable. The second argument is used when
	 * the current theme leaves that attribute out. This must run before views read any RES_ field,
	 * because those fields start at 0.
	 */
	public static void loadThemedResources(Activity activity) {
		DebugLog.addLog("\n\n LoadingTHEMEDResources  !!!!!!!!!!!! \n\n");

		// obtainStyledAttributes reads the activity's current theme, so this belongs after the
		// theme is set; the static fields then hold the values of whichever activity ran it last.
		TypedArray a = activity.obtainStyledAttributes(R.styleable.GoChatViews);

		RES_LIST_SEPARATOR = a.getResourceId(R.styleable.GoChatViews_listSeparator, R.drawable.gochat_list_separator);
		RES_BG_FRIENDLIST_COLOR_ONLINE = a.getResourceId(R.styleable.GoChatViews_bgFriendlistColorOnline, R.color.bg_friend_row_online);
		RES_BG_FRIENDLIST_COLOR_OFFLINE = a.getResourceId(R.styleable.GoChatViews_bgFriendlistColorOffline, R.color.bg_friend_row_offline);
		RES_COLOR_FRIENDLIST_ROW_NICKNAME_TEXT = a.getResourceId(R.styleable.GoChatViews_colorFriendlistRowNicknameText, R.color.black);
		RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_TEXT = a.getResourceId(R.styleable.GoChatViews_colorFriendlistRowSubnicknameText, R.color.black);
		RES_COLOR_FRIENDLIST_ROW_NICKNAME_BUBBLE_TEXT = a.getResourceId(R.styleable.GoChatViews_colorFriendlistRowNicknameBubbleText, R.color.black);
		RES_COLOR_FRIENDLIST_ROW_SUBNICKNAME_BUBBLE_TEXT = a.getResourceId(R.styleable.GoChatViews_colorFriendlistRowSubnicknameBubbleText, R.color.black);
		
		RES_FRIENDLIST_CHILD_SEPARATOR = a.getResourceId(R.styleable.GoChatViews_friendlistChildSeparator, R.color.grey_light_separator);
		// Recycled before a is reused for the second styleable.
		a.recycle();

		a = activity.obtainStyledAttributes(R.styleable.ThemeablesResources);
		
		RES_BUTTON_OPENCHATS = a.getResourceId(R.styleable.ThemeablesResources_buttonOpenchats, R.drawable.gochat_button_header_hole);
		RES_EXPAND_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_expandFriendlist, R.drawable.gochat_ic_expand_group);
		RES_IC_NOTIFICATION_NEW_MESSAGES = a.getResourceId(R.styleable.ThemeablesResources_icNotificationNewMessages, R.drawable.gochat_bg_notification_circle);
		RES_IC_NOTIFICATION_NEW_MESSAGES_BUBBLE = a.getResourceId(R.styleable.ThemeablesResources_icNotificationNewMessagesBubble, R.drawable.gochat_bg_notification_circle_white);
		RES_IC_CLEAR_TEXT = a.getResourceId(R.styleable.ThemeablesResources_icClearText, R.drawable.gochat_ic_clear_text);
		RES_IC_SEARCH_INPUT = a.getResourceId(R.styleable.ThemeablesResources_icSearchInput, R.drawable.gochat_ic_search);
		RES_IC_FRAME_AVATAR_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarFriendlist, R.drawable.gochat_frame);
		RES_IC_FRAME_AVATAR_FRIENDLIST_CUT = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarFriendlistCut, R.drawable.gochat_slider_menu_bg_left);
		RES_INPUT_SEARCH_LEFT = a.getResourceId(R.styleable.ThemeablesResources_inputSearchLeft, R.drawable.gochat_input_searchbox_left);
		RES_INPUT_SEARCH_RIGHT = a.getResourceId(R.styleable.ThemeablesResources_inputSearchRight, R.drawable.gochat_input_searchbox_right);
		RES_ST_AVAILABLE = a.getResourceId(R.styleable.ThemeablesResources_stAvailable, R.drawable.gochat_st_available);
		RES_ST_AWAY = a.getResourceId(R.styleable.ThemeablesResources_stAway, R.drawable.gochat_st_idle);
		RES_ST_BUSY = a.getResourceId(R.styleable.ThemeablesResources_stBusy, R.drawable.gochat_st_busy);
		RES_ST_OFFLINE = a.getResourceId(R.styleable.ThemeablesResources_stOffline, R.drawable.gochat_st_invisible);
		RES_BUTTON_SEND_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_buttonSendConversation, R.drawable.gochat_button);
		RES_BUTTON_SEND_CONVERSATION_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonSendConversationEnabled, R.drawable.gochat_button_enabled);
		RES_BUTTON_SEND_CONVERSATION_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonSendConversationPressed, R.drawable.gochat_button_pressed);
		RES_BUTTON_SEND_CONVERSATION_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonSendConversationFocused, R.drawable.gochat_button_focused);
		RES_BUTTON_SEND_CONVERSATION_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonSendConversationDisabled, R.drawable.gochat_button_disabled);
		RES_INPUT_SEND_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_inputSendConversation, R.drawable.gochat_input);
		RES_INPUT_SHARE = a.getResourceId(R.styleable.ThemeablesResources_inputShare, R.drawable.gochat_input);
		RES_INPUT_DIALOG = a.getResourceId(R.styleable.ThemeablesResources_inputDialog, R.drawable.gochat_input);
		RES_BG_SLIDER_MENU_RIGHT = a.getResourceId(R.styleable.ThemeablesResources_bgSliderMenuRight, R.drawable.gochat_slider_menu_bg_right);
		RES_IC_SLIDER_MENU_ADD_FAVORITE = a.getResourceId(R.styleable.ThemeablesResources_icSliderMenuAddFavorite, R.drawable.gochat_slider_menu_add_favorite);
		RES_IC_SLIDER_MENU_CLOSE_X = a.getResourceId(R.styleable.ThemeablesResources_icSliderMenuCloseX, R.drawable.gochat_slider_menu_close_x);
		RES_IC_SLIDER_MENU_OPEN_CHAT = a.getResourceId(R.styleable.ThemeablesResources_icSliderMenuOpenChat, R.drawable.gochat_slider_menu_open_conversation);
		RES_IC_SLIDER_MENU_EDIT = a.getResourceId(R.styleable.ThemeablesResources_icSliderMenuEdit, R.drawable.gochat_slider_menu_edit);
		RES_IC_SLIDER_MENU_REMOVE_FAVORITE = a.getResourceId(R.styleable.ThemeablesResources_icSliderMenuRemoveFavorite, R.drawable.gochat_slider_menu_added_favorite);
		RES_IC_SLIDER_MENU_USER = a.getResourceId(R.styleable.ThemeablesResources_icSliderMenuUser, R.drawable.gochat_slider_menu_user);
		RES_BG_HEADER_CONVERSATION_NICK_OFFLINE = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickOffline, R.drawable.gochat_bg_header_offline);
		RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickOfflineLand, R.drawable.gochat_bg_header_offline);
		RES_BUTTON_HEADER_CONVERSATION_OFFLINE = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationOffline, R.drawable.gochat_button_header_offline);
		RES_BUTTON_HEADER_CONVERSATION_OFFLINE_LAND = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationOfflineLand, R.drawable.gochat_button_header_offline);
		RES_IC_FAVORITES_GROUP = a.getResourceId(R.styleable.ThemeablesResources_icFavoritesGroup, R.drawable.gochat_ic_expandable_favorites);
		RES_IC_OPENCHATS_GROUP = a.getResourceId(R.styleable.ThemeablesResources_icOpenchatsGroup, R.drawable.gochat_ic_expandable_chats);
		RES_IC_MORE_OPTIONS_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icMoreOptionsConversation, R.drawable.gochat_ic_more_options);
		RES_IC_CAMERA_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icCameraConversation, R.drawable.gochat_ic_camera);
		RES_IC_OPENCHATS_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icOpenchatsConversation, R.drawable.gochat_ic_group);
		RES_IC_OPENCHATS_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_icOpenchatsFriendlist, R.drawable.gochat_ic_group);
		RES_IC_GALLERY_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icGalleryConversation, R.drawable.gochat_ic_upload);
		RES_IC_SMILEYS_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icSmileysConversation, R.drawable.gochat_ic_smiley);
		RES_IC_VIDEO_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icVideoConversation, R.drawable.gochat_ic_video);
		RES_IC_PEOPLE_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icPeopleConversation, R.drawable.gochat_ic_people);
		RES_IC_PEOPLE_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_icPeopleFriendlist, R.drawable.gochat_ic_people);
		RES_IC_VOICE_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_icVoiceConversation, R.drawable.gochat_ic_voice);
		RES_IC_FAVORITE_CONVERSATION_NO_FAV = a.getResourceId(R.styleable.ThemeablesResources_icFavoriteConversationNoFav, R.drawable.gochat_ic_favorite_no);
		RES_IC_FAVORITE_CONVERSATION_FAV = a.getResourceId(R.styleable.ThemeablesResources_icFavoriteConversationFav, R.drawable.gochat_ic_favorite_yes);
		RES_BUTTON_MESSAGE = a.getResourceId(R.styleable.ThemeablesResources_buttonMessage, R.drawable.gochat_button);
		RES_BUTTON_DIALOG = a.getResourceId(R.styleable.ThemeablesResources_buttonDialog, R.drawable.gochat_button_dark);
		RES_BG_OPENCHATS_BUBBLE_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatsBubbleFriendlist, R.drawable.gochat_bg_popup);
		RES_BG_OPENCHATS_BUBBLE_FRIENDLIST_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatsBubbleFriendlistLand, R.drawable.gochat_bg_white_openchats);
		RES_BG_OPENCHATS_BUBBLE_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatsBubbleConversation, R.drawable.gochat_bg_popup);
		RES_BG_OPENCHATS_BUBBLE_CONVERSATION_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatsBubbleConversationLand, R.drawable.gochat_bg_popup_land);
		RES_BG_OPENCHATS_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatsFriendlist, R.drawable.gochat_tile_grey_texture);
		RES_IC_DIALOG_MENU_STATE = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuState, R.drawable.gochat_ic_dialog_menu_state);
		RES_IC_DIALOG_MENU_AUTOMESSAGES = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuAutomessages, R.drawable.gochat_ic_dialog_menu_automessages);
		RES_IC_DIALOG_MENU_CHANGE_INFO = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuChangeInfo, R.drawable.gochat_ic_dialog_menu_change_info);
		RES_IC_DIALOG_MENU_STATUS = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuStatus, R.drawable.gochat_ic_dialog_menu_status);
		RES_IC_DIALOG_MENU_AVATAR = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuAvatar, R.drawable.gochat_ic_dialog_menu_avatar);
		RES_IC_DIALOG_MENU_LOGOUT = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuLogout, R.drawable.gochat_ic_dialog_menu_logout);
		RES_IC_DIALOG_MENU_MORE_OPTIONS = a.getResourceId(R.styleable.ThemeablesResources_icDialogMenuMoreOptions, R.drawable.gochat_ic_dialog_menu_more_options);
		RES_IC_PICTURE_LOADING_MESSAGE = a.getResourceId(R.styleable.ThemeablesResources_icPictureLoadingMessage, R.drawable.gochat_ic_photo_loading);
		RES_IC_VIDEO_MESSAGE = a.getResourceId(R.styleable.ThemeablesResources_icVideoMessage, R.drawable.gochat_ic_video_black);
		RES_IC_AUDIO_PLAY = a.getResourceId(R.styleable.ThemeablesResources_icAudioPlay, R.drawable.gochat_ic_play);
		RES_IC_AUDIO_PAUSE = a.getResourceId(R.styleable.ThemeablesResources_icAudioPause, R.drawable.gochat_ic_pause);
		RES_IC_AUDIO_STOP = a.getResourceId(R.styleable.ThemeablesResources_icAudioStop, R.drawable.gochat_ic_stop);
		RES_IC_AUDIO_REPLAY = a.getResourceId(R.styleable.ThemeablesResources_icAudioReplay, R.drawable.gochat_ic_replay);
		RES_IC_AUDIO_REC = a.getResourceId(R.styleable.ThemeablesResources_icAudioRec, R.drawable.gochat_ic_rec);
		RES_IC_AUDIO_TRASH = a.getResourceId(R.styleable.ThemeablesResources_icAudioTrash, R.drawable.gochat_ic_trash);
		RES_IC_AUDIO_PLAY_MESSAGE = a.getResourceId(R.styleable.ThemeablesResources_icAudioPlayMessage, R.drawable.gochat_ic_play);
		RES_IC_AUDIO_PAUSE_MESSAGE = a.getResourceId(R.styleable.ThemeablesResources_icAudioPauseMessage, R.drawable.gochat_ic_pause);
		RES_IC_IS_WRITING = a.getResourceId(R.styleable.ThemeablesResources_icIsWriting, R.drawable.gochat_ic_writing);
		RES_BG_IS_WRITING = a.getResourceId(R.styleable.ThemeablesResources_bgIsWriting, R.drawable.gochat_bg_writing);
		RES_BG_IS_WRITING_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgIsWritingLand, R.drawable.gochat_bg_writing_land);
		RES_BG_OPENCHAT_CONTACT_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatContactFriendlist, R.drawable.gochat_bg_chat_bubble);
		RES_CB_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_cbFriendlist, R.drawable.gochat_cb_basic);
		RES_BUTTON_RECONNECT_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_buttonReconnectFriendlist, R.drawable.gochat_button_reconnect);
		RES_IC_WARNING_TRIANGLE = a.getResourceId(R.styleable.ThemeablesResources_icWarningTriangle, R.drawable.gochat_ic_warning_triangle);
		RES_BG_PROGRESS_BAR = a.getResourceId(R.styleable.ThemeablesResources_bgProgressBar, R.drawable.gochat_bg_progress_bar);
		RES_BG_PROGRESS_BAR_EMPTY = a.getResourceId(R.styleable.ThemeablesResources_bgProgressBar, R.drawable.gochat_bg_progress_bar_empty);
		RES_BG_PROGRESS_BAR_FILL = a.getResourceId(R.styleable.ThemeablesResources_bgProgressBar, R.drawable.gochat_bg_progress_bar_full);
		RES_SCROLL_BAR = a.getResourceId(R.styleable.ThemeablesResources_scrollBar, R.drawable.gochat_scroll_dark_grey);
		RES_BG_DIALOG_HEADER = a.getResourceId(R.styleable.ThemeablesResources_bgDialogHeader, R.drawable.gochat_dialog_header);
		RES_BG_DIALOG_BODY = a.getResourceId(R.styleable.ThemeablesResources_bgDialogBody, R.drawable.gochat_dialog_body);
		RES_BG_DIALOG_NO_FOOTER = a.getResourceId(R.styleable.ThemeablesResources_bgDialogNoFooter, R.drawable.gochat_dialog_no_footer);
		RES_BUTTON_DIALOG_FOOTER = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooter, R.drawable.gochat_dialog_footer);
		RES_BUTTON_DIALOG_FOOTER_LEFT = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterLeft, R.drawable.gochat_dialog_left);
		RES_BUTTON_DIALOG_FOOTER_RIGHT = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterRight, R.drawable.gochat_dialog_right);
		RES_BG_HEADER_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlist, R.drawable.gochat_bg_header_online);
		RES_BG_HEADER_FRIENDLIST_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistLand, R.drawable.gochat_bg_header_online);
		RES_BG_GROUP_FRIENDLIST_ITEM_1 = a.getResourceId(R.styleable.ThemeablesResources_bgGroupFriendlistItem1, R.drawable.gochat_gradient_group_row);
		RES_BG_GROUP_FRIENDLIST_ITEM_2 = a.getResourceId(R.styleable.ThemeablesResources_bgGroupFriendlistItem2, R.drawable.gochat_gradient_group_row);
		RES_BG_GROUP_FRIENDLIST_ITEM_3 = a.getResourceId(R.styleable.ThemeablesResources_bgGroupFriendlistItem3, R.drawable.gochat_gradient_group_row);
		RES_IC_DEFAULT_AVATAR = a.getResourceId(R.styleable.ThemeablesResources_icDefaultAvatar, R.drawable.gochat_ic_avatar_default);
		RES_IC_FRAME_AVATAR_CONVERSATION_HEADER = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarConversationHeader, R.drawable.gochat_frame_simple_small);
		RES_IC_FRAME_AVATAR_CONVERSATION_MESSAGE = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarConversationMessage, R.drawable.gochat_frame_simple_small);
		RES_BG_HEADER_CONVERSATION_NICK_ONLINE = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickOnline, R.drawable.gochat_bg_header_online);
		RES_BG_HEADER_CONVERSATION_NICK_ONLINE_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickOnline, R.drawable.gochat_bg_header_online);
		RES_BG_MESSAGE  = a.getResourceId(R.styleable.ThemeablesResources_bgMessage, R.drawable.gochat_bg_message);
		RES_BUTTON_HEADER_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversation, R.drawable.gochat_button_header);
		RES_BUTTON_HEADER_CONVERSATION_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationEnabled, R.drawable.gochat_button_header_enabled);
		RES_BUTTON_HEADER_CONVERSATION_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationPressed, R.drawable.gochat_button_header_pressed);
		RES_BUTTON_HEADER_CONVERSATION_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationFocused, R.drawable.gochat_button_header_focused);
		RES_BUTTON_HEADER_CONVERSATION_LAND = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationLand, R.drawable.gochat_button_header);
		RES_BG_OPTIONS_BAR_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_bgOptionsBarConversation, R.drawable.gochat_bg_options_bar);
		RES_BG_AD_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_bgAdConversation, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_AD_CONVERSATION_OFFLINE = a.getResourceId(R.styleable.ThemeablesResources_bgAdConversationOffline, R.drawable.gochat_gradient_grey);
		RES_BG_AD_CONVERSATION_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgAdConversationLand, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_AD_FRIENDLIST = a.getResourceId(R.styleable.ThemeablesResources_bgAdFriendlist, R.drawable.gochat_gradient_header_friendlist);
		// This fallback is the platform's transparent color rather than an app drawable.
		RES_BG_AD_FRIENDLIST_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgAdFriendlistLand, android.R.color.transparent);
		RES_BG_SEND_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_bgSendConversation, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_HEADER_CONVERSATION_LANDSCAPE_PRO_ONLINE = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationLandscapeProOnline, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_HEADER_CONVERSATION_LANDSCAPE_PRO_OFFLINE = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationLandscapeProOffline, R.drawable.gochat_gradient_light_grey);
		RES_BG_CONNECTION_ERROR_CONVERSATION = a.getResourceId(R.styleable.ThemeablesResources_bgConnectionErrorConversation, R.drawable.gochat_bg_connection_error);
		RES_BG_HEADER_FRIENDLIST_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistEnabled, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_HEADER_FRIENDLIST_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistPressed, R.drawable.gochat_button_plain_pressed);
		RES_BG_HEADER_FRIENDLIST_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistFocused, R.drawable.gochat_button_plain_focused);
		RES_BG_HEADER_FRIENDLIST_LAND_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistLandEnabled, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_HEADER_FRIENDLIST_LAND_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistLandPressed, R.drawable.gochat_button_plain_pressed);
		RES_BG_HEADER_FRIENDLIST_LAND_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderFriendlistLandFocused, R.drawable.gochat_button_plain_focused);
		RES_BUTTON_OPENCHATS_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonOpenchatsEnabled, R.drawable.gochat_button_header_hole_enabled);
		RES_BUTTON_OPENCHATS_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonOpenchatsPressed, R.drawable.gochat_button_header_hole_pressed);
		RES_BUTTON_OPENCHATS_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonOpenchatsEnabled, R.drawable.gochat_button_header_hole_focused);
		RES_IC_FRAME_AVATAR_FRIENDLIST_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarFriendlistEnabled, R.drawable.gochat_frame_enabled);
		RES_IC_FRAME_AVATAR_FRIENDLIST_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarFriendlistPressed, R.drawable.gochat_frame_pressed);
		RES_IC_FRAME_AVATAR_FRIENDLIST_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_icFrameAvatarFriendlistFocused, R.drawable.gochat_frame_pressed);
		RES_BUTTON_DIALOG_FOOTER_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterEnabled, R.drawable.gochat_dialog_footer);
		RES_BUTTON_DIALOG_FOOTER_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterDisabled, R.drawable.gochat_dialog_footer_disabled);
		RES_BUTTON_DIALOG_FOOTER_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterPressed, R.drawable.gochat_dialog_footer_pressed);
		RES_BUTTON_DIALOG_FOOTER_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterFocused, R.drawable.gochat_dialog_footer_focused);
		RES_BUTTON_DIALOG_FOOTER_LEFT_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterLeftEnabled, R.drawable.gochat_dialog_left);
		RES_BUTTON_DIALOG_FOOTER_LEFT_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterLeftDisabled, R.drawable.gochat_dialog_left_disabled);
		RES_BUTTON_DIALOG_FOOTER_LEFT_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterLeftPressed, R.drawable.gochat_dialog_left_pressed);
		RES_BUTTON_DIALOG_FOOTER_LEFT_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterLeftFocused, R.drawable.gochat_dialog_left_focused);
		RES_BUTTON_DIALOG_FOOTER_RIGHT_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterRightEnabled, R.drawable.gochat_dialog_right);
		RES_BUTTON_DIALOG_FOOTER_RIGHT_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterRightDisabled, R.drawable.gochat_dialog_right_disabled);
		RES_BUTTON_DIALOG_FOOTER_RIGHT_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterRightPressed, R.drawable.gochat_dialog_right_pressed);
		RES_BUTTON_DIALOG_FOOTER_RIGHT_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFooterRightFocused, R.drawable.gochat_dialog_right_focused);
		RES_BG_HEADER_CONVERSATION_NICK_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickEnabled, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_HEADER_CONVERSATION_NICK_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickPressed, R.drawable.gochat_button_plain_pressed);
		RES_BG_HEADER_CONVERSATION_NICK_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickFocused, R.drawable.gochat_button_plain_focused);
		RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickOfflineEnabled, R.drawable.gochat_gradient_light_grey);
		RES_BG_HEADER_CONVERSATION_NICK_LAND_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickLandEnabled, R.drawable.gochat_gradient_header_friendlist);
		RES_BG_HEADER_CONVERSATION_NICK_LAND_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickLandPressed, R.drawable.gochat_button_plain_pressed);
		RES_BG_HEADER_CONVERSATION_NICK_LAND_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickLandFocused, R.drawable.gochat_button_plain_focused);
		RES_BG_HEADER_CONVERSATION_NICK_OFFLINE_LAND_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgHeaderConversationNickOfflineLandEnabled, R.drawable.gochat_gradient_light_grey);
		RES_BUTTON_HEADER_CONVERSATION_OFFLINE_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationOfflineEnabled, R.drawable.gochat_button_header_offline_enabled);
		RES_BUTTON_HEADER_CONVERSATION_LAND_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationLandEnabled, R.drawable.gochat_button_header_enabled);
		RES_BUTTON_HEADER_CONVERSATION_LAND_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationLandPressed, R.drawable.gochat_button_header_pressed);
		RES_BUTTON_HEADER_CONVERSATION_LAND_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationLandFocused, R.drawable.gochat_button_header_focused);
		RES_BUTTON_HEADER_CONVERSATION_OFFLINE_LAND_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonHeaderConversationOfflineLandEnabled, R.drawable.gochat_button_header_offline_enabled);
		RES_BUTTON_MESSAGE_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonMessageEnabled, R.drawable.gochat_button_enabled);
		RES_BUTTON_MESSAGE_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonMessageFocused, R.drawable.gochat_button_focused);
		RES_BUTTON_MESSAGE_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonMessagePressed, R.drawable.gochat_button_pressed);
		RES_BUTTON_MESSAGE_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonMessageDisabled, R.drawable.gochat_button_disabled);
		RES_BUTTON_DIALOG_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogEnabled, R.drawable.gochat_button_dark_enabled);
		RES_BUTTON_DIALOG_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogFocused, R.drawable.gochat_button_focused);
		RES_BUTTON_DIALOG_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogPressed, R.drawable.gochat_button_pressed);
		RES_BUTTON_DIALOG_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonDialogDisabled, R.drawable.gochat_button_disabled);
		RES_BG_OPENCHAT_CONTACT_FRIENDLIST_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatContactFriendlistEnabled, R.drawable.gochat_bg_chat_bubble_enabled);
		RES_BG_OPENCHAT_CONTACT_FRIENDLIST_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatContactFriendlistPressed, R.drawable.gochat_bg_chat_bubble_pressed);
		RES_BG_OPENCHAT_CONTACT_FRIENDLIST_FOCUSED = a.getResourceId(R.styleable.ThemeablesResources_bgOpenchatContactFriendlistFocused, R.drawable.gochat_bg_chat_bubble_focused);
		RES_BUTTON_RECONNECT_FRIENDLIST_ENABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonReconnectFriendlistEnabled, R.drawable.gochat_button_reconnect_enabled);
		RES_BUTTON_RECONNECT_FRIENDLIST_DISABLED = a.getResourceId(R.styleable.ThemeablesResources_buttonReconnectFriendlistDisabled, R.drawable.gochat_button_reconnect_disabled);
		RES_BUTTON_RECONNECT_FRIENDLIST_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_buttonReconnectFriendlistPressed, R.drawable.gochat_button_reconnect_pressed);
		// These assignments overwrite the values given to the same two fields earlier in this
		// method, so a theme value or a color resource is what stands.
		RES_BG_PROGRESS_BAR_EMPTY = a.getResourceId(R.styleable.ThemeablesResources_bgProgressBarEmpty, R.color.bg_progress_bar_empty);
		RES_BG_PROGRESS_BAR_FILL = a.getResourceId(R.styleable.ThemeablesResources_bgProgressBarFill, R.color.bg_progress_bar_full);
		RES_IC_NETWORK = a.getResourceId(R.styleable.ThemeablesResources_icNetwork, R.drawable.gochat_ic_network_selector);
		RES_IC_NETWORK_ON = a.getResourceId(R.styleable.ThemeablesResources_icNetworkOn, R.drawable.gochat_ic_network);
		RES_IC_NETWORK_OFF = a.getResourceId(R.styleable.ThemeablesResources_icNetworkOff, R.drawable.gochat_ic_network_off);
		RES_IC_NETWORK_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_icNetworkPressed, R.drawable.gochat_ic_network_on);
		RES_IC_GPS = a.getResourceId(R.styleable.ThemeablesResources_icGps, R.drawable.gochat_ic_gps_selector);
		RES_IC_GPS_ON = a.getResourceId(R.styleable.ThemeablesResources_icGpsOn, R.drawable.gochat_ic_gps);
		RES_IC_GPS_OFF = a.getResourceId(R.styleable.ThemeablesResources_icGpsOff, R.drawable.gochat_ic_gps_off);
		RES_IC_GPS_PRESSED = a.getResourceId(R.styleable.ThemeablesResources_icGpsPressed, R.drawable.gochat_ic_gps_on);
		RES_BG_SEND_CONVERSATION_LAND = a.getResourceId(R.styleable.ThemeablesResources_bgSendConversation, R.drawable.gochat_gradient_header_friendlist);
		RES_IC_COUNTER_FRIENDLIST_GROUP = a.getResourceId(R.styleable.ThemeablesResources_icCounterFriendlistGroup, R.drawable.gochat_bg_circle_hole);
		RES_BG_CONVERSATION_ACTIVITY = a.getResourceId(R.styleable.ThemeablesResources_bgConversationActivity, R.drawable.gochat_tile_paper_texture);
		
		a.recycle();

		// Load the default avatar bitmaps for the current theme.
		AvatarHelper.setDefaultBitmaps(activity);
	}
	
	/**
	 * Multiplies by mScaleDensity and rounds, for example 10 at 1.5 gives 15.
	 */
	public int toDip(int pixel) {
		// Math.round on a float rounds halves up to an int, so 3 at density 1.5 gives 4.5, which
		// becomes 5.
		return Math.round(pixel * mScaleDensity);
	}

	/**
	 * Initialize the reconnect periodic service. Non-positive values are
	 * ignored.
	 * 
	 * @param mins
	 *            Reconnect period in minutes.
	 */
	public void setPeriodicReconnect(int mins) {
		// 15 minutes becomes 900,000 ms. Above 35,791 minutes the int product wraps; 35,792 gives
		// a negative value, so reconnectPeriodic then does nothing. The period stays stored, but
		// each reconnectPeriodic call arms only a single alarm.
		if (mins > 0) {
			mReconnectPeriod = mins * 60 * 1000;
			reconnectPeriodic();
		}
	}

	/**
	 * Enable the AlarmManager service to reconnect the user in a periodic way.
	 */
	public void reconnectPeriodic() {
		if (mReconnectPeriod > 0) {
			Log.d("GTOK", "SET RECONNECT PERIODIC");
			Intent i = new Intent(GtokService.ACTION_PERIODIC_RECONNECT);
			// The same action and request code 0 make this PendingIntent match the one
			// stopReconnectPeriodic cancels; FLAG_UPDATE_CURRENT reuses an existing match.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// A one-shot alarm on wall-clock time that wakes the device; another run needs another
			// reconnectPeriodic call.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ mReconnectPeriod, pi);
		}
	}

	public void stopReconnectPeriodic() {
		// Builds a matching PendingIntent, same action and request code 0, so cancel finds the
		// alarm reconnectPeriodic set; cancel does nothing when none is set.
		Intent i = new Intent(GtokService.ACTION_PERIODIC_RECONNECT);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	/**
	 * Checks if the external storage directory is available.
	 */
	private static void createExternalStoragePrivateDirectory()
			throws NoExternalStorageException {
		File file;

		// Without getExternalFilesDir the old path is used as it is, and no folder is created
		// here.
		if (mGetExternalFilesDir == null) {
			// getExternalFilesDir is not available; use the old directory
			DIR_DATA = mInstance.DIR_DATA_OLD;
		} else {
			// A null type asks getExternalFilesDir for the app's external files root; it returns
			// null when storage is unavailable, which raises NoExternalStorageException and leaves
			// DIR_DATA null so the next request tries again.
			mGetExternalFilesDirArgs[0] = null;
			file = null;
			try {
				file = (File) mGetExternalFilesDir.invoke(mInstance,
						mGetExternalFilesDirArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			if (file == null)
				throw new NoExternalStorageException();
			else {
				DIR_DATA = file.getAbsolutePath() + "/";
				Log.d("GTOK", "DIR_DATA=" + DIR_DATA);
				File f = new File(mInstance.DIR_DATA_OLD + "info.db");

				// An info.db at the old path is moved into the new folder, and the old folder is
				// then removed.
				if (f.exists()) {
					f.renameTo(new File(DIR_DATA + "info.db"));
					f = new File(mInstance.DIR_DATA_OLD);
					JavaTools.removeFile(f);
					Log.d("GTOK", "Removing dir=" + mInstance.DIR_DATA_OLD);
				}
			}
		}

	}

	/**
	 * Checks if the external storage directory is available.
	 */
	private static void createExternalStoragePublicDirectory()
			throws NoExternalStorageException {
		File file;

		// Without the public-directory method, images go to an images folder under the old data
		// path.
		if (mGetExternalStoragePublicDirectory == null) {
			// getExternalStoragePublicDirectory is not available; use the old directory
			DIR_DATA_IMAGES = mInstance.DIR_DATA_OLD + DIR_DATA_IMAGES_NAME
					+ "/";

			file = new File(DIR_DATA_IMAGES);
			file.mkdirs();
		} else {
			File f = null;
			try {
				// DIRECTORY_PICTURES is read through reflection too; a missing field throws at
				// once, and any other reflection failure leaves f null and throws below.
				Field field = Environment.class.getField("DIRECTORY_PICTURES");
				mGetExternalStoragePublicDirectoryArgs[0] = field.get(null);
				f = (File) mGetExternalStoragePublicDirectory.invoke(null,
						mGetExternalStoragePublicDirectoryArgs);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				throw new NoExternalStorageException();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			if (f == null)
				throw new NoExternalStorageException();

			f.mkdirs();
			DIR_DATA_IMAGES = f.getAbsolutePath() + "/";
		}
	}

	/**
	 * Loads the external storage cache directory, tries to create files as
	 * well.
	 */
	private static void createExternalStorageCacheDirectory()
			throws NoExternalStorageException {
		// All five cache paths are set together, so resolving any one getter fills the rest. In
		// this branch mkdirs on each path plus NOMEDIA creates the cache folder with an entry
		// named NOMEDIA inside it.
		if (mGetExternalCacheDir == null) {
			// getExternalCacheDir is not available; use the old directory

			DIR_CACHE_AUDIO = mInstance.DIR_DATA_OLD + DIR_CACHE_AUDIO_NAME
					+ "/";
			File f = new File(DIR_CACHE_AUDIO + NOMEDIA);
			f.mkdirs();

			DIR_CACHE_VIDEO = mInstance.DIR_DATA_OLD + DIR_CACHE_VIDEO_NAME
					+ "/";
			f = new File(DIR_CACHE_VIDEO + NOMEDIA);
			f.mkdirs();

			DIR_CACHE_AVATARS = mInstance.DIR_DATA_OLD + DIR_CACHE_AVATARS_NAME
					+ "/";
			f = new File(DIR_CACHE_AVATARS + NOMEDIA);
			f.mkdirs();

			DIR_CACHE_IMAGES = mInstance.DIR_DATA_OLD + DIR_CACHE_IMAGES_NAME
					+ "/";
			f = new File(DIR_CACHE_IMAGES + NOMEDIA);
			f.mkdirs();

			DIR_CACHE_THUMBNAILS = mInstance.DIR_DATA_OLD
					+ DIR_CACHE_THUMBNAILS_NAME + "/";
			f = new File(DIR_CACHE_THUMBNAILS + NOMEDIA);
			f.mkdirs();
		} else {
			// Use the external cache directory

			File cache = null;
			try {
				// The no-argument method is invoked with a null argument array, which reflection
				// accepts for a method with no parameters. A null result, when external storage is
				// unavailable, raises NoExternalStorageException with every cache path still null.
				cache = (File) mGetExternalCacheDir.invoke(mInstance, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			if (cache == null) {
				throw new NoExternalStorageException();
			}
			DIR_CACHE_AUDIO = createExternalStorageCacheDirectory(cache,
					DIR_CACHE_AUDIO_NAME) + "/";
			DIR_CACHE_VIDEO = createExternalStorageCacheDirectory(cache,
					DIR_CACHE_VIDEO_NAME) + "/";

			DIR_CACHE_AVATARS = createExternalStorageCacheDirectory(cache,
					DIR_CACHE_AVATARS_NAME) + "/";
			DIR_CACHE_IMAGES = createExternalStorageCacheDirectory(cache,
					DIR_CACHE_IMAGES_NAME) + "/";
			DIR_CACHE_THUMBNAILS = createExternalStorageCacheDirectory(cache,
					DIR_CACHE_THUMBNAILS_NAME) + "/";
		}
	}

	public static String getAudioCacheDir() throws NoExternalStorageException {
		// Each getter runs the shared resolver only when its own field is null; a
		// NoExternalStorageException goes to the caller, and the next call tries again.
		if (DIR_CACHE_AUDIO == null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_AUDIO;
	}

	public static String getVideoCacheDir() throws NoExternalStorageException {
		if (DIR_CACHE_VIDEO == null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_VIDEO;
	}

	public static String getThumbnailsCacheDir()
			throws NoExternalStorageException {
		if (DIR_CACHE_THUMBNAILS == null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_THUMBNAILS;
	}

	public static String getImagesCacheDir() throws NoExternalStorageException {
		if (DIR_CACHE_IMAGES == null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_IMAGES;
	}

	public static String getAvatarsCacheDir() throws NoExternalStorageException {
		if (DIR_CACHE_AVATARS == null)
			createExternalStorageCacheDirectory();
		return DIR_CACHE_AVATARS;
	}

	public static String getImagesDataDir() throws NoExternalStorageException {
		if (DIR_DATA_IMAGES == null)
			createExternalStoragePublicDirectory();
		return DIR_DATA_IMAGES;
	}

	/**
	 * Checks if the external storage directory is available.
	 */
	public static String getExternalStorageDatabaseDir()
			throws NoExternalStorageException {
		// DIR_DATA ends in a slash, so file names such as the pending-messages name are appended
		// directly.
		if (DIR_DATA == null)
			createExternalStoragePrivateDirectory();
		return DIR_DATA;
	}

	/**
	 * Creates the cache subdirectory with a .nomedia file and returns its
	 * path.
	 */
	private static String createExternalStorageCacheDirectory(File cache,
			String dir) {
		// Creates cache/dir and an empty NOMEDIA file in it; createNewFile does nothing when the
		// file exists. The returned path has no trailing slash, which the callers add.
		File f = new File(cache.getAbsolutePath() + "/" + dir + "/");
		f.mkdirs();

		File file = new File(f, NOMEDIA);

		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return f.getAbsolutePath();
	}

	/**
	 * Tells android to scan a file (load information, thumbnail, etc..)
	 */
	public static void scanFile(File file, String mimeType) {
		// When the reflective scanFile exists it is called statically with this context and one
		// path; the mime-type and listener slots stay null, so mimeType reaches only the
		// MediaScannerWrapper path.
		if (mScanFile != null) {
			Object[] args = new Object[4];
			args[0] = mInstance;
			args[1] = new String[] { file.toString() };

			try {
				mScanFile.invoke(null, args);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			MediaScannerWrapper mediaScanner = new MediaScannerWrapper(
					mInstance, file.toString(), mimeType);
			mediaScanner.scan();
		}
	}

	/**
	 * Called from createConnectionInstance while the application's lock is held.
	 */
	protected abstract GtokConnection getNewConnectionInstance(String host,
			int port, String extraInfo, boolean loadContactList);

	protected abstract SmileyParser getSmileyParser();
	
	/**
	 * A pending friend request; equals compares ids only, so removing from the pending list
	 * matches any request with the same id, whatever its name.
	 */
	public static class FriendRequest {
		public String name;
		public String id;

		public FriendRequest(String id, String name) {
			this.name = name;
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			return ((FriendRequest) o).id.equals(id);
		}
	}

	// ABSTRACT METHODS
	public abstract void logout();

	/**
	 * No method shown here calls this; subclasses decide what a valid session is.
	 */
	public abstract boolean isSessionValid();

	public abstract Class<?> getLoginActivityClass();

	public abstract Class<?> getFriendListActivityClass();

	public abstract Class<?> getConversationActivityClass();

	public abstract Class<?> getPreferencesMenuClass();

	/**
	 * notifyConnectionError starts this service class with the reconnect action.
	 */
	public abstract Class<?> getGtokServiceClass();

	/**
	 * Called from the DIR_DATA_OLD field initializer while the object is being constructed, so
	 * implementations must not read subclass fields.
	 */
	public abstract String getDBCacheDirName();

	public abstract String getApplicationPackageName();

	/**
	 * getDBContacts calls open() on the result and turns any failure into
	 * NoExternalStorageException.
	 */
	public abstract DBContacts createDBContacts() throws NoExternalStorageException;

	public abstract void onConnectivityLost();

	public abstract boolean hasProVersion();

	/**
	 * onCreate passes this to Report.init before anything else is set up apart from the instance
	 * and package name.
	 */
	public abstract int getApplicationId();

}

/*
 * Keeps the client side of one messenger session in a single shared instance, which serves both as
 * the connection and as the chat for every contact. login must run first: it decrypts the
 * password, authenticate fills currentSessionData.authentication, and createSession fills the
 * session id, crumb, servers and buddy list that requestUrl and getRoster read. Most later calls
 * are one HTTP request, built from requestUrl plus a suffix or a small JSON body. The volatile
 * flags isConnected, aliveNT, needNewSession and needAuthorization are shared with the keep-alive
 * and notification code, and reconnectSession, setDisconnect and disconnectChat move them between
 * states.
 */
package com.brivaria.gochat.yahoomessenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivaria.gochat.AuthenticationFailedException;
import com.brivaria.gochat.FileTransfer;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokChat;
import com.brivaria.gochat.GtokConnection;
import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.GtokContactList;
import com.brivaria.gochat.GtokRoster;
import com.brivaria.gochat.IncorrectPasswordException;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.Person;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;
import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;
import com.brivaria.gochat.yahoomessenger.data.PresenceNotification;
import com.brivaria.gochat.yahoomessenger.data.SessionData;
import com.brivaria.gochat.yahoomessenger.data.YahooMessengerAuthentication;
import com.brivaria.gochat.yahoomessenger.exceptions.BadPasswordException;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;
import com.brivaria.gochat.yahoomessenger.utils.HttpRequestPerformer;
import com.brivaria.gochat.yahoomessenger.utils.QueryStringBuilder;
import com.brivaria.gochat.yahoomessenger.utils.SimpleCrypto;
import com.brivaria.gochat.yahoomessenger.utils.StringHttpResponse;
import com.brivaria.gochat.yahoomessenger.utils.SynchronizedCounter;

/**
 * The Yahoo! Messenger session: the GtokConnection of this application and the GtokChat of every
 * conversation, as one singleton. Sign-in takes a request token for the user's password, trades
 * it for an OAuth token and opens a messenger session; the push channel is polled by
 * NotificationThread.
 */
public class YahooManager implements GtokConnection, GtokChat {

	/**
	 * The group that accepted contacts are listed in and that sendFriendRequest adds a new contact
	 * to.
	 */
	private static final String DEFAULT_GROUP = "Friends";

	/**
	 * Created on first use by getInstance, which is synchronized on the class so two threads
	 * cannot build two instances.
	 */
	private static YahooManager sInstance;

	public GtokApplication application;
	/**
	 * Cleared by setDisconnect and disconnectChat; isConnectedChat needs it true together with
	 * isConnected.
	 */
	public volatile boolean aliveNT = false;
	/**
	 * True until createSession succeeds and again after every disconnect; reconnectSession reads
	 * it to choose between a new session and a keep-alive.
	 */
	public volatile boolean needNewSession = true;
	/**
	 * Cleared only at the end of authenticate. disconnectChat sets it, and setDisconnect sets it
	 * unless a reconnect is allowed.
	 */
	public volatile boolean needAuthorization = true;
	public volatile boolean isConnected = false;
	public volatile boolean hasInternetConection = true;
	/**
	 * Session id, crumb, servers, IM cookie and authentication of the current session;
	 * disconnectChat swaps in an empty one.
	 */
	public SessionData currentSessionData = new SessionData();
	/**
	 * Reset to zero by each createSession.
	 */
	public SynchronizedCounter seq = new SynchronizedCounter(0);
	/**
	 * Transfers by the local id from getTransferId; yahooIdToGoChatId leads from a transfer's
	 * session id on the server back to that local id.
	 */
	public HashMap<Long, FileTransferSessionData> fileTransferSession = new HashMap<Long, FileTransferSessionData>();
	public HashMap<String, Long> yahooIdToGoChatId = new HashMap<String, Long>();
	/**
	 * Ids on the server's ignore list: rebuilt by getRoster, kept in step by blockFriend, and read
	 * to mark contacts and presences as blocked.
	 */
	public ArrayList<String> stealthGroup = new ArrayList<String>();
	/**
	 * Group names of each contact id, filled by getRoster; removeContact sends one delete per
	 * name, and renameGroup swaps names in place.
	 */
	public HashMap<String, ArrayList<String>> userGroups = new HashMap<String, ArrayList<String>>();

	private String mUid;
	private String mPassword;
	/**
	 * Personal message: login loads it from the database, and setStatus and createSession replace
	 * it.
	 */
	private String mStatus = "";
	/**
	 * The buddyList object of the last session reply; null when the reply has none, and then
	 * getRoster lists no contacts.
	 */
	private JSONObject mBuddyList;
	/**
	 * Last transfer id handed out; it is never reset, so ids stay unique across sessions of one
	 * process.
	 */
	private long mLastTransferId = 0;

	public static synchronized YahooManager getInstance() {
		if (sInstance == null) {
			sInstance = new YahooManager();
		}
		return sInstance;
	}

	/**
	 * Bound once to the application object; every system service, preference and notification call
	 * here goes through it.
	 */
	private YahooManager() {
		application = GoChatYahooApplication.getInstance();
	}

	// Sign-in

	@Override
	public void login(String uid, String password) throws GtokConnectionException,
			AuthenticationFailedException, IncorrectPasswordException {
		// The password arrives encrypted with the application's key; if it cannot be decrypted,
		// sign-in fails as an authentication failure before any request is made.
		mUid = uid;
		try {
			mPassword = SimpleCrypto.decrypt(YahooMessengerConstants.crypto, password);
		} catch (Exception e) {
			throw new AuthenticationFailedException();
		}
		// With no database (no external storage), the personal message from the last session in
		// this process is kept.
		GoChatYahooDatabase database = database();
		String personalMessage = database != null ? database.getPersonalMessage() : null;
		if (personalMessage != null) {
			mStatus = personalMessage;
		}
		try {
			// Order matters: createSession signs its request with the authentication that
			// authenticate stores. A bad password and expired credentials map to the application's
			// exceptions; any other GtokConnectionException passes through unchanged.
			authenticate();
			createSession(goChatStateToYahooState(application.getHostInitialState()), mStatus);
		} catch (BadPasswordException e) {
			throw new IncorrectPasswordException();
		} catch (CredentialExpiredException e) {
			throw new AuthenticationFailedException();
		}
	}

	/**
	 * Takes a request token for the user id and password, then the OAuth token for it.
	 */
	private void authenticate() throws GtokConnectionException {
		// First request: user id, password and consumer key as query parameters, answered with a
		// plain text body.
		QueryStringBuilder params = new QueryStringBuilder();
		params.addQueryParam("login", mUid);
		params.addQueryParam("passwd", mPassword);
		params.addQueryParam(YahooMessengerConstants.OAUTH_CONSUMER_KEY_PARAM,
				YahooMessengerConstants.authenticationConsumerKey);
		String body = HttpRequestPerformer.performHttpGet(
				YahooMessengerConstants.partTokenGetURL + "?" + params.getQueryString()).body;
		String requestToken = null;
		// The body is split at any whitespace and the value after "RequestToken=" is kept; with
		// several such lines the last wins, e.g. "X=1 RequestToken=abc" gives "abc".
		for (String line : body.split("\\s+")) {
			if (line.startsWith("RequestToken=")) {
				requestToken = line.substring("RequestToken=".length());
			}
		}
		if (requestToken == null) {
			throw new GtokConnectionException();
		}

		// A random UUID without its four hyphens gives a 32 hex digit nonce; the timestamp is in
		// whole seconds, e.g. 5999 ms gives "5".
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		params = new QueryStringBuilder();
		params.addQueryParam(YahooMessengerConstants.OAUTH_CONSUMER_KEY_PARAM,
				YahooMessengerConstants.authenticationConsumerKey);
		params.addQueryParam(YahooMessengerConstants.OAUTH_NONCE_PARAM, nonce);
		// The signature is the consumer secret followed by "&" with nothing after it, since no
		// token secret exists yet at this step.
		params.addQueryParam(YahooMessengerConstants.OAUTH_SIGNATURE_PARAM,
				YahooMessengerConstants.authenticationConsumerSecret + "&");
		params.addQueryParam(YahooMessengerConstants.OAUTH_SIGNATURE_METHOD_PARAM,
				YahooMessengerConstants.OAUTH_SIGNATURE_METHOD);
		params.addQueryParam(YahooMessengerConstants.OAUTH_TIMESTAMP_PARAM, timestamp);
		params.addQueryParam(YahooMessengerConstants.OAUTH_TOKEN_PARAM, requestToken);
		params.addQueryParam(YahooMessengerConstants.OAUTH_VERSION_PARAM, YahooMessengerConstants.OAUTH_VERSION);
		body = HttpRequestPerformer.performHttpGet(
				YahooMessengerConstants.exchangePARTGetURL + "?" + params.getQueryString()).body;
		String token = null;
		String tokenSecret = null;
		// The reply is read as form-encoded pairs; both the token and its secret must be present
		// or sign-in fails.
		for (NameValuePair pair : URLEncodedUtils.parse(body.trim(), java.nio.charset.Charset.forName("UTF-8"))) {
			if (YahooMessengerConstants.OAUTH_TOKEN_PARAM.equals(pair.getName())) {
				token = pair.getValue();
			} else if (YahooMessengerConstants.OAUTH_TOKEN_SECRET_PARAM.equals(pair.getName())) {
				tokenSecret = pair.getValue();
			}
		}
		if (token == null || tokenSecret == null) {
			throw new GtokConnectionException();
		}
		// The nonce and timestamp of the exchange are kept for later requests. The signature now
		// ends in "%26", the URL-encoded "&", followed by the token secret.
		currentSessionData.authentication = new YahooMessengerAuthentication(YahooMessengerConstants.REALM_VALOR,
				YahooMessengerConstants.authenticationConsumerKey, nonce,
				YahooMessengerConstants.OAUTH_SIGNATURE_METHOD, timestamp, token,
				YahooMessengerConstants.OAUTH_VERSION,
				YahooMessengerConstants.authenticationConsumerSecret + "%26" + tokenSecret);
		// Only now that authentication holds a token can isAuthenticatedChat become true.
		needAuthorization = false;
	}

	/**
	 * Opens a messenger session with the given presence. Its reply names the servers, the crumb,
	 * the buddy list with groups, and sets the IM cookie of the push channel.
	 */
	private void createSession(int yahooState, String status) throws GtokConnectionException {
		JSONObject content = new JSONObject();
		try {
			content.put(YahooMessengerConstants.PRESENCE_STATE, yahooState);
			content.put(YahooMessengerConstants.PRESENCE_MESSAGE, status);
		} catch (JSONException e) {
			throw new GtokConnectionException();
		}
		// The query asks for the buddy list to carry its groups, which getRoster later reads from
		// mBuddyList.
		StringHttpResponse response = HttpRequestPerformer.performHttpPost(
				YahooMessengerConstants.messengerServerURL + YahooMessengerConstants.sessionManagementURL
						+ "?fieldsBuddyList=%2Bgroups&notifyServerToken=1",
				currentSessionData.authentication, content.toString());
		try {
			JSONObject session = new JSONObject(response.body);
			// Session id, primary login id and crumb are required; a missing one throws, and the
			// session flags below stay as they were.
			currentSessionData.sessionID = session.getString(YahooMessengerConstants.SESSION_ID_LABEL);
			currentSessionData.primaryLoginID = session.getString(YahooMessengerConstants.PRIMARY_LOGIN_ID_LABEL);
			currentSessionData.crumb = session.getString(YahooMessengerConstants.CRUMB_LABEL);
			// optString yields "" for a missing server, which serverUrl turns into the default.
			currentSessionData.requestServer = serverUrl(session.optString(YahooMessengerConstants.REQUEST_SERVER_LABEL),
					YahooMessengerConstants.defaultServer);
			currentSessionData.notifyServer = serverUrl(session.optString(YahooMessengerConstants.NOTIFY_SERVER_LABEL),
					YahooMessengerConstants.defaultNotificationServer);
			currentSessionData.loggedIn = 1;
			mBuddyList = session.optJSONObject("buddyList");
		} catch (JSONException e) {
			throw new GtokConnectionException();
		}
		// The flags are set last, so a failed reply never marks the session as connected; seq
		// restarts at zero for each new session.
		setImCookie(response);
		mStatus = status;
		seq.setCount(0);
		needNewSession = false;
		isConnected = true;
	}

	private static String serverUrl(String host, String defaultUrl) {
		return host.length() == 0 ? defaultUrl : "http://" + host;
	}

	/**
	 * Only the first Set-Cookie header counts, and only when it starts with "IM=". Its value up to
	 * the first ";" is kept, e.g. "IM=abc; path=/" gives "IM=abc", and is also saved in
	 * preferences under "im". Otherwise the previous cookie stays.
	 */
	private void setImCookie(StringHttpResponse response) {
		String cookie = response.getFirstHeaderValue("Set-Cookie");
		if (cookie != null && cookie.startsWith("IM=")) {
			currentSessionData.im = cookie.split(";")[0];
			application.getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString("im", currentSessionData.im).commit();
		}
	}

	/**
	 * Session id and crumb make the query; callers append further parameters with "&", as in
	 * "&notifyServerToken=1".
	 */
	private String requestUrl(String path) {
		QueryStringBuilder params = new QueryStringBuilder();
		params.addQueryParam(YahooMessengerConstants.SID_PARAM, currentSessionData.sessionID);
		params.addQueryParam(YahooMessengerConstants.CRUMB_PARAM, currentSessionData.crumb);
		return currentSessionData.requestServer + path + "?" + params.getQueryString();
	}

	@Override
	public GtokRoster getRoster() throws GtokConnectionException {
		ArrayList<Person> contacts = new ArrayList<Person>();
		// Both maps are emptied first, so they hold exactly what this roster build finds.
		userGroups.clear();
		stealthGroup.clear();
		try {
			String ignored = HttpRequestPerformer.performHttpGet(
					requestUrl(YahooMessengerConstants.ignoreManagmentURL), currentSessionData.authentication).body;
			JSONArray ignoreList = new JSONObject(ignored).getJSONArray("ignorelist");
			// The ignore list is fetched before the groups so each new Person gets its blocked
			// flag.
			for (int i = 0; i < ignoreList.length(); i++) {
				stealthGroup.add(ignoreList.getJSONObject(i).getString("id"));
			}
			JSONArray groups = mBuddyList == null ? new JSONArray() : mBuddyList.getJSONArray("groups");
			HashMap<String, Person> byId = new HashMap<String, Person>();
			// A contact in several groups becomes one Person with all its group names, e.g. id "a"
			// in Friends and Work gives one Person, and userGroups maps "a" to [Friends, Work].
			// Ignored ids that are in no group are not listed.
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				String groupName = group.getString("name");
				JSONArray members = group.getJSONArray(YahooMessengerConstants.CONTACTS);
				for (int j = 0; j < members.length(); j++) {
					String id = members.getJSONObject(j).getString("id");
					ArrayList<String> names = userGroups.get(id);
					if (names == null) {
						names = new ArrayList<String>();
						userGroups.put(id, names);
					}
					names.add(groupName);
					Person contact = byId.get(id);
					if (contact == null) {
						contact = new Person(id, id, null, stealthGroup.contains(id), false);
						byId.put(id, contact);
						contacts.add(contact);
					}
					contact.getGroups().add(groupName);
				}
			}
		} catch (JSONException e) {
			throw new GtokConnectionException();
		}
		return new GtokRoster(contacts);
	}

	@Override
	public void startReceivingPackets() throws GtokConnectionException {
		// createSession must have succeeded first.
		if (needNewSession || currentSessionData.authentication == null) {
			throw new GtokConnectionException();
		}
		((GoChatYahooApplication) application).startNoificationThread();
		scheduleKeepAlive(true);
	}

	/**
	 * Enable and cancel build the same Intent and use request code 0, so the PendingIntent
	 * cancelled is the one the alarm was set with. The first alarm fires one period from now, then
	 * repeats every period and wakes the device.
	 */
	private void scheduleKeepAlive(boolean enable) {
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(application, KeepAliveAlarmReceiver.class);
		intent.setAction(YahooMessengerConstants.ALARM_ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(application, 0, intent, 0);
		if (enable) {
			alarms.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + YahooMessengerConstants.KEEP_ALIVE_PERIOD,
					YahooMessengerConstants.KEEP_ALIVE_PERIOD, pending);
		} else {
			alarms.cancel(pending);
		}
	}

	/**
	 * Keeps the session open on the server and renews the IM cookie of the push channel.
	 */
	public void sendKeepAlive() throws CredentialExpiredException {
		// Expired credentials reach the caller. Any other connection failure is only logged and
		// the call returns normally, keeping the previous cookie.
		try {
			StringHttpResponse response = HttpRequestPerformer.performHttpPost(
					requestUrl(YahooMessengerConstants.sessionManagementKeepaliveURL) + "&notifyServerToken=1",
					currentSessionData.authentication, "");
			setImCookie(response);
		} catch (CredentialExpiredException e) {
			throw e;
		} catch (GtokConnectionException e) {
			DebugLog.addLog("Keep alive failed");
		}
	}

	/**
	 * Reports the connection error when the session has to be dropped.
	 */
	public void reconnectSession(boolean keepNotificationThread) {
		reconnectSession(keepNotificationThread, true);
	}

	/**
	 * From the notification thread (keepNotificationThread) the session is renewed in place and
	 * the thread polls on; otherwise, or when that fails, the session is dropped and the
	 * application reconnects from the start.
	 */
	public void reconnectSession(boolean keepNotificationThread, boolean notifyError) {
		// Example: when already authenticated with needNewSession false, only a keep-alive is
		// sent. Without authentication, a new token is fetched and needNewSession is forced, since
		// the old session belongs to the old token. A new session takes the current host state,
		// not the initial one.
		if (keepNotificationThread) {
			try {
				if (!isAuthenticatedChat()) {
					authenticate();
					needNewSession = true;
				}
				if (needNewSession) {
					createSession(goChatStateToYahooState(application.getHostState()), mStatus);
				} else {
					sendKeepAlive();
				}
				return;
			} catch (GtokConnectionException e) {
				DebugLog.addLog("Session could not be renewed");
			}
		}
		// Reached when keepNotificationThread is false or renewal threw; setDisconnect(true) keeps
		// needAuthorization as it was.
		setDisconnect(true);
		if (notifyError) {
			application.notifyConnectionError(true);
		}
	}

	/**
	 * Ends this session on the client: the push channel and the keep-alive alarm stop and the
	 * next sign-in opens a new session, with a new token unless the server may be asked again
	 * (shouldReconnect).
	 */
	public void setDisconnect(boolean shouldReconnect) {
		scheduleKeepAlive(false);
		aliveNT = false;
		isConnected = false;
		needNewSession = true;
		// false gives true; true leaves the flag as it was.
		needAuthorization = !shouldReconnect || needAuthorization;
		GtokApplication.shouldReconnect = shouldReconnect;
	}

	@Override
	public void disconnectChat(boolean sendUnavailable) throws GtokConnectionException {
		scheduleKeepAlive(false);
		aliveNT = false;
		try {
			// The delete request goes out only when asked and while a session is open. The finally
			// block resets the flags and session data even when the request fails, and its
			// exception still reaches the caller.
			if (sendUnavailable && currentSessionData.sessionID != null && isConnected) {
				HttpRequestPerformer.performHttpPost(requestUrl(YahooMessengerConstants.sessionManagementURL) + "&"
						+ YahooMessengerConstants.deleteSuffix, currentSessionData.authentication, "");
			}
		} finally {
			isConnected = false;
			needNewSession = true;
			needAuthorization = true;
			currentSessionData = new SessionData();
		}
	}

	/**
	 * The session counts as established only while its push channel polls.
	 */
	@Override
	public boolean isConnectedChat() {
		return isConnected && aliveNT;
	}

	@Override
	public boolean isAuthenticatedChat() {
		// needAuthorization alone is not enough, because disconnectChat clears authentication by
		// replacing currentSessionData.
		return !needAuthorization && currentSessionData.authentication != null;
	}

	// Presence

	/**
	 * Go!Chat states: 0 available, 1 away, 2 busy, 5 offline.
	 */
	public int yahooStateToGoChatState(int yahooState) {
		// ONLINE and CUSTOM map to 0, and any state not listed, away among them, maps to 1. Round
		// trip: 1 goes to AWAY and back to 1; CUSTOM becomes 0 and then ONLINE.
		switch (yahooState) {
		case YahooMessengerConstants.ONLINE:
		case YahooMessengerConstants.CUSTOM:
			return 0;
		case YahooMessengerConstants.BUSY:
			return 2;
		case YahooMessengerConstants.OFFLINE:
			return 5;
		default:
			return 1;
		}
	}

	/**
	 * Hands the presences of the batch to the application in one call, then empties the batch.
	 */
	public void notifyPresenceBatch(PresenceNotification batch) {
		int length = batch.length();
		if (length == 0) {
			return;
		}
		// The first length entries are copied into new arrays before batch.reset, so the
		// application gets arrays of exactly that size that the batch does not share.
		String[] uids = new String[length];
		int[] states = new int[length];
		String[] subnicks = new String[length];
		String[] hashes = new String[length];
		boolean[] blocked = new boolean[length];
		System.arraycopy(batch.getUids(), 0, uids, 0, length);
		System.arraycopy(batch.getNewPresences(), 0, states, 0, length);
		System.arraycopy(batch.getNewSubnicks(), 0, subnicks, 0, length);
		System.arraycopy(batch.getHashAvatars(), 0, hashes, 0, length);
		for (int i = 0; i < length; i++) {
			// The blocked flag is read from stealthGroup at the moment of the call.
			blocked[i] = stealthGroup.contains(uids[i]);
		}
		batch.reset();
		application.notifyPresenceChanged(uids, states, subnicks, hashes, blocked);
	}

	/**
	 * Any state not listed, 1 among them, becomes AWAY.
	 */
	private int goChatStateToYahooState(int state) {
		switch (state) {
		case 0:
			return YahooMessengerConstants.ONLINE;
		case 2:
			return YahooMessengerConstants.BUSY;
		case 5:
			return YahooMessengerConstants.OFFLINE;
		default:
			return YahooMessengerConstants.AWAY;
		}
	}

	@Override
	public ArrayList<Integer> getSupportedStates() {
		// Offline (5) is not offered as a state to choose.
		ArrayList<Integer> states = new ArrayList<Integer>();
		states.add(0);
		states.add(1);
		states.add(2);
		return states;
	}

	/**
	 * The switch unboxes state, so it must not be null; states that are not listed read as away.
	 */
	public int translateStateToStringId(Integer state) {
		switch (state) {
		case 0:
			return R.string.state_available;
		case 2:
			return R.string.state_busy;
		case 5:
			return R.string.state_offline;
		default:
			return R.string.state_away;
		}
	}

	/** Posts a JSON object of one member to the URL. */
	private void postJson(String url, String key, Object value) throws GtokConnectionException {
		JSONObject content = new JSONObject();
		try {
			content.put(key, value);
		} catch (JSONException e) {
			throw new GtokConnectionException();
		}
		HttpRequestPerformer.performHttpPost(url, currentSessionData.authentication, content.toString());
	}

	/**
	 * Puts one presence field, state or message, through the presence URL with the put suffix.
	 */
	private void putPresence(String key, Object value) throws GtokConnectionException {
		postJson(requestUrl(YahooMessengerConstants.presenceManagementURL) + "&" + YahooMessengerConstants.putSuffix,
				key, value);
	}

	@Override
	public void setState(int state) throws GtokConnectionException {
		// Offline sends nothing: the presence on the server is left unchanged for state 5.
		if (state != 5) {
			putPresence(YahooMessengerConstants.PRESENCE_STATE, goChatStateToYahooState(state));
		}
	}

	@Override
	public void setStatus(String status) throws GtokConnectionException {
		// The message is posted first, so if that throws, mStatus and the database keep the old
		// one.
		putPresence(YahooMessengerConstants.PRESENCE_MESSAGE, status);
		mStatus = status;
		GoChatYahooDatabase database = database();
		if (database != null) {
			database.setPersonalMessage(status);
		}
	}

	@Override
	public String getStatus() {
		return mStatus;
	}

	// Conversations: one chat, this session, serves every contact.

	@Override
	public GtokChat getNewChat(String idReceiver) {
		// Every receiver gets this instance; sendMessage takes the receiver on each call.
		return this;
	}

	@Override
	public String getId() {
		// Null until a session has been created.
		return currentSessionData.primaryLoginID;
	}

	@Override
	public ArrayList<String> getParticipants() {
		return new ArrayList<String>();
	}

	/**
	 * Returns 1 once the post returns and 0 on any exception, which is logged and not thrown; the
	 * path ends in the URL-encoded receiver id.
	 */
	@Override
	public int sendMessage(String msg, String idReceiver, boolean notify) {
		JSONObject content = new JSONObject();
		try {
			content.put("message", msg);
			HttpRequestPerformer.performHttpPost(requestUrl(contactPath(YahooMessengerConstants.messageManagementURL,
					idReceiver)), currentSessionData.authentication, content.toString());
			return 1;
		} catch (Exception e) {
			DebugLog.addLog("Message not sent to " + idReceiver);
			return 0;
		}
	}

	@Override
	public void restoreChat(com.brivaria.gochat.GtokConnection connection) {
		// The chat is the session itself: nothing to restore.
	}

	@Override
	public void addContactsGroupChat(ArrayList<Person> contacts, String subject) {
		// Group chats are not supported (supportsGroupChat).
	}

	/**
	 * Synchronized, so concurrent callers get distinct ids; the first id is 1.
	 */
	public synchronized Long getTransferId() {
		return ++mLastTransferId;
	}

	// File transfer through the relay: invitations and answers go to the request server, the
	// bytes through SendFileThread, SendRelayFile and ReceivedFileThread.

	private void postFileTransfer(FileTransferSessionData transfer, String action) throws GtokConnectionException {
		JSONObject content = new JSONObject();
		try {
			content.put(YahooMessengerConstants.ACTION, action);
			content.put("sendAs", currentSessionData.primaryLoginID);
			content.put("target", transfer.idPerson);
			content.put("ftSessionId", transfer.yahooId);
			content.put(YahooMessengerConstants.FILE_NAME, transfer.fileName);
			content.put(YahooMessengerConstants.FILE_SIZE, transfer.bytesTotal);
		} catch (JSONException e) {
			throw new GtokConnectionException();
		}
		HttpRequestPerformer.performHttpPost(requestUrl(YahooMessengerConstants.fileTransferManagmentURL),
				currentSessionData.authentication, content.toString());
	}

	@Override
	public Long sendFileTransferRequest(String idReceiver, String path) throws GtokConnectionException {
		// For "/sdcard/a.txt" the name is "a.txt" and the path "/sdcard/". State 1 marks a
		// transfer waiting for an answer, and a random UUID is the transfer's id on the server.
		File file = new File(path);
		FileTransferSessionData transfer = new FileTransferSessionData();
		transfer.isMyFile = true;
		transfer.idPerson = idReceiver;
		transfer.state = 1;
		transfer.fileName = file.getName();
		transfer.path = file.getParent() + File.separator;
		transfer.bytesTotal = (int) file.length();
		transfer.bytesSent = 0;
		transfer.yahooId = UUID.randomUUID().toString();
		Long id = getTransferId();
		// Both maps are filled before the invitation goes out, so the id is known when the answer
		// arrives.
		yahooIdToGoChatId.put(transfer.yahooId, id);
		fileTransferSession.put(id, transfer);
		postFileTransfer(transfer, "invite");
		return id;
	}

	@Override
	public void acceptFileTransfer(Long id) throws GtokConnectionException {
		// The id must name a known transfer. Setting path marks the offer as answered; the
		// conversation screen shows Accept and Deny only while state is 1 and path is null.
		FileTransferSessionData transfer = fileTransferSession.get(id);
		transfer.path = ((GoChatYahooApplication) application).getDirectoryDownload();
		postFileTransfer(transfer, "accept");
	}

	@Override
	public void denyFileTransfer(Long id) throws GtokConnectionException {
		FileTransferSessionData transfer = fileTransferSession.get(id);
		// The conversation screen reads -2 as denied, while the -3 set by inTransError falls to
		// failed.
		transfer.state = -2;
		postFileTransfer(transfer, "decline");
	}

	@Override
	public FileTransfer getFileTransferState(Long id) {
		return fileTransferSession.get(id);
	}

	/**
	 * A transfer that broke on the way: it is marked failed and its conversation told.
	 */
	public void inTransError(Long id) {
		FileTransferSessionData transfer = fileTransferSession.get(id);
		// Unknown ids are ignored.
		if (transfer != null) {
			transfer.state = -3;
			application.notifyDenyFileTransfer(id, transfer.idPerson);
		}
	}

	// Contacts

	private static String encode(String name) {
		// Java requires UTF-8 support, so the catch is not expected to run; e.g. "a b" becomes
		// "a+b".
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Example: prefix "/p" and id "a b" give "/p", then networkURL, then "/a+b".
	 */
	private String contactPath(String prefix, String id) {
		return prefix + YahooMessengerConstants.networkURL + "/" + encode(id);
	}

	private String groupPath(String group) {
		return YahooMessengerConstants.groupManagmentURL + "/" + encode(group);
	}

	/**
	 * The callers pass 1 to accept and 2 to deny.
	 */
	private void postBuddyRequest(String id, int authState) throws GtokConnectionException {
		postJson(requestUrl(contactPath(YahooMessengerConstants.buddyManagmentURL, id)),
				YahooMessengerConstants.AUTH_STATE, authState);
	}

	@Override
	public void acceptFriendRequest(String id) throws GtokConnectionException {
		ArrayList<String> groups = new ArrayList<String>();
		groups.add(DEFAULT_GROUP);
		// The roster knows the new contact before the server announces it, so it is listed in its
		// group.
		updateRoster(id, groups);
		// userGroups gets the group only after the server call returns.
		postBuddyRequest(id, 1);
		userGroups.put(id, groups);
	}

	/**
	 * Puts the contact in the roster with these groups, or takes it out when groups is null: a
	 * contact made later takes its groups from the roster.
	 */
	void updateRoster(String id, ArrayList<String> groups) {
		// Any Person already listed for the id is dropped first, so a re-added contact is a new
		// Person with only these groups; the roster object is rebuilt around the same list.
		GtokContactList contactList = application.getContactListInstance();
		ArrayList<Person> contacts = contactList.getRoster().getContacts();
		contacts.remove(contactList.getRoster().getContact(id));
		if (groups != null) {
			Person contact = new Person(id, id, null, stealthGroup.contains(id), false);
			contact.getGroups().addAll(groups);
			contacts.add(contact);
		}
		contactList.setRoster(new GtokRoster(contacts));
	}

	@Override
	public void denyFriendRequest(String id) throws GtokConnectionException {
		postBuddyRequest(id, 2);
	}

	@Override
	public void sendFriendRequest(String id) throws GtokConnectionException {
		// Adds the id to the default group with the put suffix; the local roster changes only when
		// the server announces the contact.
		HttpRequestPerformer.performHttpPost(requestUrl(contactPath(groupPath(DEFAULT_GROUP)
				+ YahooMessengerConstants.contactURL, id)) + "&" + YahooMessengerConstants.putSuffix,
				currentSessionData.authentication, "");
	}

	@Override
	public void removeContact(String id) throws GtokConnectionException {
		// The local roster changes first. Then one delete goes out for each group the contact was
		// in, and none when userGroups does not know it.
		ArrayList<String> groups = userGroups.remove(id);
		updateRoster(id, null);
		if (groups != null) {
			for (String group : groups) {
				HttpRequestPerformer.performHttpPost(requestUrl(contactPath(groupPath(group)
						+ YahooMessengerConstants.contactURL, id)) + "&" + YahooMessengerConstants.deleteSuffix,
						currentSessionData.authentication, "");
			}
		}
	}

	@Override
	public void blockFriend(String id, boolean blocked) throws GtokConnectionException {
		// The server call comes first. The local list then gains the id at most once, or loses it,
		// and a listed contact shows the new flag.
		HttpRequestPerformer.performHttpPost(requestUrl(contactPath(YahooMessengerConstants.ignoreManagmentURL, id))
				+ "&" + (blocked ? YahooMessengerConstants.putSuffix : YahooMessengerConstants.deleteSuffix),
				currentSessionData.authentication, "");
		if (blocked) {
			if (!stealthGroup.contains(id)) {
				stealthGroup.add(id);
			}
		} else {
			stealthGroup.remove(id);
		}
		Person contact = application.getContactListInstance().getContact(id);
		if (contact != null) {
			contact.setBlocked(blocked);
		}
	}

	@Override
	public void renameGroup(String idGroup, String newName, ArrayList<Person> affectedContacts)
			throws GtokConnectionException {
		// Only the userGroups entries of the affected contacts change, with the new name going to
		// the end of each list; a contact not in the group keeps its list.
		postJson(requestUrl(groupPath(idGroup)) + "&" + YahooMessengerConstants.putSuffix, "name", newName);
		for (Person person : affectedContacts) {
			ArrayList<String> groups = userGroups.get(person.getId());
			if (groups != null && groups.remove(idGroup)) {
				groups.add(newName);
			}
		}
	}

	/**
	 * A group name is a part of the request path: it may not be empty nor hold a slash.
	 */
	@Override
	public boolean isGroupStringAllowed(String groupName) {
		// "  " is rejected as blank and "a/b" for its slash.
		return groupName.trim().length() > 0 && groupName.indexOf('/') < 0;
	}

	@Override
	public String getEmail(String id) {
		// An id with no "@" gets the fixed domain appended; an id that has one is returned
		// unchanged.
		return id.indexOf('@') < 0 ? id + "@yahoo.com" : id;
	}

	// Avatars and name

	/**
	 * The user's own display image is kept in the database when it is set here.
	 */
	@Override
	public byte[] getBigAvatar(String id) throws GtokConnectionException {
		// The database is consulted only for the user's own id; other ids, or no stored image, go
		// to the avatar server.
		GoChatYahooDatabase database = id.equals(mUid) ? database() : null;
		byte[] avatar = database != null ? database.getAvatar() : null;
		if (avatar != null) {
			return avatar;
		}
		return HttpRequestPerformer.performHttpGetForByteArray(YahooMessengerConstants.avatarServerURL
				+ contactPath(YahooMessengerConstants.displayImageURL, id), currentSessionData.authentication,
				null, null).bytes;
	}

	/**
	 * Null when there is no external storage; every caller checks for it.
	 */
	private GoChatYahooDatabase database() {
		try {
			return (GoChatYahooDatabase) application.getDBContacts();
		} catch (NoExternalStorageException e) {
			return null;
		}
	}

	@Override
	public Bitmap getAlternativeAvatar(String id) {
		return null;
	}

	@Override
	public void setAvatar(Bitmap avatar) throws GtokConnectionException {
		// PNG is lossless, so the quality of 100 is ignored. The image is stored locally only
		// after the upload returns.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpRequestPerformer.performHttpPost(requestUrl(YahooMessengerConstants.displayImageURL),
				currentSessionData.authentication, png.toByteArray(), null, "image/png", null);
		GoChatYahooDatabase database = database();
		if (database != null) {
			database.setAvatar(avatar);
		}
	}

	/**
	 * Yahoo! names cannot be changed from the client.
	 */
	@Override
	public String setName(String name) throws GtokConnectionException {
		// Always throws; supportsChangeName returns false to match.
		throw new GtokConnectionException();
	}

	/**
	 * Capability flags read by the application; each must stay in step with the methods above,
	 * e.g. supportsGroupChat is false while addContactsGroupChat does nothing.
	 */
	@Override
	public boolean supportsAddFriendRequest() {
		return true;
	}

	@Override
	public boolean supportsAlternativeAvatarSource() {
		return false;
	}

	@Override
	public boolean supportsBigAvatars() {
		return true;
	}

	@Override
	public boolean supportsChangeAvatar() {
		return true;
	}

	@Override
	public boolean supportsChangeName() {
		return false;
	}

	@Override
	public boolean supportsChangeState() {
		return true;
	}

	@Override
	public boolean supportsChangeStatus() {
		return true;
	}

	@Override
	public boolean supportsFileTransfer() {
		return true;
	}

	@Override
	public boolean supportsGroupChat() {
		return false;
	}

	@Override
	public boolean supportsInstantAvatarChangeNotification() {
		return true;
	}

	@Override
	public boolean supportsRemoveContact() {
		return true;
	}

	@Override
	public boolean supportsRenameGroups() {
		return true;
	}

	@Override
	public boolean supportsSendBuzz() {
		return true;
	}
}

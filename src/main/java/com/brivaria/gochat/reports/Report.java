/*
 * Builds JSON usage reports and posts them over HTTP to a statistics endpoint. init must run
 * first, because it fills the static app id, app version and device fields that postMessage copies
 * into every report. Each event method maps to a numeric code and calls postMessage, which builds
 * the JSON object and sends it on the calling thread through postJSON, returning the server's
 * reply or null. Usage and display reports are limited to one per day through two shared
 * timestamps. The login reply may also set the application's periodic reconnect interval.
 */
package com.brivaria.gochat.reports;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.tools.JavaTools;
import com.brivaria.gochat.tools.WorkerThread;
import com.brivaria.gochat.tools.ServerUrl;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONException;
import org.json.JSONObject;

public class Report {

    /**
     * Base address passed through ServerUrl.of for every report post.
     */
    protected static final String APPSPOT_URL = "http://stats.example";
    /**
     * Name of the only multipart field; its value is the report's JSON text.
     */
    protected static final String PARAM_DATA = "data";
    
    /**
     * Keys of the JSON object built by postMessage; the uid key carries JavaTools.getHash of the
     * user id, not the id itself.
     */
    protected static final String UID_HASH = "uid";
    protected static final String CODE = "code";
    protected static final String APP_ID = "app_id";
    protected static final String STATE = "state";
    protected static final String RECONNECT = "reconnect";

    /**
     * Device and version keys are added only for codes of ERROR_LOGIN or above.
     */
    protected static final String DEVICE = "device";
    protected static final String API_LEVEL = "api_lvl";
    protected static final String OS_VERSION = "os_v";
    protected static final String KERNEL_VERSION = "kernel_v";
    protected static final String APP_VERSION = "app_v";
    
    protected static final String SCREEN_DENSITY = "dpi";
    protected static final String SCREEN_DENSITY_LDPI = "ldpi";
    protected static final String SCREEN_DENSITY_MDPI = "mdpi";
    protected static final String SCREEN_DENSITY_HDPI = "hdpi";
    protected static final String SCREEN_DENSITY_XHDPI = "xhdpi";
    
    protected static final String SCREEN_SIZE = "size";
    protected static final String SCREEN_SIZE_SMALL = "small";
    protected static final String SCREEN_SIZE_NORMAL = "normal";
    protected static final String SCREEN_SIZE_LARGE = "large";
    protected static final String SCREEN_SIZE_XLARGE = "xlarge";
    
    protected static final String THEME_ID = "thm";
    
    protected static final String OTHER = "other";
    
    /**
     * Event codes sent under CODE; a code of 100 or more also brings the device details into the
     * report.
     */
    protected static final int LOGIN_OK = 0;
    protected static final int ERROR_LOGIN = 100;
    protected static final int MESSAGE_SENT = 1;
    protected static final int FRIEND_LIST_OPENED = 2;
    
    /**
     * Starts at 0, so init with appId 0 changes nothing on a first call.
     */
    protected static int mAppId = 0;
    /**
     * Stays null until init(Activity) runs; postMessage treats null as "no device details" and
     * omits them.
     */
    protected static String mApiLevel;
    protected static String mAndroidVersion;
    protected static String mKernelVersion;
    protected static String mDeviceName;
    protected static String mAppVersion;
    
    protected static String mScreenDensity;
    protected static String mScreenSize;
    
    protected static String TAG = "Go!Chat Reports";

    
    /**
     * Minimum time between two periodic reports of the same kind
     */
    private static final long DAY = 24l*60l*60l*1000l;
    
    /**
     * Moments when the last usage and display reports were sent;
     * a new one is only sent after a day has elapsed
     */
    protected static long mLastUsageReportSent = 0l;
    protected static long mLastDisplayReportSent = 0l;
    
    protected static WorkerThread mReportsThread;
    /**
     * Created on first use and then reused; only postJSONAsync queues work on it.
     */
    protected static WorkerThread getWorkerThreadInstance(){
	if(mReportsThread == null)
	    mReportsThread = new WorkerThread();
	
	return mReportsThread;
    }
    
    public static void init(int appId) {
	// The version is re-read only when the app id changes; device fields are left untouched here.
	if(mAppId != appId) {
	    mAppId = appId;
	    
	    try {
		mAppVersion = GtokApplication.getInstance().getPackageManager().getPackageInfo(GtokApplication.PACKAGE_NAME, 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
		mAppVersion = OTHER;
	    }
	}
    }
    
    public static void init(Activity activity, int appId) {

	// Also runs when the app id is unchanged but the device fields were never filled, e.g. after
	// init(int) already set the same id.
	if(mAppId != appId || mApiLevel == null) {
	    mAppId = appId;
	    
	    // Fixed values, not measured from the activity's screen.
	    mScreenSize = SCREEN_SIZE_NORMAL;
	    mScreenDensity = SCREEN_DENSITY_MDPI;

	    mApiLevel = ""+GtokApplication.SDK_INT;
	    mAndroidVersion = Build.VERSION.RELEASE;
	    mDeviceName = Build.MODEL;
	    try {
		mKernelVersion = System.getProperty("os.version");
	    } catch(Exception e) {}

	    try {
		mAppVersion = activity.getPackageManager().getPackageInfo(GtokApplication.PACKAGE_NAME, 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
		mAppVersion = OTHER;
	    }
	}
    }
    
    public static void loginCompleted(String uid) {
	String result = postMessage(LOGIN_OK, uid);
	if(result != null) {
	    // Any non-null reply, even an empty one, restarts the display-report clock, so a
	    // friendListOpened within the next day is not sent.
	    mLastDisplayReportSent = System.currentTimeMillis();
	    try {
		if(result.length() > 0) {
		    JSONObject value = null;
		    try {
			value = new JSONObject(result);
		    } catch (JSONException e) {
			e.printStackTrace();
			// An unparseable reply ends here, leaving the reconnect setting unchanged.
			return;
		    }
		    try {
			// A reply such as {"reconnect": 30} logs "30 mins" and calls setPeriodicReconnect(30);
			// a reply without the key is ignored.
			int reconnectTime = value.getInt(RECONNECT);
			Log.d(TAG, "Set periodic reconnect: "+reconnectTime+" mins");
			GtokApplication.getInstance().setPeriodicReconnect(reconnectTime);
		    } catch (JSONException e) {
			// The reply carries no reconnect interval
		    }
		}
	    } catch(Exception e) {e.printStackTrace();}
	}
    }
    
    public static void loginError(String uid) {
	postMessage(ERROR_LOGIN, uid);
    }
    
    public static void messageSent(String uid) {
	postUsageMessage(MESSAGE_SENT, uid);
    }

    public static void friendListOpened(String uid) {
	postDisplayMessage(FRIEND_LIST_OPENED, uid);
    }
    
    public static void postDisplayMessage(int code, String uid) {
	long currentTime = System.currentTimeMillis();
	// DAY is 86,400,000 ms and the test is strict: if the last send was at T, a call at T + DAY is
	// skipped and one at T + DAY + 1 sends. The initial 0 makes the first call send.
	if(currentTime - mLastDisplayReportSent > DAY) {
	    String result = postMessage(code, uid);
	    // A failed post leaves the timestamp alone, so the next call tries again.
	    if(result != null)
		mLastDisplayReportSent = currentTime;
	}
    }
	
    public static void postUsageMessage(int code, String uid) {
	long currentTime = System.currentTimeMillis();
	if(currentTime - mLastUsageReportSent > DAY) {
	    String result = postMessage(code, uid);
	    if(result != null)
		mLastUsageReportSent = currentTime;
	}
    }
	
    public static String postMessage(int code, String uid) {
	String result = null;

	JSONObject value = new JSONObject();
	try {
	    value.put(CODE, code);
	    
	    // A null or empty uid leaves the uid key out of the report.
	    if(uid != null && uid.length() > 0)
		value.put(UID_HASH, JavaTools.getHash(uid));
	    
	    value.put(APP_ID, mAppId);
	    value.put(APP_VERSION, mAppVersion);
	    value.put(THEME_ID, GtokApplication.currentTheme);
	    
	    // For example, loginError (code 100) after init(Activity) includes device details, while
	    // messageSent (code 1) never does.
	    if(code >= ERROR_LOGIN && mApiLevel != null) {
		value.put(API_LEVEL, mApiLevel);
		value.put(OS_VERSION, mAndroidVersion);
		value.put(KERNEL_VERSION, mKernelVersion);
		value.put(DEVICE, mDeviceName);
		value.put(SCREEN_DENSITY, mScreenDensity);
		value.put(SCREEN_SIZE, mScreenSize);
	    }
	    
	    result = postJSON(value);
	} catch (JSONException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return result;
    }
    
    /**
     * Runs postJSON on the worker thread and discards its reply.
     */
    protected static void postJSONAsync(final JSONObject json) {
	getWorkerThreadInstance().post(new Runnable() {

	    @Override
	    public void run() {
		postJSON(json);
	    }
	});
    }
    
    protected static String postJSON(JSONObject json) {
	HttpClient httpClient = new HttpClient();
	httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
	PostMethod postMethod = new PostMethod(ServerUrl.of(APPSPOT_URL));
	String result = null;

	// The JSON text travels as a single multipart string field.
	Part[] parts = { new StringPart(PARAM_DATA, json.toString()) };
	postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));
	try {
	    int statusCode = httpClient.executeMethod(postMethod);
	    // Any status other than 200 leaves result null, which the callers read as a failed send.
	    if(statusCode != HttpStatus.SC_OK) {
		// Failed to send the report
		postMethod.releaseConnection();
		Log.d(TAG, "Report didn't reach the server");
	    } else {
		result = postMethod.getResponseBodyAsString();
		postMethod.releaseConnection();
		Log.d(TAG, "Server replied: "+result);
	    }
	} catch(IOException io) {
	    // Network failures, and any other exception, are swallowed and leave result null.
	    try {
		postMethod.releaseConnection();
	    } catch(Exception e) {}
	} catch(Exception ex) {}
	
	return result;
    }
}

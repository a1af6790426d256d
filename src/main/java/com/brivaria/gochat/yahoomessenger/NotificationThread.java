/*
 * Long-polls the chat server for push notifications on a background thread and routes each one to
 * a NotificationManager handler. run loads the IM cookie, creates a wake lock and then calls
 * getNewNotifications over and over while YahooManager.aliveNT stays true. Each call builds the
 * push-channel URL from the shared session data and the seq counter, performs a GET, and passes
 * the JSON body to managerNotification. Failures come back as exceptions, and run maps each kind
 * to a keep-alive or a session reconnect; after repeated connection failures it forces a
 * reconnect.
 */
package com.brivaria.gochat.yahoomessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.exceptions.BadRequestException;
import com.brivaria.gochat.yahoomessenger.exceptions.BannedException;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.NotAllowException;
import com.brivaria.gochat.yahoomessenger.exceptions.SessionExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;
import com.brivaria.gochat.yahoomessenger.utils.HttpRequestPerformer;
import com.brivaria.gochat.yahoomessenger.utils.QueryStringBuilder;
import com.brivaria.gochat.yahoomessenger.utils.StringHttpResponse;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Hilo que envia peticiones http para recibir las notificaciones.
 * 
 */
public class NotificationThread extends Thread {

	/**
	 * Variable que indica si esta corriendo alguna instancia del hilo.
	 */
	public static volatile boolean isRunning = false;

	/**
	 * Created in run before the loop and used by getNewNotifications, so getNewNotifications must
	 * only be called after run has set it. It is not reference-counted, so one release frees it
	 * however many times it was acquired.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Run method.
	 */
	@Override
	public void run() {
		try{
			DebugLog.addLog("En el run del notification thread");

			// Se marca que ha arrancado el hilo.
			isRunning = true;

			// Number of GtokConnectionException failures in a row; it goes back to zero only after
			// a poll completes without throwing.
			int failed = 0;
			SharedPreferences myPreferences = YahooManager.getInstance().application.getSharedPreferences(PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);

			// Cogemos la cookie IM guardada o pedimos una nueva.
			if (YahooManager.getInstance().currentSessionData.im == null) {
				DebugLog.addLog("Cogiendo IM");
				// An empty stored value means no cookie was saved, so a keep-alive is sent;
				// otherwise the saved value becomes the session's cookie without a network call.
				String im = myPreferences.getString("im", "");
				if (im.equals("")) {
					try{
						DebugLog.addLog("\n\n\n\n\t\t\t SEND KEEP ALIVE DESDE NOTIFICATION THREAD \n\n\n\n");
						YahooManager.getInstance().sendKeepAlive();
					} catch (CredentialExpiredException e) {
						DebugLog.addLog("Llamo a recconectSession por CredentialExpiredException en NotificationThread");
						YahooManager.getInstance().reconnectSession(true);
					}
				} else
					YahooManager.getInstance().currentSessionData.im = im;
			}	
			DebugLog.addLog("Cogido IM paso al wakeLock");
			PowerManager pm = (PowerManager) YahooManager.getInstance().application.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running but lets the screen turn off.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationWakeLock"); 
			wl.setReferenceCounted(false);

			DebugLog.addLog("Antes del while");

			// Se repite hasta que algo pide al hilo que se pare.
			while (YahooManager.getInstance().aliveNT) {
				DebugLog.addLog("Dentro del while");
				try {

					// Intentaremos estar todo el tiempo pidiendo notificaciones.
					getNewNotifications();
					// Al obtener una bien se recupera del fallo y se pone el contador a cero.
					failed = 0;
				} catch (BannedException e) {
					DebugLog.addLog("BannedException llamo al reconncet");
					YahooManager.getInstance().reconnectSession(true);
				} catch (SessionExpiredException e) {
					DebugLog.addLog("SessionExpiredException llamo al reconncet");
					YahooManager.getInstance().needNewSession = true;
					YahooManager.getInstance().reconnectSession(true);
				} catch (CredentialExpiredException e) {
					DebugLog.addLog("CredentialExpiredException llamo al reconncet");

					YahooManager.getInstance().reconnectSession(true);
				} catch (NotAllowException e) {
					DebugLog.addLog("NotAllowException llamo al reconncet");
					// The editor returned here is discarded, so no preference is changed.
					myPreferences.edit();
					try{
						DebugLog.addLog("\n\n\n\n\t\t\t SEND KEEP ALIVE DESPUES DE NOT ALLOW EXCEPTION \n\n\n\n");
						YahooManager.getInstance().sendKeepAlive();
					} catch (CredentialExpiredException e1) {
						// Cae al reconectSession.
						DebugLog.addLog("BadRequest seguido de sendKeepAlive llamo al reconnect");
						YahooManager.getInstance().needNewSession = true;
						YahooManager.getInstance().reconnectSession(true);
					}
				} catch (BadRequestException e) {
					DebugLog.addLog("BadRequest seguido de sendKeepAlive llamo al reconnect");
					myPreferences.edit();
					try{

						DebugLog.addLog("\n\n\n\n\t\t\t SEND KEEP ALIVE DESPUES DE BAD REQUEST EXCEPTION \n\n\n\n");
						YahooManager.getInstance().sendKeepAlive();
					} catch (CredentialExpiredException e1) {
						// Cae al reconectSession.
						DebugLog.addLog("BadRequest seguido de sendKeepAlive llamo al reconnect");
						YahooManager.getInstance().reconnectSession(true);
					}
				} catch (GtokConnectionException e) {
					DebugLog.addLog("GtokConnectionExeption en Notification Thread");
					e.printStackTrace();
					// Worked trace: failed starts at 0, so the first four failures see 0 to 3 and
					// return false. The fifth sees 4 and triggers reconnectSession(false). Because
					// failed keeps rising until a poll succeeds, every later failure also triggers
					// it.
					if(shouldFinish(failed)){
						DebugLog.addLog("Matando el hilo de notificaciones con needAuthorization = "+YahooManager.getInstance().needAuthorization+" y newSession = "+YahooManager.getInstance().needNewSession+" y isConnected = "+YahooManager.getInstance().isConnected);
						YahooManager.getInstance().reconnectSession(false);
					}
					try {
						// Together with the sleep inside shouldFinish, a non-final failure waits
						// about four seconds before the next poll.
						sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					failed += 1;
				}catch(Exception e){
					// Any other exception only logs and leaves failed unchanged; this includes the
					// TimeoutException thrown for an empty body, unless it is one of the types
					// caught above. The loop then polls again at once.
					DebugLog.addLog("Otra excepcion");
					e.printStackTrace();
				}
			}
			// Frees a lock that was left held if processing threw before getNewNotifications could
			// release it.
			if(wl.isHeld())
				wl.release();
			DebugLog.addLog("Paro el hilo");
			isRunning = false;
		}catch(Exception e){
			// An exception that escapes the loop ends the thread without reaching the line that
			// resets isRunning.
			DebugLog.addLog("CApturada exception en el hilo de notificaciones:"+e);
			e.printStackTrace();
		}
	}
	/**
	 * Method that test if the thread should stop.
	 * 
	 * @param failed     Number of times it have tried to connect.
	 * @return
	 */
	private boolean shouldFinish(int failed){
		// The comparison is strict, so five failures in a row are needed before this returns true.
		if (failed > 3)
			return true;
		else
			try {
				// An interrupt ends this pause early and is otherwise ignored.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

		return false;
	}

	/**
	 * Method that performs a get in order to retrieve notifications. 
	 * @throws GtokConnectionException
	 * @throws SessionExpiredException
	 * @throws CredentialExpiredException
	 * @throws TimeoutException
	 * @throws NotAllowException
	 */
	private void getNewNotifications() throws NotAllowException, GtokConnectionException,
	CredentialExpiredException, TimeoutException {
		// Si hace falta autorizacion no se piden notificaciones.
		if (YahooManager.getInstance().needAuthorization) {
			// While authorization is needed, no request is sent. The exception counts as a
			// connection failure in run's failure counter.
			DebugLog.addLog("\n\n NO DEBERIA PASAR!!!!! \n\n");
			throw new GtokConnectionException();
		}

		// Creamos la URL para obtener las notificaciones.
		QueryStringBuilder paramsRequest = new QueryStringBuilder();
		paramsRequest.addQueryParam("sid", YahooManager.getInstance().currentSessionData.sessionID);
		paramsRequest.addQueryParam("c", YahooManager.getInstance().currentSessionData.crumb);
		paramsRequest.addQueryParam("format", "json");
		// count and idle are sent as fixed values: 10, and 3600.
		paramsRequest.addQueryParam("count", "10");
		paramsRequest.addQueryParam("idle", String.valueOf(3600));
		// seq carries the current sequence counter. managerNotification increments it for
		// unrecognised entries, so the next poll sends the higher value.
		paramsRequest.addQueryParam("seq", String.valueOf(YahooManager.getInstance().seq.getCount()));
		// Example result: notifyServer + "/v1/pushchannel/" + primaryLoginID + "?" + query string.
		StringBuilder urlSB = new StringBuilder(YahooManager.getInstance().currentSessionData.notifyServer);
		urlSB.append("/v1/pushchannel");
		urlSB.append("/").append(YahooManager.getInstance().currentSessionData.primaryLoginID);
		urlSB.append("?").append(paramsRequest.getQueryString());

		// Establecemos la cookie.
		Header additionalHeaders[] = new Header[1];
		// The IM value loaded in run is sent as the whole Cookie header.
		additionalHeaders[0] = new BasicHeader("Cookie", YahooManager.getInstance().currentSessionData.im);

		String responseString = "";
		try {
			// Realizamos la peticion. <-- Este es el get que pide las notificaciones.
			if(wl.isHeld())
				wl.release();
			// The lock is released just before this blocking GET, so the device may sleep while
			// the server holds the long poll open.
			DebugLog.addLog("\t\t Enviada peticion de notificacion");
			// The call waits at most HTTP_NOTIFICATION_TIMEOUT.
			StringHttpResponse resp = HttpRequestPerformer.performHttpGet(urlSB.toString(), YahooManager.getInstance().currentSessionData.authentication, 
					additionalHeaders, Integer.valueOf(YahooMessengerConstants.HTTP_NOTIFICATION_TIMEOUT));
			DebugLog.addLog("\t\t Recibida peticion de notificacion");
			// The lock is taken again with a timeout of MAX_TIME_LOCK once a response arrives, so
			// processing is not cut short by sleep. The timeout also bounds how long it can stay
			// held.
			if(!wl.isHeld())
				wl.acquire(YahooMessengerConstants.MAX_TIME_LOCK);
			responseString = resp.body;

			// An empty body is treated as a timeout, and nothing is parsed.
			if (responseString.equals(""))
				throw new TimeoutException();

			DebugLog.addLog("\t\t Procensando peticion de notificacion");

			// Interpretamos el JSON.
			managerNotification(responseString);
			DebugLog.addLog("\t\t Terminado el procesamiento de la peticion de notificacion");
		} catch (JSONException e1) {
			// A body that is not valid JSON is logged and dropped. The lock is still released
			// below, and run treats the call as a success.
			Log.d("GoChatYahooDebug", "JSONException en hilo de notificaciones debido a:"+responseString);
		}
		DebugLog.addLog("\t\t FINAL DEL GetNewNotification");
		// This is reached only when the request and the parsing returned normally or failed only
		// with a JSONException.
		if(wl.isHeld())
			wl.release();
	}

	/**
	 * Method that process the responses of Yahoo! servers.
	 * 
	 * @param notification     All notifications.
	 * @throws JSONException
	 */
	private static void managerNotification(String notification) throws JSONException {
		DebugLog.addLog("\n\n NOTIFICACION: " + notification + "\n YahooSeq = " + YahooManager.getInstance().seq.getCount()+"\n\n");

		// Throws JSONException if the text is not a JSON object. getNewNotifications catches it.
		JSONObject respJSON = new JSONObject(notification);
		// A valid object without "responses" carries nothing to dispatch and is skipped silently.
		if (!respJSON.has("responses"))
			return;

		// Obtenemos el JSONArray de las respuestas.
		JSONArray onlyResponses = respJSON.getJSONArray("responses");

		for (int i = 0; i < onlyResponses.length(); i++) {
			JSONObject respIt = onlyResponses.getJSONObject(i);

			// Checked before each entry, so a stop request made while a batch is being processed
			// drops the rest of that batch.
			if (!YahooManager.getInstance().aliveNT)
				return;

			// The keys are tested in this fixed order and only the first match is handled. An
			// entry holding both "message" and "offlineMessage" goes only to receivedMessage.
			if (respIt.has("message")) {
				NotificationManager.receivedMessage(respIt);
			} else if (respIt.has("offlineMessage")) {
				NotificationManager.receivedOfflineMessage(respIt);
			} else if (respIt.has("buddyInfo")) {
				NotificationManager.receivedBuddyInfo(respIt);
			} else if (respIt.has("buddyStatus")) {
				NotificationManager.receivedBuddyStatus(respIt);
			} else if (respIt.has("buddyAuthorize")) {
				NotificationManager.receivedBuddyAuthorize(respIt);
			} else if (respIt.has("disconnect")) {
				NotificationManager.receivedDisconnect(respIt);
			} else if (respIt.has("displayImage")) {
				NotificationManager.receivedAvatarChange(respIt);
			} else if (respIt.has("fileTransferInvite")) {
				NotificationManager.receivedInvitationFileTranfer(respIt);
			} else if (respIt.has("fileTransferSend")) {
				NotificationManager.receivedSendFileTransfer(respIt);
			} else if (respIt.has("fileTransferReceive")) {
				NotificationManager.receivedReceivedFileTransfer(respIt);
			} else if (respIt.has("logOff")) {
				NotificationManager.receivedLogOff(respIt);
			} else if (respIt.has("avatarImage")) {
				NotificationManager.receivedAvatarImage(respIt);
			} else if (respIt.has("displayImagePrefs")) {
				NotificationManager.receivedDisplayImagePrefs(respIt);
			} else if (respIt.has("sysMsg")) {
				NotificationManager.receivedSysMsg(respIt);
			} else if (respIt.has("emailAlert")) {
				NotificationManager.receivedEmailAlert(respIt);
			} else {
				// Unrecognised entries are logged, and seq is advanced here.
				Log.d("GoChatYahooDebug", "\n\n NOTIFICACION: " + respIt.toString());
				YahooManager.getInstance().seq.increment();
			}
		}
	}
}

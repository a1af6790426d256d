/*
 * Turns Yahoo Messenger notification JSON into calls on the application and updates to the shared
 * YahooManager singleton. Each received handler reads one named sub-object from the response and
 * passes it through checkSequence first, so replayed or duplicate notifications are dropped before
 * any side effect. Handlers then update YahooManager maps (userGroups, yahooIdToGoChatId,
 * fileTransferSession) or call application notify methods. The file transfer handlers form a
 * chain: an invitation creates a session under a new transfer id, and later send, receive, deny or
 * cancel notices look that id up by the Yahoo session id to change state or start worker threads.
 */
package com.brivaria.gochat.yahoomessenger;

import android.util.Log;
import android.widget.Toast;

import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;
import com.brivaria.gochat.yahoomessenger.data.PresenceNotification;

import java.io.File;
import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class NotificationManager {

	/**
	 * Tag used only by the Log.d call in receivedReceivedFileTransfer; every other trace goes
	 * through DebugLog.
	 */
	private static final String TAG = "GoChatYahooDebug";

	/**
	 * Sequence numbers skipped when a later sequence arrived first; checkSequence adds gaps here
	 * and removes each number when its notification finally arrives, so a late one is still
	 * accepted once.
	 */
	private static ArrayList<Integer> pendingMessage = new ArrayList<Integer>(); 


	/**
	 * A message whose text equals BUZZING, ignoring case, goes to addBuzz with the sender passed
	 * for both name arguments; any other text is delivered as a new chat message.
	 */
	static void receivedMessage(JSONObject respIt) throws JSONException  {


		JSONObject message = respIt.getJSONObject("message");

		if(checkSequence(message)){
			String msg = message.getString("msg");
			if(msg.equalsIgnoreCase(YahooMessengerConstants.BUZZING)){
				YahooManager.getInstance().application.addBuzz(message.getString("sender"), message.getString("sender"), YahooManager.getInstance());

			}else{
				YahooManager.getInstance().application.notifyNewMessage(message.getString("sender"), msg, 0,YahooManager.getInstance());

			}

		}

	}

	/**
	 * Each array element wraps its own "message" object; a stored buzz is replaced by the
	 * BUZZING_MESSAGE text so it shows as ordinary text rather than triggering addBuzz.
	 */
	static void receivedOfflineMessage(JSONObject respIt) throws JSONException  {	

		JSONObject offlineMessages = respIt.getJSONObject("offlineMessage");

		if(checkSequence(offlineMessages)){

			JSONArray messages = offlineMessages.getJSONArray("messages");

			for(int j = 0; j < messages.length(); j++){

				JSONObject message = messages.getJSONObject(j).getJSONObject("message");

				String msg = message.getString("msg");
				if(msg.equalsIgnoreCase(YahooMessengerConstants.BUZZING)){
					msg = YahooMessengerConstants.BUZZING_MESSAGE;

				}
				// The stored timeStamp is scaled by 1000 before delivery, so a value of 5 reaches
				// notifyNewMessage as 5000; without it the overload without a time argument is
				// used.
				if(message.has("timeStamp")){
					YahooManager.getInstance().application.notifyNewMessage(message.getString("sender"), msg, 0, YahooManager.getInstance(), message.getLong("timeStamp")*1000);

				}else{
					YahooManager.getInstance().application.notifyNewMessage(message.getString("sender"),msg,0,YahooManager.getInstance());

				}

			}

		}

	}

	/**
	 * Collects every contact in the buddy list reply into one PresenceNotification batch,
	 * translating Yahoo presence states to GoChat states.
	 */
	static void receivedBuddyInfo(JSONObject respIt) throws JSONException  {
		JSONObject buddyInfo = respIt.getJSONObject("buddyInfo");

		if(checkSequence(buddyInfo)){

			if(buddyInfo.has("contact")){
				JSONArray contact = buddyInfo.getJSONArray("contact");
				PresenceNotification batch = new PresenceNotification();

				for(int j = 0; j <contact.length(); j++){
					JSONObject o = contact.getJSONObject(j);

					String user = o.getString("sender");
					int state = o.getInt("presenceState");
					// A custom status with a nonzero customDNDStatus is treated as BUSY before
					// translation; the nested if has no braces, so only the assignment depends on
					// it.
					if(o.has("customDNDStatus") && state==YahooMessengerConstants.CUSTOM)
						if(o.getInt("customDNDStatus")!=0)
							state = YahooMessengerConstants.BUSY;
					state=YahooManager.getInstance().yahooStateToGoChatState(state);
					String subnick = null;
					if(o.has("presenceMessage"))
						subnick = o.getString("presenceMessage");

					String hash = null;
					// Only the presence of checksum matters: its value is never read, and a fresh
					// "F"-prefixed time stamp is sent instead so each report differs from the
					// previous one.
					if(o.has("checksum")){
						hash = "F"+System.currentTimeMillis();

					}
					DebugLog.addLog("Recibido BuddyInfo de "+user+" con lista de ignorados = "+(YahooManager.getInstance().stealthGroup.contains(user)));			
					batch.addPresence(user, state, subnick, hash);
					// When batch.length() equals the number of uids the batch is sent from inside
					// the loop; after the loop it is sent once more regardless, even when the
					// contact array is empty.
					if(batch.length() == batch.getUids().length)
						YahooManager.getInstance().notifyPresenceBatch(batch);

				}
				YahooManager.getInstance().notifyPresenceBatch(batch);

			}

		}

	}

	/**
	 * Handles a single contact's status change with the same state mapping as receivedBuddyInfo,
	 * but notifies directly with a flag for stealthGroup membership; unlike receivedLogOff it
	 * reads stealthGroup without a null check, so the group must exist first.
	 */
	static void receivedBuddyStatus(JSONObject respIt) throws JSONException   {
		JSONObject o = respIt.getJSONObject("buddyStatus");
		if(checkSequence(o)){
			String user = o.getString("sender");
			int state = o.getInt("presenceState");
			if(o.has("customDNDStatus") && state==YahooMessengerConstants.CUSTOM)
				if(o.getInt("customDNDStatus")!=0)
					state = YahooMessengerConstants.BUSY;
			state=YahooManager.getInstance().yahooStateToGoChatState(state);
			String subnick = null;
			if(o.has("presenceMessage"))
				subnick = o.getString("presenceMessage");

			DebugLog.addLog("Recibido BuddyStatus de "+user+" con lista de ignorados = "+(YahooManager.getInstance().stealthGroup.contains(user)));
			YahooManager.getInstance().application.notifyPresenceChanged(user, state, subnick, null,YahooManager.getInstance().stealthGroup.contains(user));

		}

	}

	/**
	 * authState 0, or no authState at all, is shown as a friend request; 1 means the contact was
	 * accepted and is placed in a "Friends" group unless userGroups already knows it; any other
	 * value is only logged.
	 */
	static void receivedBuddyAuthorize(JSONObject respIt) throws JSONException  {
		JSONObject o = respIt.getJSONObject("buddyAuthorize");
		if(checkSequence(o)){
			String user = o.getString("sender");
			if(o.has("authState")){
				int auth = o.getInt("authState");

				switch(auth){
				case 0:
					YahooManager.getInstance().application.notifyFriendRequest(user, user);
					break;
				case 1:
					// The containsKey check keeps an existing group list for a known contact from
					// being replaced and the roster from being updated twice.
					if(!YahooManager.getInstance().userGroups.containsKey(user)){
						ArrayList<String> group = new ArrayList<String>();
						group.add("Friends");
						YahooManager.getInstance().userGroups.put(user, group);
						YahooManager.getInstance().updateRoster(user, group);
					}
					break;
				default:
					DebugLog.addLog("\t\tNOTIFICACION:"+user+"te envia algo con auth no contemplado:"+auth);
				}
			}else{
				YahooManager.getInstance().application.notifyFriendRequest(user, user);
			}

		}

	}

	/**
	 * Every handled reason clears the stored authentication before reporting the error; other
	 * devices and user logoff pass false to setDisconnect and notifyConnectionError, idle and full
	 * queue pass true, and an unknown reason only logs.
	 */
	static void receivedDisconnect(JSONObject respIt) throws JSONException  {
		JSONObject o = respIt.getJSONObject("disconnect");
		if(checkSequence(o)){
			int reason = o.getInt("reason");
			switch(reason){
			case YahooMessengerConstants.OTHER_DISPOSITIVE:
				YahooManager.getInstance().application.showToast(R.string.yahoo_sign_other_device, Toast.LENGTH_LONG);
				YahooManager.getInstance().setDisconnect(false);
				YahooManager.getInstance().currentSessionData.authentication = null;					
				DebugLog.addLog("Llamo a notifyConnectionError desde el received Dissconnected");
				YahooManager.getInstance().application.notifyConnectionError(false);
				break;
			case YahooMessengerConstants.USER_IDLE:
				DebugLog.addLog("This user is idle");
				YahooManager.getInstance().setDisconnect(true);
				YahooManager.getInstance().currentSessionData.authentication = null;					
				YahooManager.getInstance().application.notifyConnectionError(true);
				break;
			case YahooMessengerConstants.QUEUE_FULL:
				DebugLog.addLog("Queue full");
				YahooManager.getInstance().setDisconnect(true);
				YahooManager.getInstance().currentSessionData.authentication = null;	
				YahooManager.getInstance().application.notifyConnectionError(true);
				break;
			case YahooMessengerConstants.USER_LOGOFF:
				DebugLog.addLog("User send offline");
				YahooManager.getInstance().setDisconnect(false);
				YahooManager.getInstance().currentSessionData.authentication = null;					
				YahooManager.getInstance().application.notifyConnectionError(false);
				break;
			default: 
				DebugLog.addLog("Unexpected exception");
			}

		}

	}

	static void receivedAvatarChange(JSONObject respIt) throws JSONException   {
		JSONObject o = respIt.getJSONObject("displayImage");
		if(checkSequence(o)){
			String user =o.getString("sender");
			//Cuando la imagen de alguien cambia le notifico con un hash diferente para
			// que el avatar cache le descargue la nueva imagen
			String hash = "T"+System.currentTimeMillis();
			YahooManager.getInstance().application.notifyAvatarChange(user,hash );

		}

	}

	/**
	 * Reports the buddy with fixed state 5 and no presence message; when stealthGroup is null the
	 * stealth flag is false instead of a membership test.
	 */
	static void receivedLogOff(JSONObject respIt) throws JSONException  {
		JSONObject logoffJSON = respIt.getJSONObject("logOff");
		if(checkSequence(logoffJSON)){
			String user = logoffJSON.getString("buddy");
			if(YahooManager.getInstance().stealthGroup==null){
				DebugLog.addLog("Recibido loggOff de:"+user+" con lista de ignorados = "+" NULL");
				YahooManager.getInstance().application.notifyPresenceChanged(user, 5, null, null,false);
			}else{
				DebugLog.addLog("Recibido loggOff de:"+user+" con lista de ignorados = "+(YahooManager.getInstance().stealthGroup.contains(user)));
				YahooManager.getInstance().application.notifyPresenceChanged(user, 5, null, null, YahooManager.getInstance().stealthGroup.contains(user));
			}

		}


	}

	/**
	 * action selects the step: 1 new incoming offer, 2 offer refused, 3 our offer accepted, 4
	 * transfer cancelled, as the case comments state.
	 */
	static void receivedInvitationFileTranfer(JSONObject respIt) throws JSONException  {
		JSONObject o = respIt.getJSONObject("fileTransferInvite");
		if(checkSequence(o)){
			String user= o.getString("sender");
			String yahooId = o.getString("sessionId");
			int action = o.getInt("action");
			switch(action){

			case 1://Invitacion a transferencia de ficheros
				// Reads fileCount entries from fileInfo, so a count above the array length throws
				// JSONException partway through, leaving earlier files already registered.
				if(o.has("fileCount")){
					int num = o.getInt("fileCount");
					JSONArray files =  o.getJSONArray("fileInfo");
					// offered is read once before the loop, so for an unknown session with
					// fileCount 2 each file gets its own transfer id and the session map keeps
					// only the second id.
					boolean offered = YahooManager.getInstance().yahooIdToGoChatId.containsKey(yahooId);
					for(int i =0;i<num;i++){
						if(!offered){
							JSONObject file = files.getJSONObject(i);

							FileTransferSessionData transferData = new FileTransferSessionData();
							transferData.isMyFile = false;
							transferData.idPerson = user;
							transferData.state = 1;
							// Strips any sender-side directory so the name can be appended to a
							// local path.
							transferData.fileName = baseFileName(file.getString("fileName"));
							transferData.bytesTotal = file.getInt("fileSize");
							transferData.bytesSent = 0;
							transferData.yahooId = yahooId;

							Long idTransfer = YahooManager.getInstance().getTransferId();

							YahooManager.getInstance().yahooIdToGoChatId.put(yahooId, idTransfer);

							YahooManager.getInstance().fileTransferSession.put(idTransfer,transferData);

							YahooManager.getInstance().application.notifyNewFileTransfer(idTransfer, transferData.fileName, user,YahooManager.getInstance());

						}
					}
				}

				break;
			case 2://Rechazo de la invitación a transferencia de ficheros
				if(YahooManager.getInstance().yahooIdToGoChatId.containsKey(yahooId)){
					Long idTransfer = YahooManager.getInstance().yahooIdToGoChatId.get(yahooId);
					if(YahooManager.getInstance().fileTransferSession.containsKey(idTransfer)){
						FileTransferSessionData transferData = YahooManager.getInstance().fileTransferSession.get(idTransfer);
						// State -2 marks the transfer as refused; a partial incoming file is
						// deleted by concatenating path and fileName directly, so path must
						// already end with a separator.
						transferData.state = -2;
						YahooManager.getInstance().application.notifyDenyFileTransfer(idTransfer, user);
						if(!transferData.isMyFile){
							if(transferData.path!=null){
								File file = new File(transferData.path+transferData.fileName);
								file.delete();
							}
						}
					}
				}
				break;
			case 3: //Han aceptado mi invitación a enviar ficheros
				// Only the session id map is checked here; the transfer session for the mapped id
				// must exist or setting state fails with a NullPointerException.
				if(YahooManager.getInstance().yahooIdToGoChatId.containsKey(yahooId)){
					Long idTransfer = YahooManager.getInstance().yahooIdToGoChatId.get(yahooId);
					FileTransferSessionData transferData = YahooManager.getInstance().fileTransferSession.get(idTransfer);
					transferData.state = 0;
					YahooManager.getInstance().application.notifyAcceptFileTransfer(idTransfer, user);

					//A enviar los ficheros
					SendFileThread t = new SendFileThread(idTransfer);
					t.start();
				}
				break;
			case 4://Cancelación de un envio de ficheros
				if(YahooManager.getInstance().yahooIdToGoChatId.containsKey(yahooId)){
					Long idTransfer = YahooManager.getInstance().yahooIdToGoChatId.get(yahooId);
					FileTransferSessionData transferData = YahooManager.getInstance().fileTransferSession.get(idTransfer);									
					transferData.state = -2;
					YahooManager.getInstance().application.notifyDenyFileTransfer(idTransfer, user);
					if(!transferData.isMyFile){
						if(transferData.path!=null){
							File file = new File(transferData.path+transferData.fileName);
							file.delete();
						}
					}
				}
				break;
			default:
				DebugLog.addLog("\t\t Unexpected action in FileTransferData");

			}
		}

	}

	/**
	 * Starts receiving only for transfer type 3, storing transferTag as relayIP and the token for
	 * ReceivedFileThread; any other type returns before errorCode is examined.
	 */
	static void receivedSendFileTransfer(JSONObject respIt) throws JSONException  {
		JSONObject o = respIt.getJSONObject("fileTransferSend");
		if(checkSequence(o)){
			String user= o.getString("sender");
			String yahooId = o.getString("sessionId");

			if(YahooManager.getInstance().yahooIdToGoChatId.containsKey(yahooId)){
				Long idTransfer = YahooManager.getInstance().yahooIdToGoChatId.get(yahooId);
				FileTransferSessionData transferData = YahooManager.getInstance().fileTransferSession.get(idTransfer);
				if(o.has("transferType")){

					if(o.getInt("transferType")!=3){
						DebugLog.addLog("\t\t\tPROTOCOLO DE TRANSFERENCIA DE ARCHIVOS ERRONEO");
						return;
					}else{
						if(o.has("transferTag")){
							transferData.relayIP = o.getString("transferTag");
						}

						if(o.has("token")){
							transferData.token = o.getString("token");
						}
						transferData.state = 0;
						YahooManager.getInstance().application.notifyFileTransferInit(idTransfer, user);
						ReceivedFileThread t = new ReceivedFileThread(idTransfer);
						t.start();

					}

				}
				// errorCode is checked independently of the type branch, so a type 3 reply that
				// also carries an error starts the thread and is then marked refused.
				if(o.has("errorCode")){
					transferData.state = -2;
					YahooManager.getInstance().application.notifyDenyFileTransfer(idTransfer, user);
					if(!transferData.isMyFile){
						if(transferData.path!=null){
							File file = new File(transferData.path+transferData.fileName);
							file.delete();
						}
					}
				}

			}

		}

	}

	/**
	 * oneFileDone replies are progress notes and only logged; otherwise a type 3 reply stores the
	 * token and starts SendRelayFile to upload to the relay.
	 */
	static void receivedReceivedFileTransfer(JSONObject respIt) throws JSONException  {
		JSONObject o = respIt.getJSONObject("fileTransferReceive");
		if(checkSequence(o)){
			String yahooId = o.getString("sessionId");
			if(YahooManager.getInstance().yahooIdToGoChatId.containsKey(yahooId)){
				Long idTransfer = YahooManager.getInstance().yahooIdToGoChatId.get(yahooId);
				FileTransferSessionData transferData = YahooManager.getInstance().fileTransferSession.get(idTransfer);						
				String user = o.getString("sender");
				if(o.has("oneFileDone")){
					Log.d(TAG,"\t\t\tUN fichero ha terminado. quedan:"+o.getInt("oneFileDone"));
				}else{
					if(o.has("transferType")){
						if(o.getInt("transferType")!=3){
							DebugLog.addLog("\t\t\tPROTOCOLO DE TRANSFERENCIA DE ARCHIVOS ERRONEO");
							return;
						}else{	

							if(o.has("token")){
								transferData.token = o.getString("token");
							}
							//Informo a la actividad de que se va a mandar algo. si luego por el token no hay proceso el servicio no notificara
							YahooManager.getInstance().application.notifyFileTransferInit(idTransfer, user);
							SendRelayFile t = new SendRelayFile(idTransfer);
							t.start();

						}

					}
					if(o.has("errorCode")){
						transferData.state = -2;
						YahooManager.getInstance().application.notifyDenyFileTransfer(idTransfer, user);
						if(!transferData.isMyFile){
							if(transferData.path!=null){
								File file = new File(transferData.path+transferData.fileName);
								file.delete();
							}
						}
					}

				}

			}

		}

	}

	/**
	 * Consumed only to keep the sequence counter in step; no data is used.
	 */
	static void receivedDisplayImagePrefs(JSONObject respIt) throws JSONException  {
		JSONObject o = respIt.getJSONObject("displayImagePrefs");
		if(checkSequence(o)){
			//Solo se comprueba la secuencia
		}

	}

	/**
	 * Consumed only to keep the sequence counter in step.
	 */
	static void receivedAvatarImage(JSONObject respIt) throws JSONException   {
		JSONObject o = respIt.getJSONObject("avatarImage");
		if(checkSequence(o)){
			//Solo se comprueba la secuencia
		}

	}

	/**
	 * Consumed only to keep the sequence counter in step.
	 */
	public static void receivedSysMsg(JSONObject respIt) throws JSONException {
		JSONObject o = respIt.getJSONObject("sysMsg");
		if(checkSequence(o)){
			//Solo se comprueba la secuencia
		}

	}

	/**
	 * Consumed only to keep the sequence counter in step.
	 */
	public static void receivedEmailAlert(JSONObject respIt) throws JSONException {
		JSONObject o = respIt.getJSONObject("emailAlert");
		if(checkSequence(o)){
			//Solo se comprueba la secuencia
		}

	}

	/**
	 * Cuts after the last slash or backslash: "dir\sub/a.txt" gives "a.txt", a name without either
	 * is returned whole, and a trailing separator gives an empty string.
	 */
	private static String baseFileName(String name) {
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return cut >= 0 ? name.substring(cut + 1) : name;
	}

	/**
	 * Returns whether a notification should be processed: a sequence equal to the counter advances
	 * it; a higher one records the gap, e.g. counter 3 and seq 6 add 3, 4, 5 to pendingMessage and
	 * set the counter to 7; a lower one is accepted only if still pending. Objects without a
	 * sequence are always accepted and leave the counter unchanged.
	 */
	private static boolean checkSequence(JSONObject o) throws JSONException {
		if(o.has("sequence")){
			int seq = o.getInt("sequence");
			if(seq==YahooManager.getInstance().seq.getCount()){
				YahooManager.getInstance().seq.setCount(seq+1);						
			}else if(seq>YahooManager.getInstance().seq.getCount()){
				for(int i = YahooManager.getInstance().seq.getCount(); i <seq;i++){
					pendingMessage.add(i);
				}
				DebugLog.addLog("Sequence de yahoo mayor que la del de la clase");
				YahooManager.getInstance().seq.setCount(seq+1);	
				return true;
			}else{
				if(!pendingMessage.contains(seq)){
					DebugLog.addLog("Sequence de yahoo menor que la del de la clase. Lo ignoramos");

					return false;
				}else{
					DebugLog.addLog("Sequence de yahoo mayor que la del de la clase. Lo quitamos de pending");

					// Integer.valueOf makes this call remove(Object), removing the value seq
					// rather than the element at index seq.
					pendingMessage.remove(Integer.valueOf(seq));
				}
			}
		}
		return true;
	}


}

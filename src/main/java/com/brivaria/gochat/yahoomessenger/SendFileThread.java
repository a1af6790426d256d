/*
 * Starts an outgoing transfer. It resolves the relay host name to an address, then posts a "send"
 * relay request that names the peer, the transfer session, the file name and that address. It
 * stores the resolved address as the transfer's relayIP, which SendRelayFile later reads to build
 * its upload URL. Request failures trigger a session reconnect or a notification rather than
 * marking the transfer failed.
 */
package com.brivaria.gochat.yahoomessenger;

import android.widget.Toast;

import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.ServerUrl;
import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;
import com.brivaria.gochat.yahoomessenger.exceptions.BannedException;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;
import com.brivaria.gochat.yahoomessenger.utils.HttpRequestPerformer;
import com.brivaria.gochat.yahoomessenger.utils.QueryStringBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SendFileThread extends Thread {

	final String TAG = "GoChatYahooDebug";
	final String CLASS = "SendFileThread";

	FileTransferSessionData transferData;
	Long transferId;

	public SendFileThread(Long transferId) {
		// The transfer must already be in fileTransferSession; a missing entry leaves transferData
		// null and makes run fail with a NullPointerException.
		transferData = YahooManager.getInstance().fileTransferSession.get(transferId);
		this.transferId = transferId;
	}

	@Override
	public void run() {
		InetAddress addr = null;
		String ip=ServerUrl.host("ftrelay.messenger.yahooapis.com");
		try {
			// If the name does not resolve, the transfer is marked failed and no request is sent.
			addr = InetAddress.getByName(ip);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			YahooManager.getInstance().inTransError(transferId);
			return;
		}
		
		try {
			QueryStringBuilder paramsRequest = new QueryStringBuilder();
			paramsRequest.addQueryParam("sid",
					YahooManager.getInstance().currentSessionData.sessionID);

			StringBuilder url = new StringBuilder(YahooManager.getInstance().currentSessionData.requestServer);
			url.append("/v1/filetransfer/relay");
			url.append("?").append(paramsRequest.getQueryString());

			// Only the file's last name component is sent; path is concatenated directly, so it
			// must end with a separator.
			File file = new File(transferData.path + transferData.fileName);

			JSONObject content = new JSONObject();
			content.put("action", "send");
			content.put("sendAs", YahooManager.getInstance().currentSessionData.primaryLoginID);
			content.put("target", transferData.idPerson);
			content.put("ftSessionId", transferData.yahooId);
			content.put("fileName", file.getName());
			content.put("relayIP", addr.getHostAddress());
			transferData.relayIP = addr.getHostAddress();

			// Re-inserts the same object under the same key after relayIP has been set on it.
			YahooManager.getInstance().fileTransferSession.remove(transferId);
			YahooManager.getInstance().fileTransferSession.put(transferId, transferData);
			
			HttpRequestPerformer.performHttpPost(url.toString(),
					YahooManager.getInstance().currentSessionData.authentication, content.toString());

		} catch (TimeoutException e) {
			YahooManager.getInstance().reconnectSession(false);
		} catch (CredentialExpiredException e) {
			YahooManager.getInstance().reconnectSession(true);
		} catch (BannedException e) {
			YahooManager.getInstance().application
			.showToast("Yahoo server is unable to process request at this time", Toast.LENGTH_LONG);
		} catch (GtokConnectionException e) {
			DebugLog.addLog("Unexpected GtokConnectionException");
		} catch (JSONException e) {
			DebugLog.addLog("Imposible JSONException");
			e.printStackTrace();
		}
	}

}

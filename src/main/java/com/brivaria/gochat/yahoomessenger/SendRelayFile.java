/*
 * Uploads the file body to the transfer's relay host, with the token, our login as sender and the
 * peer as receiver in the query. After the upload call returns, it reads the session entry's
 * state: 0 means the transfer ran to the end, so the state becomes 2 and completion is notified;
 * any other state is reported as denied. Timeouts, expired credentials, bans and connection errors
 * all mark the transfer failed through inTransError, and some of them also notify the user.
 */
package com.brivaria.gochat.yahoomessenger;

import android.util.Log;
import android.widget.Toast;

import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;
import com.brivaria.gochat.yahoomessenger.exceptions.BannedException;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;
import com.brivaria.gochat.yahoomessenger.utils.HttpRequestPerformer;
import com.brivaria.gochat.yahoomessenger.utils.QueryStringBuilder;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class SendRelayFile extends Thread {

	final String TAG = "GoChatYahooDebug";
	final String CLASS = "SendRelayFile";

	FileTransferSessionData transfer;
	Long idTransfer;

	public SendRelayFile(Long transferId) {
		idTransfer = transferId;
		// Requires an existing fileTransferSession entry with relayIP, token, path and fileName
		// already set, since run reads all of them.
		transfer = YahooManager.getInstance().fileTransferSession.get(transferId);
	}

	@Override
	public void run() {
		try {
			QueryStringBuilder paramsRequest = new QueryStringBuilder();
			paramsRequest.addQueryParam("token", transfer.token);
			paramsRequest.addQueryParam("sender",
					YahooManager.getInstance().currentSessionData.primaryLoginID);
			paramsRequest.addQueryParam("receiver", transfer.idPerson);

			StringBuilder url = new StringBuilder();
			// The relay address is used as is, unlike the receive side, which passes its relay URL
			// through ServerUrl.of.
			url.append("https://").append(transfer.relayIP);
			url.append("/relay");
			url.append("?").append(paramsRequest.getQueryString());

			// path and fileName are concatenated directly, so path must end with a separator.
			File content = new File(transfer.path + transfer.fileName);
			Header[] addHeaders = new BasicHeader[] {
					new BasicHeader("Cache-Control","no-cache"),
					new BasicHeader("Connection","Close")
			};

			// The transfer id and peer are passed along with the file. The state check below runs
			// only after this call returns without throwing.
			HttpRequestPerformer.performHttpPostFile(url.toString(),
					YahooManager.getInstance().currentSessionData.authentication, content, addHeaders, "text/html", null, idTransfer, transfer.idPerson);
			
			// Re-read from the map so the check sees the latest state for this id. A state other
			// than 0, such as a cancel or failure, leads to the deny notification instead.
			FileTransferSessionData tfs = YahooManager.getInstance().fileTransferSession.get(idTransfer);
			if(tfs.state == 0){
				transfer.state = 2;
				YahooManager.getInstance().application.notifyFileTransferCompleted(idTransfer, transfer.idPerson);
			}else{
				YahooManager.getInstance().application.notifyDenyFileTransfer(idTransfer, transfer.idPerson);
			}
			

		} catch (TimeoutException e) {
			YahooManager.getInstance().inTransError(idTransfer);
			YahooManager.getInstance().isConnected = false;
			DebugLog.addLog("Llamo a notifyConnectionError desde el SendRelayFile");
			YahooManager.getInstance().application.notifyConnectionError(true);
		} catch (CredentialExpiredException e) {
			YahooManager.getInstance().inTransError(idTransfer);
			Log.d(TAG,"Yahoo Server Error");
		} catch (BannedException e) {
			YahooManager.getInstance().inTransError(idTransfer);
			YahooManager.getInstance().application
			.showToast(R.string.yahoo_banned_error,Toast.LENGTH_LONG);
		} catch (GtokConnectionException e) {
			YahooManager.getInstance().inTransError(idTransfer);
			Log.d(TAG,"Unexpected GtokConnectionException");
			e.printStackTrace();
		}

	}

}

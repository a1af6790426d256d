/*
 * Receives an incoming file on a background thread. It first posts a "receive" relay request to
 * the session's request server, then downloads the file with a GET from the transfer's relay host
 * and writes it into the download directory under a name that does not clash with an existing
 * file. The transfer's entry in YahooManager's fileTransferSession map is shared state: this
 * thread rewrites its fileName, path and state, and the copy loop stops as soon as that state is
 * no longer 0. CountingInputStream reports bytes read to a TransferListener, which throttles
 * progress notifications. On success the thread notifies completion and posts "receive-continue";
 * HTTP failures are mapped to exceptions that the outer catches turn into inTransError calls and
 * user notifications.
 */
package com.brivaria.gochat.yahoomessenger;

import android.util.Log;
import android.widget.Toast;

import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.ServerUrl;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;
import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;
import com.brivaria.gochat.yahoomessenger.exceptions.BadPasswordException;
import com.brivaria.gochat.yahoomessenger.exceptions.BadRequestException;
import com.brivaria.gochat.yahoomessenger.exceptions.BannedException;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.NotAllowException;
import com.brivaria.gochat.yahoomessenger.exceptions.ServerErrorException;
import com.brivaria.gochat.yahoomessenger.exceptions.SessionExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;
import com.brivaria.gochat.yahoomessenger.exceptions.UnknownResourceException;
import com.brivaria.gochat.yahoomessenger.utils.HttpRequestPerformer;
import com.brivaria.gochat.yahoomessenger.utils.MyDefaultHttpClient;
import com.brivaria.gochat.yahoomessenger.utils.QueryStringBuilder;
import com.brivaria.gochat.yahoomessenger.utils.StringHttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ReceivedFileThread extends Thread {

	final String TAG = "GoChatYahooDebug";
	final String CLASS = "ReceivedFileThread";

	/**
	 * Size in bytes of the buffer used for each read of the response body.
	 */
	final int TEMP_LENGTH = 104857;
	
	/**
	 * Kept in a field rather than a local so the outer catch blocks can pass it to freeConnection.
	 */
	DefaultHttpClient client;

	Long sessionId;
	/**
	 * Looked up once by the constructor; later steps re-read the map entry by sessionId, so both
	 * refer to the same object only while the map entry is not replaced.
	 */
	FileTransferSessionData transfer;

	public ReceivedFileThread(Long sessionId) {
		this.sessionId = sessionId;
		// The session must already be in fileTransferSession; otherwise transfer is null and run
		// fails with a NullPointerException, which none of its catch blocks handle.
		transfer = YahooManager.getInstance().fileTransferSession.get(sessionId);
	}

	@Override
	public void run() {
		try {
			JSONObject json;

			QueryStringBuilder paramsRequest = new QueryStringBuilder();
			paramsRequest.addQueryParam("sid",
					YahooManager.getInstance().currentSessionData.sessionID);

			StringBuilder url = new StringBuilder(YahooManager.getInstance().currentSessionData.requestServer);
			url.append("/v1/filetransfer/relay");
			url.append("?").append(paramsRequest.getQueryString());

			// Post creating relay
			JSONObject content = new JSONObject();

			content.put("action", "receive");
			content.put("sendAs", YahooManager.getInstance().currentSessionData.primaryLoginID);
			content.put("target", transfer.idPerson);
			content.put("ftSessionId", transfer.yahooId);
			content.put("token", transfer.token);
			content.put("fileName", transfer.fileName);
			content.put("relayIP", transfer.relayIP);

			// If this POST throws, control jumps to the outer catches and the relay download is
			// never attempted.
			HttpRequestPerformer.performHttpPost(url.toString(),
					YahooManager.getInstance().currentSessionData.authentication, content.toString());

			// GET FILE
			paramsRequest = new QueryStringBuilder();
			paramsRequest.addQueryParam("token", transfer.token);
			paramsRequest.addQueryParam("sender", transfer.idPerson);
			paramsRequest.addQueryParam("receiver",
					YahooManager.getInstance().currentSessionData.primaryLoginID);

			// The query carries the transfer token, the peer as sender and our own login as
			// receiver.
			url = new StringBuilder(ServerUrl.of("https://" + transfer.relayIP + "/relay"));
			url.append("?").append(paramsRequest.getQueryString());

			Header[] addHeaders = new BasicHeader[] {
					new BasicHeader("Cache-Control","no-cache"),
					new BasicHeader("Connection","Close")
			};

			// A fresh client per download, with a socket read timeout of HTTP_TIMEOUT, so a
			// stalled relay surfaces as an IOException and then a TimeoutException.
			client = MyDefaultHttpClient.getNewHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					new Integer(YahooMessengerConstants.HTTP_TIMEOUT));

			HttpGet request = new HttpGet(url.toString());
			request.addHeader("Authorization", YahooManager.getInstance().currentSessionData.authentication.toString());
			request.addHeader("User-Agent", YahooMessengerConstants.AGENT);
			for (Header itHeader : addHeaders) {
				request.addHeader(itHeader);
			}

			HttpResponse response = null;
			try {
				// Set before execute and cleared only on protocol or IO failure; an
				// IllegalStateException from execute is treated as expired credentials.
				YahooManager.getInstance().isConnected = true;
				response = client.execute(request);
			} catch (ClientProtocolException e1) {
				YahooManager.getInstance().isConnected = false;
				e1.printStackTrace();
				MyDefaultHttpClient.freeConnection(client);
				throw new GtokConnectionException();
			} catch (IOException e1) {
				YahooManager.getInstance().isConnected = false;
				e1.printStackTrace();
				MyDefaultHttpClient.freeConnection(client);
				throw new TimeoutException();
			} catch (IllegalStateException e) {
				MyDefaultHttpClient.freeConnection(client);
				throw new CredentialExpiredException();
			}

			final int httpCode = response.getStatusLine().getStatusCode();

			// 200, 201 and 302 continue to the download; any other code is logged and always ends
			// in an exception.
			if (httpCode != 200 && httpCode != 201 && httpCode != 302) {
				StringHttpResponse responseString = new StringHttpResponse(response, false);
				
				DebugLog.addLog("\t\tERROR HTTP:");
				DebugLog.addLog("\t\t\tURI IS: " + request.getURI());
				DebugLog.addLog("\t\t\tRETURN CODE IS: " + httpCode);
				DebugLog.addLog("\t\t\tREASON IS: " + response.getStatusLine().getReasonPhrase());
				DebugLog.addLog("\t\t\tANSWER IS: " + responseString.body);

				DebugLog.addLog("\t\t\tERROR Headers: ");
				for (Header itH : response.getAllHeaders()) {
					DebugLog.addLog("\t\t\t\t " + itH.toString());
				}
				DebugLog.addLog("\n");
				
				DebugLog.addLog("\t\t\tQuery Headers: ");
				for (Header itH : request.getAllHeaders()) {
					// Keep credentials out of the log
					if ("Authorization".equalsIgnoreCase(itH.getName())) {
						continue;
					}
					DebugLog.addLog("\t\t\t\t " + itH.toString());
				}
				DebugLog.addLog("\n");

				// A JSON body with code 28 forces a new session before the status code is
				// examined; a body that is not JSON falls through to the status mapping.
				try {
					json = new JSONObject(responseString.body);
					switch (json.getInt("code")) {
					case 28:
						YahooManager.getInstance().needNewSession = true;
						client.getConnectionManager().shutdown();
						throw new SessionExpiredException();
					}
				} catch (org.json.me.JSONException e) {
				}
				client.getConnectionManager().shutdown();


				// Example: a 401 whose body contains "Session Expired Error" sets needNewSession
				// and throws SessionExpiredException; any other 401 becomes
				// CredentialExpiredException. A 999 also notifies a connection error before
				// BannedException reaches the outer catch that shows a toast.
				switch (httpCode) {
				case 400:
					Log.d("GoChatYahoo",
							"BadRequestException");
					throw new BadRequestException();
				case 401:
					if (responseString.body.contains("Session Expired Error")) {
						YahooManager.getInstance().needNewSession = true;
						Log.d("GoChatYahoo",
								"SessionExpiredException");
						throw new SessionExpiredException();
					} else {
						Log.d("GoChatYahoo",
								"CredentialExpiredException");
						throw new CredentialExpiredException();
					}
				case 403:
					if (responseString.body.contains("InvalidLoginOrPassword")) {
						Log.d("GoChatYahoo",
								"BadPasswordException");
						throw new BadPasswordException();
					} else {
						Log.d("GoChatYahoo",
								"NotAllowException");
						throw new NotAllowException();
					}
				case 404:
					Log.d("GoChatYahoo",
							"UnknownResourceException");
					throw new UnknownResourceException();
				case 500:
					Log.d("GoChatYahoo",
							"ServerErrorException");
					throw new ServerErrorException();
				case 999:
					Log.d("GoChatYahoo",
							"BannedException");
					YahooManager.getInstance().application.notifyConnectionError(false, false);
					throw new BannedException();
				default:
					Log.d(TAG,"Unexpected httpCode:" + httpCode);
					throw new GtokConnectionException();
				}
			}

			// Only the last path component of the offered name is kept, so "a/b/report.pdf" is
			// saved as "<download dir>report.pdf". The directory is concatenated without a
			// separator, so it must already end with one. A null name becomes the literal "null".
			String pathName = GoChatYahooApplication.getYahooInstance().getDirectoryDownload() + new File(String.valueOf(transfer.fileName)).getName();
			File file = new File(pathName);
			int count = 1;
			int i = pathName.lastIndexOf(".");
			String namePart,extPart;
			// A dot counts as an extension only if it comes after the last separator, so a dot in
			// a directory name is not taken as the extension.
			if(i>pathName.lastIndexOf(File.separatorChar)){
				namePart = pathName.substring(0,i);
				extPart = pathName.substring(i);
			}else{
				namePart = pathName;
				extPart = "";
				i = pathName.length()-1;
			}
			// Numbering starts at 2 because count is incremented before use: if "photo.jpg"
			// exists, "photo(2).jpg" is tried next, then "photo(3).jpg". A name without an
			// extension becomes "notes(2)".
			while(file.exists()){
				count++;
				file = new File(namePart + "(" + count + ")" + extPart);
			}

			// Saved before the map entry's fileName is overwritten, because the receive-continue
			// post must send the name the sender offered, not the local one.
			String offeredName = transfer.fileName;
			// Record the final filename used.
			YahooManager.getInstance().fileTransferSession.get(sessionId).fileName = file.getName();
			YahooManager.getInstance().fileTransferSession.get(sessionId).path = GoChatYahooApplication.getYahooInstance().getDirectoryDownload();
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				file.delete();
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				// -3 marks a failed transfer. With no body nothing is written, and no completion
				// or deny notification is sent.
				YahooManager.getInstance().fileTransferSession.get(sessionId).state = -3;
				file.delete();
			} else {
				FileOutputStream fos = null;
				CountingInputStream instream = null;
				
				FileTransferSessionData tfs = YahooManager.getInstance().fileTransferSession.get(sessionId);
				

				try{
				
					// Content-Length becomes the listener's total. HttpEntity reports -1 when the
					// length is unknown.
					instream = new CountingInputStream(entity.getContent(),
							new TransferListener(entity.getContentLength(),
									sessionId,
									transfer.idPerson));

					fos = new FileOutputStream(file.getAbsoluteFile());
					byte[] temp = new byte[TEMP_LENGTH];
					int l = 0;
					long total = 0;

					// Stops at end of stream (read returns -1) or as soon as the session state
					// leaves 0. In that case the partial file is removed by the state check below
					// unless the state is 2.
					while ((l = instream.read(temp, 0, temp.length)) > 0 &&
							tfs.state == 0 &&
							l > 0) {
						fos.write(temp, 0, l);
						total += l;
					}
	
					fos.close();
					instream.close();
					
				} catch (IOException e) {
					if (fos != null) {
						try{
							fos.close();
						} catch (IOException e2){}
					}
					YahooManager.getInstance().fileTransferSession.get(sessionId).state = -3;
					file.delete();
				} catch (OutOfMemoryError e) {
					YahooManager.getInstance().fileTransferSession.get(sessionId).state = -3;
					file.delete();
				} finally {
					try{
						if (fos != null)
							fos.close();
						if (instream != null)
							instream.close();
					} catch (IOException e2){}
				}

				// Only state 0 (finished normally) or 2 counts as success; -3 and any other value
				// lead to a deny notification and deletion of the file.
				if(tfs.state != 2 && tfs.state != 0){
					
					YahooManager.getInstance().application.notifyDenyFileTransfer(sessionId, transfer.idPerson);
					file.delete();
					
				}else{

					// Setting 2 on the shared object marks the transfer as complete for every
					// holder of this session entry.
					transfer.state = 2;
					YahooManager.getInstance().application.notifyFileTransferCompleted(sessionId, transfer.idPerson);
					
					QueryStringBuilder paramsRequest1 = new QueryStringBuilder();
					paramsRequest1.addQueryParam("sid",
							YahooManager.getInstance().currentSessionData.sessionID);

					StringBuilder url1 = new StringBuilder(YahooManager.getInstance().currentSessionData.requestServer);
					url1.append("/v1/filetransfer/relay");
					url1.append("?").append(paramsRequest1.getQueryString());

					// Post continuing the relay
					JSONObject content1 = new JSONObject();

					content1.put("sendAs", YahooManager.getInstance().currentSessionData.primaryLoginID);
					content1.put("action", "receive-continue");
					content1.put("ftSessionId", transfer.yahooId);
					content1.put("target", transfer.idPerson);
					content1.put("token", transfer.token);
					content1.put("fileName", offeredName);

					HttpRequestPerformer.performHttpPost(url1.toString(),
							YahooManager.getInstance().currentSessionData.authentication, content1.toString());
				}

			}
			// Reached only on the non-exception path; every catch below frees the client itself.
			MyDefaultHttpClient.freeConnection(client);

		} catch (TimeoutException e) {
			MyDefaultHttpClient.freeConnection(client);
			YahooManager.getInstance().inTransError(sessionId);
			YahooManager.getInstance().isConnected = false;
			DebugLog.addLog("Llamo a notifyConnectionError desde ReceivedFileTrans");
			YahooManager.getInstance().application.notifyConnectionError(true);
		} catch (CredentialExpiredException e) {
			MyDefaultHttpClient.freeConnection(client);
			YahooManager.getInstance().inTransError(sessionId);
		} catch (BannedException e) {
			MyDefaultHttpClient.freeConnection(client);
			YahooManager.getInstance().inTransError(sessionId);
			YahooManager.getInstance().application
			.showToast(R.string.yahoo_banned_error,Toast.LENGTH_LONG);
		} catch (GtokConnectionException e) {
			MyDefaultHttpClient.freeConnection(client);
			YahooManager.getInstance().inTransError(sessionId);
			DebugLog.addLog("Unexpected GtokConnectionException");
			e.printStackTrace();
		} catch (org.json.me.JSONException e1) {
			MyDefaultHttpClient.freeConnection(client);
			DebugLog.addLog("Imposible JSONException");
			DebugLog.addLog(e1.getLocalizedMessage());
			e1.printStackTrace();
		}
	}

	/**
	 * Counts bytes passing through the three-argument read. The single-byte read and skip are
	 * inherited from FilterInputStream and are not counted.
	 */
	public static class CountingInputStream extends FilterInputStream {
        private final TransferListener listener;
        private long transferred;
 
        public CountingInputStream(final InputStream in, 
                                   final TransferListener listener) {
            super(in);
            this.listener = listener;
            this.transferred = 0;
        }    
 
        public int read(byte[] b, int off, int len) throws IOException { 
            int count = in.read(b, off, len );
            if (count > 0)
                transferred += count;
            // Called after every read, including the final -1, with the running total;
            // TransferListener forwards at most one update per second.
            listener.transferred (transferred);
            return count;
        }    
    }
}

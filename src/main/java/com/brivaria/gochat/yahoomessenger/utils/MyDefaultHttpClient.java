package com.brivaria.gochat.yahoomessenger.utils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.brivaria.gochat.yahoomessenger.YahooMessengerConstants;

/**
 * Hands out one DefaultHttpClient a request, with the messenger's time-outs, and frees the
 * connections that the request no longer uses.
 */
public class MyDefaultHttpClient {

	public static DefaultHttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, YahooMessengerConstants.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, YahooMessengerConstants.HTTP_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * Closes the expired connections of the client. A response whose body is still being read
	 * keeps its connection until the body is consumed.
	 */
	public static void freeConnection(DefaultHttpClient client) {
		client.getConnectionManager().closeExpiredConnections();
	}
}

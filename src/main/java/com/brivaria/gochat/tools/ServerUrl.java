package com.brivaria.gochat.tools;

import android.net.Uri;

/**
 * Points the outside URLs that the code names at another server: the system property
 * gochat.server (e.g. http://127.0.0.1:8080) replaces their scheme, host and port and keeps the
 * path. Unset, every URL stays as written.
 */
public class ServerUrl {

	public static final String PROPERTY = "gochat.server";

	public static String of(String url) {
		String server = System.getProperty(PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		int hostStart = url.indexOf("://");
		hostStart = hostStart < 0 ? 0 : hostStart + 3;
		int pathStart = url.indexOf('/', hostStart);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	/**
	 * The host of the server that the setting names in place of the given host name.
	 */
	public static String host(String host) {
		String server = System.getProperty(PROPERTY);
		if (server == null || server.length() == 0) {
			return host;
		}
		return Uri.parse(server).getHost();
	}
}

/*
 * Acts as a second chat user against the test server over HttpURLConnection. signIn fetches a
 * request token, trades it for an OAuth token, and then opens a session. It keeps the token,
 * session id, crumb and latest cookie, which every later request sends. signIn has to come first:
 * post, await, postBytes and signOut all add the sid and crumb it sets. Every request goes through
 * exchange, which throws an AssertionError for any status of 400 or above.
 */
package com.brivaria.gochat.yahoomessenger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Another user of the stub server, signing in and talking over plain HTTP as curl would.
 */
public class SecondUser {

	private final String server;
	/**
	 * null until the second sign-in step, so the first two requests go without an Authorization
	 * header.
	 */
	private String token;
	private String sid;
	private String crumb;
	/**
	 * The name=value part of the latest Set-Cookie header, sent back as Cookie on every later
	 * request.
	 */
	private String im;
	/**
	 * The next push-channel sequence to ask for; it only ever grows, so entries already read are
	 * not fetched again.
	 */
	private int seq = 0;

	public SecondUser(String server) {
		this.server = server;
	}

	public SecondUser signIn(String uid, String password) throws Exception {
		String body = request("GET", "/WSLogin/V1/get_auth_token?login=" + uid + "&passwd=" + password, null);
		// 13 is the length of RequestToken=, so the value is everything after it, with surrounding
		// whitespace trimmed. A body of RequestToken=abc plus a newline gives abc.
		String requestToken = body.substring(body.indexOf("RequestToken=") + 13).trim();
		body = request("GET", "/oauth/v2/get_token?oauth_token=" + requestToken, null);
		// 12 is the length of oauth_token=. The value runs up to the first &, so the body must put
		// the token before any other parameter.
		token = body.substring(body.indexOf("oauth_token=") + 12, body.indexOf('&'));
		JSONObject session = new JSONObject(request("POST", "/v1/session",
				new JSONObject().put("presenceState", 0).put("presenceMessage", "").toString()));
		sid = session.getString("sessionId");
		crumb = session.getString("crumb");
		return this;
	}

	public void post(String path, JSONObject content) throws Exception {
		// sid and crumb are joined with ? or &, depending on whether the path already has a query.
		// A null content is sent as an empty body.
		request("POST", path + (path.contains("?") ? "&" : "?") + "sid=" + sid + "&c=" + crumb,
				content == null ? "" : content.toString());
	}

	/** Reads the push channel until an entry of the given type comes, or gives up. */
	public JSONObject await(String type) throws Exception {
		// Polls for at most 10 seconds. Each entry has a single key naming its type, and entries
		// of other types are skipped for good.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			JSONArray responses = new JSONObject(request("GET", "/v1/pushchannel/me?sid=" + sid + "&c=" + crumb
					+ "&seq=" + seq + "&count=10", null)).getJSONArray("responses");
			for (int i = 0; i < responses.length(); i++) {
				JSONObject entry = responses.getJSONObject(i);
				String name = entry.keys().next();
				// An entry with sequence 4 moves seq to 5, so the next poll starts after it.
				seq = Math.max(seq, entry.getJSONObject(name).getInt("sequence") + 1);
				if (name.equals(type)) {
					return entry.getJSONObject(name);
				}
			}
		}
		throw new AssertionError("no " + type + " on the push channel");
	}

	/** Posts bytes, such as a new display image, in this user's session. */
	public void postBytes(String path, byte[] content) throws Exception {
		// The query is started with ?, so the path must not already contain one.
		exchange("POST", path + "?sid=" + sid + "&c=" + crumb, content);
	}

	/** Posts bytes to, or gets them from, the file relay under a transfer's token. */
	public byte[] relay(String method, String token, byte[] content) throws Exception {
		return exchange(method, "/relay?token=" + token, content);
	}

	public void signOut() throws Exception {
		post("/v1/session?_method=delete", null);
	}

	private String request(String method, String path, String body) throws Exception {
		return new String(exchange(method, path, body == null ? null : body.getBytes("UTF-8")), "UTF-8");
	}

	private byte[] exchange(String method, String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
		}
		if (im != null) {
			c.setRequestProperty("Cookie", im);
		}
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		// Reading a header sends the request. Only the part before the first semicolon is kept,
		// which drops attributes such as the path.
		String cookie = c.getHeaderField("Set-Cookie");
		if (cookie != null) {
			im = cookie.split(";")[0];
		}
		// Statuses of 400 and above are read from the error stream, which may be null, hence the
		// null check in the loop. That body is put into the AssertionError below.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while (in != null && (b = in.read()) != -1) {
			bytes.write(b);
		}
		if (c.getResponseCode() >= 400) {
			throw new AssertionError(c.getResponseCode() + " " + bytes.toString("UTF-8"));
		}
		return bytes.toByteArray();
	}
}

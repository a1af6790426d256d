// Stand-in for the stats server that the app's reports (reports.Report) post to: it keeps each
// report and answers a login report (code 0) with the periodic reconnect, in minutes, from
// stubs/data/stats.json. Reports come as a multipart/form-data POST to "/" with the JSON in the
// part "data"; other posts to "/" are left, unread, to the handlers after it.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class StatsServer {

	private static final Pattern DATA_PART = Pattern.compile(
			"Content-Disposition: form-data; name=\"data\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);

	/** The reports received, oldest first. */
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final int reconnect;

	public StatsServer(File data) throws IOException, JSONException {
		reconnect = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getInt("reconnect");
	}

	/** Answers the request if it is a report; returns whether it was one. */
	public boolean handle(HttpExchange exchange) throws IOException, JSONException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!exchange.getRequestURI().getPath().equals("/") || type == null || !type.startsWith("multipart/form-data")) {
			return false;
		}
		byte[] body = ChatServer.readAll(exchange.getRequestBody());
		Matcher m = DATA_PART.matcher(new String(body, StandardCharsets.ISO_8859_1));
		if (!m.find()) {
			exchange.setStreams(new ByteArrayInputStream(body), null);
			return false;
		}
		JSONObject report = new JSONObject(m.group(1));
		synchronized (reports) {
			reports.add(report);
		}
		JSONObject reply = new JSONObject();
		if (report.getInt("code") == 0) {
			reply.put("reconnect", reconnect);
		}
		ChatServer.send(exchange, 200, "application/json", reply.toString());
		return true;
	}
}

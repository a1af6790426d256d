// Stand-in for the media server that images, videos and voice notes are shared through: an upload
// (a multipart/form-data POST to "/" with the file in the part i, v or a, beside z and x) is kept
// under a new id, which is the reply; the file is served back at /o<id> (and at the shared links
// /p, /v, /a), and an image's thumbnail at /t<id>. Uploads over maxUploadBytes are refused.
package stubs;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class MediaServer {

	private static final int THUMBNAIL_SIZE = 100;

	public long maxUploadBytes = Long.getLong("stub.maxUpload", 10L * 1024 * 1024);
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int lastId = 0;

	/** Answers the request if it is an upload or a media path; returns whether it was one. */
	public boolean handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
			upload(exchange);
			return true;
		}
		if (path.length() < 2 || "optva".indexOf(path.charAt(1)) < 0 || !exchange.getRequestMethod().equals("GET")) {
			return false;
		}
		byte[] file;
		synchronized (files) {
			file = files.get(path.substring(2));
		}
		if (file == null) {
			return false;
		}
		ChatServer.send(exchange, 200, "application/octet-stream", path.charAt(1) == 't' ? thumbnail(file) : file);
		return true;
	}

	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			ChatServer.send(exchange, 400, "text/plain", "Not a multipart upload");
			return;
		}
		String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
		String body = new String(ChatServer.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			if (headers.matches("(?s).*name=\"[iva]\".*")) {
				String content = part.substring(headersEnd + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				file = content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		if (file == null) {
			ChatServer.send(exchange, 400, "text/plain", "No file in the upload");
		} else if (file.length > maxUploadBytes) {
			ChatServer.send(exchange, 413, "text/plain", "File too large");
		} else {
			String id;
			synchronized (files) {
				id = String.valueOf(++lastId);
				files.put(id, file);
			}
			ChatServer.send(exchange, 200, "text/plain", id);
		}
	}

	/** An image scaled to fit THUMBNAIL_SIZE, as JPEG; other files are served whole. */
	private static byte[] thumbnail(byte[] file) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) {
			return file;
		}
		float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, Math.round(image.getWidth() * scale));
		int height = Math.max(1, Math.round(image.getHeight() * scale));
		BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
	}
}

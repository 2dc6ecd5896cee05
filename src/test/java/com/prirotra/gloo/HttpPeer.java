package com.prirotra.gloo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * A plain HTTP/1.0 client that plays a peer, a browser or curl in the tests: one request to the app's server
 * (this namespace's wlan0 address, port 6100) from a chosen local address, so that the server sees either this
 * device's own address (the loop-back pairing) or 127.0.0.1 (a sender it has never paired with).
 */
final class HttpPeer {

	/** the namespace's own address: the server's, and the loop-back pairing's */
	static String own() {
		return CommsUtil.bestAddr.getStringIpAddr();
	}

	static final String STRANGER = "127.0.0.1";

	final int code;
	final String reason;
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	final byte[] body;

	private HttpPeer(byte[] raw) {
		int end = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		String[] lines = new String(raw, 0, end, StandardCharsets.UTF_8).split("\r\n");
		String[] status = lines[0].split(" ", 3);
		code = Integer.parseInt(status[1]);
		reason = status.length > 2 ? status[2] : "";
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
		}
		body = java.util.Arrays.copyOfRange(raw, end + 4, raw.length);
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	static HttpPeer get(String from, String path) throws IOException {
		return send(from, "GET", path, null);
	}

	/** sends one request and reads the answer up to the close the server forces */
	static HttpPeer send(String from, String method, String path, HttpEntity entity) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(from, 0));
			s.connect(new InetSocketAddress(own(), WebServer.getServerPort()), 5000);
			s.setSoTimeout(45000);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: " + own() + ":6100\r\n"
					+ "User-Agent: Mozilla/5.0 (X11; Linux x86_64) test\r\n");
			if (entity != null) {
				entity.writeTo(content);
				head.append(entity.getContentType().getName()).append(": ").append(entity.getContentType().getValue())
						.append("\r\nContent-Length: ").append(content.size()).append("\r\n");
			}
			OutputStream out = s.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			content.writeTo(out);
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				raw.write(buf, 0, n);
			}
			return new HttpPeer(raw.toByteArray());
		}
	}

	private static int indexOf(byte[] a, byte[] b) {
		outer:
		for (int i = 0; i + b.length <= a.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		throw new IllegalStateException("no HTTP head in " + a.length + " bytes");
	}
}

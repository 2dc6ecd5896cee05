package com.prirotra.gloo;

import com.prirotra.gloo.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Streaming reader of a MIME multipart body (multipart/form-data or multipart/mixed), one part at
 * a time: nextPart moves to the next part and reads its headers, getPartData copies its data.
 * Line ends may be CRLF or LF. It reads nothing past the closing boundary, so the stream can
 * carry a reply afterwards (Bluetooth): each read asks for at most a boundary's length. Headers
 * are handed out as text, one "Name: value" per line.
 */
public class SimpleMimeReader {

	private static final String TAG = "SimpleMimeReader";
	private static final int MAX_HEADER_LENGTH = 64 * 1024;
	private static final int COPY_CHUNK = 8192;

	private final InputStream in;
	private final String messageHeader;
	private final String boundary;
	// "\n--boundary": a CR before the LF is dropped from the data as well
	private final byte[] delimiter;
	private final HttpEntityProgressWrapper.ProgressListener listener;
	private final long totalLength;
	private long bytesRead = 0;
	private int lastPercent = -1;

	// bytes read from the stream and not yet used; never beyond the closing boundary
	private final byte[] buf;
	private int pos = 0;
	private int lim = 0;

	private boolean started = false;
	private boolean inPartData = false;
	private boolean finished = false;
	private String partHeader = null;
	private String partType = null;

	/**
	 * @param contentType the message's Content-Type header, holding the boundary parameter
	 */
	public SimpleMimeReader(InputStream in, Header contentType) {
		this(in, contentType, null, -1);
	}

	/**
	 * @param listener    told the share of totalLength read so far, as a percentage (0-100)
	 * @param totalLength length of the whole body in bytes
	 */
	public SimpleMimeReader(InputStream in, Header contentType, HttpEntityProgressWrapper.ProgressListener listener, long totalLength) {
		this.in = in;
		this.listener = listener;
		this.totalLength = totalLength;
		if (contentType != null) {
			messageHeader = contentType.getName() + ": " + contentType.getValue();
			boundary = getHeaderEqualsValue(contentType.getValue(), "boundary");
		} else {
			messageHeader = null;
			boundary = null;
		}
		if (boundary == null || boundary.isEmpty() || in == null) {
			Log.d(TAG, "no boundary in " + messageHeader);
			finished = true;
			delimiter = new byte[0];
			buf = new byte[1];
		} else {
			delimiter = ("\n--" + boundary).getBytes(Charset.forName("ISO-8859-1"));
			buf = new byte[delimiter.length + 2];
		}
	}

	public String getMessageHeader() {
		return messageHeader;
	}

	public String getBoundaryText() {
		return boundary;
	}

	/**
	 * Headers of the current part; null before the first part and after the last.
	 */
	public String getPartHeader() {
		return partHeader;
	}

	/**
	 * Content-Type of the current part (text/plain when the part gives none); null when there is
	 * no current part.
	 */
	public String getPartType() {
		return partType;
	}

	/**
	 * Moves to the next part and reads its headers, skipping any unread data of the current part
	 * (or, the first time, the preamble). False at the closing boundary or the end of the stream.
	 */
	public boolean nextPart() throws IOException {
		if (finished) {
			partHeader = null;
			partType = null;
			return false;
		}
		if (!started) {
			started = true;
			// the first boundary may open the body without a line end before it
			readData(null, 1);
		} else if (inPartData) {
			readData(null, 0);
		}
		inPartData = false;
		partHeader = null;
		partType = null;
		if (finished) {
			return false;
		}
		if (!readPartHeaders()) {
			return false;
		}
		inPartData = true;
		return true;
	}

	/**
	 * Copies the current part's data to out (which stays open) and returns the number of bytes.
	 * 0 when there is no current part or its data has been read already.
	 */
	public long getPartData(OutputStream out) throws IOException {
		if (!inPartData) {
			return 0;
		}
		inPartData = false;
		long count = readData(out, 0);
		if (out != null) {
			out.flush();
		}
		return count;
	}

	/**
	 * The current part's data as text, in the part's charset (UTF-8 when none is given); empty
	 * when there is no current part.
	 */
	public String getPartDataAsString() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		getPartData(data);
		Charset cs = Charset.forName("UTF-8");
		String name = getHeaderEqualsValue(partType, "charset");
		if (name != null) {
			try {
				cs = Charset.forName(name);
			} catch (Exception e) {
				Log.d(TAG, "unknown charset " + name);
			}
		}
		return new String(data.toByteArray(), cs);
	}

	/**
	 * Value of the header line called name (case ignored) in a header text, or null.
	 */
	public static String getHeaderValue(String header, String name) {
		if (header == null || name == null) {
			return null;
		}
		for (String line : header.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Value of a key=value or key="value" parameter (key matched as a whole word, case ignored),
	 * looked for in the Content-Disposition line first, then in the whole header text. Null when
	 * absent.
	 */
	public static String getHeaderEqualsValue(String header, String key) {
		if (header == null || key == null || key.isEmpty()) {
			return null;
		}
		String disposition = getHeaderValue(header, "content-disposition");
		String value = (disposition == null) ? null : findParameter(disposition, key);
		return (value != null) ? value : findParameter(header, key);
	}

	private static String findParameter(String text, String key) {
		String lower = text.toLowerCase(Locale.US);
		String k = key.toLowerCase(Locale.US);
		int len = text.length();
		int from = 0;
		int idx;
		while ((idx = lower.indexOf(k, from)) >= 0) {
			from = idx + 1;
			if (idx > 0 && ";,: \t\r\n".indexOf(text.charAt(idx - 1)) < 0) {
				continue;
			}
			int i = idx + k.length();
			while (i < len && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
				i++;
			}
			if (i >= len || text.charAt(i) != '=') {
				continue;
			}
			i++;
			while (i < len && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
				i++;
			}
			if (i < len && text.charAt(i) == '"') {
				int end = text.indexOf('"', i + 1);
				return (end < 0) ? text.substring(i + 1) : text.substring(i + 1, end);
			}
			int end = i;
			while (end < len && ";,\r\n".indexOf(text.charAt(end)) < 0) {
				end++;
			}
			return text.substring(i, end).trim();
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Copies data up to the next boundary to out (null discards it), then reads the rest of the
	 * boundary line. matched is how much of the delimiter counts as already seen (1 stands for the
	 * line end before the very first boundary). Sets finished at the closing boundary or the end
	 * of the stream. Each read asks for no more bytes than the closing boundary could still need,
	 * so nothing after it is taken from the stream.
	 */
	private long readData(OutputStream out, int matched) throws IOException {
		DataSink sink = new DataSink(out);
		int j = matched;
		while (true) {
			if (pos >= lim && !fill(delimiter.length + 2 - j)) {
				// end of stream inside the data: what looked like a boundary start is data
				sink.write(delimiter, 0, j);
				sink.end(false);
				finished = true;
				return sink.count;
			}
			byte c = buf[pos++];
			if (c == delimiter[j]) {
				j++;
				if (j == delimiter.length) {
					sink.end(true);
					readBoundaryLineEnd();
					return sink.count;
				}
			} else {
				if (j > 0) {
					// the delimiter's first byte (LF) appears nowhere else in it, so all held bytes
					// are data (only the preamble, which is discarded, starts with a virtual LF)
					sink.write(delimiter, 0, j);
					j = 0;
				}
				if (c == delimiter[0]) {
					j = 1;
				} else {
					sink.write(c);
				}
			}
		}
	}

	// after "--boundary": "--" closes the body, anything else up to the line end is skipped
	private void readBoundaryLineEnd() throws IOException {
		int c = readByte();
		if (c == '-') {
			c = readByte();
			if (c == '-') {
				finished = true;
				return;
			}
		}
		while (c != '\n') {
			if (c < 0) {
				finished = true;
				return;
			}
			c = readByte();
		}
	}

	// header lines up to the empty line; false at the end of the stream
	private boolean readPartHeaders() throws IOException {
		StringBuilder headers = new StringBuilder();
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int total = 0;
		while (true) {
			int c = readByte();
			if (c < 0) {
				finished = true;
				return false;
			}
			if (++total > MAX_HEADER_LENGTH) {
				throw new IOException("multipart part header too long");
			}
			if (c != '\n') {
				line.write(c);
				continue;
			}
			String text = decodeHeaderLine(line.toByteArray());
			line.reset();
			if (text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
			if (text.isEmpty()) {
				break;
			}
			if (headers.length() > 0 && (text.charAt(0) == ' ' || text.charAt(0) == '\t')) {
				// a folded line continues the one before
				headers.append(' ').append(text.trim());
			} else {
				if (headers.length() > 0) {
					headers.append("\r\n");
				}
				headers.append(text);
			}
		}
		partHeader = headers.toString();
		partType = getHeaderValue(partHeader, "content-type");
		if (partType == null) {
			partType = "text/plain";
		}
		return true;
	}

	// browsers send UTF-8 file names; anything else is taken as ISO-8859-1
	private static String decodeHeaderLine(byte[] bytes) {
		try {
			return Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("ISO-8859-1"));
		}
	}

	private int readByte() throws IOException {
		if (pos < lim) {
			return buf[pos++] & 0xff;
		}
		int c = in.read();
		if (c >= 0) {
			counted(1);
		}
		return c;
	}

	// refills buf with at most max bytes; false at the end of the stream
	private boolean fill(int max) throws IOException {
		int n;
		do {
			n = in.read(buf, 0, max);
		} while (n == 0);
		if (n < 0) {
			return false;
		}
		pos = 0;
		lim = n;
		counted(n);
		return true;
	}

	private void counted(int n) {
		bytesRead += n;
		if (listener != null && totalLength > 0) {
			int percent = (int) (bytesRead * 100 / totalLength);
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.transferred(Math.min(100f, bytesRead * 100f / totalLength));
			}
		}
	}

	/**
	 * Collects part data for an output stream in chunks, holding back a CR until it is known not
	 * to be the line end before a boundary.
	 */
	private static final class DataSink {
		private final OutputStream out;
		private final byte[] chunk;
		private int len = 0;
		private boolean pendingCR = false;
		long count = 0;

		DataSink(OutputStream out) {
			this.out = out;
			this.chunk = (out == null) ? null : new byte[COPY_CHUNK];
		}

		void write(byte b) throws IOException {
			if (pendingCR) {
				put((byte) '\r');
				pendingCR = false;
			}
			if (b == '\r') {
				pendingCR = true;
			} else {
				put(b);
			}
		}

		void write(byte[] b, int off, int n) throws IOException {
			for (int i = off; i < off + n; i++) {
				write(b[i]);
			}
		}

		// atBoundary: a held CR belonged to the boundary's line end
		void end(boolean atBoundary) throws IOException {
			if (pendingCR && !atBoundary) {
				put((byte) '\r');
			}
			pendingCR = false;
			if (out != null && len > 0) {
				out.write(chunk, 0, len);
				len = 0;
			}
		}

		private void put(byte b) throws IOException {
			count++;
			if (out == null) {
				return;
			}
			chunk[len++] = b;
			if (len == chunk.length) {
				out.write(chunk, 0, len);
				len = 0;
			}
		}
	}
}

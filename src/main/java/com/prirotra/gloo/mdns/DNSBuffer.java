package com.prirotra.gloo.mdns;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian reader and writer of DNS messages. A write buffer has exactly the size it is made
 * with; a read buffer is a view on part of a received packet, and compression pointers count from
 * the start of that part.
 */
public class DNSBuffer {

	/** a pointer chain longer than this is a loop */
	private static final int MAX_POINTER_HOPS = 64;

	public byte[] bytes;
	private final int offset;
	private final int limit;
	private int pos;

	public DNSBuffer(int size) {
		bytes = new byte[size];
		offset = 0;
		limit = size;
		pos = 0;
	}

	public DNSBuffer(byte[] msg, int offset, int len) {
		bytes = msg;
		this.offset = offset;
		limit = offset + len;
		pos = offset;
	}

	/**
	 * the bytes that writeName writes for this name, less one (the closing zero)
	 */
	public static int nameByteLength(String name) {
		int ln = 0;
		for (String label : name.split("\\.")) {
			if (label.length() > 0) {
				ln += 1 + label.getBytes(StandardCharsets.UTF_8).length;
			}
		}
		return ln;
	}

	public void checkRemaining(int needed) {
		if (limit - pos < needed) {
			throw new DNSException("buffer underflow: " + needed + " bytes needed, " + (limit - pos) + " left");
		}
	}

	public int position() {
		return pos - offset;
	}

	public void skip(int n) {
		checkRemaining(n);
		pos += n;
	}

	public void writeByte(int value) {
		checkRemaining(1);
		bytes[pos++] = (byte) value;
	}

	public void writeBytes(byte[] data) {
		checkRemaining(data.length);
		System.arraycopy(data, 0, bytes, pos, data.length);
		pos += data.length;
	}

	public void writeShort(int value) {
		writeByte(value >> 8);
		writeByte(value);
	}

	public void writeInt(int value) {
		writeShort(value >> 16);
		writeShort(value);
	}

	public void writeName(String name) {
		for (String label : name.split("\\.")) {
			if (label.length() > 0) {
				byte[] lb = label.getBytes(StandardCharsets.UTF_8);
				if (lb.length > 63) {
					throw new DNSException("label too long: " + label);
				}
				writeByte(lb.length);
				writeBytes(lb);
			}
		}
		writeByte(0);
	}

	public int readByte() {
		checkRemaining(1);
		return bytes[pos++] & 0xff;
	}

	public byte[] readBytes(int n) {
		checkRemaining(n);
		byte[] rv = new byte[n];
		System.arraycopy(bytes, pos, rv, 0, n);
		pos += n;
		return rv;
	}

	public short readShort() {
		return (short) ((readByte() << 8) | readByte());
	}

	public int readInt() {
		return (readShort() << 16) | (readShort() & 0xffff);
	}

	/**
	 * reads a name at the current position, following compression pointers; labels are joined
	 * with dots and there is no trailing dot
	 */
	public String readName() {
		StringBuilder sb = new StringBuilder();
		int resume = -1;
		int hops = 0;
		while (true) {
			int len = readByte();
			if (len == 0) {
				break;
			}
			int format = len & 0xc0;
			if (format == 0xc0) {
				int target = ((len & 0x3f) << 8) | readByte();
				if (++hops > MAX_POINTER_HOPS) {
					throw new DNSException("name compression loop");
				}
				if (resume < 0) {
					resume = pos;
				}
				pos = offset + target;
				if (pos >= limit) {
					throw new DNSException("name pointer out of range: " + target);
				}
			} else if (format != 0) {
				throw new DNSException("unknown label compression format: " + Integer.toHexString(len));
			} else {
				if (sb.length() > 0) {
					sb.append('.');
				}
				sb.append(new String(readBytes(len), StandardCharsets.UTF_8));
			}
		}
		if (resume >= 0) {
			pos = resume;
		}
		return sb.toString();
	}
}

package com.prirotra.gloo.mdns;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A resource record (answer, authority or additional) of class IN. Built by the responder for its
 * PTR, TXT and SRV answers, or parsed from a received message; A, PTR, SRV and TXT rdata are read,
 * other types are skipped.
 */
public class DNSAnswer extends DNSComponent {

	private static final int TTL = 120;

	public Type			type;
	public String		name;
	public int			ttl = TTL;

	/** PTR: the name pointed to */
	public String		ptrDataName;
	/** TXT: the strings, and each split at its first '=' */
	public List<String>	txtItems = new ArrayList<String>();
	public Properties	txtprops = new Properties();
	/** SRV */
	public int			port;
	public String		targetName;
	/** A: dotted quad */
	public String		Aipaddress;

	public DNSAnswer(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public DNSAnswer(DNSBuffer buf) {
		parse(buf);
	}

	public void setPtrDataName(String ptrName) {
		ptrDataName = ptrName;
	}

	public void appendTXTItem(String item) {
		if (item.getBytes(StandardCharsets.UTF_8).length > 255) {
			throw new DNSException("TXT item longer than 255 bytes");
		}
		txtItems.add(item);
		int eq = item.indexOf('=');
		if (eq > 0) {
			txtprops.setProperty(item.substring(0, eq), item.substring(eq + 1));
		} else {
			txtprops.setProperty(item, "");
		}
	}

	public void setSrvData(int port, String target) {
		this.port = port;
		this.targetName = target;
	}

	private int rdataLength() {
		switch (type) {
		case A:
			return 4;
		case PTR:
			return DNSBuffer.nameByteLength(ptrDataName) + 1;
		case SRV:
			return 6 + DNSBuffer.nameByteLength(targetName) + 1;
		case TXT:
			int ln = 0;
			for (String item : txtItems) {
				ln += 1 + item.getBytes(StandardCharsets.UTF_8).length;
			}
			return ln;
		default:
			return 0;
		}
	}

	public int length() {
		// name + its closing zero, type, class, ttl, rdlength, rdata
		return DNSBuffer.nameByteLength(name) + 1 + 2 + 2 + 4 + 2 + rdataLength();
	}

	public void serialize(DNSBuffer buf) {
		buf.checkRemaining(length());
		buf.writeName(name);
		buf.writeShort(type.qtype);
		buf.writeShort(1); // class IN
		buf.writeInt(ttl);
		buf.writeShort(rdataLength());
		switch (type) {
		case A:
			for (String octet : Aipaddress.split("\\.")) {
				buf.writeByte(Integer.parseInt(octet));
			}
			break;
		case PTR:
			buf.writeName(ptrDataName);
			break;
		case SRV:
			buf.writeShort(0); // priority
			buf.writeShort(0); // weight
			buf.writeShort(port);
			buf.writeName(targetName);
			break;
		case TXT:
			for (String item : txtItems) {
				byte[] b = item.getBytes(StandardCharsets.UTF_8);
				buf.writeByte(b.length);
				buf.writeBytes(b);
			}
			break;
		default:
			break;
		}
	}

	private void parse(DNSBuffer buf) {
		name = buf.readName();
		type = Type.getType(buf.readShort());
		short rclass = buf.readShort();
		if ((rclass & 0x7fff) != 1) {	// the top bit asks to flush cached records and is not part of the class
			throw new DNSException("only class IN supported.  (got " + rclass + ")");
		}
		ttl = buf.readInt();
		int rdlength = buf.readShort() & 0xffff;
		buf.checkRemaining(rdlength);
		int end = buf.position() + rdlength;
		switch (type) {
		case A:
			Aipaddress = buf.readByte() + "." + buf.readByte() + "." + buf.readByte() + "." + buf.readByte();
			break;
		case PTR:
			ptrDataName = buf.readName();
			break;
		case SRV:
			buf.readShort(); // priority
			buf.readShort(); // weight
			port = buf.readShort() & 0xffff;
			targetName = buf.readName();
			break;
		case TXT:
			while (buf.position() < end) {
				appendTXTItem(new String(buf.readBytes(buf.readByte()), StandardCharsets.UTF_8));
			}
			break;
		default:
			break;
		}
		buf.skip(end - buf.position());
	}

	public String getRdataString() {
		switch (type) {
		case A:
			return Aipaddress;
		case PTR:
			return ptrDataName;
		case SRV:
			return targetName + ":" + port;
		case TXT:
			return txtItems.toString();
		default:
			return "";
		}
	}

	public String toString() {
		return name + " " + type + " " + getRdataString();
	}
}

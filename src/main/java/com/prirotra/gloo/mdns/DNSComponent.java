package com.prirotra.gloo.mdns;

/**
 * Base of the parts of a DNS message (questions and resource records): each one knows the
 * number of bytes it takes on the wire and writes itself into a DNSBuffer.
 */
public abstract class DNSComponent {

	/**
	 * Record and query types, with their codes on the wire. Codes the app does not use read as OTHER.
	 */
	public enum Type {
		A(1),
		PTR(12),
		TXT(16),
		SRV(33),
		ANY(255),
		OTHER(0);

		public final int qtype;

		Type(int qtype) {
			this.qtype = qtype;
		}

		public static Type getType(short qtype) {
			int code = qtype & 0xffff;
			for (Type t : values()) {
				if (t.qtype == code) {
					return t;
				}
			}
			return OTHER;
		}
	}

	public abstract int length();

	public abstract void serialize(DNSBuffer buf);
}

package com.prirotra.gloo.mdns;

public class DNSQuestion extends DNSComponent {
	
	public Type			type;
	public String		name;
	
	public DNSQuestion(Type type, String name) {
		this.type = type;
		this.name = name;
	}

	public DNSQuestion(DNSBuffer buf) {
		parse(buf);
	}

	public int length() {
		// This must equal the bytes serialize writes, because DNSMessage sizes its buffer from it.
		return DNSBuffer.nameByteLength(name) + 1 + 2 + 2; // name length + length byte + qtype + qclass
	}

	public void serialize(DNSBuffer buf) {
		buf.checkRemaining(length());
		
		buf.writeName(name);
		
		buf.writeShort(type.qtype);
		buf.writeShort(1); // qclass IN = 1
	}

	private void parse(DNSBuffer buf) {
		name = buf.readName();
		
		short qtype = buf.readShort();
		type = Type.getType(qtype);
		
		short qclass = buf.readShort();
		// Any other class throws and aborts parsing of the whole message. The top bit asks for a
		// unicast reply and is not part of the class.
		if ((qclass & 0x7fff) != 1) {
			throw new DNSException("only class IN supported.  (got " + qclass + ")");
		}
	}
	
	public String toString() {
		return type.toString() + "? " + name;
	}

}

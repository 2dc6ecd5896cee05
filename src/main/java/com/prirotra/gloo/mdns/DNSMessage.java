package com.prirotra.gloo.mdns;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DNSMessage {

	/**
	 * Shared by every instance. As a short it wraps from 32767 to -32768.
	 */
	private static short	nextMessageId	= 0;
	
	private short		messageId			= 0;
	private int			flags					= 0x0000;
	
	private LinkedList<DNSQuestion>		questions	= new LinkedList<DNSQuestion>();
	private LinkedList<DNSAnswer>		answers		= new LinkedList<DNSAnswer>();
	private LinkedList<DNSAuthority>		authority		= new LinkedList<DNSAuthority>();
	private LinkedList<DNSAdditional>	additional	= new LinkedList<DNSAdditional>();
	
	private String TAG = "DNSMessage";
	
	// will provide one-at-a-time access to the value of certain different types of fields
	// use getNextXXX() on the DNSMessage to get the next (query/answer/etc)
	// and the iteration will return to start when you re-use it on the same message
	// This is designed to make it easier to iterate over individual entries without
	// having to expose all the different types of components
	private int nextQues = 0;
	/**
	 * These counters hold the 1-based position of the next match to return. nextQues instead goes
	 * from 0 to 1 once and stays there.
	 */
	private int nextANS = 1;
	private int nextTXT = 1;
	private int nextANSSRV = 1;
	private int nextSRV = 1;

	/**
	 * constructs a simple mdns query message
	 */
	public DNSMessage() {
		super();
		messageId = nextMessageId++;
	}
	
	/**
	 * constructs a simple mdns query message with the initial question section set
	 * name - the name to query
	 */
	public DNSMessage(String name) {
		super();
		messageId = nextMessageId++;
		questions.add(new DNSQuestion(DNSComponent.Type.ANY, name));
	}
	
	/**
	 * constructs a simple mdns query message with the initial question section set
	 * name - the name to query
	 * type - the type of records to query
	 */
	public DNSMessage(String name, DNSComponent.Type type) {
		super();
		messageId = nextMessageId++;
		questions.add(new DNSQuestion(type, name));
	}
	
	/**
	 * creates a message by parsing the provided binary representation
	 */
	public DNSMessage(byte[] msg) {
		super();
		// A parsed message keeps the id from its header and does not consume nextMessageId.
		this.parse(msg, 0, msg.length);
	}
	
	/**
	 * creates a message by parsing the provided binary representation
	 */
	public DNSMessage(byte[] msg, int offset, int len) {
		super();
		this.parse(msg, offset, len);
	}
	
	/**
	 * returns a string describing some aspects of the current state of the message
	 */
	public String describeContent() {
		String rv = "DNS message contains the following: \n";
		rv += " - " + questions.size() + " questions\n";
		rv += " - " + answers.size() + " answers\n";
		rv += " - " + authority.size() + " authority\n";
		rv += " - " + additional.size() + " additional\n";
		return rv;
	}

	/**
	 * appends an answer to the message
	 */
	public void appendAnswer(DNSAnswer answer) {
		answers.add(answer);
	}
	
	/**
	 * modifies the flags field of the message for use as a response
	 */
	public void setResponseFlag() {
		// XOR toggles bit 15 (response) and bit 10 (authoritative), so starting from 0 the flags
		// become 0x8400. A second call clears both bits again.
		flags ^= (1 << 10) | (1 << 15);
	}
	
	/**
	 * returns the first A record found in the answers that provides information on the given host name
	 */
	public DNSAnswer getARecordByTargetName(String targetName) {
		// Only the first label is compared, as a prefix. So "host.local" also matches an answer
		// named "hostname.other".
		String[] targSplit = targetName.split("\\.");
		for (DNSAnswer answ : answers) {
			if (answ.type == DNSComponent.Type.A && answ.name.startsWith(targSplit[0])) {
				return answ;
			}
		}
		return null;
	}
	
	/**
	 * returns the first ANY question whose name ends with the name provided,
	 * but only on the first call on this message; later calls return null
	 * matchingName is the name you are looking for
	 */
	public DNSQuestion getNextMatchingQuestion(String matchingName) {
		if (matchingName == null) return null;
		DNSQuestion rv = null;
		for (DNSQuestion quest : questions) {
			if (quest.type == DNSComponent.Type.ANY && quest.name != null && quest.name.endsWith(matchingName)) {
				// nextQues is never reset, so only the first call on a message can return a
				// question.
				if (nextQues == 0) {
					rv = quest;
					nextQues++;
					break;
				}
			}
		}
		return rv;
	}

	/**
	 * returns the first TXT answer whose name ends with the name provided, or null if none
	 * matchingName is name you are looking for
	 */
	public DNSAnswer getFirstMatchingTXTAnswer(String matchingName) {
		if (matchingName == null) return null;
		for (DNSAnswer answ : answers) {
			// Names shorter than two characters are skipped.
			if (answ.name != null && answ.name.length() >= 2 && answ.type == DNSComponent.Type.TXT) {
				
				if (answ.name.endsWith(matchingName)) {
					return answ;
				}
			}
		}
		return null;
	}

	/**
	 * returns the first PTR answer whose name ends with the name provided, or null if none
	 * matchingName is name you are looking for
	 */
	public DNSAnswer getFirstMatchingPTRAnswer(String matchingName) {
		if (matchingName == null) return null;
		for (DNSAnswer answ : answers) {
			if (answ.name != null && answ.name.length() >= 2 && answ.type == DNSComponent.Type.PTR) {
				
				if (answ.name.endsWith(matchingName)) {
					return answ;
				}
			}
		}
		return null;
	}

	/**
	 * returns the next TXT record found in the answers, then in the additional records
	 * If the current caller hits the end of the list, the list resets and will return null instead of the answer
	 * Assumes your iterator will come back around at some point and just re-starts it without the caller knowing
	 */
	public DNSAnswer getNextTXT() {
		// Answers are walked before additional records, each with its own counter. With 2 TXT
		// answers and 1 TXT additional, calls return a1, a2, add1, null, then a1 again.
		int x = 0;
		for (DNSAnswer answ : answers) {
			if (answ.type == DNSComponent.Type.TXT) {
				x++;
				if (x == nextANS) {
					nextANS++;
					return answ;
				}
			}
		}
		x = 0;
		for (DNSAdditional answ : additional) {
			if (answ.type == DNSComponent.Type.TXT) {
				x++;
				if (x == nextTXT) {
					nextTXT++;
					return answ;
				}
			}
		}
		// at end of list, reset and return null
		nextANS = 1;
		nextTXT = 1;
		return null;
	}

	/**
	 * returns the next SRV record found in the answers, then in the additional records
	 * If the current caller hits the end of the list, the list resets and will return null instead of the answer
	 * Assumes your iterator will come back around at some point and just re-starts it without the caller knowing
	 */
	public DNSAnswer getNextSRV() {
		int x = 0;
		for (DNSAnswer answ : answers) {
			if (answ.type == DNSComponent.Type.SRV) {
				x++;
				if (x == nextANSSRV) {
					nextANSSRV++;
					return answ;
				}
			}
		}
		x = 0;
		for (DNSAdditional answ : additional) {
			if (answ.type == DNSComponent.Type.SRV) {
				x++;
				if (x == nextSRV) {
					nextSRV++;
					return answ;
				}
			}
		}
		// at end of list, reset and return null
		nextSRV = 1;
		nextANSSRV = 1;
		return null;
	}
	
	/**
	 * returns the byte length of the message header plus any questions and answers contained within
	 */
	public int length() {
		// Authority and additional records are neither counted here nor serialized. That is why
		// nscount and arcount are written as 0.
		int ln = 12; // message header length
		for (DNSQuestion dnsq : questions) {
			ln += dnsq.length();
		}
		for (DNSAnswer dnsr : answers) {
			ln += dnsr.length();
		}
		return ln;
	}

	/**
	 * returns a byte array serialized version of the header, questions and answers of this message
	 */
	public byte[] serialize() {
		// The buffer is sized exactly from length(), so each component's length() must equal the
		// bytes its serialize writes.
		DNSBuffer buf = new DNSBuffer(length());
		
		buf.writeShort(messageId); // messageId
		buf.writeShort(flags); // bitfields
		buf.writeShort(questions.size()); // qdcount
		buf.writeShort(answers.size()); // ancount
		buf.writeShort(0); // nscount
		buf.writeShort(0); // arcount
		
		for (DNSQuestion dnsq : questions) {
			dnsq.serialize(buf);
		}
		for (DNSAnswer dnsr : answers) {
			dnsr.serialize(buf);
		}
		
		return buf.bytes;
	}
	
	/**
	 * fills this message by parsing the given byte array
	 */
	private void parse(byte[] msg, int offset, int len) {
		DNSBuffer buf = new DNSBuffer(msg, offset, len);
		
		messageId = buf.readShort();
		// Header flags are discarded, so a parsed message always has flags 0.
		buf.readShort(); // bitfields, ignored
		// readShort yields a signed short. A count above 32767 turns negative, and its loop then
		// reads no records.
		int qdcount = buf.readShort();
		int ancount = buf.readShort();
		int nscount = buf.readShort();
		int arcount = buf.readShort();
		// Sections must be read in wire order, since each record starts where the previous one
		// ended.
		questions.clear();
		for (int x = 0; x < qdcount; x++) {
			questions.add(new DNSQuestion(buf));
		}
		answers.clear();
		for (int x = 0; x < ancount; x++) {
			answers.add(new DNSAnswer(buf));
		}
		authority.clear();
		for (int x = 0; x < nscount; x++) {
			authority.add(new DNSAuthority(buf));
		}
		additional.clear();
		for (int x = 0; x < arcount; x++) {
			additional.add(new DNSAdditional(buf));
		}
	}
	
	/**
	 * returns a simple slightly prettier string representation of the questions, answers, authority and additional content
	 * This is a representation intended simply for convenience - use serialize() for any/all operations on the
	 * underlying data vs. this string
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for (DNSQuestion dnsq : questions) {
			sb.append("Q:\n" + dnsq.toString() + "\n");
		}
		
		// TreeMap groups answers by name in sorted order, so the printed order can differ from
		// wire order.
		Map<String, List<DNSAnswer>> answs = new TreeMap<String, List<DNSAnswer>>();
		
		for (DNSAnswer dnsa : answers) {
			List<DNSAnswer> byName = null;
			if (answs.containsKey(dnsa.name)) {
				byName = answs.get(dnsa.name);
			} else {
				byName = new LinkedList<DNSAnswer>();
				answs.put(dnsa.name, byName);
			}
			byName.add(dnsa);
		}
		
		for (Map.Entry<String, List<DNSAnswer>> byName : answs.entrySet()) {
			sb.append(byName.getKey() + "\n");
			for (DNSAnswer answ : byName.getValue()) {
				sb.append("  " + answ.type.toString() + " " + answ.getRdataString() + "\n");
			}
		}
		
		for (DNSAuthority nsa : authority) {
			sb.append(nsa.toString() + "\n");
		}
		
		for (DNSAdditional adl : additional) {
			sb.append(adl.toString() + "\n");
		}
		
		return sb.toString();
	}
}

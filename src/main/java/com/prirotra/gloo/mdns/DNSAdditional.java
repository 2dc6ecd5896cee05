/*
 * Types a record from a message's additional section; the DNSAnswer constructor reads it from the
 * buffer.
 */
package com.prirotra.gloo.mdns;

public class DNSAdditional extends DNSAnswer {

	public DNSAdditional(DNSBuffer buf) {
		super(buf);
	}
}

/*
 * Types a record from a message's authority section; the DNSAnswer constructor reads it from the
 * buffer.
 */
package com.prirotra.gloo.mdns;

public class DNSAuthority extends DNSAnswer {

	public DNSAuthority(DNSBuffer buf) {
		super(buf);
	}
}

package com.prirotra.gloo.mdns;

/**
 * Runtime exception that indicates a problem parsing, deserializing,
 * or otherwise using dns messages of various kinds
 */
public class DNSException extends RuntimeException {

	/**
	 * Unchecked, so parse failures propagate through constructors that declare no throws clause.
	 */
	private static final long	serialVersionUID	= 1L;

	public DNSException() {
		super();
	}
	public DNSException(String msg) {
		super(msg);
	}
	public DNSException(Throwable t) {
		super(t);
	}
	public DNSException(String msg, Throwable t) {
		super(msg, t);
	}

}

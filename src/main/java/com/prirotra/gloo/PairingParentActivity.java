package com.prirotra.gloo;

/** parent side of pairing / unpairing */
public interface PairingParentActivity {
	/**
	 * @param details json of pairing device
	 * @param action pairing/unpairing
	 */
	public abstract void pairConfirmedCallBack(final GlooDevice details,
			String action);

	/** nearby devices found by an mDNS search (PairingSearchActivity lists them) */
	default void searchResults(java.util.Iterator<GlooDevice> itr) {}

	/** the mDNS search has ended */
	default void searchComplete() {}
}

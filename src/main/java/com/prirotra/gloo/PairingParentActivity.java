package com.prirotra.gloo;

/** parent side of pairing / unpairing */
public interface PairingParentActivity {
	/**
	 * @param details json of pairing device
	 * @param action pairing/unpairing
	 */
	public abstract void pairConfirmedCallBack(final GlooDevice details,
			String action);
}

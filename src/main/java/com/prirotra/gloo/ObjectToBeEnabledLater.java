/*
 * Holds an enabled flag that starts false until a subclass turns it on.
 */
package com.prirotra.gloo;

public class ObjectToBeEnabledLater {

	
	private boolean enabled;

	public ObjectToBeEnabledLater() {
		super();
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

}

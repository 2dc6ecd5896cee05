package com.prirotra.gloo.iab;

/**
 * The answer of a billing call: the billing service's response code and a message for the user.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}

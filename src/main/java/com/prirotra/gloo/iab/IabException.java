/*
 * Exception that carries an IabResult; every constructor funnels into the (IabResult, Exception)
 * one, which takes the exception message from the result.
 */
package com.prirotra.gloo.iab;

public class IabException extends Exception {
	IabResult mResult;


	public IabException(IabResult r) {
		this(r, null);
	}


	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}


	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}


	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}


	public IabResult getResult() {
		return mResult;
	}
}

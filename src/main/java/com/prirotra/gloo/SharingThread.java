/*
 * Contract for a background share: the caller hands it a progress dialog, starts or cancels it,
 * then reads bytes posted, result code, reason phrase, result text and JSONIntent; codes 92 to 99
 * name failure causes.
 */
package com.prirotra.gloo;

import android.app.ProgressDialog;

public interface SharingThread {
	public void setProgressDialog(ProgressDialog pd);
	public void start();
	public void cancel();
	public long getEntitySizePosted();
	public int getResultCode();
	public String getReasonPhrase();
	public static final int CODE_BAD_FILE = 95;
	public static final int CODE_NULL_JSON_INTENT_STRING = 93;
	public static final int CODE_HANDLER_EXPIRED = 92;
	public static final int CODE_BAD_GLOO_URI =94;
	public static final int CODE_NO_ROUTE=97;
	public static final int CODE_REFUSED = 96;
	public static final int CODE_PROTO = 98;
	public static final int CODE_UNKNOWN = 99;
	public String getResultText();
	public JSONIntent getJSONIntent();
}

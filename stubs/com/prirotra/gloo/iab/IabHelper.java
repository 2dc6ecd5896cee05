// Stand-in for the Play billing service (in-app purchases through Google Play), which cannot be reached here.
// Written from its caller DonateFragment. It answers every purchase as not bought: it holds no key, and nothing in it
// can mark a purchase paid.
package com.prirotra.gloo.iab;

import android.app.Activity;
import android.content.Context;

/**
 * Billing stand-in: every purchase ends unpaid.
 */
public class IabHelper {
	/** Response code of the answer: the billing service is not available. */
	public static final int BILLING_UNAVAILABLE = 3;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result);
	}

	public IabHelper(Context context) {
	}

	/** Answers at once, on the calling thread, that the item was not bought. */
	public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE,
				"Billing is not available: the donation was not made."));
	}
}

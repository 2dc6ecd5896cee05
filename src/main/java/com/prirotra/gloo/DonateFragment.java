/*
 * Shows the app's version name, read from the package manager, and a Donate button that starts a
 * purchase of the "donation" item through an IabHelper; the message of the purchase result is
 * written into the text view under the button. onAttach stores the host activity in parent and
 * reports this section's number to MainActivity. onCreateView reads versions and builds the helper
 * from parent, so it relies on onAttach having run first.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotra.gloo.iab.IabHelper;
import com.prirotra.gloo.iab.IabResult;

/**
 * The About - Donate section: the app's version, and a Donate button whose purchase goes through
 * the billing service. The answer of the billing service is shown under the button.
 */
public class DonateFragment extends Fragment {
	static final String SKU_DONATION = "donation";
	/**
	 * Set in onAttach; null before attach.
	 */
	private Activity parent = null;
	private IabHelper billing = null;

	public DonateFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parent = activity;
		((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_donate, container, false);

		TextView version = (TextView) rootView.findViewById(R.id.tv_version);
		try {
			version.setText("Version " + parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Shown when the package manager does not know this app's own package name.
			version.setText("Version unknown");
		}

		final TextView result = (TextView) rootView.findViewById(R.id.tv_donate_result);
		// A new helper each time the view is created.
		billing = new IabHelper(parent);

		Button donate = (Button) rootView.findViewById(R.id.button_donate);
		WifiSettingsFragment.setViewHilite(donate);
		donate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				billing.launchPurchaseFlow(parent, SKU_DONATION, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult res) {
						// Runs for each finished purchase flow, success or not.
						result.setText(res.getMessage());
					}
				});
			}
		});
		return rootView;
	}
}

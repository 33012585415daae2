/*
 * Shows a failed ad list load to the user as a long toast over the offerwall activity, with the
 * failed reply's message unchanged.
 */
package com.elbelor.sdk.offerwall.innoclick;

import android.widget.Toast;

import com.elbelor.sdk.offerwall.innoclick.listener.AdListViewListener;

/**
 * The offerwall screen shows why its list didn't load.
 */
class SDKActivityAdListViewListener implements AdListViewListener {
	private final InnovalueSDKActivity activity;

	SDKActivityAdListViewListener(InnovalueSDKActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadFailed(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}

/*
 * Asks the server's "total" path for the user's points and gives the listener the reply's "tid"
 * and "point" as strings, or the error.
 */
package com.elbelor.sdk.offerwall.innoclick;

import android.content.Context;

import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;

import org.json.JSONObject;

class TotalPointIdCallback extends ServerIdCallback {
	private final InnovalueListener listener;

	TotalPointIdCallback(InnovalueSDK sdk, Context context, InnovalueListener listener) {
		super(sdk, "total", null);
		this.listener = listener;
	}

	@Override
	public void onReply(JSONObject result, String error) {
		if (error != null) {
			listener.onFailedCheckForPoint(error);
		} else {
			// optString returns an empty string for a missing key, so a reply without them still
			// reaches onCheckedPointReceive.
			listener.onCheckedPointReceive(result.optString("tid"), result.optString("point"));
		}
	}
}

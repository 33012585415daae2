package com.elbelor.sdk.offerwall.innoclick;

import android.content.Context;

import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;

import org.json.JSONObject;

/**
 * Sends an execute request through the shared server-call base, with no extra value. Each reply
 * leads to exactly one listener call: onErrorExecute with the error text when there is one,
 * otherwise onExecuted, with nothing read from the result.
 */
class ExecuteIdCallback extends ServerIdCallback {
	private final InnovalueListener listener;

	ExecuteIdCallback(InnovalueSDK sdk, Context context, InnovalueListener listener) {
		super(sdk, "execute", null);
		this.listener = listener;
	}

	@Override
	public void onReply(JSONObject result, String error) {
		if (error != null) {
			listener.onErrorExecute(error);
		} else {
			listener.onExecuted();
		}
	}
}

/*
 * Ends the join step: once ServerIdCallback has checked IdTask's IDs and posted them to the
 * server's "join" path with no price, the listener hears whether joining failed or succeeded.
 */
package com.elbelor.sdk.offerwall.innoclick;

import android.content.Context;

import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;

import org.json.JSONObject;

class JoinCompleteIdCallback extends ServerIdCallback {
	private final InnovalueListener listener;

	JoinCompleteIdCallback(InnovalueSDK sdk, Context context, InnovalueListener listener) {
		super(sdk, "join", null);
		this.listener = listener;
	}

	@Override
	public void onReply(JSONObject result, String error) {
		if (error != null) {
			listener.onErrorJoin(error);
		} else {
			listener.onJoined();
		}
	}
}

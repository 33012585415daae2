/*
 * Sends the list request through the shared server-call base with the command list and no extra
 * value, taking the user from the given user data rather than the SDK's config. On a reply it
 * records the account ID and then passes the same result and error on to the caller's reply.
 */
package com.elbelor.sdk.offerwall.innoclick;

import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUser;
import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUserData;
import com.elbelor.sdk.offerwall.innoclick.network.InnovalueApi;

import org.json.JSONObject;

/**
 * Loads the ad list for the list view's config. The IDs, and the account that the server's reply
 * names, are kept on the SDK's config, where the offerwall screen looks for them on return.
 */
public class AdListIdCallback extends ServerIdCallback {
	private final InnovalueUserData userData;
	private final InnovalueApi.Reply reply;

	public AdListIdCallback(InnovalueUserData userData, InnovalueApi.Reply reply) {
		// Always bound to the SDK singleton; the list request has no extra value.
		super(InnovalueSDK.getInstance(), "list", null);
		this.userData = userData;
		this.reply = reply;
	}

	@Override
	InnovalueUser user() {
		return userData.getUser();
	}

	@Override
	public void onReply(JSONObject result, String error) {
		if (result != null) {
			// optString gives an empty string when the reply has no account field, so the stored
			// ID becomes empty rather than keeping an old one.
			sdk.getConf().getUser().setAccountID(result.optString("account"));
		}
		// Called on both success and error, after the account is stored, so the caller already
		// sees the new ID.
		reply.onReply(result, error);
	}
}

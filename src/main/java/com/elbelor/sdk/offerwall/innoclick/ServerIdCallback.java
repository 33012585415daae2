/*
 * The step between IdTask and the server shared by the join, mission and total requests:
 * subclasses pick the path and price and implement onReply, which gets both ID check failures and
 * server replies.
 */
package com.elbelor.sdk.offerwall.innoclick;

import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUser;
import com.elbelor.sdk.offerwall.innoclick.network.InnovalueApi;
import com.elbelor.sdk.offerwall.innoclick.task.IdCallback;

/**
 * The IdTask callbacks' common part: the IDs go to validateUserIds; the first missing one's
 * message, or the server's reply to the request with the user's IDs, goes to onReply.
 */
abstract class ServerIdCallback implements IdCallback, InnovalueApi.Reply {
	final InnovalueSDK sdk;
	private final String path;
	private final String price;

	/**
	 * The join, mission and total callbacks all pass a null price, so request leaves the "price"
	 * pair out of the form.
	 */
	ServerIdCallback(InnovalueSDK sdk, String path, String price) {
		this.sdk = sdk;
		this.path = path;
		this.price = price;
	}

	// the user whose pid and userID go with the request
	InnovalueUser user() {
		return sdk.getConf().getUser();
	}

	@Override
	public void onIds(String androidId, String adId, String mac) {
		String msg = sdk.validateUserIds(androidId, adId, mac);
		// A non-null message means an ID failed the check: no request is sent, and onReply gets
		// the message with a null result, just as for a server failure.
		if (msg != null) {
			onReply(null, msg);
			return;
		}
		InnovalueUser user = user();
		InnovalueApi.request(path, user.getLocaleCode(), this, "pid", user.getPid(), "userID", user.getUserID(),
				"androidID", androidId, "adID", adId, "mac", mac, "price", price);
	}
}

package com.elbelor.sdk.offerwall.innoclick;

import android.content.Context;

import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;

import org.json.JSONObject;

/**
 * Sends a buy request through the shared server-call base with the command buy and the price as
 * decimal text, so 600 is sent as "600". Each reply leads to exactly one listener call: a non-null
 * error goes to onFailedByPointBuy, otherwise the reply's point and ptc fields go to
 * onPointByResult, as empty strings when a field is missing.
 */
class BuyPointIdCallback extends ServerIdCallback {
	private final InnovalueListener listener;

	BuyPointIdCallback(InnovalueSDK sdk, Context context, int price, InnovalueListener listener) {
		super(sdk, "buy", String.valueOf(price));
		this.listener = listener;
	}

	@Override
	public void onReply(JSONObject result, String error) {
		if (error != null) {
			listener.onFailedByPointBuy(error);
		} else {
			listener.onPointByResult(result.optString("point"), result.optString("ptc"));
		}
	}
}

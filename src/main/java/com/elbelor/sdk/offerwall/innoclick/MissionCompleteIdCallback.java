/*
 * Ends the mission step: the checked IDs go to the server's "mission" path with no price, and the
 * reply's error, or its absence, picks which listener callback runs.
 */
package com.elbelor.sdk.offerwall.innoclick;

import android.content.Context;

import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;

import org.json.JSONObject;

class MissionCompleteIdCallback extends ServerIdCallback {
	private final InnovalueListener listener;

	MissionCompleteIdCallback(InnovalueSDK sdk, Context context, InnovalueListener listener) {
		super(sdk, "mission", null);
		this.listener = listener;
	}

	@Override
	public void onReply(JSONObject result, String error) {
		if (error != null) {
			// A failed ID check and a server refusal both arrive here as the error text.
			listener.onErrorMission(error);
		} else {
			listener.onMissionCompleted();
		}
	}
}

/*
 * Ties the title bar's buttons to the offerwall activity; the page argument is not used, so both
 * buttons act the same on every page.
 */
package com.elbelor.sdk.offerwall.innoclick;

import com.elbelor.sdk.offerwall.innoclick.listener.ItemListener;

/**
 * The offerwall screen's title bar: the left button closes the screen (the close listener gets
 * true), the right one reloads the list.
 */
class SDKActivityItemListener implements ItemListener {
	private final InnovalueSDKActivity activity;

	SDKActivityItemListener(InnovalueSDKActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLeftButtonClick(String page) {
		// The flag is set before finish so it is already true when the screen's destruction
		// reaches the close listener.
		InnovalueSDK.getInstance().setDestroyFlag(true);
		activity.finish();
	}

	@Override
	public void onRightButtonClick(String page) {
		activity.refreshList();
	}
}

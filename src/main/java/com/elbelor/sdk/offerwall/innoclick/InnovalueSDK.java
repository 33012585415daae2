/*
 * Holds one process-wide SDK object that carries the user configuration and opens the offerwall
 * screen or an embeddable list view. Callers fill the shared user data through getConf and
 * setUserName, then startInnovalueActivity hands that data to InnovalueSDKActivity in the intent
 * extra "mUser". When that activity is destroyed it calls onDestroy here, which reports
 * destroyFlag to the registered close listener. The point and mission calls each start an IdTask
 * with a callback object that holds this SDK, the context and the caller's listener.
 */
package com.elbelor.sdk.offerwall.innoclick;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUserData;
import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueCloseListener;
import com.elbelor.sdk.offerwall.innoclick.listener.InnovalueListener;
import com.elbelor.sdk.offerwall.innoclick.logger.Logger;
import com.elbelor.sdk.offerwall.innoclick.resource.StringResource;
import com.elbelor.sdk.offerwall.innoclick.task.IdTask;
import com.elbelor.sdk.offerwall.innoclick.ui.view.InnovalueAdListView;

public class InnovalueSDK {
	/**
	 * Created by getInstance on first use; clearInstance drops it, so the next getInstance builds
	 * a new object with fresh user data.
	 */
	private static InnovalueSDK instance = null;
	private InnovalueCloseListener closeListener;
	/**
	 * Package-visible, so other code in this package can read it; it starts non-null, but getConf
	 * and setUserName recreate it if it has been set to null.
	 */
	InnovalueUserData userData = new InnovalueUserData();
	/**
	 * Passed to the close listener on destroy; it is reset to false each time the activity is
	 * started and after each destroy.
	 */
	private boolean destroyFlag = false;
	private InnovalueAdListView adListView;
	private static final String logTag = InnovalueSDK.class.getSimpleName();
	
	private InnovalueSDK() {
		
	}
	
	public static InnovalueSDK getInstance() {
		if (instance == null) {
			instance = new InnovalueSDK();
		}
		
		return instance;
	}
	
	public void clearInstance() {
		instance = null;
	}

	public InnovalueUserData getConf() {
		if (userData == null) {
			userData = new InnovalueUserData();
		}

		return userData;
	}
	
	public void clearUserData() {
		userData.clearUserInfo();
	}
	
	/**
	 * Sets only the pid; any user ID already stored is kept.
	 */
	public void setUserName(String appID) {
		if (userData == null) {
			userData = new InnovalueUserData();
		}
		
		userData.getUser().setPid(appID);
	}

	// user input appID and userID
	public void setUserName(String appID, String userID) {
		if (userData == null) {
			userData = new InnovalueUserData();
		}
		
		userData.getUser().setPid(appID);
		userData.getUser().setUserID(userID);
	}

	public void startInnovalueActivity(Context context) {
		Logger.debug(logTag, "startInnovalueActivity");
		Intent intent = new Intent(context, InnovalueSDKActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mUser", userData);
        context.startActivity(intent);
        // Clears any listener left from an earlier launch, so a plain launch never reports to an
        // old listener.
        closeListener = null;
        destroyFlag = false;
	}

	public void startInnovalueActivity(Context context, InnovalueCloseListener closeListener) {
		Logger.debug(logTag, "startInnovalueActivity");
		// Must run before the assignment below, because the one-argument version sets
		// closeListener to null.
		startInnovalueActivity(context);
        this.closeListener = closeListener;
	}
	
	public void setDestroyFlag(boolean destroyFlag) {
		Logger.debug(logTag, "setDestroyFlag : flag=" + destroyFlag);
		this.destroyFlag = destroyFlag;
	}
	
	/**
	 * Called from InnovalueSDKActivity.onDestroy; with no listener registered it only logs an
	 * error.
	 */
	public void onDestroy() {
		if (closeListener != null) {
			Logger.debug(logTag, "onDestroy : flag=" + this.destroyFlag);
			closeListener.onClose(destroyFlag);
		} else {
			Logger.error(logTag, "onDestroy : closeListener null");
		}
	}

	public View createOfferwallListView(Context context) {
		// Kept so refreshOfferwallListView can refresh it, and a second call replaces the kept
		// view; it gets a null listener and false, whereas the activity passes its own listener
		// and true.
		adListView = new InnovalueAdListView(context, userData, null, false);
		return adListView.initView();
	}

	public void refreshOfferwallListView(Context context) {
		if (adListView != null) {
			adListView.refreshView();
		}
	}

	// returns an error message for the first missing ID, or stores all IDs and returns null
	final String validateUserIds(String android_id, String ad_id, String mac) {
		Logger.debug(logTag, "setIDTaskResult : android_id=" + android_id + ", ad_id=" + ad_id + ", mac=" + mac);
		String msg = null;
		// The IDs are checked in the order android_id, ad_id, mac, so with both ad_id and mac null
		// the message names only the ad ID; each message uses the user's locale code.
		if (android_id == null) {
			msg = StringResource.getString(StringResource.ANDROID_ID_FAILED, userData.getUser().getLocaleCode());

		} else if (ad_id == null) {
			msg = StringResource.getString(StringResource.AD_ID_FAILED, userData.getUser().getLocaleCode());

		} else if (mac == null) {
			msg = StringResource.getString(StringResource.MAC_ADDRESS_FAILED, userData.getUser().getLocaleCode());

		}

		if (msg == null) {
			userData.getUser().setAndroidID(android_id);
			userData.getUser().setAdID(ad_id);
			userData.getUser().setMacAddress(mac);
		}

		return msg;
	}

	/**
	 * These five methods differ only in the callback class they hand to IdTask; for getBuyPoint,
	 * the price travels inside the BuyPointIdCallback.
	 */
	public void getTotalPoint(final Context context, final InnovalueListener innovalueListener){
		new IdTask(context, new TotalPointIdCallback(this, context, innovalueListener)).execute();
	}

	public void getBuyPoint(final Context context, final int price, final InnovalueListener innovalueListener){
		new IdTask(context, new BuyPointIdCallback(this, context, price, innovalueListener)).execute();
	}

	public void execute(final Context context,final InnovalueListener innovalueListener){
		new IdTask(context, new ExecuteIdCallback(this, context, innovalueListener)).execute();
	}

	public void joinComplete(final Context context,final InnovalueListener innovalueListener){
		new IdTask(context, new JoinCompleteIdCallback(this, context, innovalueListener)).execute();
	}

	public void missionComplete(final Context context,final InnovalueListener innovalueListener){
		new IdTask(context, new MissionCompleteIdCallback(this, context, innovalueListener)).execute();
	}


}

/*
 * Used through execute(): each lookup is guarded on its own, so a failed advertising ID or MAC
 * read leaves only that value null and logs it. onPostExecute then passes all three to the
 * callback in the order androidId, adId, mac.
 */
package com.elbelor.sdk.offerwall.innoclick.task;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.elbelor.sdk.offerwall.innoclick.logger.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Android ID, the advertising ID and the Wi-Fi MAC address off the main thread and hands
 * them to its callback on the main thread.
 */
public class IdTask extends AsyncTask<Void, Void, String[]> {
	private static final String logTag = IdTask.class.getSimpleName();
	private final Context context;
	private final IdCallback callback;

	public IdTask(Context context, IdCallback callback) {
		// Keeping the application context means the task does not hold on to the caller's activity
		// while it runs.
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(Void... params) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String adId = null;
		String mac = null;
		try {
			// AdvertisingIdClient blocks and must not be called on the main thread, which is why
			// this read happens in doInBackground.
			adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			Logger.error(logTag, "advertising id : " + e);
		}
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			mac = wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Logger.error(logTag, "mac address : " + e);
		}
		return new String[] {androidId, adId, mac};
	}

	@Override
	protected void onPostExecute(String[] ids) {
		callback.onIds(ids[0], ids[1], ids[2]);
	}
}

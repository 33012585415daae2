/*
 * IdTask calls onIds once, on the main thread, after its background read.
 */
package com.elbelor.sdk.offerwall.innoclick.task;

/**
 * Gets the device IDs that IdTask collected, each null where it couldn't be had.
 */
public interface IdCallback {
	void onIds(String androidId, String adId, String mac);
}

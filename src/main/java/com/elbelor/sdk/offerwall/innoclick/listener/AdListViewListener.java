/*
 * InnovalueAdListView calls it only on a failed load, and skips it when it was given a null
 * listener.
 */
package com.elbelor.sdk.offerwall.innoclick.listener;

/**
 * What the ad list reports to the screen that holds it.
 */
public interface AdListViewListener {
    void onLoadFailed(String message);
}

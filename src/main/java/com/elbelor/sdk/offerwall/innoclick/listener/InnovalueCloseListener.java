/*
 * A single callback that a host implements to learn that the offerwall screen has gone away.
 */
package com.elbelor.sdk.offerwall.innoclick.listener;

/**
 * Told when the offerwall screen is destroyed, with the SDK's destroy flag (true when the user
 * closed it with the title bar's close button).
 */
public interface InnovalueCloseListener {
    void onClose(boolean destroyed);
}

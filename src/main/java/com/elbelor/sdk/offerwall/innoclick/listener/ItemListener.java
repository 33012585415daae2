/*
 * SDKActivityItemListener implements it; createHeaderView calls it from the buttons' clicks.
 */
package com.elbelor.sdk.offerwall.innoclick.listener;

/**
 * The title bar's buttons, with the page the bar belongs to.
 */
public interface ItemListener {
    void onLeftButtonClick(String page);
    void onRightButtonClick(String page);
}

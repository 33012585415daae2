/*
 * Callback contract: the join, execute and mission steps each have a success callback and an error
 * callback taking a message string, and point results arrive as strings.
 */
package com.elbelor.sdk.offerwall.innoclick.listener;

/**
 * Innoclick event listener
 */

public interface InnovalueListener {
    void onJoined();
    void onErrorJoin(String error);

    void onExecuted();
    void onErrorExecute(String error);

    void onMissionCompleted();
    void onErrorMission(String error);

    void onPointByResult(String point, String ptc);
    void onCheckedPointReceive(String tid, String point);
    void onFailedCheckForPoint(String error);
    void onFailedByPointBuy(String error);
}

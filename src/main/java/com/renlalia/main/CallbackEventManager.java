/*
 * One shared instance fans MainActivity's lifecycle and result callbacks out to every registered
 * listener. A plug-in calls register once, and from then on each forwarded event reaches the
 * listeners in the order they registered.
 */
package com.renlalia.main;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event of the game's activity to every registered CallbackEvent, in the order they
 * registered.
 */
public class CallbackEventManager {
    private static final CallbackEventManager mInstance = new CallbackEventManager();

    /**
     * Copy-on-write lets a listener register during a dispatch without a
     * ConcurrentModificationException; the running loop keeps its snapshot, so the newcomer sees
     * only later events.
     */
    private final CopyOnWriteArrayList<CallbackEvent> mEvents = new CopyOnWriteArrayList<CallbackEvent>();

    public static CallbackEventManager Instance() {
        return mInstance;
    }

    /**
     * There is no duplicate check, so an object registered twice receives each event twice.
     */
    public void register(CallbackEvent event) {
        mEvents.add(event);
    }

    public void onResume() {
        for (CallbackEvent event : mEvents) event.onResume();
    }

    public void onPause() {
        for (CallbackEvent event : mEvents) event.onPause();
    }

    public void onDestroy() {
        for (CallbackEvent event : mEvents) event.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (CallbackEvent event : mEvents) event.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (CallbackEvent event : mEvents) event.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

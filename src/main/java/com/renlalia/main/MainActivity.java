/*
 * Extends Unity's player activity so that each lifecycle, activity-result and permission-result
 * callback is handled by the base class and then passed through the CallbackEventManager singleton
 * to the registered plug-ins.
 */
package com.renlalia.main;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity activity. It hands its events to the plug-ins through CallbackEventManager.
 */
public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onResume() {
        // Every override calls super first, so a plug-in always receives an event after the base
        // class has handled it.
        super.onResume();
        CallbackEventManager.Instance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CallbackEventManager.Instance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallbackEventManager.Instance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded unfiltered, so each plug-in must check requestCode itself to pick
        // out its own results.
        super.onActivityResult(requestCode, resultCode, data);
        CallbackEventManager.Instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallbackEventManager.Instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

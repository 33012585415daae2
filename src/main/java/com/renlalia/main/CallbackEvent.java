/*
 * Lifecycle, activity-result and permission-result callbacks that CallbackEventManager forwards
 * from MainActivity to each plug-in registered with it.
 */
package com.renlalia.main;

import android.content.Intent;

/**
 * Activity events that a plug-in receives once it registers with CallbackEventManager.
 */
public interface CallbackEvent {
    void onResume();
    void onPause();
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

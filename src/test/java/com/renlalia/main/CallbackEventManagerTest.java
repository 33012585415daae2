/*
 * Registers two plug-in listeners with CallbackEventManager, then drives a MainActivity through
 * resume, an activity result, a permissions result, pause and destroy. Each listener appends every
 * event it gets to its own log, and both logs must show the same events in the same order.
 */
package com.renlalia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackEventManagerTest {
    @Test
    public void everyEventOfTheActivityReachesEveryRegisteredPlugin() {
        // Registered before the activity is built, so the resume that setup performs is caught;
        // the log has no create event because CallbackEvent has none.
        StringBuilder first = register(), second = register();
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent login = new Intent(activity, MainActivity.class);
        activity.startActivityForResult(login, 7);
        // Delivers the result for request 7 with RESULT_OK, which is -1, giving " result 7 -1".
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        controller.pause().stop().destroy();
        // stop is not part of CallbackEvent, so the log goes straight from pause to destroy.
        assertEquals(" resume result 7 -1 permissions 3 pause destroy", first.toString());
        assertEquals(first.toString(), second.toString());
    }

    private static StringBuilder register() {
        // Each listener writes to its own builder, so comparing the two shows that every event
        // reached both.
        StringBuilder events = new StringBuilder();
        CallbackEventManager.Instance().register(new CallbackEvent() {
            public void onResume() { events.append(" resume"); }
            public void onPause() { events.append(" pause"); }
            public void onDestroy() { events.append(" destroy"); }
            public void onActivityResult(int request, int result, Intent data) { events.append(" result " + request + " " + result); }
            public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { events.append(" permissions " + request); }
        });
        return events;
    }
}

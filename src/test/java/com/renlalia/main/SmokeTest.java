package com.renlalia.main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("hon_un", a.getString(Resources.getStringResource(a, "app_name")));
        assertTrue(Resources.getDrawableResource(a, "pns_icon") != 0);
    }
}

/*
 * Answers every advertising ID request with the shared static id, with tracking never limited and
 * the context unused.
 */
package com.elbelor;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising ID, which Robolectric lacks (the real client
 * throws GooglePlayServicesNotAvailableException): a Robolectric shadow that hands out this
 * device's ID, made once per run; null stands for a device without one. Use with
 * {@code @Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")}.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    public static String id = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(id, false);
    }
}

/*
 * Hands out ids 1, 2, 3 and so on from one atomic counter shared across threads; the count starts
 * again with each process.
 */
package com.renlalia.message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each notification its own id, so that a new one is posted beside those already shown.
 */
public class NotificationID {
    private static final AtomicInteger lastID = new AtomicInteger(0);

    public static int getID() {
        return lastID.incrementAndGet();
    }
}

/*
 * Issues int request codes from a single process-wide atomic counter, so calls from any thread get
 * distinct values.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different while the app runs.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    public static int next() {
        // The counter starts at 0, so the first call returns 1.
        return lastId.incrementAndGet();
    }
}

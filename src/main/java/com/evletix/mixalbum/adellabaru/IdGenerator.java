package com.evletix.mixalbum.adellabaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes, a new one each call, so that PendingIntents do not replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The ids start at 1 and are unique across threads until the int wraps.
        return LAST.incrementAndGet();
    }
}

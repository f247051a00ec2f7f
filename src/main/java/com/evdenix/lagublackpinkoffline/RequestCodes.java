/*
 * An atomic counter: the first call returns 1, and concurrent calls never share a value until the
 * int wraps.
 */
package com.evdenix.lagublackpinkoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one each call, so that no PendingIntent replaces another. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}

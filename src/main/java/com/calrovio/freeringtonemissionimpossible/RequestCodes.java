package com.calrovio.freeringtonemissionimpossible;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on each call, so no two PendingIntents share one. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}

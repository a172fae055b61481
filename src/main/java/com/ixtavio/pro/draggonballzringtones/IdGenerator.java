/*
 * Hands out increasing ints from 1001. The increment is atomic, so concurrent callers never get
 * the same value until the int range wraps around.
 */
package com.ixtavio.pro.draggonballzringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one on every call. */
final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}

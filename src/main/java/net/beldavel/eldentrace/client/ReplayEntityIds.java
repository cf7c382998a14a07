package net.beldavel.eldentrace.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Negative ids for replay entities, counting down from -1 and wrapping back to -1 after
 * Integer.MIN_VALUE.
 */
final class ReplayEntityIds {
    private static final AtomicInteger NEXT = new AtomicInteger(-1);

    private ReplayEntityIds() {
    }

    static int next() {
        // After Integer.MIN_VALUE the next id returned is -1 again, so the counter never overflows
        // into positive ids.
        return NEXT.getAndUpdate(id -> id == Integer.MIN_VALUE ? -1 : id - 1);
    }
}

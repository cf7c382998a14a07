/*
 * Keeps a sliding window of one entity's recent frames and the ticks at which it took damage, both
 * in ascending tick order, and returns slices of either by inclusive tick range.
 */
package net.beldavel.eldentrace.core;

import java.util.ArrayDeque;
import java.util.List;

public final class EntityTraceBuffer {
    private final long duration;
    private final ArrayDeque<TraceEntityFrame> frames = new ArrayDeque<>();
    private final ArrayDeque<Long> hits = new ArrayDeque<>();

    public EntityTraceBuffer(int seconds) {
        if (seconds < 1 || seconds > Limits.MAX_SECONDS) {
            throw new IllegalArgumentException("Invalid duration");
        }
        this.duration = seconds * 20L;
    }

    /**
     * Frames must arrive in non-decreasing tick order; a second frame for the same tick replaces
     * the first, so stored ticks stay unique.
     */
    public void add(TraceEntityFrame frame) {
        long tick = frame.state().tick();
        if (!frames.isEmpty() && frames.getLast().state().tick() > tick) {
            throw new IllegalArgumentException("Invalid frame order");
        }
        if (!frames.isEmpty() && frames.getLast().state().tick() == tick) {
            frames.removeLast();
        }
        frames.addLast(frame);
        trim(tick);
    }

    /**
     * A hit must fall on the tick of the newest frame, and repeated hits in one tick are stored
     * once, so each stored hit matches a stored frame.
     */
    public void hit(long tick) {
        if (frames.isEmpty() || frames.getLast().state().tick() != tick) {
            throw new IllegalArgumentException("Damage needs an impact frame");
        }
        if (hits.isEmpty() || hits.getLast() != tick) {
            hits.addLast(tick);
            return;
        }
    }

    /**
     * Drops entries older than tick minus duration; with 5 seconds (100 ticks) at tick 1000, tick
     * 900 stays and tick 899 goes.
     */
    public void trim(long tick) {
        while (!frames.isEmpty() && frames.getFirst().state().tick() < tick - duration) {
            frames.removeFirst();
        }
        while (!hits.isEmpty() && hits.getFirst() < tick - duration) {
            hits.removeFirst();
        }
    }

    public boolean empty() {
        return frames.isEmpty();
    }

    public long lastDamage() {
        return hits.isEmpty() ? Long.MIN_VALUE : hits.getLast();
    }

    public List<TraceEntityFrame> frames(long from, long to) {
        return frames.stream().filter(frame -> frame.state().tick() >= from
                && frame.state().tick() <= to).toList();
    }

    public List<Long> hits(long from, long to) {
        return hits.stream().filter(tick -> tick >= from && tick <= to).toList();
    }
}

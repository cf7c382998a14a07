/*
 * Turns nanosecond timestamps into a fractional tick count at 20 ticks per second. Time is added
 * only when the previous and current samples are both unpaused, so the first sample and any paused
 * stretch add nothing. A timestamp that goes backward adds zero.
 */
package net.beldavel.eldentrace.visual;

public final class ReplayClock {
    private static final double NANOS_PER_TICK = 1_000_000_000D / 20D;

    private long lastNanos;
    private double ticks;
    private boolean initialized;
    private boolean paused;

    public double sample(long nowNanos, boolean paused) {
        if (initialized && !this.paused && !paused) {
            ticks += Math.max(0L, nowNanos - lastNanos) / NANOS_PER_TICK;
        }
        lastNanos = nowNanos;
        initialized = true;
        this.paused = paused;
        return ticks;
    }

    public double ticks() {
        return ticks;
    }

    public void reset() {
        lastNanos = 0L;
        ticks = 0D;
        paused = false;
        initialized = false;
    }
}

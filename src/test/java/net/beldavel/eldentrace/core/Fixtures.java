/*
 * Fixed sample values for the core tests: frames differ only in tick, x and equipment, and every
 * marker and snapshot shares one owner name and position.
 */
package net.beldavel.eldentrace.core;

import java.util.List;
import java.util.UUID;

/**
 * Builds the frames, markers and snapshots the core tests share.
 */
final class Fixtures {
    /**
     * A constant owner id, so tests can compare owners across separately built values.
     */
    static final UUID OWNER = new UUID(1, 1);

    private Fixtures() {
    }

    static TraceFrame frame(long tick, double x, Equipment equipment) {
        return new TraceFrame(tick, x, 64, -3, 10F, 5F, 8F, 12F, 1, TraceFrame.ON_GROUND, 0.5F, 0.25F, 3,
                equipment);
    }

    static TraceFrame frame(long tick) {
        return frame(tick, 0, Equipment.EMPTY);
    }

    static TraceEntityFrame entityFrame(long tick, EntityVisual visual) {
        // Reuses the sample player frame and passes the tick, narrowed to int, as the second
        // value.
        return new TraceEntityFrame(frame(tick), (int) tick, visual);
    }

    static TraceMarker marker(UUID owner) {
        return new TraceMarker(UUID.randomUUID(), owner, "Steve", "minecraft:overworld", 1.5, 64, -2.5, 1000L);
    }

    static TraceSnapshot snapshot(UUID owner) {
        return new TraceSnapshot(marker(owner), "skin", "signature", List.of(frame(10), frame(11)));
    }
}

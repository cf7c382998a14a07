/*
 * Holds the recent frames of one recording in ascending tick order, dropping those older than the
 * configured window, and hands over an immutable copy when the recording ends.
 */
package net.beldavel.eldentrace.core;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Predicate;

public final class TraceBuffer {
    private final long durationTicks;
    private final ArrayDeque<TraceFrame> frames = new ArrayDeque<>();

    public TraceBuffer(int seconds) {
        if (seconds < 1 || seconds > Limits.MAX_SECONDS) {
            throw new IllegalArgumentException("Invalid duration");
        }
        this.durationTicks = seconds * 20L;
    }

    public void add(TraceFrame frame) {
        if (!frames.isEmpty() && frames.getLast().tick() > frame.tick()) {
            throw new IllegalArgumentException("Frames must be chronological");
        }
        if (!frames.isEmpty() && frames.getLast().tick() == frame.tick()) {
            frames.removeLast();
        }
        frames.addLast(frame);
        // No empty check is needed: the frame just added is never older than its own tick minus a
        // positive duration, so the loop stops at it at the latest.
        while (frames.getFirst().tick() < frame.tick() - durationTicks) {
            frames.removeFirst();
        }
    }

    /**
     * The final frame goes through the same ordering and window rules before the copy is taken.
     */
    public List<TraceFrame> finish(TraceFrame death) {
        add(death);
        return List.copyOf(frames);
    }

    /// Returns the newest frame accepted by safeNow, or null if none is.
    public static TraceFrame findMarker(List<TraceFrame> frames, Predicate<TraceFrame> safeNow) {
        for (int index = frames.size() - 1; index >= 0; index--) {
            if (safeNow.test(frames.get(index))) {
                return frames.get(index);
            }
        }
        return null;
    }
}

/*
 * Tests the trimming windows of TraceBuffer and EntityTraceBuffer, both built with 1; the window
 * spans 20 ticks, and older input is rejected.
 */
package net.beldavel.eldentrace.core;

import org.junit.jupiter.api.Test;

import java.util.List;

import static net.beldavel.eldentrace.core.Fixtures.entityFrame;
import static net.beldavel.eldentrace.core.Fixtures.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TraceBufferTest {
    @Test
    void playerWindowTrimsReplacesAndRejectsOlder() {
        TraceBuffer buffer = new TraceBuffer(1);
        for (long tick = 0; tick < 20; tick++) {
            buffer.add(frame(tick));
        }
        // A window of 20 ticks keeps the frame at its boundary.
        List<TraceFrame> frames = buffer.finish(frame(20));
        // Frames 0 to 19 plus the finishing frame 20 make 21 frames, and tick 0 is still inside
        // the window.
        assertEquals(List.of(0L, 21), List.of(frames.get(0).tick(), frames.size()));
        buffer.add(frame(21));
        TraceFrame death = frame(21, 9, Equipment.EMPTY);
        // Tick 21 was already added, so the death frame replaces it: the window runs from 1 to 21,
        // still 21 frames, with the death at index 20.
        frames = buffer.finish(death);
        assertEquals(List.of(1L, 21), List.of(frames.get(0).tick(), frames.size()));
        assertSame(death, frames.get(20));
        // Tick 20 is older than the latest stored tick, 21, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> buffer.add(frame(20)));
    }

    @Test
    void entityWindowTrimsFramesAndHits() {
        EntityTraceBuffer buffer = new EntityTraceBuffer(1);
        EntityVisual visual = new EntityVisual(new byte[0]);
        // A hit with no frame stored yet is rejected.
        assertThrows(IllegalArgumentException.class, () -> buffer.hit(0));
        buffer.add(entityFrame(0, visual));
        buffer.hit(0);
        // The hit at tick 0 is given twice, yet hits later lists 0 only once.
        buffer.hit(0);
        for (long tick = 1; tick <= 20; tick++) {
            buffer.add(entityFrame(tick, visual));
        }
        // Frame 20 is already stored, so a hit at 19 counts as older and is rejected.
        assertThrows(IllegalArgumentException.class, () -> buffer.hit(19));
        buffer.hit(20);
        assertEquals(21, buffer.frames(Long.MIN_VALUE, Long.MAX_VALUE).size());
        assertEquals(List.of(0L, 20L), buffer.hits(Long.MIN_VALUE, Long.MAX_VALUE));

        buffer.add(entityFrame(21, visual));
        TraceEntityFrame replacement = entityFrame(21, new EntityVisual(new byte[]{1}));
        // Same tick again, so the entity frame is replaced rather than appended.
        buffer.add(replacement);
        List<TraceEntityFrame> frames = buffer.frames(Long.MIN_VALUE, Long.MAX_VALUE);
        assertEquals(List.of(1L, 21), List.of(frames.get(0).state().tick(), frames.size()));
        assertSame(replacement, frames.get(20));
        // The window moved to 1..21, so the hit at 0 is trimmed and the hit at 20 stays.
        assertEquals(List.of(20L), buffer.hits(Long.MIN_VALUE, Long.MAX_VALUE));
        assertThrows(IllegalArgumentException.class, () -> buffer.add(entityFrame(20, visual)));
    }
}

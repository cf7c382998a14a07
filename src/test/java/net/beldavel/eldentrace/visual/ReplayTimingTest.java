/*
 * Traces the replay transition through its phases with fixed tick times, and checks that the
 * replay clock turns nanosecond samples into ticks.
 */
package net.beldavel.eldentrace.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReplayTimingTest {
    @Test
    void phasesFollowEachOtherFromTheMeltToTheSettle() {
        ReplayTransition transition = new ReplayTransition(100D);
        // Marking ready before the transition's start of 100 throws, and so does a second ready.
        assertThrows(IllegalStateException.class, () -> transition.ready(99D));
        assertEquals(0D, transition.formation(150D));
        // Ready before the melt ends still forms only once the melt is over.
        transition.ready(103D);
        assertThrows(IllegalStateException.class, () -> transition.ready(120D));
        // The melt is complete at 112. Formation starts there, not at the ready time of 103, and
        // is half done at 128.
        assertEquals(1D, transition.melt(112D));
        assertEquals(0D, transition.formation(112D));
        assertEquals(0.5D, transition.formation(128D));
        assertFalse(transition.playing(143.9D));
        // Playback begins at 144, so a recording of duration 40 ends (the death) at 184.
        assertTrue(transition.playing(144D));

        double duration = 40D;
        double death = 144D + duration;
        // Thirty ticks after the death the cursor reads only duration + 20, not duration + 30, so
        // it does not follow elapsed time that far past the death.
        assertEquals(duration + 20D, transition.playbackCursor(death + 30D, duration));
        assertFalse(transition.returning(death + 19D, duration));
        assertTrue(transition.returning(death + 20D, duration));
        // Return starts at death + 20. At death + 36 the body is halfway back and the shadow is
        // gone. Redness is full at death + 52 and drops to 0 at death + 64, when the transition
        // finishes.
        assertEquals(0.5D, transition.bodyProgress(death + 36D, duration));
        assertEquals(0F, transition.shadowOpacity(death + 36D, duration));
        assertEquals(1D, transition.redness(death + 52D, duration));
        assertFalse(transition.finished(death + 63.9D, duration));
        assertEquals(0D, transition.redness(death + 64D, duration));
        assertTrue(transition.finished(death + 64D, duration));
    }

    @Test
    void clockCountsTicksAndDropsPausesAndBackwardJumps() {
        ReplayClock clock = new ReplayClock();
        // The first sample only sets the baseline. One second of nanoseconds then counts as 20
        // ticks.
        assertEquals(0D, clock.sample(1_000_000_000L, false));
        assertEquals(20D, clock.sample(2_000_000_000L, false));
        // Neither the paused second nor the one after it is counted.
        assertEquals(20D, clock.sample(3_000_000_000L, true));
        assertEquals(20D, clock.sample(4_000_000_000L, false));
        // A backward jump adds nothing but moves the baseline, so the next 0.05 s counts as 1
        // tick.
        assertEquals(20D, clock.sample(3_500_000_000L, false));
        assertEquals(21D, clock.sample(3_550_000_000L, false));
        clock.reset();
        assertEquals(0D, clock.sample(9_000_000_000L, false));
    }
}

/*
 * Checks the scope of MountPositionSync.send: a consume matches only the rider and coordinates of
 * the innermost send, and only while its body runs.
 */
package net.beldavel.eldentrace.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class MountPositionSyncTest {
    private static final UUID RIDER = new UUID(1, 1);

    @Test
    void onlyTheAnnouncedMoveIsConsumedOnceAndOnlyInsideItsSend() {
        MountPositionSync.send(true, RIDER, 1D, 2D, 3D, () -> {
            // A different rider and a different z both fail to consume.
            assertFalse(MountPositionSync.consume(new UUID(2, 2), 1D, 2D, 3D));
            assertFalse(MountPositionSync.consume(RIDER, 1D, 2D, 4D));
            // A nested move that is not a horse's hides the outer mark, which comes back after it.
            MountPositionSync.send(false, RIDER, 1D, 2D, 3D,
                    () -> assertFalse(MountPositionSync.consume(RIDER, 1D, 2D, 3D)));
            assertTrue(MountPositionSync.consume(RIDER, 1D, 2D, 3D));
            // The match succeeds once; a second identical consume fails.
            assertFalse(MountPositionSync.consume(RIDER, 1D, 2D, 3D));
        });
        MountPositionSync.send(true, RIDER, 1D, 2D, 3D, () -> { });
        // After send returns, nothing announced by it remains to consume.
        assertFalse(MountPositionSync.consume(RIDER, 1D, 2D, 3D));
    }
}

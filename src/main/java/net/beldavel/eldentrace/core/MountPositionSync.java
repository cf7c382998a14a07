/*
 * Tags a mount position update on the current thread while its send callback runs, so code reached
 * from that callback can claim the exact matching position once through consume.
 */
package net.beldavel.eldentrace.core;

import java.util.UUID;

public final class MountPositionSync {
    private record Update(UUID player, double x, double y, double z) {}

    private static final ThreadLocal<Update> pending = new ThreadLocal<>();

    private MountPositionSync() {}

    public static void send(boolean horse, UUID player, double x, double y, double z, Runnable send) {
        Update previous = pending.get();
        if (!horse && previous == null) {
            send.run();
            return;
        }
        if (horse) pending.set(new Update(player, x, y, z));
        else pending.remove();
        try {
            send.run();
        } finally {
            // Restoring the previous value instead of clearing lets nested sends unwind back to
            // the outer mark.
            if (previous == null) pending.remove();
            else pending.set(previous);
        }
    }

    public static boolean consume(UUID player, double x, double y, double z) {
        Update update = pending.get();
        // The doubles must match exactly, and a match clears the mark, so a repeat consume returns
        // false.
        if (update == null
                || !update.player().equals(player)
                || update.x() != x
                || update.y() != y
                || update.z() != z)
            return false;
        pending.remove();
        return true;
    }
}

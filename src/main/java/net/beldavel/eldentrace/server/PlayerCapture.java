/*
 * Ties a server player to the dimension it was in at construction and to a TraceBuffer and a
 * second capture, both sized by the same seconds value. It hands frame building to an
 * EntityFrameCapture for that player.
 */
package net.beldavel.eldentrace.server;

import net.beldavel.eldentrace.core.TraceBuffer;
import net.beldavel.eldentrace.core.TraceFrame;
import net.minecraft.server.level.ServerPlayer;

final class PlayerCapture {
    final ServerPlayer player;
    final String dimension;
    final TraceBuffer buffer;
    final AttackerCapture attackers;
    private final EntityFrameCapture state;

    PlayerCapture(ServerPlayer player, int seconds) {
        this.player = player;
        this.dimension = player.level().dimension().identifier().toString();
        this.buffer = new TraceBuffer(seconds);
        this.state = new EntityFrameCapture(player);
        this.attackers = new AttackerCapture(player, seconds);
    }

    TraceFrame frame(long tick) {
        return state.frame(tick);
    }
}

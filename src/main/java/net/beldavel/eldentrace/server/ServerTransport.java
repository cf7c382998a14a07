package net.beldavel.eldentrace.server;

import net.minecraft.server.level.ServerPlayer;

/**
 * Delivers encoded payloads to players; callers check supports before sending.
 */
public interface ServerTransport {
    boolean supports(ServerPlayer player);

    void send(ServerPlayer player, byte[] payload);
}

package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Stand-in for Minecraft's PlayerList: the players online; a respawn replaces the player entity. */
public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /** A new entity for the same profile and connection at the overworld spawn. */
    public ServerPlayer respawn(ServerPlayer player) {
        // Always overworld 0.5 0 0.5, keeping only profile and connection, whereas the game's
        // respawn uses the respawn point and copies the old player's state.
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(level, player.getGameProfile());
        new ServerGamePacketListenerImpl(player.connection.getConnection(), fresh);
        fresh.setPos(0.5D, 0.0D, 0.5D);
        player.discard();
        players.set(players.indexOf(player), fresh);
        level.addFreshEntity(fresh);
        return fresh;
    }
}

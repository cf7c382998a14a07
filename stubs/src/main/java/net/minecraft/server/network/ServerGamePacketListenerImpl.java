package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket.RelativeArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection and the moves the server forces on it. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.listener = this;
    }

    public Connection getConnection() {
        return connection;
    }

    /** NeoForge's addition: whether the client at the other end has the payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(connection, type);
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        teleport(x, y, z, yaw, pitch, Set.of(), false);
    }

    public void dismount(double x, double y, double z, float yaw, float pitch) {
        teleport(x, y, z, yaw, pitch, Set.of(), true);
    }

    /** Every forced move ends here; a relative flag adds the player's current value. */
    public void teleport(double x, double y, double z, float yaw, float pitch, Set<RelativeArgument> relative, boolean dismount) {
        // Moves the player at once; Minecraft sends a position packet and waits for the client's
        // confirmation.
        player.setPos(relative.contains(RelativeArgument.X) ? player.getX() + x : x,
                relative.contains(RelativeArgument.Y) ? player.getY() + y : y,
                relative.contains(RelativeArgument.Z) ? player.getZ() + z : z);
        player.setYRot(relative.contains(RelativeArgument.Y_ROT) ? player.getYRot() + yaw : yaw);
        player.setXRot(relative.contains(RelativeArgument.X_ROT) ? player.getXRot() + pitch : pitch);
    }
}

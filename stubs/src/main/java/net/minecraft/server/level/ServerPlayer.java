package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Minecraft's ServerPlayer: a player on the server, its connection and tracked chunks;
 * mounting, dismounting and teleports move it through the connection, as in the game.
 */
public class ServerPlayer extends Player {
    /**
     * Fixed here; Minecraft takes the client's request, capped by the server's view distance.
     */
    private static final int VIEW_DISTANCE = 10;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView(blockPosition().getX() >> 4, blockPosition().getZ() >> 4, VIEW_DISTANCE);
    }

    @Override
    public boolean startRiding(Entity vehicle) {
        Entity previous = getVehicle();
        if (!super.startRiding(vehicle)) return false;
        if (getVehicle() != previous && connection != null) connection.teleport(getX(), getY(), getZ(), getYRot(), getXRot());
        return true;
    }

    @Override
    public void stopRiding() {
        Entity previous = getVehicle();
        super.stopRiding();
        Entity current = getVehicle();
        if (current != previous && connection != null) connection.dismount(getX(), getY(), getZ(), getYRot(), getXRot());
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        connection.teleport(x, y, z, getYRot(), getXRot());
    }

    /** Moves the player into another level (or the same one) at the given point. */
    public void teleportTo(ServerLevel level, double x, double y, double z) {
        if (level != level()) {
            stopRiding();
            setLevel(level);
            level.addFreshEntity(this);
        }
        teleportTo(x, y, z);
    }

    @Override
    public void die(DamageSource source) {
        removeEntitiesOnShoulder();
        super.die(source);
    }
}

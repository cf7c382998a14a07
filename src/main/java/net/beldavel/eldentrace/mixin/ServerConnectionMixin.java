/*
 * Hooks every teleport the server sends through a player's connection. It checks the target
 * position with MountPositionSync and calls EldenTraceRuntime.reset for the player when consume
 * returns false.
 */
package net.beldavel.eldentrace.mixin;

import java.util.Set;

import net.beldavel.eldentrace.core.MountPositionSync;
import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Resets capture state on teleports that MountPositionSync did not announce. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerConnectionMixin {
    /**
     * This is the connection's own player, whose UUID identifies the teleport being checked.
     */
    @Shadow public ServerPlayer player;

    /**
     * Runs at HEAD, before vanilla handles the teleport, and ignores the yaw, pitch, relative
     * flags and dismount argument.
     */
    @Inject(method = "teleport(DDDFFLjava/util/Set;Z)V", at = @At("HEAD"))
    private void eldentrace$resetTeleport(double x, double y, double z, float yaw, float pitch,
            Set<ClientboundPlayerPositionPacket.RelativeArgument> flags, boolean dismount, CallbackInfo ci) {
        // A true result from consume means the target coordinates were announced, so the state is
        // kept. Any other teleport clears it.
        if (!MountPositionSync.consume(player.getUUID(), x, y, z)) EldenTraceRuntime.reset(player);
    }
}

/*
 * Wraps the position teleports the server sends when a player mounts or dismounts, and hands them
 * to MountPositionSync with a flag set when a Horse is involved. It also reports each player death
 * to EldenTraceRuntime partway through vanilla death handling. The mount and dismount paths pass
 * the original call along as a lambda, so that call runs only when MountPositionSync invokes it.
 */
package net.beldavel.eldentrace.mixin;

import java.util.UUID;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.beldavel.eldentrace.core.MountPositionSync;
import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Syncs horse mount and dismount positions and captures player deaths. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    /**
     * This only affects the connection teleport that startRiding issues, not the riding logic
     * itself.
     */
    @WrapOperation(method = "startRiding", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;teleport(DDDFF)V"))
    private void eldentrace$syncRider(ServerGamePacketListenerImpl connection, double x, double y, double z,
            float yaw, float pitch, Operation<Void> original) {
        // This is a plain instanceof Horse test, so donkeys and mules, which are separate classes,
        // give false here. The dismount mixin on LivingEntity uses CapturePlatform.isHorse
        // instead.
        boolean suppress = connection.player.getVehicle() instanceof Horse;
        UUID rider = connection.player.getUUID();
        MountPositionSync.send(suppress, rider, x, y, z, () -> original.call(connection, x, y, z, yaw, pitch));
    }

    /**
     * previousVehicle is the first Entity local in stopRiding, so the check uses the vehicle being
     * left rather than the player's current vehicle.
     */
    @WrapOperation(method = "stopRiding", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;dismount(DDDFF)V"))
    private void eldentrace$syncDismount(ServerGamePacketListenerImpl connection, double x, double y, double z,
            float yaw, float pitch, Operation<Void> original, @Local(ordinal = 0) Entity previousVehicle) {
        MountPositionSync.send(previousVehicle instanceof Horse, connection.player.getUUID(),
                x, y, z, () -> original.call(connection, x, y, z, yaw, pitch));
    }

    /**
     * This fires just before vanilla removes entities from the player's shoulders during death.
     */
    @Inject(method = "die", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;removeEntitiesOnShoulder()V"))
    private void eldentrace$captureDeath(DamageSource source, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a ServerPlayer at compile
        // time, although this is one at runtime.
        EldenTraceRuntime.death((ServerPlayer) (Object) this);
    }
}

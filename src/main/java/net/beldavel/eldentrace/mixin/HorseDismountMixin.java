/*
 * Lets MountPositionSync control when the vanilla dismount move runs whenever a living entity
 * leaves its vehicle. It flags that move for suppression when the rider is a server player and the
 * vehicle counts as a horse.
 */
package net.beldavel.eldentrace.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.beldavel.eldentrace.core.MountPositionSync;
import net.beldavel.eldentrace.server.CapturePlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the dismount destination of a server player leaving a horse through
 * MountPositionSync while the vanilla dismount runs.
 */
@Mixin(LivingEntity.class)
public abstract class HorseDismountMixin {
    /**
     * The wrapped dismountTo call receives the exit coordinates vanilla computed, and
     * previousVehicle is taken from dismountVehicle's own argument list.
     */
    @WrapOperation(method = "dismountVehicle", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;dismountTo(DDD)V"))
    private void eldentrace$syncDismountLocation(LivingEntity rider, double x, double y, double z,
            Operation<Void> original, @Local(argsOnly = true) Entity previousVehicle) {
        // Suppression needs both conditions, so a mob leaving a horse, or a player leaving a boat,
        // gives false.
        boolean suppress = rider instanceof ServerPlayer && CapturePlatform.isHorse(previousVehicle);
        // The original call is passed on unchanged as a lambda, so the rider moves only if
        // MountPositionSync invokes it.
        MountPositionSync.send(suppress, rider.getUUID(), x, y, z, () -> original.call(rider, x, y, z));
    }
}

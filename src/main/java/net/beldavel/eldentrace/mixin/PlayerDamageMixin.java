/*
 * Wraps the player's actuallyHurt method. For a server player it compares combined health and
 * absorption before and after the original call, and it tells the runtime about the damage source
 * only when that total dropped. Other players run the original unchanged.
 */
package net.beldavel.eldentrace.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class PlayerDamageMixin {
    @WrapMethod(method = "actuallyHurt")
    private void eldentrace$captureDamage(ServerLevel level, DamageSource source, float amount, Operation<Void> original) {
        if ((Object) this instanceof ServerPlayer player) {
            // Absorption is counted so that a hit soaked entirely by absorption still counts as
            // damage. A hit that changes neither value leaves the total equal and is not reported.
            float before = player.getHealth() + player.getAbsorptionAmount();
            original.call(level, source, amount);
            if (player.getHealth() + player.getAbsorptionAmount() < before)
                EldenTraceRuntime.damage(player, source);
            return;
        }
        original.call(level, source, amount);
    }
}

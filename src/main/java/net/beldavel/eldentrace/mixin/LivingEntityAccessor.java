/*
 * Gives write access to four private fields of living entities through Mixin accessors: the item
 * in use, its remaining use ticks, and the current and previous swim amounts. Each call assigns
 * the named field directly.
 */
package net.beldavel.eldentrace.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("useItem")
    void eldentrace$useItem(ItemStack stack);

    @Accessor("useItemRemaining")
    void eldentrace$useItemRemaining(int remaining);

    @Accessor("swimAmount")
    void eldentrace$swimAmount(float amount);

    @Accessor("swimAmountO")
    void eldentrace$swimAmountO(float amount);
}

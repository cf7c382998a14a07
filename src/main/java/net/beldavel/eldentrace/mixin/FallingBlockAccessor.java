/*
 * Exposes a setter for a falling block entity's private block state field through a Mixin
 * accessor, so callers can replace the block the entity carries.
 */
package net.beldavel.eldentrace.mixin;

import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FallingBlockEntity.class)
public interface FallingBlockAccessor {
    @Accessor("blockState")
    void eldentrace$blockState(BlockState state);
}

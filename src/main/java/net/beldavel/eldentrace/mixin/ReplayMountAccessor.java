/*
 * Gives direct write access to an entity's vehicle and passenger fields, so mount links can be set
 * without going through the normal riding methods.
 */
package net.beldavel.eldentrace.mixin;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface ReplayMountAccessor {
    /** Setters for the vanilla vehicle and passenger fields. */
    @Accessor("vehicle") void eldentrace$vehicle(Entity vehicle);
    /**
     * The parameter must match the field's ImmutableList type, so callers replace the whole
     * passenger list at once.
     */
    @Accessor("passengers") void eldentrace$passengers(ImmutableList<Entity> passengers);
}

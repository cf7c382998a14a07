/*
 * Reads the private itemsById array of a synched entity data holder through a Mixin accessor,
 * giving direct access to its data items.
 */
package net.beldavel.eldentrace.mixin;

import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SynchedEntityData.class)
public interface SynchedEntityDataAccessor {
    @Accessor("itemsById")
    SynchedEntityData.DataItem<?>[] eldentrace$items();
}

package net.beldavel.eldentrace.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private render setup of a render type.
 */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    /**
     * The name must match RenderType's private field "state", or applying the mixin fails.
     */
    @Accessor("state")
    RenderSetup eldentrace$state();
}

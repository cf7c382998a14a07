/*
 * Reads the private textures map of a render setup through a Mixin accessor, with the value type
 * left as a wildcard.
 */
package net.beldavel.eldentrace.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {
    @Accessor("textures")
    Map<String, ?> eldentrace$textures();
}

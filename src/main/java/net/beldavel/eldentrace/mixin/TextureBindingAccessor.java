/*
 * Reads the location field of the nested TextureBinding class, which is targeted by its binary
 * name, and returns the bound texture's identifier.
 */
package net.beldavel.eldentrace.mixin;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface TextureBindingAccessor {
    @Accessor("location")
    Identifier eldentrace$texture();
}

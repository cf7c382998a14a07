/*
 * Exposes the static register method of the render pipelines class so that new pipelines can be
 * added through it. Mixin replaces the body, so the AssertionError is reached only if the invoker
 * was not applied.
 */
package net.beldavel.eldentrace.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Invoker("register")
    static RenderPipeline eldentrace$register(RenderPipeline pipeline) {
        throw new AssertionError();
    }
}

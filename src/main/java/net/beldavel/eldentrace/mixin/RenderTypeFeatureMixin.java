/*
 * Redirects the output of the render type feature renderer. At the start of getVertexBuilder it
 * asks FeatureCapture for a current target; when one is set, it returns that target's buffer for
 * the requested render type and the original method does not run. With no target, the original
 * runs unchanged.
 */
package net.beldavel.eldentrace.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.beldavel.eldentrace.client.FeatureCapture;
import net.beldavel.eldentrace.client.SceneBuffers;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RenderTypeFeatureMixin {
    @Inject(method = "getVertexBuilder", at = @At("HEAD"), cancellable = true)
    private void eldentrace$capture(RenderType type, CallbackInfoReturnable<VertexConsumer> values) {
        SceneBuffers target = FeatureCapture.currentTarget();
        // Setting a return value on this cancellable callback cancels the original body, so
        // vertices go to the target's buffer instead of the renderer's own builder.
        if (target != null) values.setReturnValue(target.getBuffer(type));
    }
}

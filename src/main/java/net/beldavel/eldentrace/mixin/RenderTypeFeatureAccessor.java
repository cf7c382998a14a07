/*
 * Exposes the private buildGroup method of the render type feature renderer, so callers can build
 * a group of submitted nodes with a given frame context themselves.
 */
package net.beldavel.eldentrace.mixin;

import java.util.List;

import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderTypeFeatureRenderer.class)
public interface RenderTypeFeatureAccessor {
    @Invoker("buildGroup")
    void eldentrace$buildGroup(FeatureFrameContext context, List<? extends SubmitNode> nodes);
}

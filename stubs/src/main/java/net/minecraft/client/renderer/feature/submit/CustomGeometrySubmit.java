package net.minecraft.client.renderer.feature.submit;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for Minecraft's custom geometry node: a renderer run later with the pose it was given. */
public record CustomGeometrySubmit(PoseStack.Pose pose, RenderType renderType,
                                   SubmitNodeCollector.CustomGeometryRenderer renderer) implements SubmitNode {
    @Override
    public FeatureRenderer.Type featureType() {
        return CustomFeatureRenderer.TYPE;
    }

    @Override
    public void build(VertexConsumer consumer) {
        renderer.render(pose, consumer);
    }
}

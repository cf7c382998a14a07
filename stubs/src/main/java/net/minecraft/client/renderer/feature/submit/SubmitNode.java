package net.minecraft.client.renderer.feature.submit;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for Minecraft's SubmitNode: one submitted piece of geometry, built by its feature. */
public interface SubmitNode {
    FeatureRenderer.Type featureType();

    RenderType renderType();

    /** Writes the node's vertices. */
    void build(VertexConsumer consumer);
}

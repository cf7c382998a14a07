package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for Minecraft's SubmitNodeCollector: what renderers submit their geometry to. */
public interface SubmitNodeCollector {
    /** Submits geometry that the renderer writes itself, drawn later with the current pose. */
    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    /** Writes custom geometry with the pose it was submitted under. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}

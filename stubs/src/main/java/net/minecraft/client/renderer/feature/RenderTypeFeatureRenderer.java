package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Stand-in for Minecraft's RenderTypeFeatureRenderer: builds a group of nodes into the frame's
 * staged vertex buffer, each into the buffer of its render type.
 */
public class RenderTypeFeatureRenderer implements FeatureRenderer {
    private FeatureFrameContext context;

    /** Called by the frame for each group of nodes of this renderer's feature. */
    public final void build(FeatureFrameContext frame, List<? extends SubmitNode> nodes) {
        buildGroup(frame, nodes);
    }

    private void buildGroup(FeatureFrameContext frame, List<? extends SubmitNode> nodes) {
        context = frame;
        try {
            for (SubmitNode node : nodes) {
                node.build(getVertexBuilder(node.renderType()));
            }
        } finally {
            context = null;
        }
    }

    private VertexConsumer getVertexBuilder(RenderType type) {
        return context.stagedVertexBuffer().getBuffer(type);
    }
}

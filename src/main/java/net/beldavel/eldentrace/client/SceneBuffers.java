package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Supplies the vertex consumer for a render type when drawing replays.
 */
@FunctionalInterface
public interface SceneBuffers {
    /**
     * Lets replays draw into whichever buffer source the caller supplies.
     */
    VertexConsumer getBuffer(RenderType type);
}

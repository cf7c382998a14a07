package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

/** Stand-in for Minecraft's RenderBuffers: the memory a frame's vertices are staged in. */
public final class RenderBuffers {
    private final MultiBufferSource.BufferSource staged = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));

    public MultiBufferSource.BufferSource stagedVertexBuffer() {
        return staged;
    }
}

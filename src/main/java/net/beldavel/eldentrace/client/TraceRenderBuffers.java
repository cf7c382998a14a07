/*
 * Holds an immediate-mode buffer source backed by one owned byte buffer, which close releases.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import net.minecraft.client.renderer.MultiBufferSource;

final class TraceRenderBuffers implements AutoCloseable {
    /**
     * The initial capacity is 1 << 18, or 262144 bytes, and the builder owns this memory.
     */
    private final ByteBufferBuilder memory = new ByteBufferBuilder(1 << 18);
    private final MultiBufferSource.BufferSource source = MultiBufferSource.immediate(memory);

    MultiBufferSource.BufferSource source() {
        return source;
    }

    @Override
    public void close() {
        // After close, source must not be used, since it draws on the released memory.
        memory.close();
    }
}

package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for Minecraft's MultiBufferSource: hands out the vertex consumer of a render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder memory) {
        return new BufferSource(memory);
    }

    /** One drawn vertex: position, ARGB colour, texture, overlay and light coordinates, normal. */
    record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                  float normalX, float normalY, float normalZ) {
    }

    /**
     * Writes every vertex into one memory, 44 bytes each, and draws on endBatch: the drawn
     * vertices, grouped by render type, stay readable until the next endBatch.
     */
    final class BufferSource implements MultiBufferSource {
        private static final int SIZE = 44;
        private final ByteBufferBuilder memory;
        private final List<RenderType> types = new ArrayList<>();
        private Map<RenderType, List<Vertex>> drawn = Map.of();

        BufferSource(ByteBufferBuilder memory) {
            this.memory = memory;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new Recorder(type);
        }

        /** Writes the vertices of one render type. */
        private final class Recorder implements VertexConsumer {
            private final RenderType type;
            private int start = -1;

            Recorder(RenderType type) {
                this.type = type;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                ByteBuffer buffer = memory.reserve(SIZE);
                start = buffer.position();
                buffer.position(start + SIZE);
                types.add(type);
                // The colour starts as -1, which is opaque white, and no element is required.
                // Minecraft's BufferBuilder instead throws when a vertex is ended without every
                // element of its format.
                buffer.putFloat(start, x).putFloat(start + 4, y).putFloat(start + 8, z).putInt(start + 12, -1);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return putInt(12, alpha << 24 | red << 16 | green << 8 | blue);
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return putFloat(16, u).putFloat(20, v);
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return putInt(24, u | v << 16);
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return putInt(28, u | v << 16);
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return putFloat(32, x).putFloat(36, y).putFloat(40, z);
            }

            private Recorder putInt(int offset, int value) {
                memory.reserve(0).putInt(vertex() + offset, value);
                return this;
            }

            private Recorder putFloat(int offset, float value) {
                memory.reserve(0).putFloat(vertex() + offset, value);
                return this;
            }

            private int vertex() {
                if (start < 0) throw new IllegalStateException("No vertex started");
                return start;
            }
        }

        /** Draws what was written since the last batch and clears the memory. */
        public void endBatch() {
            // Minecraft's BufferSource uploads and draws each render type's mesh. This one only
            // reads the 44-byte records back into Vertex values, keeps them for drawn() and reuses
            // the memory.
            ByteBuffer buffer = memory.reserve(0);
            Map<RenderType, List<Vertex>> batch = new LinkedHashMap<>();
            for (int index = 0; index < types.size(); index++) {
                int at = index * SIZE;
                batch.computeIfAbsent(types.get(index), type -> new ArrayList<>()).add(new Vertex(
                        buffer.getFloat(at), buffer.getFloat(at + 4), buffer.getFloat(at + 8), buffer.getInt(at + 12),
                        buffer.getFloat(at + 16), buffer.getFloat(at + 20), buffer.getInt(at + 24),
                        buffer.getInt(at + 28), buffer.getFloat(at + 32), buffer.getFloat(at + 36),
                        buffer.getFloat(at + 40)));
            }
            types.clear();
            memory.clear();
            drawn = batch;
        }

        /** The vertices of the last batch by render type, in the order the types were first used. */
        public Map<RenderType, List<Vertex>> drawn() {
            return drawn;
        }
    }
}

/*
 * Records one frame's vertices on the CPU, grouped by render type, and later replays them into the
 * renderer's collector. Drawing code asks getBuffer for a render type and writes vertices through
 * the returned batch. freeze then seals the frame, after which getBuffer and addVertex throw.
 * submit throws before freeze, and after it sends one custom-geometry submission per render type,
 * in the order the types were first requested.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/// Frame geometry batched per render type on the CPU, sealed before submission.
final class SceneGeometry implements SceneBuffers {
    /**
     * Insertion order decides the order in which render types are submitted.
     */
    private final Map<RenderType, Batch> batches = new LinkedHashMap<>();
    private boolean frozen;

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        if (frozen) throw new IllegalStateException("Frame is already sealed");
        return batches.computeIfAbsent(renderType, ignored -> new Batch());
    }

    SceneGeometry freeze() {
        frozen = true;
        return this;
    }

    void submit(PoseStack pose, SubmitNodeCollector collector) {
        if (!frozen) throw new IllegalStateException("Frame is not sealed");
        // Each batch is replayed vertex by vertex at callback time: positions are transformed by
        // entry.pose() and normals by the entry.
        batches.forEach((renderType, batch) -> collector.submitCustomGeometry(pose, renderType, (entry, consumer) -> {
            for (int vertex = 0; vertex < batch.count; vertex++) {
                int positions = vertex * 8;
                int colors = vertex * 3;
                // Color is packed with red in the top byte and alpha in the low byte. Lightmap and
                // overlay each hold u in the low 16 bits and v in the high 16.
                int color = batch.attributes[colors];
                int lightmap = batch.attributes[colors + 1];
                int overlay = batch.attributes[colors + 2];
                consumer.addVertex(entry.pose(),
                                batch.vertices[positions],
                                batch.vertices[positions + 1],
                                batch.vertices[positions + 2])
                        .setColor(color >>> 24,
                                (color >>> 16) & 0xFF,
                                (color >>> 8) & 0xFF,
                                color & 0xFF)
                        .setUv(batch.vertices[positions + 3], batch.vertices[positions + 4])
                        .setUv1(overlay & 0xFFFF, overlay >>> 16)
                        .setUv2(lightmap & 0xFFFF, lightmap >>> 16)
                        .setNormal(entry,
                                batch.vertices[positions + 5],
                                batch.vertices[positions + 6],
                                batch.vertices[positions + 7]);
            }
        }));
    }

    /**
     * Each vertex takes 8 floats (x, y, z, u, v, normal x, y, z) and 3 ints (color, lightmap,
     * overlay) at the same index. Every setter writes into the slot of the latest addVertex, so it
     * must come after one.
     */
    private final class Batch implements VertexConsumer {
        float[] vertices = new float[256 * 8];
        int[] attributes = new int[256 * 3];
        int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (frozen) throw new IllegalStateException("Frame is already sealed");
            // The arrays are full when count fills every vertex slot. At 256 vertices both arrays
            // double, to 4096 floats and 1536 ints, keeping 8 floats and 3 ints per vertex.
            if (count * 8 == vertices.length) {
                vertices = Arrays.copyOf(vertices, vertices.length << 1);
                attributes = Arrays.copyOf(attributes, attributes.length << 1);
            }
            // count is raised before writing so that vertexStart and attributeStart point at the
            // new vertex. Fields never set stay zero, such as UV, normal, lightmap and overlay.
            count++;
            vertices[vertexStart()] = x;
            vertices[vertexStart() + 1] = y;
            vertices[vertexStart() + 2] = z;
            // Opaque white until a color is set.
            attributes[attributeStart()] = 0xFFFFFFFF;
            return this;
        }

        /**
         * Takes ARGB and reorders it; for example 0x80FF0000 becomes red 255, green 0, blue 0,
         * alpha 128, stored as 0xFF000080.
         */
        public VertexConsumer setColor(int color) {
            return setColor(color >>> 16 & 0xFF, color >>> 8 & 0xFF, color & 0xFF, color >>> 24);
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            attributes[attributeStart()] = (red << 24) | (green << 16) | (blue << 8) | alpha;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            vertices[vertexStart() + 3] = u;
            vertices[vertexStart() + 4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Overlay goes in attribute slot 2 and lightmap (setUv2) in slot 1, the slots submit
            // reads them back from.
            attributes[attributeStart() + 2] = u | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            attributes[attributeStart() + 1] = u | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            vertices[vertexStart() + 5] = x;
            vertices[vertexStart() + 6] = y;
            vertices[vertexStart() + 7] = z;
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        private int vertexStart() {
            return (count - 1) * 8;
        }

        private int attributeStart() {
            return (count - 1) * 3;
        }
    }
}

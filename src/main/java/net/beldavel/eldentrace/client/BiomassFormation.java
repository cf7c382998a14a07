/*
 * Builds a set of fragments from whatever a render callback draws. capture hands the callback
 * GhostBuffers whose vertex consumers record only positions into one shared FormationMesh, four
 * vertices to a quad. The mesh then yields pieces, and each piece becomes a fragment with a center
 * and a size. The formation's center is the mean of those fragment centers.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.beldavel.eldentrace.visual.biomass.FormationMesh;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

final class BiomassFormation {
    private static final int MAX_FRAGMENTS = 500;

    record Fragment(Vector3f center, float size) {}

    private final List<Fragment> fragments;
    private final Vector3f center = new Vector3f();

    private BiomassFormation(final List<FormationMesh.Piece> pieces) {
        final var result = new ArrayList<Fragment>(pieces.size());
        for (final var piece : pieces) {
            final var position = new Vector3f(piece.x(), piece.y(), piece.z());
            result.add(new Fragment(position, piece.size()));
            center.add(position);
        }
        fragments = List.copyOf(result);
        // capture throws on an empty piece list first, so the divisor is never zero; pieces at x 0
        // and 4 give a center x of 2.
        center.div(result.size());
    }

    List<Fragment> fragments() {
        return fragments;
    }

    /**
     * Returns the vector itself, not a copy, so a caller that mutates it moves the formation's
     * center.
     */
    Vector3f center() {
        return center;
    }

    static BiomassFormation capture(final Consumer<SceneBuffers> render) {
        final var mesh = new FormationMesh();
        final Map<RenderType, VertexConsumer> consumers = new HashMap<>();
        // Each render type gets its own CaptureVertices, so vertices of different types never fill
        // the same quad, while all of them add to one mesh.
        render.accept(new GhostBuffers(
            type -> consumers.computeIfAbsent(type, key -> new CaptureVertices(mesh)),
            1.0F,
            false));

        // MAX_FRAGMENTS is passed to the mesh as the piece limit; an empty result means nothing
        // usable was drawn.
        final var pieces = mesh.pieces(MAX_FRAGMENTS);
        if (pieces.isEmpty())
            throw new IllegalStateException("The replay renderer has no formation geometry");
        return new BiomassFormation(pieces);
    }

    // Collects vertex positions only; every four vertices form one quad.
    private static final class CaptureVertices implements VertexConsumer {
        private final FormationMesh mesh;
        private final FormationMesh.Point[] quad = new FormationMesh.Point[4];
        private int index;

        CaptureVertices(final FormationMesh mesh) {
            this.mesh = mesh;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            // index runs from 0 to 3. The fourth vertex completes a quad and resets the index, so
            // a trailing partial quad is never added.
            quad[index++] = new FormationMesh.Point(x, y, z);
            if (index == 4) {
                mesh.quad(quad[0], quad[1], quad[2], quad[3]);
                index = 0;
            }
            return this;
        }

        public VertexConsumer setColor(final int color) {
            // Splits packed ARGB into red, green, blue and alpha. For example, 0x80FF0000 gives
            // 255, 0, 0, 128, which the four-argument overload then discards.
            return setColor((color >>> 16) & 0xFF, (color >>> 8) & 0xFF, color & 0xFF, (color >>> 24) & 0xFF);
        }

        @Override
        public VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(final int u, final int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(final int u, final int v) {
            return this;
        }

        public VertexConsumer setLineWidth(final float width) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            return this;
        }
    }
}

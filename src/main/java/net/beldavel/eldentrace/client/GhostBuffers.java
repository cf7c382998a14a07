/*
 * Redirects geometry drawn into it to a target SceneBuffers as a tinted, translucent ghost. Only
 * render types with the ENTITY or BLOCK vertex format and a Sampler0 texture are drawn, each
 * rebound to an entity-translucent type on the same texture. All other types get the shared
 * DISCARD consumer. Colour, alpha and light are rewritten per vertex, while positions, UVs and
 * normals pass through unchanged.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.beldavel.eldentrace.mixin.RenderSetupAccessor;
import net.beldavel.eldentrace.mixin.RenderTypeAccessor;
import net.beldavel.eldentrace.mixin.TextureBindingAccessor;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

final class GhostBuffers implements SceneBuffers {
    private final SceneBuffers target;
    /**
     * Multiplies every vertex alpha and the result is cast to int, so an opacity of 0.5 turns 255
     * into 127.
     */
    private final float opacity;
    /**
     * Chooses the red-heavy tint in setColor instead of the blue-heavy one.
     */
    private final boolean dying;

    GhostBuffers(SceneBuffers target, float opacity, boolean dying) {
        this.target = target;
        this.opacity = opacity;
        this.dying = dying;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // The pattern match exposes the render state, and types of any other format fall through
        // to DISCARD.
        if (type instanceof RenderTypeAccessor accessor
                && (type.format() == DefaultVertexFormat.ENTITY || type.format() == DefaultVertexFormat.BLOCK)) {
            var binding = ((RenderSetupAccessor) (Object) accessor.eldentrace$state()).eldentrace$textures().get("Sampler0");
            // With no texture in Sampler0 there is nothing to rebind, so the geometry is dropped.
            if (binding == null) return DISCARD;
            var texture = ((TextureBindingAccessor) binding).eldentrace$texture();

            // The translucent entity type keeps the original texture and lets the scaled alpha
            // show.
            var consumer = target.getBuffer(RenderTypes.entityTranslucent(texture));
            // Every setter returns the wrapper, not the inner consumer, so chained calls keep
            // passing through the tint and light overrides.
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    consumer.addVertex(x, y, z);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int r, int g, int b, int alpha) {
                    // The casts truncate, so with dying set an input of 200,200,200 becomes
                    // 200,50,50.
                    consumer.setColor(
                            (int) (r * (dying ? 1.0f : 0.7f)),
                            (int) (g * (dying ? 0.25f : 0.88f)),
                            (int) (b * (dying ? 0.25f : 1.0f)),
                            (int) (alpha * opacity)
                    );
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    consumer.setUv(u, v);
                    return this;
                }

                @Override
                public VertexConsumer setUv1(int u, int v) {
                    consumer.setUv1(u, v);
                    return this;
                }

                // Ghosts are always drawn at full brightness.
                @Override
                public VertexConsumer setUv2(int u, int v) {
                    consumer.setUv2(240, 240);
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    consumer.setNormal(x, y, z);
                    return this;
                }
            };
        }
        return DISCARD;
    }

    /**
     * Each setter ignores its input and returns itself, so chained writes are accepted and nothing
     * reaches a buffer.
     */
    static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };
}

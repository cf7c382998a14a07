package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.beldavel.eldentrace.mixin.CompositeStateAccessor;
import net.beldavel.eldentrace.mixin.RenderTypeAccessor;
import net.beldavel.eldentrace.mixin.TextureStateAccessor;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Wraps another buffer source so recorded entities draw as tinted, translucent ghosts; render
 * types it cannot retexture are routed to DISCARD and vanish.
 */
final class GhostBuffers implements MultiBufferSource {
    private final MultiBufferSource target;
    private final float opacity;
    private final boolean dying;

    GhostBuffers(MultiBufferSource target, float opacity, boolean dying) {
        this.target = target;
        this.opacity = opacity;
        this.dying = dying;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // Only the two vertex formats tested here are rewritten; every other format falls to
        // DISCARD at the end.
        if (type instanceof RenderTypeAccessor accessor
                && (type.m_110508_() == DefaultVertexFormat.f_85812_ || type.m_110508_() == DefaultVertexFormat.f_85811_)) {
            var state = ((CompositeStateAccessor) (Object) accessor.eldentrace$state()).eldentrace$textureState();
            var texture = ((TextureStateAccessor) state).eldentrace$texture();
            // A render type with no texture has nothing to rebind, so its geometry is dropped.
            if (texture.isEmpty()) return DISCARD;

            // The geometry is redrawn into a render type built from the original texture alone, so
            // the rest of the original render state is not carried over.
            var consumer = target.m_6299_(RenderType.m_110473_(texture.get()));
            return new VertexConsumer() {
                @Override
                public VertexConsumer m_5483_(double x, double y, double z) {
                    consumer.m_5483_(x, y, z);
                    return this;
                }

                @Override
                public VertexConsumer m_6122_(int r, int g, int b, int alpha) {
                    // Channels are scaled, never raised, so results stay in 0..255 for inputs in
                    // range and an opacity in 0..1. Example: a normal ghost turns white
                    // (255,255,255) into about (178,224,255); a dying one gives (255,63,63).
                    consumer.m_6122_(
                            (int) (r * (dying ? 1.0f : 0.7f)),
                            (int) (g * (dying ? 0.25f : 0.88f)),
                            (int) (b * (dying ? 0.25f : 1.0f)),
                            (int) (alpha * opacity)
                    );
                    return this;
                }

                @Override
                public VertexConsumer m_7421_(float u, float v) {
                    consumer.m_7421_(u, v);
                    return this;
                }

                @Override
                public VertexConsumer m_7122_(int u, int v) {
                    consumer.m_7122_(u, v);
                    return this;
                }

                // Ghosts are always drawn at full brightness.
                @Override
                public VertexConsumer m_7120_(int u, int v) {
                    // Caller light values are ignored.
                    consumer.m_7120_(240, 240);
                    return this;
                }

                @Override
                public VertexConsumer m_5601_(float x, float y, float z) {
                    consumer.m_5601_(x, y, z);
                    return this;
                }

                @Override
                public void m_5752_() {
                    consumer.m_5752_();
                }

                @Override
                public void m_7404_(int r, int g, int b, int alpha) {
                    consumer.m_7404_(r, g, b, alpha);
                }

                @Override
                public void m_141991_() {
                    consumer.m_141991_();
                }
            };
        }
        return DISCARD;
    }

    /**
     * Accepts every vertex call and keeps nothing; it returns itself so chained calls still work.
     */
    static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    };
}

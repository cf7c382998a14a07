/*
 * Builds a render pipeline from parts. builder(snippets) seeds the uniform list, and build() fails
 * without a location and a vertex format. Parts left unset default to triangles, a less-or-equal
 * depth test that writes depth, and a colour target with no blend function, so isTranslucent gives
 * false.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Stand-in for blaze3d's RenderPipeline: shaders, vertex format and fixed state of a draw. */
public final class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> uniforms;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;

    private RenderPipeline(Builder builder) {
        if (builder.location == null || builder.vertexFormat == null) {
            throw new IllegalStateException("A pipeline needs a location and a vertex format");
        }
        location = builder.location;
        vertexShader = builder.vertexShader;
        fragmentShader = builder.fragmentShader;
        uniforms = List.copyOf(builder.uniforms);
        vertexFormat = builder.vertexFormat;
        topology = builder.topology;
        depthStencilState = builder.depthStencilState;
        colorTargetState = builder.colorTargetState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.uniforms.addAll(snippet.uniforms());
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public boolean isTranslucent() {
        return colorTargetState.blendFunction() != null;
    }

    @Override
    public String toString() {
        return location + "[" + vertexShader + ", " + fragmentShader + ", " + topology + ", "
                + depthStencilState + ", " + uniforms + "]";
    }

    /** Shared parts that several pipelines start from. */
    public record Snippet(List<String> uniforms) {
    }

    /** Collects a pipeline's parts. */
    public static final class Builder {
        private final List<String> uniforms = new ArrayList<>();
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private DepthStencilState depthStencilState = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
        private ColorTargetState colorTargetState = new ColorTargetState(null);

        public Builder withLocation(Identifier value) {
            location = value;
            return this;
        }

        public Builder withVertexShader(String value) {
            vertexShader = value;
            return this;
        }

        public Builder withFragmentShader(String value) {
            fragmentShader = value;
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology value) {
            topology = value;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState value) {
            depthStencilState = value;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState value) {
            colorTargetState = value;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}

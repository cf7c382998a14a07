package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's RenderSetup: a pipeline with its textures by sampler and its target. */
public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, TextureBinding> textures;
    private final boolean sortOnUpload;
    private final OutputTarget outputTarget;

    private RenderSetup(Builder builder) {
        pipeline = builder.pipeline;
        textures = Map.copyOf(builder.textures);
        sortOnUpload = builder.sortOnUpload;
        outputTarget = builder.outputTarget;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    RenderPipeline pipeline() {
        return pipeline;
    }

    @Override
    public String toString() {
        return pipeline.getLocation() + textures.keySet().toString() + (sortOnUpload ? " sorted" : "") + " " + outputTarget;
    }

    /** A texture bound to a sampler. */
    static final class TextureBinding {
        private final Identifier location;

        TextureBinding(Identifier location) {
            this.location = location;
        }
    }

    /** Collects the parts of a setup. */
    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private boolean sortOnUpload;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier location) {
            textures.put(sampler, new TextureBinding(location));
            return this;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public Builder setOutputTarget(OutputTarget target) {
            outputTarget = target;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}

package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's RenderPipelines: the registry of the game's pipelines. */
public final class RenderPipelines {
    private static final Map<Identifier, RenderPipeline> PIPELINES = new LinkedHashMap<>();
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET =
            new RenderPipeline.Snippet(List.of("DynamicTransforms", "Projection", "Fog"));
    /**
     * Only these two entity pipelines are registered in this stub, while Minecraft's
     * RenderPipelines registers the game's full set.
     */
    public static final RenderPipeline ENTITY_CUTOUT = register(entity("entity_cutout")
            .build());
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(entity("entity_translucent")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build());

    private static RenderPipeline.Builder entity(String name) {
        return RenderPipeline.builder(MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    /** Registers a pipeline under its location; a location is registered once. */
    private static RenderPipeline register(RenderPipeline pipeline) {
        synchronized (PIPELINES) {
            if (PIPELINES.putIfAbsent(pipeline.getLocation(), pipeline) != null) {
                throw new IllegalArgumentException("Pipeline already registered: " + pipeline.getLocation());
            }
        }
        return pipeline;
    }
}

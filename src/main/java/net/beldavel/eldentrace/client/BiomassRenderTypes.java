/*
 * Defines two render types for biomass drawing. Both use the lightning shaders on position-color
 * quads, with a GREATER_THAN_OR_EQUAL depth test and depth writes. The fragments variant adds
 * translucent blending, sorts on upload and draws to the item-entity target.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.mixin.RenderPipelinesAccessor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

final class BiomassRenderTypes {
    /**
     * Both types are built once, when the class is loaded.
     */
    static final RenderType SOLID = create("biomass", false);
    static final RenderType FRAGMENTS = create("biomass_fragments", true);

    private static RenderType create(final String name, final boolean translucent) {
        final var pipeline = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath(EldenTrace.MOD_ID, name))
            .withVertexShader("core/rendertype_lightning")
            .withFragmentShader("core/rendertype_lightning")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true));
        // Only the translucent pipeline sets a color target state; the solid one keeps whatever
        // the builder already has.
        if (translucent)
            pipeline.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));

        // The built pipeline is registered through the accessor before the render setup is built
        // on it.
        final var setup = RenderSetup.builder(RenderPipelinesAccessor.eldentrace$register(pipeline.build()));
        if (translucent)
            setup.sortOnUpload().setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET);
        // Names get an eldentrace_ prefix; for example, biomass becomes eldentrace_biomass.
        return RenderType.create("eldentrace_" + name, setup.createRenderSetup());
    }

    private BiomassRenderTypes() {}
}

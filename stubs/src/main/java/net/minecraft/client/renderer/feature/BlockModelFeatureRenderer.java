package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's BlockModelFeatureRenderer: builds the submit nodes of block models. */
public final class BlockModelFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("block_model");
}

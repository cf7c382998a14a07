package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's ModelFeatureRenderer: builds the submit nodes of model parts. */
public final class ModelFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("model");
}

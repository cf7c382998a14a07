package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's FlameFeatureRenderer: builds the submit nodes of entity fire. */
public final class FlameFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("flame");
}

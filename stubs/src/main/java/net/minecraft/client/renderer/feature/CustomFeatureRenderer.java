package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's CustomFeatureRenderer: builds the submit nodes of custom geometry. */
public final class CustomFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("custom");
}

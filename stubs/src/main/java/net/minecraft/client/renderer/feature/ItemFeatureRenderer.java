package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's ItemFeatureRenderer: builds the submit nodes of item models. */
public final class ItemFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("item");
}

package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's ShadowFeatureRenderer: builds the submit nodes of entity shadows. */
public final class ShadowFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("shadow");
}

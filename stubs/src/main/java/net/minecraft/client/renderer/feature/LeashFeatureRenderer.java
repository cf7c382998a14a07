package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's LeashFeatureRenderer: builds the submit nodes of leashes. */
public final class LeashFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("leash");
}

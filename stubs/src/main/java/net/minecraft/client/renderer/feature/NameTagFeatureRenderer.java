package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's NameTagFeatureRenderer: builds the submit nodes of name tags. */
public final class NameTagFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("name_tag");
}

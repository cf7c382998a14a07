package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's TextFeatureRenderer: builds the submit nodes of world text. */
public final class TextFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("text");
}

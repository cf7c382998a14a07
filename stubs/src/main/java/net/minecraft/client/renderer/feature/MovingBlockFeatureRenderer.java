package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's MovingBlockFeatureRenderer: builds the submit nodes of moving blocks. */
public final class MovingBlockFeatureRenderer extends RenderTypeFeatureRenderer {
    public static final Type TYPE = new Type("moving_block");
}

package net.minecraft.client.renderer.feature;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;

/** Stand-in for Minecraft's FeatureFrameContext: what feature renderers draw a frame with. */
public record FeatureFrameContext(OptionsRenderState options, Font font, BlockStateModelSet blockModels,
                                  BlockColors blockColors, TextureManager textures, AtlasManager atlases,
                                  Lightmap lightmap, MultiBufferSource stagedVertexBuffer) {
}

package net.minecraft.client.renderer.block;

/** Stand-in for Minecraft's BlockStateModelSet: the baked models of block states; this stand-in draws no blocks. */
public final class BlockStateModelSet {
}

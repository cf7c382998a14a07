package net.minecraft.client.color.block;

/** Stand-in for Minecraft's BlockColors: the tints of blocks; this stand-in draws no blocks. */
public final class BlockColors {
}

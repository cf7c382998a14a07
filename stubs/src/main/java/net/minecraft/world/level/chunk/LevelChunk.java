package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft's LevelChunk: a loaded 16 x 16 column, by its chunk coordinates. */
public record LevelChunk(int x, int z) {
}

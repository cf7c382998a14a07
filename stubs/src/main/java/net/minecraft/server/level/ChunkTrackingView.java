package net.minecraft.server.level;

/** Stand-in for Minecraft's ChunkTrackingView: the square of chunks around a player's chunk. */
public record ChunkTrackingView(int centerX, int centerZ, int viewDistance) {
    public boolean contains(int x, int z) {
        // A square; Minecraft's view is round.
        return Math.abs(x - centerX) <= viewDistance && Math.abs(z - centerZ) <= viewDistance;
    }
}

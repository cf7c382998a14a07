package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's ServerChunkCache: a chunk is loaded while a player of the level tracks it. */
public final class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) {
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        for (ServerPlayer player : level.players()) {
            if (player.getChunkTrackingView().contains(x, z)) return loaded.computeIfAbsent(key, ignored -> new LevelChunk(x, z));
        }
        // A lookup unloads untracked chunks; Minecraft's getChunkNow never unloads.
        loaded.remove(key);
        return null;
    }
}

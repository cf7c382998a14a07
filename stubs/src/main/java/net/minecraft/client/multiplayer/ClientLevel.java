package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ClientLevel: the client's copy of a level, loaded around the player. */
public class ClientLevel extends Level {
    private static final int VIEW_DISTANCE = 8;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** Whether the chunk of the position is loaded: within the view distance of the player's chunk. */
    public boolean hasChunkAt(BlockPos pos) {
        Player player = Minecraft.getInstance().player;
        if (player == null || pos.getY() < getMinY() || pos.getY() >= getMaxY()) return false;
        BlockPos center = player.blockPosition();
        // A fixed square of chunks around the player, unlike Minecraft, which asks its chunk
        // cache.
        return Math.abs((pos.getX() >> 4) - (center.getX() >> 4)) <= VIEW_DISTANCE
                && Math.abs((pos.getZ() >> 4) - (center.getZ() >> 4)) <= VIEW_DISTANCE;
    }
}

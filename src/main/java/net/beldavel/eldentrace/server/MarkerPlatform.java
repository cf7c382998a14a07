/*
 * Holds a block tag key, eldentrace:unsafe_marker_blocks, and a check that a box sits within the
 * level's vertical range.
 */
package net.beldavel.eldentrace.server;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

final class MarkerPlatform {
    static final TagKey<Block> UNSAFE = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("eldentrace", "unsafe_marker_blocks")
    );

    private MarkerPlatform() {
    }

    /**
     * minY may equal getMinY(), but maxY must stay strictly below getMaxY().
     */
    static boolean withinBuildHeight(ServerLevel level, AABB body) {
        return body.minY >= level.getMinY()
                && body.maxY < level.getMaxY();
    }
}

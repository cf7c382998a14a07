package net.beldavel.eldentrace.server;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Shared helpers for placing trace markers.
 */
final class MarkerPlatform {
    static final TagKey<Block> UNSAFE = TagKey.m_203882_(
            Registry.f_122901_,
            new ResourceLocation("eldentrace", "unsafe_marker_blocks")
    );

    private MarkerPlatform() {
    }

    /**
     * The bottom must be at or above the minimum build height, and the top strictly below the
     * maximum.
     */
    static boolean withinBuildHeight(ServerLevel level, AABB body) {
        return body.f_82289_ >= level.m_141937_()
                && body.f_82292_ < level.m_151558_();
    }
}

/*
 * Checks whether a 0.6 by 1.8 block box at a frame's feet is a good spot. The box must be inside
 * world height and the world border, lie in chunks already loaded, and be free of fluids, hazard
 * blocks, collisions and falling blocks. It must also rest on something solid just below. The
 * first failed check returns false, so the bounds and chunk checks run before any block is read.
 */
package net.beldavel.eldentrace.server;

import net.beldavel.eldentrace.core.TraceFrame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

final class SafeMarkerPosition {
    private static final TagKey<Block> UNSAFE = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("eldentrace", "unsafe_marker_blocks")
    );

    private SafeMarkerPosition() {
    }

    static boolean test(ServerLevel level, TraceFrame frame) {
        // The box starts 0.001 above the feet, so the floor under them does not count as a
        // collision.
        var box = new AABB(
                frame.x() - 0.3D,
                frame.y() + 0.001D,
                frame.z() - 0.3D,
                frame.x() + 0.3D,
                frame.y() + 1.8D,
                frame.z() + 0.3D
        );
        if (box.minY < level.getMinY()
                || box.maxY >= level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(box)) return false;

        // The scan reaches 0.06 below the feet, so the block stood on is also checked for hazards
        // such as magma. For example, y = 64.0 gives 64.001 - 0.06 = 63.941, which is block y 63.
        var minimum = BlockPos.containing(
                box.minX,
                box.minY - 0.06D,
                box.minZ
        );
        var maximum = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        // Shifting block coordinates right by 4 gives chunk coordinates, and every chunk the scan
        // touches must already be loaded.
        for (int x = minimum.getX() >> 4; x <= maximum.getX() >> 4; x++) {
            for (int z = minimum.getZ() >> 4; z <= maximum.getZ() >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        for (var position : BlockPos.betweenClosed(minimum, maximum)) {
            BlockState state = level.getBlockState(position);
            // Campfires and soul campfires only count as hazards when lit.
            if (!state.getFluidState().isEmpty()
                    || state.is(UNSAFE)
                    || state.is(BlockTags.FIRE)
                    || state.is(Blocks.CACTUS)
                    || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.WITHER_ROSE)
                    || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.POINTED_DRIPSTONE)
                    || ((state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
                    && state.getValue(BlockStateProperties.LIT))) return false;
        }
        for (var shape : level.getBlockCollisions(null, box)) {
            if (!shape.isEmpty()) return false;
        }
        // The search box is grown by 0.05, so falling blocks just beside the box also reject the
        // spot.
        if (!level.getEntitiesOfClass(FallingBlockEntity.class, box.inflate(0.05D)).isEmpty()) {
            return false;
        }

        // A thin slab from 0.05 below the feet to just above them, inset 0.05 on each side. Any
        // non-empty collision shape in it means there is a surface under the box itself and not
        // only along its edges.
        var support = new AABB(
                box.minX + 0.05D,
                frame.y() - 0.05D,
                box.minZ + 0.05D,
                box.maxX - 0.05D,
                frame.y() + 0.001D,
                box.maxZ - 0.05D
        );
        for (var shape : level.getBlockCollisions(null, support)) {
            if (!shape.isEmpty()) return true;
        }
        return false;
    }
}

/*
 * Checks SafeMarkerPosition.test against nine probe points in a world made by the fixture with one
 * joined player. Each placed block or entity makes exactly one probe fail or pass, and the results
 * are compared in order with the expected list.
 */
package net.beldavel.eldentrace.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.beldavel.eldentrace.core.Equipment;
import net.beldavel.eldentrace.core.TraceFrame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeMarkerPositionTest {
    @TempDir
    Path directory;

    @Test
    void aMarkerNeedsSupportFreeSpaceAndALoadedChunkWithinTheWorld() {
        ServerFixture fixture = new ServerFixture(directory);
        ServerLevel level = fixture.join("Ann").level();
        // The magma replaces the ground block under the x=4 probe at y=0. The campfires sit inside
        // the floor block of the y=1 probes at x=6 and x=8, so those markers stand on them. The
        // stone fills the second block of the x=10 column.
        level.setBlockAndUpdate(new BlockPos(4, -1, 0), Blocks.MAGMA_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(6, 0, 0), Blocks.CAMPFIRE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(8, 0, 0), Blocks.CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, false));
        level.setBlockAndUpdate(new BlockPos(10, 1, 0), Blocks.STONE.defaultBlockState());
        // The falling block's position, y 1.7, lies in the column of the x=12 probe.
        fixture.spawn(EntityTypes.FALLING_BLOCK, level, 12.5D, 1.7D, 0.5D);

        List<Boolean> safe = List.of(
                safe(level, 0.5D, 0.0D),
                safe(level, 2.5D, 3.0D),
                safe(level, 4.5D, 0.0D),
                safe(level, 6.5D, 1.0D),
                safe(level, 8.5D, 1.0D),
                safe(level, 10.5D, 0.0D),
                safe(level, 12.5D, 0.0D),
                safe(level, 0.5D, level.getMaxY() - 1.0D),
                safe(level, 1000.5D, 0.0D));
        // Ground, air, magma, lit campfire, unlit campfire, a block at the head, a falling block,
        // the top of the world, an unloaded chunk.
        assertEquals(List.of(true, false, false, false, true, false, false, false, false), safe);
    }

    private static boolean safe(ServerLevel level, double x, double y) {
        // Only x and y vary. z 0.5 keeps every probe in the centre of the z=0 column, where the
        // blocks and the entity were placed.
        return SafeMarkerPosition.test(level, new TraceFrame(0L, x, y, 0.5D, 0F, 0F, 0F, 0F, 0, 0, 0F, 0F, 0, Equipment.EMPTY));
    }
}

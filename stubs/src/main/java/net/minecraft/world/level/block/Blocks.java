package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's Blocks: the blocks the mod and its hosts name. */
public final class Blocks {
    public static final Block AIR = register("air", false, false);
    public static final Block STONE = register("stone", true, false);
    public static final Block SAND = register("sand", true, false);
    public static final Block LAVA = register("lava", false, true);
    public static final Block COBWEB = register("cobweb", false, false);
    public static final Block FIRE = register("fire", false, false);
    public static final Block SOUL_FIRE = register("soul_fire", false, false);
    /**
     * A full cube here, while Minecraft's cactus collides with a box a sixteenth smaller on the
     * sides and top.
     */
    public static final Block CACTUS = register("cactus", true, false);
    public static final Block MAGMA_BLOCK = register("magma_block", true, false);
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", false, false);
    public static final Block WITHER_ROSE = register("wither_rose", false, false);
    public static final Block POWDER_SNOW = register("powder_snow", false, false);
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", true, false);
    /**
     * A full cube here, while Minecraft's campfire is only seven sixteenths tall.
     */
    public static final Block CAMPFIRE = BuiltInRegistries.BLOCK.register("campfire",
            new Block(true, false, Map.of(BlockStateProperties.LIT, true)));
    public static final Block SOUL_CAMPFIRE = BuiltInRegistries.BLOCK.register("soul_campfire",
            new Block(true, false, Map.of(BlockStateProperties.LIT, true)));

    public static void bootstrap() {
    }

    private static Block register(String name, boolean collides, boolean fluid) {
        return BuiltInRegistries.BLOCK.register(name, new Block(collides, fluid, Map.of()));
    }
}

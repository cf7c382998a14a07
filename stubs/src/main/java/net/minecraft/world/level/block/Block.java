package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's Block: whether it collides as a full cube or is a fluid, and its default state. */
public class Block {
    private final boolean collides;
    private final boolean fluid;
    private final BlockState defaultState;

    public Block(boolean collides, boolean fluid, Map<Property<?>, Comparable<?>> defaults) {
        this.collides = collides;
        this.fluid = fluid;
        this.defaultState = new BlockState(this, defaults);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean collides() {
        return collides;
    }

    public boolean isFluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}

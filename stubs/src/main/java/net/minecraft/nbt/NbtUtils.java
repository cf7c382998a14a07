package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's NbtUtils: block states as {Name, Properties} tags. */
public final class NbtUtils {
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        // Minecraft writes the block's registry id as "Name"; this stub writes whatever the
        // block's toString gives.
        tag.put("Name", new StringTag(state.getBlock().toString()));
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.put(property.getName(), new StringTag(value.toString())));
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** An unknown block reads as air; unknown properties are ignored. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Block block = tag.get("Name") instanceof StringTag name
                ? blocks.getOptional(Identifier.parse(name.value())).orElse(Blocks.AIR) : Blocks.AIR;
        BlockState state = block.defaultBlockState();
        if (tag.get("Properties") instanceof CompoundTag properties) {
            for (Property<?> property : state.getValues().keySet()) {
                if (properties.get(property.getName()) instanceof StringTag value) state = with(state, property, value.value());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.parse(value));
    }
}

package net.minecraft.core.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's DataComponents: the item components the mod strips. */
public final class DataComponents {
    public static final DataComponentType<List<ItemStack>> CONTAINER = new DataComponentType<>("container");
    public static final DataComponentType<List<ItemStack>> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents");
}

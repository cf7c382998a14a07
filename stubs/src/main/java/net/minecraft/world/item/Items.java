package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/** Stand-in for Minecraft's Items: the items the hosts use. */
public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register("air", new Item());
    public static final Item IRON_SWORD = BuiltInRegistries.ITEM.register("iron_sword", new Item());

    public static void bootstrap() {
    }
}

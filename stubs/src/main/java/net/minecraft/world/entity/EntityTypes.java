package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's entity types: the ones the mod and its hosts use. Players are not made from their type. */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = BuiltInRegistries.ENTITY_TYPE.register("player",
            new EntityType<>(null, 0.6F, 1.8F, 1.62F));
    public static final EntityType<Zombie> ZOMBIE = BuiltInRegistries.ENTITY_TYPE.register("zombie",
            new EntityType<>(Zombie::new, 0.6F, 1.95F, 1.74F));
    public static final EntityType<Horse> HORSE = BuiltInRegistries.ENTITY_TYPE.register("horse",
            new EntityType<>(Horse::new, 1.3964844F, 1.6F, 1.52F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = BuiltInRegistries.ENTITY_TYPE.register("falling_block",
            new EntityType<>(FallingBlockEntity::new, 0.98F, 0.98F, 0.83F));

    /**
     * Empty: loading this class registers the types, which Minecraft does in EntityType itself.
     */
    public static void bootstrap() {
    }
}

package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Horse: a living entity players ride. */
public class Horse extends LivingEntity {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }
}

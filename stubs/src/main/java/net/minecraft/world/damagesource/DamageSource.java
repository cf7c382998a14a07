package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's DamageSource: the entity that hit (an arrow, a mob) and the one that caused it (the shooter). */
public class DamageSource {
    /**
     * No damage type, unlike Minecraft's.
     */
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Entity directEntity, Entity causingEntity) {
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }
}

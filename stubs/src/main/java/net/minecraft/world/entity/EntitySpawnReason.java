package net.minecraft.world.entity;

/** Stand-in for Minecraft's EntitySpawnReason: why an entity is being made. */
public enum EntitySpawnReason {
    LOAD
}

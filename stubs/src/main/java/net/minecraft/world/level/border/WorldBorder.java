package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's WorldBorder: a square around 0, 0. */
public final class WorldBorder {
    private final double size;

    public WorldBorder(double size) {
        this.size = size;
    }

    public boolean isWithinBounds(AABB box) {
        double half = size / 2.0D;
        return box.maxX > -half && box.minX < half && box.maxZ > -half && box.minZ < half;
    }
}

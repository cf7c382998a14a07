package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's VoxelShape: a block's collision box. */
public final class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box.maxX <= box.minX || box.maxY <= box.minY || box.maxZ <= box.minZ;
    }
}

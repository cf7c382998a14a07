package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's Camera: sits at the eyes of the entity it follows. */
public final class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    /** Moves the camera to the entity's eyes for a frame. */
    public void setup(Entity entity) {
        position = entity.getEyePosition();
    }
}

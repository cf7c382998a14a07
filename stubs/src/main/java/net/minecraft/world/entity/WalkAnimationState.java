package net.minecraft.world.entity;

/** Stand-in for Minecraft's WalkAnimationState: the speed and position of a limb swing. */
public final class WalkAnimationState {
    private float speed;
    private float position;

    /** Eases the speed toward the target and moves the swing by it. */
    public void update(float targetSpeed, float lerp, float scale) {
        speed += (Math.min(targetSpeed * 4.0F, 1.0F) - speed) * lerp;
        position += speed * scale;
    }

    @Override
    public String toString() {
        return "walk " + speed + " at " + position;
    }
}

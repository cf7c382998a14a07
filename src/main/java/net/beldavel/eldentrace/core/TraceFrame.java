/*
 * Holds one recorded tick of a player's state: position, facing angles, pose, a bit set of status
 * flags, animation values and equipment. The compact constructor rejects non-finite or
 * out-of-range values, so every instance that exists already passed those checks.
 */
package net.beldavel.eldentrace.core;

import java.util.Objects;

public record TraceFrame(long tick, double x, double y, double z, float yaw, float pitch,
                         float bodyYaw, float headYaw, int pose, int flags,
                         float swing, float walkSpeed, int useTicks, Equipment equipment) {

    /**
     * Single-bit masks combined into the flags field and tested with has(). Each constant uses a
     * distinct bit, so any set of them can be ORed together.
     */
    public static final int CROUCHING = 1;
    public static final int SPRINTING = 1 << 1;
    public static final int SWIMMING = 1 << 2;
    public static final int ON_GROUND = 1 << 3;
    public static final int FLYING = 1 << 4;
    public static final int USING_ITEM = 1 << 5;
    public static final int OFF_HAND = 1 << 6;
    public static final int RIDING = 1 << 7;
    public static final int LEFT_HANDED = 1 << 8;
    public static final int HURT = 1 << 9;
    public static final int BURNING = 1 << 10;

    /**
     * Coordinates must be finite and within 30,000,000 on each axis. Angles and animation floats
     * must be finite, pose must be 0..64 and useTicks must be non-negative, otherwise construction
     * fails.
     */
    public TraceFrame {
        Objects.requireNonNull(equipment);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Math.abs(x) > 30_000_000D
            || Math.abs(z) > 30_000_000D || Math.abs(y) > 30_000_000D || !Float.isFinite(yaw)
            || !Float.isFinite(pitch) || !Float.isFinite(bodyYaw) || !Float.isFinite(headYaw)
            || !Float.isFinite(swing) || !Float.isFinite(walkSpeed) || pose < 0 || pose > 64
            || useTicks < 0) {
            throw new IllegalArgumentException("Invalid frame");
        }
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Takes the shortest way round the circle. From 350 to 10 the raw difference is -340, which
     * becomes 20, so a fraction of 0.5 gives 360 rather than 180. The result is not wrapped back
     * into 0..360.
     */
    public static float interpolateAngle(float from, float to, float fraction) {
        float difference = (to - from) % 360F;
        if (difference >= 180F) difference -= 360F;
        if (difference < -180F) difference += 360F;
        return from + difference * fraction;
    }
}

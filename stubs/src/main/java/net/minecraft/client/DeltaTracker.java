package net.minecraft.client;

/** Stand-in for Minecraft's DeltaTracker: how far the frame is between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

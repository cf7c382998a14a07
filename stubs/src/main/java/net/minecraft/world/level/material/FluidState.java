package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FluidState: whether a block holds a fluid. */
public final class FluidState {
    private final boolean empty;

    public FluidState(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}

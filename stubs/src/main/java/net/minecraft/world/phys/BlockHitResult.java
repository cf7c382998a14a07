package net.minecraft.world.phys;

/** Stand-in for Minecraft's BlockHitResult: a ray that hit a block, or missed. */
public class BlockHitResult extends HitResult {
    private final boolean miss;

    public BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}

package net.minecraft.nbt;

/** Stand-in for Minecraft's NbtAccounter: a byte quota for reading tags. */
public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /**
     * Only bytes are counted here; Minecraft's NbtAccounter also limits how deeply tags may nest.
     */
    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
}

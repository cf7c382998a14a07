package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's Dist: the physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}

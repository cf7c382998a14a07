package net.minecraft.client.resources.model;

/** Stand-in for Minecraft's AtlasManager: the texture atlases; textures are named, never stitched, here. */
public final class AtlasManager {
}

package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManager: the loaded resource packs; the stand-in loads none. */
public interface ResourceManager {
}

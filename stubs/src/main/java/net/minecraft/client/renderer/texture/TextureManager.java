package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's TextureManager: the loaded textures; textures are named, never loaded, here. */
public final class TextureManager {
}

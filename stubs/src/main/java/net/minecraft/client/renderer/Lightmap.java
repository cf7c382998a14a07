package net.minecraft.client.renderer;

/** Stand-in for Minecraft's Lightmap: the light texture; geometry carries its packed light coordinates. */
public final class Lightmap {
}
